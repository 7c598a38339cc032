/*
 * Checks the JSON of each meeting request built by the view model and the join session, with no
 * server running. The connector never connects, so each request stays in its queue. sent clears
 * the queue and launches the suspend call on the IO dispatcher. It then polls until a request
 * appears, serialises that request with Gson, and removes the random action_id after checking it,
 * so the remainder can be compared with fixed JSON. setUp fills in the profile and the credential
 * vault, from which the requests take the host extension, tenant and email.
 */
package meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import api.request.ApiRequest;
import app.crypto.CredentialVault;
import app.meeting.RequestParticipant;
import app.renlevia.ConnectorWebSocketClient;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

/**
 * The requests the meeting screens send (create, update, delete, join, participants), as JSON, built by the
 * screens' view models through the app's repository and connector. The connector is not signed in, so each
 * request waits in its queue, where the test reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRequestsTest {

    private MeetingViewModel viewModel;
    private ConnectorWebSocketClient connector;

    @Before
    public void setUp() {
        // Tenant code 100 becomes the numeric tenant_id and 1001 becomes host_extension. The email
        // set next is the one the join requests carry.
        App.getInstance().profile.setTenantCode("100").setExtension("1001").setName("Alice Archer");
        CredentialVault.INSTANCE.setEmail("alice@example.com");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        App.getInstance().pjsipManager.ensureMeetingContainer(activity);
        // A fresh ViewModelStore ties the view model to no activity's lifecycle.
        viewModel = new ViewModelProvider(new ViewModelStore(),
                new MeetingViewModelFactory(App.getInstance().pjsipManager.getMeetingContainer(activity))).get(MeetingViewModel.class);
        // The same connector whose queue sent reads.
        connector = App.getInstance().pjsipManager.getChatController();
    }

    /** Runs the call in the background and gives the request it queued, as the connector would send it. */
    /** A suspend call of the app's code, given its continuation. */
    @SuppressWarnings("rawtypes")
    interface Call {
        /**
         * Seen from Java, a Kotlin suspend function takes a Continuation as its last parameter, so
         * the lambda passes the coroutine's continuation through.
         */
        Object run(Continuation c);
    }

    @SuppressWarnings("unchecked")
    private JsonObject sent(Call call) throws Exception {
        // Cleared first so that peek returns this call's request, not one left over from an
        // earlier call in the same test.
        connector.getQueuedRequests().clear();
        // The call is launched rather than run blocking, because it suspends waiting for a reply
        // that never comes while the connector is unconnected.
        Job job = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, c) -> call.run(c));
        try {
            // Polls every 20 ms and fails after 10 seconds with nothing queued.
            for (long until = System.currentTimeMillis() + 10_000; connector.getQueuedRequests().isEmpty(); Thread.sleep(20)) {
                if (System.currentTimeMillis() > until) fail("no request queued");
            }
            ApiRequest request = connector.getQueuedRequests().peek();
            JsonObject json = JsonParser.parseString(new Gson().toJson(request)).getAsJsonObject();
            // action_id is removed after it is matched with the getter and checked to parse as a
            // UUID, because its random value could never equal the expected JSON.
            assertEquals(request.getActionId(), json.remove("action_id").getAsString());
            assertNotNull(UUID.fromString(request.getActionId()));
            return json;
        } finally {
            // Cancelling ends the coroutine that is still waiting for its reply, so it does not
            // remain behind while later calls run.
            job.cancel(null);
        }
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void scheduledMeetingCreateRequest() throws Exception {
        // Going by the expected JSON, the arguments are the email, extension, role, avatar file
        // name and display name, and null fields are left out when serialised.
        RequestParticipant bob = new RequestParticipant(null, "1002", 10, "b.png", "Bob Baker");
        RequestParticipant guest = new RequestParticipant("guest@example.org", null, 10, null, "guest@example.org");
        // as CreateMeetingFragment schedules one (type 1), with the form's values
        JsonObject request = sent(c -> viewModel.createMeeting(1, true, Arrays.asList(bob, guest), "Planning", "Room 4",
                45, "2030-07-01 08:15:00", "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", "2030-08-01 09:15:00", c));
        // true becomes is_public 1, alias and pin are sent empty, and the tenant code 100 arrives
        // as the number 100.
        assertEquals(json("{\"action\":\"create\",\"payload\":{\"alias\":\"\",\"host_extension\":\"1001\",\"is_public\":1,"
                + "\"name\":\"Planning\",\"participants\":[{\"extension\":\"1002\",\"role\":10,\"avatarFileName\":\"b.png\",\"name\":\"Bob Baker\"},"
                + "{\"email\":\"guest@example.org\",\"role\":10,\"name\":\"guest@example.org\"}],\"pin\":\"\",\"tenant_id\":100,\"type\":1,"
                + "\"utc_date_time\":\"2030-07-01 08:15:00\",\"description\":\"Room 4\",\"duration\":45,"
                + "\"recurrence\":\"FREQ=WEEKLY;INTERVAL=1;BYDAY=MO\",\"utc_end_date_time\":\"2030-08-01 09:15:00\"}}"), request);

        // an instant meeting (type 2) as the start button creates it: defaults, and tenant 1 when the tenant code is no number
        App.getInstance().profile.setTenantCode("tenant-x");
        // Only the fields that differ from a scheduled meeting are checked here.
        JsonObject instant = sent(c -> viewModel.createMeeting(2, false, Collections.emptyList(), "Alice Archer", "", 0,
                "2030-07-01 08:15:00", "", "", c)).getAsJsonObject("payload");
        // The non-numeric tenant code tenant-x yields tenant_id 1.
        assertEquals(1, instant.get("tenant_id").getAsInt());
        assertEquals(2, instant.get("type").getAsInt());
        assertEquals(0, instant.get("is_public").getAsInt());
        assertEquals("Alice Archer", instant.get("name").getAsString());
    }

    @Test
    public void updateDeleteAndJoinRequests() throws Exception {
        JsonObject fields = json("{\"name\":\"Renamed\",\"duration\":60,\"recurrence\":\"\"}");
        // The given fields are sent unchanged as the payload, including an empty recurrence.
        assertEquals(json("{\"action\":\"update\",\"id\":\"mtg-7\",\"payload\":" + fields + "}"),
                sent(c -> viewModel.updateMeeting("mtg-7", fields, c)));
        // Each of these three takes only the meeting id, and each sends the action shown in its
        // expected JSON.
        assertEquals(json("{\"action\":\"delete\",\"id\":\"mtg-7\"}"), sent(c -> viewModel.checkMeetingExists("mtg-7", c)));
        assertEquals(json("{\"action\":\"end\",\"id\":\"mtg-7\"}"), sent(c -> viewModel.getMeetingDetails("mtg-7", c)));
        assertEquals(json("{\"action\":\"start\",\"id\":\"mtg-7\"}"), sent(c -> viewModel.requestStartMeeting("mtg-7", c)));
        // joining from the meeting screen: the meeting's number and the user's email
        assertEquals(json("{\"action\":\"joinByNumber\",\"number\":\"6007\",\"email\":\"alice@example.com\"}"),
                sent(c -> viewModel.requestJoinMeeting("6007", viewModel.getDisplayName(), c)));
        // joining by a typed number (the join sheet's repository)
        App.getInstance().pjsipManager.initChatSession();
        // The join session comes from the chat session initialised just above, but it queues on
        // the same connector that sent reads.
        MeetingSessionHost join = App.getInstance().pjsipManager.getChatSession().getSession();
        assertEquals(json("{\"action\":\"joinByNumber\",\"number\":\"6123\",\"email\":\"alice@example.com\"}"),
                sent(c -> join.fetchUserProfile("6123", c)));
    }

    @Test
    public void participantRequestsSendExtensionElseEmail() throws Exception {
        // Has both an email and an extension, and only the extension is sent. The participant with
        // neither is dropped, and names and avatars are not sent in this request.
        RequestParticipant both = new RequestParticipant("bob@example.com", "1002", 10, null, "Bob Baker");
        RequestParticipant guest = new RequestParticipant("guest@example.org", null, 10, null, "guest@example.org");
        RequestParticipant nobody = new RequestParticipant(null, null, 10, null, "");
        assertEquals(json("{\"action\":\"addParticipantMulti\",\"id\":\"mtg-7\",\"payload\":[{\"extension\":\"1002\",\"role\":10},"
                        + "{\"email\":\"guest@example.org\",\"role\":10}]}"),
                sent(c -> viewModel.addParticipantMulti("mtg-7", Arrays.asList(both, guest, nobody), c)));
        // Given an extension, only the extension is sent; given an email, only the email is sent.
        assertEquals(json("{\"action\":\"deleteParticipant\",\"id\":\"mtg-7\",\"extension\":\"1002\"}"),
                sent(c -> viewModel.sendInvite("mtg-7", "1002", null, c)));
        assertEquals(json("{\"action\":\"deleteParticipant\",\"id\":\"mtg-7\",\"email\":\"guest@example.org\"}"),
                sent(c -> viewModel.sendInvite("mtg-7", null, "guest@example.org", c)));
    }
}
