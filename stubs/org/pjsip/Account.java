// Stand-in for the native SIP stack's (org.pjsip) account settings. The real stack is a native
// library that can't be had here; Pjsua's stand-in reads the id, registrar and timeouts from it.
package org.pjsip;

import org.pjsip.transport.TransportConfig;

import java.util.ArrayList;
import java.util.List;

public class Account {

    private String id;
    private String regUri;
    private final List<String> proxies = new ArrayList<>();
    private String contactUriParams = "";
    private TransportConfig rtpConfig;
    private Credentials credentials;
    private int srtpUse;
    private int srtpSecureSignaling;
    private int keepAliveInterval = 15;
    private int regTimeout = 300;
    private int regDelayBeforeRefresh = 5;
    private int regRetryInterval = 300;
    private boolean useRfc5626;
    private String rfc5626InstanceId = "";
    private String rfc5626RegId = "";
    private boolean contactUseSrcPort = true;

    public void setId(String id) { this.id = id; }
    public String getId() { return id; }
    public void setRegUri(String regUri) { this.regUri = regUri; }
    public String getRegUri() { return regUri; }
    public List<String> getProxies() { return proxies; }
    public void setContactUriParams(String contactUriParams) { this.contactUriParams = contactUriParams; }
    public String getContactUriParams() { return contactUriParams; }
    public void setRtpConfig(TransportConfig rtpConfig) { this.rtpConfig = rtpConfig; }
    public TransportConfig getRtpConfig() { return rtpConfig; }
    public void setCredentials(Credentials credentials) { this.credentials = credentials; }
    public Credentials getCredentials() { return credentials; }
    public void setSrtpUse(int srtpUse) { this.srtpUse = srtpUse; }
    public int getSrtpUse() { return srtpUse; }
    public void setSrtpSecureSignaling(int srtpSecureSignaling) { this.srtpSecureSignaling = srtpSecureSignaling; }
    public int getSrtpSecureSignaling() { return srtpSecureSignaling; }
    public void setKeepAliveInterval(int keepAliveInterval) { this.keepAliveInterval = keepAliveInterval; }
    public int getKeepAliveInterval() { return keepAliveInterval; }
    public void setRegTimeout(int regTimeout) { this.regTimeout = regTimeout; }
    public int getRegTimeout() { return regTimeout; }
    public void setRegDelayBeforeRefresh(int regDelayBeforeRefresh) { this.regDelayBeforeRefresh = regDelayBeforeRefresh; }
    public int getRegDelayBeforeRefresh() { return regDelayBeforeRefresh; }
    public void setRegRetryInterval(int regRetryInterval) { this.regRetryInterval = regRetryInterval; }
    public int getRegRetryInterval() { return regRetryInterval; }
    public void setUseRfc5626(boolean useRfc5626) { this.useRfc5626 = useRfc5626; }
    public boolean isUseRfc5626() { return useRfc5626; }
    public void setRfc5626InstanceId(String rfc5626InstanceId) { this.rfc5626InstanceId = rfc5626InstanceId; }
    public String getRfc5626InstanceId() { return rfc5626InstanceId; }
    public void setRfc5626RegId(String rfc5626RegId) { this.rfc5626RegId = rfc5626RegId; }
    public String getRfc5626RegId() { return rfc5626RegId; }
    public void setContactUseSrcPort(boolean contactUseSrcPort) { this.contactUseSrcPort = contactUseSrcPort; }
    public boolean isContactUseSrcPort() { return contactUseSrcPort; }

    @Override
    public String toString() {
        return "Account{id='" + id + "', regUri='" + regUri + "', proxies=" + proxies + ", regTimeout=" + regTimeout
                + ", srtpUse=" + srtpUse + ", credentials=" + credentials + '}';
    }
}
