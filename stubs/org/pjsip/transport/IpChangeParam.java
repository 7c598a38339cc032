// Stand-in for the native SIP stack's (org.pjsip) IP change parameters. The real stack is a native
// library that can't be had here.
package org.pjsip.transport;

public class IpChangeParam {

    private boolean restartListener = true;
    private int restartLisDelay = 0;

    public boolean isRestartListener() {
        return restartListener;
    }

    public void setRestartListener(boolean restartListener) {
        this.restartListener = restartListener;
    }

    public int getRestartLisDelay() {
        return restartLisDelay;
    }

    public void setRestartLisDelay(int restartLisDelay) {
        this.restartLisDelay = restartLisDelay;
    }
}
