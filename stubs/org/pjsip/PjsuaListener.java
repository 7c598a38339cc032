// Stand-in for the native SIP stack's (org.pjsip) callback interface. The real stack is a native
// library that can't be had here; Pjsua's stand-in calls these methods as its calls and accounts
// change state.
package org.pjsip;

import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.transport.IpChangeOpInfo;

public interface PjsuaListener {

    void onRegState(int accountId, RegInfo regInfo);

    void onIncomingCall(int accountId, int callId, CallInfo callInfo, String rxDataInfo);

    void onCallState(int callId, CallInfo callInfo);

    void onCallMediaState(int callId, CallInfo callInfo);

    void onCallTsxState(int callId, CallInfo callInfo);

    void onCallCompletedElsewhere(int callId);

    void onDisconnectedCallStats(int callId, CallStats callStats);

    void onDtmf(int callId, int dtmf);

    void onBitrateChanged(int newBitrate);

    void onIpChangeProgress(int ipChangeOpType, boolean status, IpChangeOpInfo ipChangeOpInfo);
}
