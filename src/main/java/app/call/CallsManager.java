/*
 * Keeps the server's view of active calls and the lookup tables that link them to SIP dialogs and
 * extensions. Calls live in one concurrent map, keyed by SIP call id when known and by uid
 * otherwise. setCalls, addOrUpdateCall and updateCall are synchronized writers; they keep one
 * entry per uid and record each SIP id to uid link. getCall resolves a SIP id directly or through
 * that link. The other maps are handed out as the live maps, so callers read and write them
 * directly.
 */
package app.call;

import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The calls the server reports (pw model Calls) and the maps that tie them to the SIP stack's
 * calls. App holds the one instance (App.presenceStore).
 *
 * Keys: a SIP call id is the Call-ID header of a SIP dialog (CallInfo.getCallId()); a call uid
 * is the server's id of a call (Call.getId()).
 */
public class CallsManager {

    /** Server calls keyed by SIP call id, or by uid while the call has no SIP call id. */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Extension or conference number -> uid of the server call with it. */
    private final Map<String, String> callIds = new ConcurrentHashMap<>();
    /** SIP call id -> remote info, for calls that came in and are not over. */
    private final Map<String, String> incomingCalls = new ConcurrentHashMap<>();
    /** SIP call id -> extension of the remote party. */
    private final Map<String, String> callExtensions = new ConcurrentHashMap<>();
    /** Extension -> the call's id from the server's SIP header. */
    private final Map<String, String> glocomIdsByExtension = new ConcurrentHashMap<>();
    /** SIP call id -> the call's uid, from the server's SIP header. */
    private final Map<String, String> sipCallIdsToUid = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy. Writes made through it skip the one-entry-per-uid rule
     * that addOrUpdateCall keeps.
     */
    public Map<String, Call> getCalls() {
        return calls;
    }

    public Map<String, String> getCallIds() {
        return callIds;
    }

    public Map<String, String> getIncomingCalls() {
        return incomingCalls;
    }

    public Map<String, String> getCallExtensions() {
        return callExtensions;
    }

    public Map<String, String> getGlocomIdsByExtension() {
        return glocomIdsByExtension;
    }

    public Map<String, String> getSipCallIdsToUid() {
        return sipCallIdsToUid;
    }

    /** Call id from the SIP header -> extension: the reverse of getGlocomIdsByExtension. */
    public Map<String, String> getSessionExtensions() {
        // Builds a fresh HashMap on each call. If two extensions map to the same id, whichever
        // entry the iteration meets last wins.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> e : glocomIdsByExtension.entrySet()) {
            result.put(e.getValue(), e.getKey());
        }
        return result;
    }

    /** The server call for a SIP call id, null if none. */
    public Call getCall(String sipCallId) {
        if (sipCallId == null) {
            return null;
        }
        // This is a direct hit when the call was stored under this SIP id. Otherwise the SIP id to
        // uid link finds a call that was stored under its uid.
        Call call = calls.get(sipCallId);
        if (call == null) {
            String uid = sipCallIdsToUid.get(sipCallId);
            if (uid != null) {
                call = getCallByUid(uid);
            }
        }
        return call;
    }

    public Call getCallByUid(String uid) {
        if (uid == null) {
            return null;
        }
        // A linear scan over all calls, since the map is not keyed by uid once a SIP id is known.
        for (Call call : calls.values()) {
            if (uid.equals(call.getId())) {
                return call;
            }
        }
        return null;
    }

    /** Replaces all calls with the server's list. */
    public synchronized void setCalls(List<Call> list) {
        // Only the calls map is emptied; sipCallIdsToUid and the other maps keep their entries. A
        // null list leaves no calls.
        calls.clear();
        if (list != null) {
            for (Call call : list) {
                addOrUpdateCall(call);
            }
        }
    }

    /** Stores the call, replacing the one with the same uid. */
    public synchronized void addOrUpdateCall(Call call) {
        if (call == null) {
            return;
        }
        // A call with neither a non-empty SIP id nor a uid has no key and is dropped without
        // notice.
        String key = keyOf(call);
        if (key == null) {
            return;
        }
        // Removing the entry with the same uid first lets a call move between keys. Example: uid
        // u1 is stored under u1, then an update with SIP id s1 removes the u1 entry, stores the
        // call under s1 and records s1 -> u1.
        Call old = getCallByUid(call.getId());
        if (old != null) {
            calls.values().remove(old);
        }
        if (call.getSipCallId() != null && call.getId() != null) {
            sipCallIdsToUid.put(call.getSipCallId(), call.getId());
        }
        // A different call already stored under the same key is replaced.
        calls.put(key, call);
    }

    /** Takes the event's fields into the stored call with its uid, or stores a new one. */
    public synchronized void updateCall(CallUpdatedEvent event) {
        Call call = getCallByUid(event.getUid());
        if (call == null) {
            call = new Call();
            call.setUid(event.getUid());
        }
        // Each of these setters gets the event's value as it is, null included.
        call.setCallRecord(event.getCallRecord());
        call.setCallType(event.getCallType());
        call.setConnectedName(event.getConnectedName());
        call.setConnectedNum(event.getConnectedNum());
        call.setNumber(event.getNumber());
        call.setState(event.getState());
        // The SIP id is the only field left alone when the event lacks it, so a call keeps its SIP
        // key across updates that omit it.
        if (event.getSipCallId() != null) {
            call.setSipCallId(event.getSipCallId());
        }
        // Storing the same object again moves it to a new key if its SIP id has just arrived.
        addOrUpdateCall(call);
    }


    private static String keyOf(Call call) {
        String sip = call.getSipCallId();
        // An empty SIP id is treated like none, and the uid is used instead.
        return sip != null && !sip.isEmpty() ? sip : call.getId();
    }

    @Override
    public String toString() {
        // Shows only the call keys and callIds, not the Call objects.
        return "CallsManager{calls=" + calls.keySet() + ", callIds=" + callIds + '}';
    }
}
