// Stand-in for the native SIP stack's (org.pjsip) call snapshot. The real stack is a native
// library that can't be had here; Pjsua's stand-in hands out a fresh copy of its own record of a
// call each time it reports or is asked about it.
package org.pjsip.call;

import java.util.ArrayList;
import java.util.List;

public class CallInfo {

    // pjsip_inv_state
    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    // pjsua_call_media_status
    public static final int MEDIA_NONE = 0;
    public static final int MEDIA_ACTIVE = 1;
    public static final int MEDIA_LOCAL_HOLD = 2;
    public static final int MEDIA_REMOTE_HOLD = 3;

    private static final String[] STATE_TEXT = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"};

    private final int id;
    private final int accountId;
    private final String callId;
    private final String localInfo;
    private final String localContact;
    private final String remoteInfo;
    private final String remoteContact;
    private final int invState;
    private final int lastStatus;
    private final String lastStatusText;
    private final boolean remoteOffer;
    private final boolean localHold;
    private final boolean remoteHold;
    private final int callMediaStatus;
    private final long connectDuration;
    private final long totalDuration;
    private final List<CallMediaInfo> media;

    public CallInfo(int id, int accountId, String callId, String localInfo, String localContact,
                    String remoteInfo, String remoteContact, int invState, int lastStatus,
                    String lastStatusText, boolean remoteOffer, boolean localHold, boolean remoteHold,
                    int callMediaStatus, long connectDuration, long totalDuration, int audioConfPort) {
        this.id = id;
        this.accountId = accountId;
        this.callId = callId;
        this.localInfo = localInfo;
        this.localContact = localContact;
        this.remoteInfo = remoteInfo;
        this.remoteContact = remoteContact;
        this.invState = invState;
        this.lastStatus = lastStatus;
        this.lastStatusText = lastStatusText;
        this.remoteOffer = remoteOffer;
        this.localHold = localHold;
        this.remoteHold = remoteHold;
        this.callMediaStatus = callMediaStatus;
        this.connectDuration = connectDuration;
        this.totalDuration = totalDuration;
        this.media = new ArrayList<>();
        if (audioConfPort >= 0) {
            media.add(new CallMediaInfo(callMediaStatus, new CallMediaInfo.Stream(new CallMediaInfo.Audio(audioConfPort))));
        }
    }

    /** The call's index in the stack (the int id the app passes back). */
    public int getId() {
        return id;
    }

    public int getAccountId() {
        return accountId;
    }

    /** The SIP Call-ID header of the dialog. */
    public String getCallId() {
        return callId;
    }

    public String getLocalInfo() {
        return localInfo;
    }

    public String getLocalContact() {
        return localContact;
    }

    public String getRemoteInfo() {
        return remoteInfo;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public int getInvState() {
        return invState;
    }

    public String getStateText() {
        return invState >= 0 && invState < STATE_TEXT.length ? STATE_TEXT[invState] : "UNKNOWN";
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    /** True when the remote side sent the offer, that is for incoming calls. */
    public boolean isRemoteOffer() {
        return remoteOffer;
    }

    public boolean isIncoming() {
        return invState == STATE_INCOMING;
    }

    public boolean isEarly() {
        return invState == STATE_EARLY;
    }

    public boolean isLocalHold() {
        return localHold;
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    public int getCallMediaStatus() {
        return callMediaStatus;
    }

    /** Seconds since the call was confirmed, 0 if it never was. */
    public long getConnectDuration() {
        return connectDuration;
    }

    /** Seconds since the call was created. */
    public long getTotalDuration() {
        return totalDuration;
    }

    public List<CallMediaInfo> getMedia() {
        return media;
    }

    @Override
    public String toString() {
        return "CallInfo{id=" + id + ", callId='" + callId + "', remote='" + remoteInfo + "', state=" + getStateText()
                + ", lastStatus=" + lastStatus + " " + lastStatusText + ", localHold=" + localHold
                + ", remoteHold=" + remoteHold + ", media=" + callMediaStatus + ", connectDuration=" + connectDuration + '}';
    }

    /** One media line of the call. */
    public static class CallMediaInfo {
        private final int status;
        private final Stream stream;

        public CallMediaInfo(int status, Stream stream) {
            this.status = status;
            this.stream = stream;
        }

        public int getStatus() {
            return status;
        }

        public Stream getStream() {
            return stream;
        }

        public static class Stream {
            private final Audio audio;

            public Stream(Audio audio) {
                this.audio = audio;
            }

            public Audio getAudio() {
                return audio;
            }
        }

        public static class Audio {
            private final int confPort;

            public Audio(int confPort) {
                this.confPort = confPort;
            }

            /** The call's slot on the conference bridge. */
            public int getConfPort() {
                return confPort;
            }
        }
    }
}
