// Stand-in for the native SIP stack's (org.pjsip) QoS parameters. The real stack is a native
// library that can't be had here.
package org.pjsip.transport;

public class QosParams {

    private int flags;
    private int dscpVal;

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setDscpVal(int dscpVal) {
        this.dscpVal = dscpVal;
    }

    public int getDscpVal() {
        return dscpVal;
    }

    @Override
    public String toString() {
        return "QosParams{flags=" + flags + ", dscpVal=" + dscpVal + '}';
    }
}
