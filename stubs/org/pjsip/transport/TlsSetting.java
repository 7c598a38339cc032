// Stand-in for the native SIP stack's (org.pjsip) TLS transport settings. The real stack is a
// native library that can't be had here.
package org.pjsip.transport;

public class TlsSetting {

    private int qosType;

    public void setQosType(int qosType) {
        this.qosType = qosType;
    }

    public int getQosType() {
        return qosType;
    }

    @Override
    public String toString() {
        return "TlsSetting{qosType=" + qosType + '}';
    }
}
