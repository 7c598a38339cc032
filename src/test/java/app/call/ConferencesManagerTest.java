/*
 * Exercises the app-wide conference store by feeding it conferences and participants built from
 * JSON with Gson. It then reads back both the stored conferences and the list models that its
 * static and dynamic managers publish through getCallModelsFlow. Room models are checked right
 * after each call. Dynamic conference models are polled with waitFor, so the test does not assume
 * they update at once. Both tests use the same singleton store, so state one test leaves behind
 * can be seen by the other.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.ui.phone.ConferenceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Conference participant rules of the app's conference store (App.contactsStore) and the models the lists show. */
@RunWith(RobolectricTestRunner.class)
public class ConferencesManagerTest {

    /**
     * One shared Gson instance builds every test object from JSON, so the objects carry the field
     * names of the serialized form ("num", "dynamic_conf") instead of going through constructors.
     */
    private static final Gson GSON = new Gson();

    /**
     * Builds a conference with an empty participant list. Dynamic is written as a bare number: 0
     * for a room and 1 for an instant conference, as the two tests use it. The values are
     * concatenated without escaping, so they must not contain quotes.
     */
    private static Conference conference(String uid, String number, String name, int dynamic) {
        return GSON.fromJson("{\"uid\":\"" + uid + "\",\"number\":\"" + number + "\",\"name\":\"" + name
                + "\",\"dynamic_conf\":" + dynamic + ",\"participants\":[]}", Conference.class);
    }

    /**
     * Builds a participant whose name comes from the number, so "1001" gives "Ext 1001". The uid
     * is separate, so a test can vary it while keeping the same extension.
     */
    private static Conference.Participant participant(String uid, String number) {
        return GSON.fromJson("{\"uid\":\"" + uid + "\",\"num\":\"" + number + "\",\"name\":\"Ext " + number + "\"}",
                Conference.Participant.class);
    }

    /**
     * Linear search by number that returns null when nothing matches. Callers that dereference the
     * result at once therefore assume the model exists.
     */
    private static ConferenceModel model(List<ConferenceModel> models, String number) {
        for (ConferenceModel m : models) if (m.getNumber().equals(number)) return m;
        return null;
    }

    /**
     * Polls every 10 ms for up to 5 seconds. When the deadline passes, fail throws out of the
     * loop, so the wait ends with an assertion error rather than returning normally.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 5_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for " + what);
        }
    }

    @Test
    public void roomParticipantsJoinOnceLeaveByExtensionAndShowInTheRoomList() {
        // setMeetmeRooms replaces the shared store's room list first, so this test starts from one
        // known room whatever earlier tests left behind.
        ConferencesManager store = App.getInstance().contactsStore;
        store.setMeetmeRooms(Collections.singletonList(conference("", "8000", "Main conference room", 0)));
        assertEquals(0, model(store.getStaticConferencesManager().getCallModelsFlow().getValue(), "8000").getParticipantCount());

        // the server starts a conference in the room: it replaces the stored room, matched by number
        store.updateConference(conference("conf-1", "8000", "Main conference room", 0));
        // The uid changing from empty to "conf-1" shows that the stored room was replaced rather
        // than a second entry added.
        assertEquals("conf-1", store.getConferenceByNumber("8000").getUid());

        store.addParticipant("8000", participant("p1", "1001"));
        // This participant has the same extension 1001 under a different uid and is rejected. With
        // 1002 added and the unknown conference 9999 ignored, the count ends at 2 rather than 4.
        store.addParticipant("8000", participant("p1-again", "1001")); // the same extension joins once
        store.addParticipant("8000", participant("p2", "1002"));
        store.addParticipant("9999", participant("p3", "1003"));      // no such conference: ignored
        assertEquals(2, store.getConferenceByNumber("8000").getParticipants().size());
        // The room model already shows 2 without any waiting, so the static list is updated within
        // the addParticipant calls.
        assertEquals(2, model(store.getStaticConferencesManager().getCallModelsFlow().getValue(), "8000").getParticipantCount());

        store.setParticipantMuted("8000", "1002", true);
        assertTrue(store.getConferenceByNumber("8000").findParticipant("1002").isMuted());

        // The uid "other-uid" matches no stored participant, so removal must match on extension
        // 1001. That leaves only 1002 at index 0.
        store.removeParticipant("8000", participant("other-uid", "1001")); // leaves by extension
        assertEquals("1002", store.getConferenceByNumber("8000").getParticipants().get(0).getExtension());
        assertEquals(1, model(store.getStaticConferencesManager().getCallModelsFlow().getValue(), "8000").getParticipantCount());
    }

    @Test
    public void dynamicConferenceModelsFollowParticipantsAndEnd() throws Exception {
        ConferencesManager store = App.getInstance().contactsStore;
        // A conference with dynamic_conf 1 goes to the dynamic manager, whose model shows up only
        // after polling.
        store.addConference(conference("dyn-1", "9001", "Conference 9001", 1));
        DynamicConferencesManager dynamic = store.getDynamicConferencesManager();
        waitFor("the new conference's model", () -> model(dynamic.getCallModelsFlow().getValue(), "9001") != null);
        // dynamic_conf 1 maps to the INSTANT conference type.
        assertEquals(ConferenceModel.ConferenceType.INSTANT, model(dynamic.getCallModelsFlow().getValue(), "9001").getType());

        store.addParticipant("9001", participant("p1", "1001"));
        store.addParticipant("9001", participant("p2", "1002"));
        waitFor("the model to count two participants",
                () -> model(dynamic.getCallModelsFlow().getValue(), "9001").getParticipantCount() == 2);

        // The conference is marked active by number and then removed by uid. Removal must clear it
        // both from the lookup by number and from the active list.
        store.markConferenceActive("9001");
        assertEquals(1, store.getActiveConferences().size());
        store.removeConference("dyn-1");
        assertNull(store.getConferenceByNumber("9001"));
        assertTrue(store.getActiveConferences().isEmpty());
        waitFor("the model to go", () -> dynamic.getCallModelsFlow().getValue().isEmpty());
    }
}
