// Stand-in for the native SIP stack's (org.pjsip) IP change progress data. The real stack is a
// native library that can't be had here.
package org.pjsip.transport;

public class IpChangeOpInfo {

    private final int accountId;
    private final int callId;

    public IpChangeOpInfo(int accountId, int callId) {
        this.accountId = accountId;
        this.callId = callId;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getCallId() {
        return callId;
    }

    @Override
    public String toString() {
        return "IpChangeOpInfo{accountId=" + accountId + ", callId=" + callId + '}';
    }
}
