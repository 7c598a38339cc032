package meeting;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.paging.PagedList;

import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import api.MeetingLaunch;
import app.meeting.RequestParticipant;
import app.meeting.model.CommandResponse;
import app.meeting.model.EndMeetingResult;
import app.meeting.recurrence.MeetingItem;
import app.meeting.recurrence.MeetingParticipantItem;
import app.meeting.recurrence.MeetingWithParticipantsState;
import app.renlevia.ConnectorWebSocketClient;
import com.zenvavan.glocomgo.utils.TimeUtils;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Meeting jobs through the meeting screens' view model (MeetingViewModel, as MeetingsFragment, CreateMeetingFragment
 * and MeetingInfoFragment get it), signed in as alice against the stand-in server's meeting service. The service
 * holds no licence: starting a meeting is refused with no_license.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingViewModelTest {

    /** Signs alice in, starts the service that connects the meeting socket (as the app does) and gives the view model. */
    static MeetingViewModel signInAsAlice() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The returned intent is null when sign-in fails, which stops the test here.
        assertNotNull("sign-in failed", StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret"));
        AtomicBoolean connected = new AtomicBoolean();
        // The listener is added before the service starts, so the CONNECTED state cannot pass
        // unseen.
        App.getInstance().pjsipManager.getChatController().addStateListener(state -> {
            if (state == ConnectorWebSocketClient.ConnectionState.CONNECTED) connected.set(true);
        });
        Robolectric.buildService(PwService.class).create().startCommand(0, 1);
        waitFor("the meeting service to sign in", connected::get);
        // The container has to exist before getMeetingContainer is read for the factory.
        App.getInstance().pjsipManager.ensureMeetingContainer(login);
        // Each call builds a new store, so it yields a new view model and never one cached from an
        // earlier sign-in.
        return new ViewModelProvider(new ViewModelStore(),
                new MeetingViewModelFactory(App.getInstance().pjsipManager.getMeetingContainer(login))).get(MeetingViewModel.class);
    }

    @SuppressWarnings("rawtypes")
    interface Call {
        /**
         * Receives the raw continuation, because from Java a suspend function takes one as its
         * last parameter.
         */
        Object run(Continuation c);
    }

    @SuppressWarnings("unchecked")
    static <T> T await(Call call) throws InterruptedException {
        // runBlocking holds the calling thread until the suspend call returns. The unchecked cast
        // hands back its result as the caller's declared type, and a mismatch shows up as a
        // ClassCastException at the caller's assignment.
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> call.run(c));
    }

    /**
     * Formats in UTC the current moment shifted by fromNowMillis. For example, 600_000 gives the
     * time ten minutes from now.
     */
    private static String inUtc(long fromNowMillis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis() + fromNowMillis);
        return new TimeUtils().formatCalendarUtc(at);
    }

    /** Schedules a meeting as CreateMeetingFragment's done button does, with bob invited. */
    static MeetingLaunch.Result schedule(MeetingViewModel vm, String title) throws InterruptedException {
        List<RequestParticipant> bob = Collections.singletonList(new RequestParticipant(null, "1002", 10, null, "Bob Baker"));
        // Ten minutes ahead keeps the meeting upcoming for the rest of the test. The rule repeats
        // it weekly on Mondays, three times.
        return await(c -> vm.createMeeting(1, false, bob, title, "Room 4", 45, inUtc(600_000),
                "FREQ=WEEKLY;INTERVAL=1;COUNT=3;BYDAY=MO", "", c));
    }

    /** The upcoming list as MeetingsFragment shows it for a search. */
    static List<MeetingItem> upcoming(MeetingViewModel vm, String query) throws InterruptedException {
        // The current list object is captured so the wait can tell a newly published list from the
        // old one. This works even when the new list is empty.
        PagedList<MeetingItem> before = vm.getUpcomingList().getValue();
        vm.searchUpcomingMeetings(query);
        // Compares by identity: any new PagedList object counts, whatever it contains.
        waitFor("the upcoming list", () -> vm.getUpcomingList().getValue() != before);
        return vm.getUpcomingList().getValue().snapshot();
    }

    /** The meeting as MeetingInfoFragment loads it. */
    private static MeetingWithParticipantsState open(MeetingViewModel vm, String id) throws InterruptedException {
        vm.retrieveMeetingWithParticipants(id);
        // A value that is still marked as loading is published first, so the wait also requires
        // isLoading to be false.
        waitFor("the meeting", () -> vm.getMeetingWithParticipants().getValue() != null
                && !vm.getMeetingWithParticipants().getValue().isLoading());
        return vm.getMeetingWithParticipants().getValue();
    }

    static String idOf(MeetingViewModel vm, String title) throws InterruptedException {
        List<MeetingItem> found = upcoming(vm, title);
        // Exactly one match is required, because the unique title is supposed to pick out a single
        // meeting.
        assertEquals(1, found.size());
        return found.get(0).getMeetingId();
    }

    @Test
    public void scheduledMeetingIsListedWithItsDetails() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = signInAsAlice();
            String title = "Planning " + System.nanoTime();
            MeetingLaunch.Result result = schedule(vm, title);
            assertEquals(MeetingLaunch.Status.RESPONSE_SUCCESS, result.getCode());
            // Scheduling a meeting returns no URL.
            assertNull(result.getUrl());

            List<MeetingItem> found = upcoming(vm, title);
            assertEquals(1, found.size());
            // The list state follows the search result, NOT_EMPTY here and EMPTY once the meeting
            // has been deleted.
            assertEquals(MeetingViewModel.LoadingState.NOT_EMPTY, vm.getListState().getValue());
            MeetingItem meeting = found.get(0);
            assertEquals("Room 4", meeting.getDescription());
            assertEquals(Integer.valueOf(45), meeting.getDuration());
            assertEquals("FREQ=WEEKLY;INTERVAL=1;COUNT=3;BYDAY=MO", meeting.getRecurrence());
            // The host is the signed-in extension 1001, set by the server rather than passed in
            // the request.
            assertEquals("1001", meeting.getHostExtension());

            MeetingWithParticipantsState info = open(vm, meeting.getMeetingId());
            assertEquals(title, info.getMeetingItem().getName());
            List<String> extensions = info.getParticipantList().stream().map(MeetingParticipantItem::getExtension).collect(Collectors.toList());
            // Both the host and the invited extension 1002 must appear as participants.
            assertTrue(extensions.toString(), extensions.contains("1001") && extensions.contains("1002"));
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    @Test
    public void updatedMeetingShowsItsChanges() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = signInAsAlice();
            String title = "Review " + System.nanoTime();
            assertEquals(MeetingLaunch.Status.RESPONSE_SUCCESS, schedule(vm, title).getCode());
            String id = idOf(vm, title);

            JsonObject fields = new JsonObject();
            fields.addProperty("name", title + " moved");
            fields.addProperty("duration", 90);
            CommandResponse response = await(c -> vm.updateMeeting(id, fields, c));
            // A non-null meeting in the response means the update was accepted. Otherwise the
            // failure message shows the response's error.
            assertNotNull("update refused: " + (response == null ? null : response.getError()), response.getMeeting());
            await(c -> vm.addParticipantMulti(id, Collections.singletonList(new RequestParticipant("carol@example.com", null, 10, null, "Carol")), c));
            MeetingWithParticipantsState info = open(vm, id);
            assertEquals(title + " moved", info.getMeetingItem().getName());
            assertEquals(Integer.valueOf(90), info.getMeetingItem().getDuration());
            // The guest added by email alone must appear among the participants with that email.
            assertTrue(info.getParticipantList().stream().anyMatch(p -> "carol@example.com".equals(p.getEmail())));
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    @Test
    public void deletedMeetingLeavesTheList() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = signInAsAlice();
            String title = "Retro " + System.nanoTime();
            assertEquals(MeetingLaunch.Status.RESPONSE_SUCCESS, schedule(vm, title).getCode());
            String id = idOf(vm, title);

            // The call returns true, after which the meeting must no longer come back from a
            // search.
            Boolean deleted = await(c -> vm.checkMeetingExists(id, c));
            assertTrue(deleted);
            assertEquals(0, upcoming(vm, title).size());
            assertEquals(MeetingViewModel.LoadingState.EMPTY, vm.getListState().getValue());
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    @Test
    public void endedMeetingMovesToTheHistory() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = signInAsAlice();
            String title = "Wrap-up " + System.nanoTime();
            assertEquals(MeetingLaunch.Status.RESPONSE_SUCCESS, schedule(vm, title).getCode());
            String id = idOf(vm, title);

            // The result carries the meeting's id. The meeting then leaves the upcoming list and
            // is searched for in the past list instead.
            EndMeetingResult ended = await(c -> vm.getMeetingDetails(id, c));
            assertEquals(id, ended.getMeetingId());
            assertEquals(0, upcoming(vm, title).size());
            PagedList<MeetingItem> before = vm.getPastList().getValue();
            vm.searchPastMeetings(title);
            // Uses the same identity wait as upcoming, applied to the past list.
            waitFor("the history", () -> vm.getPastList().getValue() != before);
            List<MeetingItem> past = vm.getPastList().getValue().snapshot();
            assertEquals(1, past.size());
            // The listed meeting must carry status 2.
            assertEquals(Integer.valueOf(2), past.get(0).getStatus());
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    /** An instant meeting is created, then starting it is refused for want of a licence: the job stops there. */
    @Test
    public void instantMeetingStopsAtTheLicenceRefusal() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = signInAsAlice();
            // Type 2 with no participants, a duration of 0, a start of now and the view model's
            // default title, as for an instant meeting.
            MeetingLaunch.Result result = await(c -> vm.createMeeting(2, false, Collections.emptyList(), vm.getDefaultTitle(), "",
                    0, inUtc(0), "", "", c));
            // Both the status and the message must mark the missing licence, and no URL may be
            // returned.
            assertEquals(MeetingLaunch.Status.RESPONSE_NO_LICENSE, result.getCode());
            assertEquals(MeetingLaunch.ERROR_NO_LICENSE, result.getMessage());
            assertNull(result.getUrl());
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }
}
