// Stand-in for the native SIP stack's (org.pjsip) transport settings. The real stack is a native
// library that can't be had here.
package org.pjsip.transport;

public class TransportConfig {

    private int port;
    private int qosType;
    private TlsSetting tlsSetting;

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setQosType(int qosType) {
        this.qosType = qosType;
    }

    public int getQosType() {
        return qosType;
    }

    public void setTlsSetting(TlsSetting tlsSetting) {
        this.tlsSetting = tlsSetting;
    }

    public TlsSetting getTlsSetting() {
        return tlsSetting;
    }

    @Override
    public String toString() {
        return "TransportConfig{port=" + port + ", qosType=" + qosType + ", tlsSetting=" + tlsSetting + '}';
    }
}
