package meeting;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.ViewModelProvider;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import api.MeetingLaunch;
import app.renlevia.ConnectorWebSocketClient;

/**
 * The meeting screens, signed in as alice: the invitation opens a meeting, the meetings list and its history show
 * their meetings; a scheduled meeting shows its details; starting it is refused for want of a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingInfoFragmentTest {

    @Test
    public void startingAScheduledMeetingIsRefused() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            // Signs in here instead of through signInAsAlice, because the view model below is
            // built on the main activity's store and the main activity's meeting container rather
            // than the login activity's.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent next = StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret");
            assertNotNull("sign-in failed", next);
            AtomicBoolean connected = new AtomicBoolean();
            // The listener is added before the service starts, so the CONNECTED state cannot be
            // reached unseen.
            App.getInstance().pjsipManager.getChatController().addStateListener(state -> {
                if (state == ConnectorWebSocketClient.ConnectionState.CONNECTED) connected.set(true);
            });
            Robolectric.buildService(PwService.class).create().startCommand(0, 1);
            waitFor("the meeting service to sign in", connected::get);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The container has to exist before getMeetingContainer is read for the factory below.
            App.getInstance().pjsipManager.ensureMeetingContainer(main);
            MeetingViewModel vm = new ViewModelProvider(main.getViewModelStore(),
                    new MeetingViewModelFactory(App.getInstance().pjsipManager.getMeetingContainer(main))).get(MeetingViewModel.class);

            String title = "Kick-off " + System.nanoTime();
            MeetingLaunch.Result created = MeetingViewModelTest.await(c -> vm.createMeeting(1, false, Collections.emptyList(), title,
                    "Room 9", 30, "2031-05-06 07:00:00", "", "", c));
            assertEquals(MeetingLaunch.Status.RESPONSE_SUCCESS, created.getCode());
            vm.searchUpcomingMeetings(title);
            // Waits for exactly one match, which the nanoTime suffix on the title makes possible.
            waitFor("the list", () -> vm.getUpcomingList().getValue() != null && vm.getUpcomingList().getValue().size() == 1);
            String id = vm.getUpcomingList().getValue().get(0).getMeetingId();

            // Opens the meeting's details in the main content area by its id.
            main.showMessage(id);
            View screen = main.findViewById(R.id.activity_main_content);
            // The description given at creation, Room 9, is the sign that the details have loaded
            // rather than a placeholder.
            waitFor("the meeting's details", () -> {
                TextView description = screen.findViewById(R.id.descriptionMeetingInfoTextView);
                return description != null && "Room 9".contentEquals(description.getText());
            });
            View start = screen.findViewById(R.id.startMeetingInfoButton);
            assertEquals(View.VISIBLE, start.getVisibility());
            start.performClick();
            // Waits for any toast, then checks that it is the start failure.
            waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
            assertEquals(main.getString(R.string.failed_to_start_meeting), ShadowToast.getTextOfLatestToast());
            // Drains every recorded started activity. None of them may be a VIEW intent, which is
            // what opening the meeting would start.
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                assertNotEquals("a meeting was opened", Intent.ACTION_VIEW, started.getAction());
            }
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    @Test
    public void invitationOpensTheMeetingAndTheListOpensTheOthers() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = MeetingViewModelTest.signInAsAlice();
            String first = "Standup " + System.nanoTime(), second = "Budget " + System.nanoTime();
            // The first meeting is created public (second argument true), while schedule creates
            // the second as not public. The label checks below rest on that difference.
            MeetingViewModelTest.await(c -> vm.createMeeting(1, true, Collections.emptyList(), first, "", 30, "2031-01-01 10:00:00", "", "", c));
            MeetingViewModelTest.schedule(vm, second);
            // the invitation's notification opens the main screen on the meeting, a public one
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    MainActivity.createMeetingInfoIntent(RuntimeEnvironment.getApplication(), MeetingViewModelTest.idOf(vm, first))).setup().get();
            // subject returns an empty string until the meeting's view exists, so the poll never
            // meets a null.
            waitFor("the invited meeting", () -> subject(main).equals(first));
            assertTrue(main.findViewById(R.id.isPublicMeetingInfoLabel).isShown());

            main.findViewById(R.id.backButton).performClick();
            waitFor("the meetings list", () -> rows(main.findViewById(R.id.meetingsRecyclerView)).containsAll(Arrays.asList(first, second)));
            // Tapping a row relies on the children that the rows call in the preceding wait has
            // just laid out.
            open(main.findViewById(R.id.meetingsRecyclerView), second);
            waitFor("the meeting opened from the list", () -> subject(main).equals(second));
            assertFalse("a meeting that isn't public shows as public", main.findViewById(R.id.isPublicMeetingInfoLabel).isShown());
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    @Test
    public void historyListsTheEndedMeetings() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = MeetingViewModelTest.signInAsAlice();
            String ended = "Retro " + System.nanoTime(), coming = "Planning " + System.nanoTime();
            MeetingViewModelTest.schedule(vm, ended);
            MeetingViewModelTest.schedule(vm, coming);
            String id = MeetingViewModelTest.idOf(vm, ended);
            // Ends only the first meeting, using the same call that MeetingViewModelTest uses to
            // move a meeting into the history.
            MeetingViewModelTest.await(c -> vm.getMeetingDetails(id, c));

            MainActivity main = meetingsScreen(id);
            shadowOf(main).clickMenuItem(R.id.menu_item_history);
            waitFor("the history", () -> rows(main.findViewById(R.id.meetingHistoryRecyclerView)).contains(ended));
            // The meeting that is still upcoming must not appear among the ended ones.
            assertFalse(rows(main.findViewById(R.id.meetingHistoryRecyclerView)).contains(coming));
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    /**
     * The main screen on the meetings list, as alice reaches it: from the invitation to a meeting, then back from the
     * meeting. (The drawer's and tabs' Meetings item is taken away when the meeting service refuses the licence.)
     */
    static MainActivity meetingsScreen(String invitedTo) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createMeetingInfoIntent(RuntimeEnvironment.getApplication(), invitedTo)).setup().get();
        // The back button's presence shows that the meeting screen from the invitation is up.
        waitFor("the invited meeting", () -> main.findViewById(R.id.backButton) != null);
        main.findViewById(R.id.backButton).performClick();
        // Pressing back from the meeting leads to the meetings list, awaited as its fragment type.
        waitFor("the meetings screen", () -> shown(main) instanceof MeetingsFragment);
        return main;
    }

    static Fragment shown(MainActivity main) {
        // Returns the fragment currently in the main content container, or null before any has
        // been added.
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
    }

    private static String subject(MainActivity main) {
        TextView subject = main.findViewById(R.id.subjectMeetingInfoTextView);
        // Returns an empty string while the view is absent, so waitFor conditions compare safely.
        return subject == null ? "" : subject.getText().toString();
    }

    /** The texts of the rows that the list draws on a phone-sized screen. */
    static List<String> rows(RecyclerView list) {
        // An absent list gives an empty result, so waitFor conditions evaluate to false instead of
        // throwing.
        if (list == null) return Collections.emptyList();
        // A RecyclerView creates child views only during layout. Measuring and laying it out here
        // binds the rows that fit within 4000 pixels before MainScreen.texts reads them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return MainScreen.texts(list);
    }

    /** Taps the row that shows the text. */
    static void open(RecyclerView list, String text) {
        // Only laid-out children are searched, so rows must have run first. Every child whose
        // texts contain the given text is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MainScreen.texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
        }
    }
}
