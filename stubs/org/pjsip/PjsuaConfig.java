// Stand-in for the native SIP stack's (org.pjsip) user agent settings. The real stack is a native
// library that can't be had here; the stand-in keeps the settings and the listener it is given.
package org.pjsip;

import java.util.ArrayList;
import java.util.List;

public class PjsuaConfig {

    private int threadCount = 1;
    private String userAgent = "";
    private List<String> stunServers = new ArrayList<>();
    private PjsuaListener pjsuaListener;

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setStunServers(List<String> stunServers) {
        this.stunServers = new ArrayList<>(stunServers);
    }

    public List<String> getStunServers() {
        return stunServers;
    }

    public void setPjsuaListener(PjsuaListener pjsuaListener) {
        this.pjsuaListener = pjsuaListener;
    }

    public PjsuaListener getPjsuaListener() {
        return pjsuaListener;
    }

    @Override
    public String toString() {
        return "PjsuaConfig{threadCount=" + threadCount + ", userAgent='" + userAgent + "', stunServers=" + stunServers + '}';
    }
}
