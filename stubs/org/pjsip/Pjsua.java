// Stand-in for the native SIP stack (org.pjsip, a JNI wrapper of PJSUA). The real stack is a
// native library that can't be had here. This plain Java copy keeps the stack's own bookkeeping in
// memory: its lifecycle (init, create, configure, transports, start, destroy), accounts and their
// registration, calls with their invite states, hold, DTMF, transfer and hang-up, codec priorities,
// the conference bridge slots and WAV recorders. No network traffic and no audio: every REGISTER is
// answered 200 OK and the remote party of an outgoing call rings and answers at once. Callbacks
// reach the PjsuaListener on the stack's own worker thread, as the native stack's do. The phone
// system sees the dialogs that pass through it: each call placed or delivered (INVITE), transferred
// (REFER) or ended (BYE) is told, one JSON line each, to the SIP port of the registrar's host (the
// stand-in server's, stubs/standin/server/Sip); nothing is sent when no server listens there.
package org.pjsip;

import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Pjsua {

    // PJ status codes used in the exceptions
    private static final int PJ_EINVAL = 70004;
    private static final int PJ_ENOTFOUND = 70006;
    private static final int PJ_ETOOMANY = 70010;
    private static final int PJ_EINVALIDOP = 70013;
    private static final int PJSIP_EINVALIDURI = 171039;

    // pjsua defaults
    private static final int MAX_ACCOUNTS = 8;
    private static final int MAX_CALLS = 4;

    // pjsip_transport_type_e
    private static final String[] TRANSPORT_NAMES = {"UNSPECIFIED", "UDP", "TCP", "TLS"};

    private final Object lock = new Object();
    private final ExecutorService signalling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pjsua-signalling");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pjsua-worker");
        t.setDaemon(true);
        return t;
    });

    private boolean libraryLoaded;
    private boolean created;
    private boolean initialized;
    private boolean started;

    private PjsuaConfig uaConfig;
    private LoggingConfig loggingConfig;
    private MediaConfig mediaConfig = new MediaConfig();
    private OpusCodecConfig opusConfig = new OpusCodecConfig();
    private PjsuaListener listener;

    private final Map<Integer, TransportRec> transports = new TreeMap<>();
    private final Map<Integer, AccountRec> accounts = new TreeMap<>();
    private final Map<Integer, CallRec> calls = new TreeMap<>();
    private final Map<String, Integer> codecPriorities = new LinkedHashMap<>();
    private final Map<Integer, RecorderRec> recorders = new HashMap<>();
    private final Map<Integer, Float> txLevels = new HashMap<>();
    private final Map<Integer, Float> rxLevels = new HashMap<>();
    private final Set<Long> confConnections = new HashSet<>();

    private int nextTransportId;
    private int nextRecorderId;

    // ---------------------------------------------------------------- lifecycle

    /** Loads the native library. The stand-in has none to load. */
    public void pjInit() throws PjSipException {
        synchronized (lock) {
            libraryLoaded = true;
        }
    }

    /** Unloads the library, destroying a stack that is still up. */
    public void pjShutdown() {
        destroy2(0);
        synchronized (lock) {
            libraryLoaded = false;
        }
    }

    public void createPjsua() throws PjSipException {
        synchronized (lock) {
            if (!libraryLoaded) throw new PjSipException("pjInit() was not called", PJ_EINVALIDOP);
            if (created) throw new PjSipException("pjsua already created", PJ_EINVALIDOP);
            created = true;
            initialized = false;
            started = false;
            codecPriorities.clear();
            // the codecs the native build registers, with their default priorities
            codecPriorities.put("opus/48000/2", 128);
            codecPriorities.put("G722/16000/1", 127);
            codecPriorities.put("PCMU/8000/1", 126);
            codecPriorities.put("PCMA/8000/1", 125);
            codecPriorities.put("GSM/8000/1", 124);
            codecPriorities.put("speex/16000/1", 0);
            codecPriorities.put("speex/8000/1", 0);
            codecPriorities.put("iLBC/8000/1", 0);
        }
    }

    public void initPjsua(PjsuaConfig uaConfig, LoggingConfig loggingConfig, MediaConfig mediaConfig) throws PjSipException {
        synchronized (lock) {
            if (!created) throw new PjSipException("pjsua not created", PJ_EINVALIDOP);
            if (initialized) throw new PjSipException("pjsua already initialized", PJ_EINVALIDOP);
            this.uaConfig = uaConfig;
            this.loggingConfig = loggingConfig;
            this.mediaConfig = mediaConfig != null ? mediaConfig : new MediaConfig();
            this.listener = uaConfig != null ? uaConfig.getPjsuaListener() : null;
            initialized = true;
        }
    }

    public int transportCreate(int type, TransportConfig config) throws PjSipException {
        synchronized (lock) {
            if (!initialized) throw new PjSipException("pjsua not initialized", PJ_EINVALIDOP);
            if (type < 1 || type >= TRANSPORT_NAMES.length) throw new PjSipException("Unsupported transport type " + type, PJ_EINVAL);
            int id = nextTransportId++;
            transports.put(id, new TransportRec(id, type, config));
            return id;
        }
    }

    public int[] enumTransports() {
        synchronized (lock) {
            return toArray(transports.keySet());
        }
    }

    public String transportGetInfo(int transportId) throws PjSipException {
        synchronized (lock) {
            TransportRec t = transports.get(transportId);
            if (t == null) throw new PjSipException("No transport " + transportId, PJ_EINVAL);
            return "TransportInfo{id=" + t.id + ", type=" + TRANSPORT_NAMES[t.type] + ", config=" + t.config + '}';
        }
    }

    /** The sound devices the stack can use: none, no audio runs in the stand-in. */
    public List<String> enumAudioDevices() {
        return new ArrayList<>();
    }

    public void startPjsua() throws PjSipException {
        synchronized (lock) {
            if (!initialized) throw new PjSipException("pjsua not initialized", PJ_EINVALIDOP);
            if (transports.isEmpty()) throw new PjSipException("No SIP transport", PJ_EINVALIDOP);
            started = true;
        }
    }

    /**
     * Hangs up every call, removes the accounts and transports and leaves the stack to be created
     * again. Calls are dropped without callbacks, as the native destroy does.
     */
    public void destroy2(int flags) {
        // The flags are ignored, unlike pjsua_destroy2, where they can keep the shutdown from
        // touching the network. Accounts are dropped without unregistering.
        synchronized (lock) {
            for (RecorderRec r : recorders.values()) r.close();
            recorders.clear();
            calls.clear();
            accounts.clear();
            transports.clear();
            confConnections.clear();
            txLevels.clear();
            rxLevels.clear();
            listener = null;
            created = false;
            initialized = false;
            started = false;
        }
    }

    // ---------------------------------------------------------------- codecs

    /** Codec ids with their priorities, highest first. */
    public String[] getCodecsInfo() {
        synchronized (lock) {
            List<Map.Entry<String, Integer>> list = new ArrayList<>(codecPriorities.entrySet());
            list.sort((a, b) -> b.getValue() - a.getValue());
            String[] out = new String[list.size()];
            for (int i = 0; i < out.length; i++) out[i] = list.get(i).getKey() + " prio=" + list.get(i).getValue();
            return out;
        }
    }

    public void setCodecPriority(String codecId, int priority) throws PjSipException {
        synchronized (lock) {
            if (codecId == null || codecId.isEmpty()) throw new PjSipException("Empty codec id", PJ_EINVAL);
            if (priority < 0 || priority > 255) throw new PjSipException("Invalid priority " + priority, PJ_EINVAL);
            // an id may name a codec partly ("G722"), as pjmedia_codec_mgr_find_codecs_by_id allows
            boolean found = false;
            for (String id : new ArrayList<>(codecPriorities.keySet())) {
                if (id.toLowerCase().startsWith(codecId.toLowerCase())) {
                    codecPriorities.put(id, priority);
                    found = true;
                }
            }
            // An id that matches no codec is added as a new entry here, whereas the native call
            // fails with PJ_ENOTFOUND.
            if (!found) codecPriorities.put(codecId, priority);
        }
    }

    public void setOpusCodecConfig(OpusCodecConfig config) throws PjSipException {
        synchronized (lock) {
            if (!started) throw new PjSipException("pjsua not started", PJ_EINVALIDOP);
            if (config == null) throw new PjSipException("No config", PJ_EINVAL);
            // Only the bit rate is read back, by codecBitrate for getCallStats. No encoder is
            // reconfigured, unlike the native stack.
            opusConfig = config;
        }
    }

    // ---------------------------------------------------------------- accounts

    public int accountGetCount() {
        synchronized (lock) {
            return accounts.size();
        }
    }

    /** Adds the account and registers it; the registration result reaches onRegState. */
    public int addAccount(Account account, boolean isDefault) throws PjSipException {
        final AccountRec rec;
        synchronized (lock) {
            if (!started) throw new PjSipException("pjsua not started", PJ_EINVALIDOP);
            if (account == null || !isSipUri(account.getId())) throw new PjSipException("Invalid account URI " + (account == null ? null : account.getId()), PJSIP_EINVALIDURI);
            if (account.getRegUri() != null && !account.getRegUri().isEmpty() && !isSipUri(account.getRegUri()))
                throw new PjSipException("Invalid registrar URI " + account.getRegUri(), PJSIP_EINVALIDURI);
            if (accounts.size() >= MAX_ACCOUNTS) throw new PjSipException("Too many accounts", PJ_ETOOMANY);
            int id = 0;
            while (accounts.containsKey(id)) id++;
            rec = new AccountRec(id, account, isDefault || accounts.isEmpty());
            if (rec.isDefault) for (AccountRec other : accounts.values()) other.isDefault = false;
            accounts.put(id, rec);
        }
        final boolean register = account.getRegUri() != null && !account.getRegUri().isEmpty();
        post(l -> {
            if (!register) return;
            synchronized (lock) {
                if (accounts.get(rec.id) != rec) return;
                rec.statusCode = 200;
                rec.statusText = statusText(200);
                rec.expires = rec.account.getRegTimeout();
            }
            l.onRegState(rec.id, new RegInfo(200, statusText(200), rec.account.getRegTimeout()));
        });
        return rec.id;
    }

    public AccountInfo accountGetInfo(int accountId) throws PjSipException {
        synchronized (lock) {
            AccountRec rec = account(accountId);
            return new AccountInfo(rec.id, rec.account.getId(), rec.statusCode / 100 == 2 && rec.expires > 0,
                    rec.statusCode, rec.statusText, rec.expires);
        }
    }

    public void accountDelete(int accountId) throws PjSipException {
        synchronized (lock) {
            account(accountId);
            accounts.remove(accountId);
        }
    }

    // ---------------------------------------------------------------- calls

    public int callGetCount() {
        synchronized (lock) {
            return calls.size();
        }
    }

    public int[] enumCalls() {
        synchronized (lock) {
            return toArray(calls.keySet());
        }
    }

    public CallInfo callGetInfo(int callId) throws PjSipException {
        synchronized (lock) {
            return call(callId).snapshot();
        }
    }

    /** Places a call; the remote side rings and answers, each step reaching onCallState. */
    public int makeCall(int accountId, String uri) throws PjSipException {
        final CallRec rec;
        synchronized (lock) {
            if (!started) throw new PjSipException("pjsua not started", PJ_EINVALIDOP);
            AccountRec acc = account(accountId);
            if (!isSipUri(uri) && !(uri != null && uri.startsWith("tel:"))) throw new PjSipException("Invalid URI " + uri, PJSIP_EINVALIDURI);
            if (calls.size() >= MAX_CALLS) throw new PjSipException("Too many calls", PJ_ETOOMANY);
            rec = newCall(acc, "<" + uri + ">", "<" + uri + ">", false);
            rec.state = CallInfo.STATE_CALLING;
        }
        signal(rec, "INVITE", uri);
        final CallInfo calling = rec.snapshot();
        post(l -> {
            l.onCallState(rec.id, calling);
            // the remote side rings ...
            CallInfo ringing = step(rec, CallInfo.STATE_EARLY, 180);
            if (ringing == null) return;
            l.onCallTsxState(rec.id, ringing);
            l.onCallState(rec.id, ringing);
            // ... and answers
            CallInfo connecting = step(rec, CallInfo.STATE_CONNECTING, 200);
            if (connecting == null) return;
            l.onCallState(rec.id, connecting);
            confirm(l, rec);
        });
        return rec.id;
    }

    /**
     * Answers an incoming call: 1xx keeps it ringing, 2xx takes it up, any final failure code
     * rejects it.
     */
    public void answerCall(int callId, int code) throws PjSipException {
        final CallRec rec;
        synchronized (lock) {
            rec = call(callId);
            if (!rec.incoming || (rec.state != CallInfo.STATE_INCOMING && rec.state != CallInfo.STATE_EARLY))
                throw new PjSipException("Call " + callId + " can't be answered in state " + rec.state, PJ_EINVALIDOP);
            if (code < 100 || code > 699) throw new PjSipException("Invalid status code " + code, PJ_EINVAL);
        }
        if (code < 200) {
            post(l -> {
                CallInfo early = step(rec, CallInfo.STATE_EARLY, code);
                if (early != null) l.onCallState(rec.id, early);
            });
        } else if (code < 300) {
            post(l -> {
                CallInfo connecting = step(rec, CallInfo.STATE_CONNECTING, code);
                if (connecting == null) return;
                l.onCallState(rec.id, connecting);
                confirm(l, rec);
            });
        } else {
            disconnect(rec, code, statusText(code));
        }
    }

    /** Ends the call. A code of 0 picks what the stack would send in the call's state. */
    public void hangupCall(int callId, int code, String reason) throws PjSipException {
        final CallRec rec;
        int status;
        String text;
        synchronized (lock) {
            rec = call(callId);
            if (code != 0) {
                status = code;
            } else if (rec.state == CallInfo.STATE_CONFIRMED || rec.state == CallInfo.STATE_CONNECTING && !rec.incoming) {
                status = 200; // BYE
            } else if (rec.incoming) {
                status = 603; // Decline
            } else {
                status = 487; // CANCEL
            }
            text = status == 200 ? "Normal call clearing" : (reason != null && !reason.isEmpty() ? reason : statusText(status));
        }
        disconnect(rec, status, text);
    }

    /** Puts the call on hold (re-INVITE with sendonly). */
    public void callSetHold(int callId, String msgData) throws PjSipException {
        CallRec rec;
        synchronized (lock) {
            rec = call(callId);
            if (rec.state != CallInfo.STATE_CONFIRMED) throw new PjSipException("Call " + callId + " is not confirmed", PJ_EINVALIDOP);
            rec.localHold = true;
        }
        reportMedia(rec);
    }

    /** Re-INVITEs the call, releasing a local hold. */
    public void callReinvite(int callId) throws PjSipException {
        CallRec rec;
        synchronized (lock) {
            rec = call(callId);
            if (rec.state != CallInfo.STATE_CONFIRMED) throw new PjSipException("Call " + callId + " is not confirmed", PJ_EINVALIDOP);
            rec.localHold = false;
        }
        reportMedia(rec);
    }

    public void callDialDtmf(int callId, String digits) throws PjSipException {
        synchronized (lock) {
            CallRec rec = call(callId);
            if (rec.state != CallInfo.STATE_CONFIRMED) throw new PjSipException("Call " + callId + " is not confirmed", PJ_EINVALIDOP);
            if (digits == null || !digits.matches("[0-9*#A-Da-d]+")) throw new PjSipException("Invalid DTMF digits " + digits, PJ_EINVAL);
            // The digits are only appended to the call's record. No RFC 2833 events or tones go
            // out, unlike the native stack.
            rec.dtmfSent.append(digits);
        }
    }

    /** Blind transfer (REFER). The transferee takes it over; the app hangs up its leg. */
    public void transferCall(int callId, String destination) throws PjSipException {
        CallRec rec;
        synchronized (lock) {
            rec = call(callId);
            if (rec.state != CallInfo.STATE_CONFIRMED) throw new PjSipException("Call " + callId + " is not confirmed", PJ_EINVALIDOP);
            if (!isSipUri(destination)) throw new PjSipException("Invalid URI " + destination, PJSIP_EINVALIDURI);
            rec.transferredTo = destination;
        }
        signal(rec, "REFER", destination);
        final CallInfo info = rec.snapshot();
        post(l -> l.onCallTsxState(rec.id, info));
    }

    /** Attended transfer (REFER with Replaces): both parties are joined and both legs end. */
    public void transferReplaceCall(int callId, int dstCallId) throws PjSipException {
        CallRec rec, dst;
        synchronized (lock) {
            rec = call(callId);
            dst = call(dstCallId);
            if (callId == dstCallId) throw new PjSipException("A call can't replace itself", PJ_EINVAL);
            if (rec.state != CallInfo.STATE_CONFIRMED || dst.state != CallInfo.STATE_CONFIRMED)
                throw new PjSipException("Both calls must be confirmed", PJ_EINVALIDOP);
            rec.transferredTo = dst.remoteInfo;
        }
        signal(rec, "REFER", dst.remoteInfo);
        // Both legs end here at once with 200, whereas in PJSUA they end only when the remote
        // parties act on the REFER and hang up.
        disconnect(rec, 200, "Normal call clearing");
        disconnect(dst, 200, "Normal call clearing");
    }

    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        synchronized (lock) {
            CallRec rec = call(callId);
            boolean active = rec.srtp && rec.state == CallInfo.STATE_CONFIRMED;
            // The suite name is fixed whenever the account asked for SRTP at all, where the native
            // stack reports the suite both sides agreed on.
            return new SrtpInfo(active, active ? "AES_CM_128_HMAC_SHA1_80" : "");
        }
    }

    /** Stats of the call's audio stream, from its codec, packet time and time connected. */
    public CallStats getCallStats(int callId) throws PjSipException {
        synchronized (lock) {
            CallRec rec = call(callId);
            // The figures are computed, not measured. Packets are seconds connected × 1000 /
            // ptime, bytes come from the codec bit rate, and losses come from the media config's
            // drop percentages. For example, 60 s of PCMU at 20 ms gives 3000 packets and 3000 ×
            // 64000 / 8 × 20 / 1000 = 480000 bytes.
            String codecId = activeCodec();
            String[] parts = codecId.split("/");
            String name = parts[0];
            int clockRate = parts.length > 1 ? parseInt(parts[1], 8000) : 8000;
            long bps = codecBitrate(name);
            long seconds = rec.connectDuration();
            int ptime = mediaConfig.getPtime() > 0 ? mediaConfig.getPtime() : 20;
            long packets = seconds * 1000 / ptime;
            long txPackets = rec.localHold ? 0 : packets;
            long txLost = txPackets * mediaConfig.getTxDropPercentage() / 100;
            long rxLost = packets * mediaConfig.getRxDropPercentage() / 100;
            CallStats.StreamStats tx = new CallStats.StreamStats(txPackets - txLost, (txPackets - txLost) * bps / 8 * ptime / 1000, txLost, 0, txPackets == 0 ? 0 : bps);
            CallStats.StreamStats rx = new CallStats.StreamStats(packets - rxLost, (packets - rxLost) * bps / 8 * ptime / 1000, rxLost, 0, packets == 0 ? 0 : bps);
            return new CallStats(name, clockRate, tx, rx);
        }
    }

    /** Re-binds to a new local address: restarts the listeners and refreshes every account. */
    public void handleIpChange(IpChangeParam param) throws PjSipException {
        synchronized (lock) {
            if (!started) throw new PjSipException("pjsua not started", PJ_EINVALIDOP);
        }
        // Every step succeeds in a fixed order, and each account hears a 200 registration, even
        // one with no registrar. The native stack runs these steps on the network, where any of
        // them can fail.
        post(l -> {
            l.onIpChangeProgress(1, true, new IpChangeOpInfo(-1, -1)); // restart listener
            List<AccountRec> accs;
            synchronized (lock) {
                accs = new ArrayList<>(accounts.values());
            }
            for (AccountRec a : accs) {
                l.onIpChangeProgress(2, true, new IpChangeOpInfo(a.id, -1)); // shutdown transport
                l.onIpChangeProgress(3, true, new IpChangeOpInfo(a.id, -1)); // update contact
                l.onRegState(a.id, new RegInfo(200, statusText(200), a.account.getRegTimeout()));
            }
            List<Integer> ids;
            synchronized (lock) {
                ids = new ArrayList<>(calls.keySet());
            }
            for (int id : ids) l.onIpChangeProgress(5, true, new IpChangeOpInfo(-1, id)); // re-invite calls
            l.onIpChangeProgress(6, true, new IpChangeOpInfo(-1, -1)); // completed
        });
    }

    // ---------------------------------------------------------------- audio

    public void adjustMicLevel(int slot, float level) throws PjSipException {
        synchronized (lock) {
            if (level < 0) throw new PjSipException("Invalid level " + level, PJ_EINVAL);
            // Levels are only stored, and no audio is scaled, unlike pjsua_conf_adjust_tx_level.
            txLevels.put(slot, level);
        }
    }

    public void adjustSpeakerLevel(int slot, float level) throws PjSipException {
        synchronized (lock) {
            if (level < 0) throw new PjSipException("Invalid level " + level, PJ_EINVAL);
            rxLevels.put(slot, level);
        }
    }

    /** Creates a WAV recorder on the conference bridge. The file is written, silent. */
    public int recorderCreate(String fileName, int encType, String encParam, long maxSize, int options) throws PjSipException {
        synchronized (lock) {
            if (fileName == null || !fileName.toLowerCase().endsWith(".wav")) throw new PjSipException("Only WAV recorders " + fileName, PJ_EINVAL);
            int clockRate = mediaConfig.getClockRate() > 0 ? mediaConfig.getClockRate() : 16000;
            RecorderRec r;
            try {
                r = new RecorderRec(nextRecorderId++, fileName, clockRate, Math.max(1, mediaConfig.getChannelCount()));
            } catch (IOException e) {
                throw new PjSipException("Can't create " + fileName + ": " + e.getMessage(), PJ_EINVAL);
            }
            recorders.put(r.id, r);
            return r.id;
        }
    }

    public int recorderGetConfPort(int recorderId) throws PjSipException {
        synchronized (lock) {
            return recorder(recorderId).confPort;
        }
    }

    public void recorderDestroy(int recorderId) throws PjSipException {
        synchronized (lock) {
            RecorderRec r = recorder(recorderId);
            r.close();
            recorders.remove(recorderId);
            confConnections.removeIf(c -> (int) (c & 0xffffffffL) == r.confPort || (int) (c >>> 32) == r.confPort);
        }
    }

    /** Connects one conference bridge slot to another (slot 0 is the sound device). */
    public void confConnect(int source, int sink) throws PjSipException {
        synchronized (lock) {
            if (!hasPort(source) || !hasPort(sink)) throw new PjSipException("No conference port " + (hasPort(source) ? sink : source), PJ_EINVAL);
            // Only the slot pair is kept; no audio flows between the slots, unlike on the native
            // bridge.
            confConnections.add(((long) source << 32) | (sink & 0xffffffffL));
        }
    }

    // ---------------------------------------------------------------- status text

    public String getStatusText(int code) {
        return statusText(code);
    }

    private static String statusText(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 181: return "Call Is Being Forwarded";
            case 182: return "Queued";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 202: return "Accepted";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Moved Temporarily";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 500: return "Server Internal Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Server Time-out";
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            case 604: return "Does Not Exist Anywhere";
            case 606: return "Not Acceptable";
            default: return "Default status message";
        }
    }

    // ---------------------------------------------------------------- the remote side

    /**
     * The network side of the stand-in: a remote party calls the account. The call reaches
     * onIncomingCall and waits for answerCall or hangupCall. Returns the new call's id.
     */
    public int receiveCall(int accountId, String remoteUri, String rxDataInfo) throws PjSipException {
        final CallRec rec;
        synchronized (lock) {
            if (!started) throw new PjSipException("pjsua not started", PJ_EINVALIDOP);
            AccountRec acc = account(accountId);
            if (!isSipUri(remoteUri.replaceAll("^.*<|>.*$", ""))) throw new PjSipException("Invalid URI " + remoteUri, PJSIP_EINVALIDURI);
            if (calls.size() >= MAX_CALLS) throw new PjSipException("Too many calls", PJ_ETOOMANY);
            String info = remoteUri.contains("<") ? remoteUri : "<" + remoteUri + ">";
            rec = newCall(acc, info, info, true);
            rec.state = CallInfo.STATE_INCOMING;
        }
        signal(rec, "INVITE", rec.remoteInfo, rec.account.account.getId());
        final CallInfo incoming = rec.snapshot();
        post(l -> {
            l.onIncomingCall(accountId, rec.id, incoming, rxDataInfo == null ? "" : rxDataInfo);
            l.onCallState(rec.id, incoming);
        });
        return rec.id;
    }

    /** The network side of the stand-in: the remote party ends the call (BYE, or CANCEL before answer). */
    public void remoteHangup(int callId) throws PjSipException {
        CallRec rec;
        synchronized (lock) {
            rec = call(callId);
        }
        if (rec.state == CallInfo.STATE_CONFIRMED || rec.state == CallInfo.STATE_CONNECTING) {
            disconnect(rec, 200, "Normal call clearing");
        } else {
            disconnect(rec, 487, statusText(487));
        }
    }

    // ---------------------------------------------------------------- internals

    private interface Callback {
        void run(PjsuaListener listener);
    }

    private void post(Callback callback) {
        final PjsuaListener l;
        synchronized (lock) {
            l = listener;
        }
        if (l == null) return;
        worker.execute(() -> {
            synchronized (lock) {
                if (listener != l) return; // the stack was destroyed meanwhile
            }
            callback.run(l);
        });
    }

    private CallRec newCall(AccountRec acc, String remoteInfo, String remoteContact, boolean incoming) {
        int id = 0;
        while (calls.containsKey(id)) id++;
        CallRec rec = new CallRec(id, acc, remoteInfo, remoteContact, incoming);
        rec.srtp = acc.account.getSrtpUse() != 0;
        calls.put(id, rec);
        return rec;
    }

    /** Moves a live call to a new state; null if it is gone meanwhile. */
    private CallInfo step(CallRec rec, int state, int status) {
        synchronized (lock) {
            if (calls.get(rec.id) != rec) return null;
            rec.state = state;
            rec.lastStatus = status;
            rec.lastStatusText = statusText(status);
            return rec.snapshot();
        }
    }

    private void confirm(PjsuaListener l, CallRec rec) {
        CallInfo confirmed;
        synchronized (lock) {
            if (calls.get(rec.id) != rec) return;
            rec.state = CallInfo.STATE_CONFIRMED;
            rec.lastStatus = 200;
            rec.lastStatusText = statusText(200);
            rec.confirmedAt = System.currentTimeMillis();
            rec.confPort = 1 + rec.id;
            confirmed = rec.snapshot();
        }
        l.onCallMediaState(rec.id, confirmed);
        l.onCallState(rec.id, confirmed);
    }

    private void reportMedia(CallRec rec) {
        final CallInfo info;
        synchronized (lock) {
            info = rec.snapshot();
        }
        post(l -> {
            l.onCallTsxState(rec.id, info);
            l.onCallMediaState(rec.id, info);
        });
    }

    /** Ends the call: it leaves the call list first, then the listener hears of it. */
    private void disconnect(CallRec rec, int status, String text) {
        final CallInfo info;
        final CallStats stats;
        synchronized (lock) {
            if (calls.get(rec.id) != rec) return;
            CallStats s = null;
            try {
                if (rec.confirmedAt > 0) s = getCallStats(rec.id);
            } catch (PjSipException ignored) {
            }
            stats = s;
            rec.disconnectedAt = System.currentTimeMillis();
            rec.state = CallInfo.STATE_DISCONNECTED;
            rec.lastStatus = status;
            rec.lastStatusText = text;
            info = rec.snapshot();
            calls.remove(rec.id);
            signal(rec, "BYE", rec.remoteInfo);
            if (rec.confPort > 0) {
                final int port = rec.confPort;
                confConnections.removeIf(c -> (int) (c & 0xffffffffL) == port || (int) (c >>> 32) == port);
            }
        }
        post(l -> {
            if (stats != null) l.onDisconnectedCallStats(rec.id, stats);
            l.onCallState(rec.id, info);
        });
    }

    /**
     * Tells the phone system's SIP port (the registrar's host, port 5060 unless it names one) of a
     * dialog of this call: {"method", "call_id", "from" (the account's user), "to" (the user part
     * of the target)}, and waits for its one-line answer, so that the messages arrive in order.
     */
    private void signal(CallRec rec, String method, String target) {
        signal(rec, method, rec.account.account.getId(), target);
    }

    /** As above, from another party: a call that the phone system delivers to the account comes from the remote's user. */
    private void signal(CallRec rec, String method, String from, String target) {
        String registrar = rec.account.account.getRegUri();
        if (registrar == null || registrar.isEmpty()) return;
        String hostPort = registrar.replaceAll("^<?sips?:([^@]*@)?([^;>]*).*$", "$2");
        int colon = hostPort.lastIndexOf(':');
        String host = colon > 0 ? hostPort.substring(0, colon) : hostPort;
        int port = colon > 0 ? parseInt(hostPort.substring(colon + 1), 5060) : 5060;
        com.google.gson.JsonObject m = new com.google.gson.JsonObject();
        m.addProperty("method", method);
        m.addProperty("call_id", rec.sipCallId);
        m.addProperty("from", user(from));
        m.addProperty("to", user(target));
        signalling.execute(() -> {
            try (java.net.Socket s = new java.net.Socket()) {
                s.connect(new java.net.InetSocketAddress(host, port), 500);
                s.setSoTimeout(5000);
                s.getOutputStream().write((m + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)).readLine();
            } catch (IOException noPhoneSystem) {
                // no server listens on the SIP port: the call stays the stack's own
            }
        });
    }

    /** The user part of a SIP URI ("1002" of "\"Bob\" <sip:1002@pbx>"). */
    private static String user(String uri) {
        return uri == null ? "" : uri.replaceAll("^.*?sips?:([^@;>]*)@.*$", "$1");
    }

    private String activeCodec() {
        String best = "PCMU/8000/1";
        int prio = 0;
        for (Map.Entry<String, Integer> e : codecPriorities.entrySet()) {
            if (e.getValue() > prio && isAudioCodec(e.getKey())) {
                best = e.getKey();
                prio = e.getValue();
            }
        }
        return best;
    }

    private static boolean isAudioCodec(String id) {
        String n = id.toLowerCase();
        return !(n.startsWith("h264") || n.startsWith("h263") || n.startsWith("vp8") || n.startsWith("vp9"));
    }

    private long codecBitrate(String name) {
        switch (name.toLowerCase()) {
            case "opus": return opusConfig.getBitRate() > 0 ? opusConfig.getBitRate() : 24000;
            case "g722":
            case "pcmu":
            case "pcma": return 64000;
            case "gsm": return 13200;
            case "ilbc": return 15200;
            case "speex": return 15000;
            default: return 64000;
        }
    }

    private boolean hasPort(int port) {
        if (port == 0) return true;
        for (CallRec c : calls.values()) if (c.confPort == port) return true;
        for (RecorderRec r : recorders.values()) if (r.confPort == port) return true;
        return false;
    }

    private AccountRec account(int accountId) throws PjSipException {
        AccountRec rec = accounts.get(accountId);
        if (rec == null) throw new PjSipException("Invalid account id " + accountId, PJ_EINVAL);
        return rec;
    }

    private CallRec call(int callId) throws PjSipException {
        CallRec rec = calls.get(callId);
        if (rec == null) throw new PjSipException("Invalid call id " + callId, PJ_EINVAL);
        return rec;
    }

    private RecorderRec recorder(int recorderId) throws PjSipException {
        RecorderRec r = recorders.get(recorderId);
        if (r == null) throw new PjSipException("Invalid recorder id " + recorderId, PJ_ENOTFOUND);
        return r;
    }

    private static boolean isSipUri(String uri) {
        return uri != null && (uri.startsWith("sip:") || uri.startsWith("sips:")) && uri.indexOf(':') < uri.length() - 1;
    }

    private static int[] toArray(Set<Integer> ids) {
        int[] out = new int[ids.size()];
        int i = 0;
        for (int id : ids) out[i++] = id;
        return out;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static final class TransportRec {
        final int id;
        final int type;
        final TransportConfig config;

        TransportRec(int id, int type, TransportConfig config) {
            this.id = id;
            this.type = type;
            this.config = config;
        }
    }

    private static final class AccountRec {
        final int id;
        final Account account;
        boolean isDefault;
        int statusCode = 100;
        String statusText = "In Progress";
        int expires;

        AccountRec(int id, Account account, boolean isDefault) {
            this.id = id;
            this.account = account;
            this.isDefault = isDefault;
        }
    }

    private final class CallRec {
        final int id;
        final AccountRec account;
        final String sipCallId = UUID.randomUUID().toString();
        final String remoteInfo;
        final String remoteContact;
        final boolean incoming;
        final long createdAt = System.currentTimeMillis();
        final StringBuilder dtmfSent = new StringBuilder();
        int state = CallInfo.STATE_NULL;
        int lastStatus;
        String lastStatusText = "";
        boolean localHold;
        boolean srtp;
        long confirmedAt;
        long disconnectedAt;
        int confPort = -1;
        String transferredTo;

        CallRec(int id, AccountRec account, String remoteInfo, String remoteContact, boolean incoming) {
            this.id = id;
            this.account = account;
            this.remoteInfo = remoteInfo;
            this.remoteContact = remoteContact;
            this.incoming = incoming;
        }

        long connectDuration() {
            if (confirmedAt == 0) return 0;
            long end = disconnectedAt > 0 ? disconnectedAt : System.currentTimeMillis();
            return (end - confirmedAt) / 1000;
        }

        CallInfo snapshot() {
            long end = disconnectedAt > 0 ? disconnectedAt : System.currentTimeMillis();
            String local = "<" + account.account.getId() + ">";
            String localContact = "<" + account.account.getId() + account.account.getContactUriParams() + ">";
            int media;
            if (state != CallInfo.STATE_CONFIRMED) media = CallInfo.MEDIA_NONE;
            else if (localHold) media = CallInfo.MEDIA_LOCAL_HOLD;
            else media = CallInfo.MEDIA_ACTIVE;
            return new CallInfo(id, account.id, sipCallId, local, localContact, remoteInfo, remoteContact, state,
                    lastStatus, lastStatusText, incoming, localHold, false, media, connectDuration(),
                    (end - createdAt) / 1000, state == CallInfo.STATE_CONFIRMED ? confPort : -1);
        }
    }

    private final class RecorderRec {
        final int id;
        final int confPort;
        final RandomAccessFile file;

        RecorderRec(int id, String fileName, int clockRate, int channels) throws IOException {
            this.id = id;
            this.confPort = 100 + id;
            File f = new File(fileName);
            File dir = f.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("can't create " + dir);
            this.file = new RandomAccessFile(f, "rw");
            file.setLength(0);
            writeWavHeader(file, clockRate, channels);
        }

        void close() {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A 16-bit PCM WAV header with no samples: no audio runs in the stand-in. */
    private static void writeWavHeader(RandomAccessFile f, int rate, int channels) throws IOException {
        int byteRate = rate * channels * 2;
        f.writeBytes("RIFF");
        // The RIFF and data sizes stay 36 and 0 because close() never patches them, whereas the
        // native WAV writer fills them in when the file is closed.
        f.writeInt(Integer.reverseBytes(36));
        f.writeBytes("WAVEfmt ");
        f.writeInt(Integer.reverseBytes(16));
        f.writeShort(Short.reverseBytes((short) 1));
        f.writeShort(Short.reverseBytes((short) channels));
        f.writeInt(Integer.reverseBytes(rate));
        f.writeInt(Integer.reverseBytes(byteRate));
        f.writeShort(Short.reverseBytes((short) (channels * 2)));
        f.writeShort(Short.reverseBytes((short) 16));
        f.writeBytes("data");
        f.writeInt(0);
    }
}
