package meeting;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import api.MeetingLaunch;
import app.renlevia.ConnectorWebSocketClient;

/** The meeting screen, signed in as alice: a scheduled meeting shows its details; starting it is refused for want of a licence. */
@RunWith(RobolectricTestRunner.class)
public class MeetingInfoFragmentTest {

    @Test
    public void startingAScheduledMeetingIsRefused() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent next = StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret");
            assertNotNull("sign-in failed", next);
            AtomicBoolean connected = new AtomicBoolean();
            App.getInstance().pjsipManager.getChatController().addStateListener(state -> {
                if (state == ConnectorWebSocketClient.ConnectionState.CONNECTED) connected.set(true);
            });
            Robolectric.buildService(PwService.class).create().startCommand(0, 1);
            waitFor("the meeting service to sign in", connected::get);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            App.getInstance().pjsipManager.ensureMeetingContainer(main);
            MeetingViewModel vm = new ViewModelProvider(main.getViewModelStore(),
                    new MeetingViewModelFactory(App.getInstance().pjsipManager.getMeetingContainer(main))).get(MeetingViewModel.class);

            String title = "Kick-off " + System.nanoTime();
            MeetingLaunch.Result created = MeetingViewModelTest.await(c -> vm.createMeeting(1, false, Collections.emptyList(), title,
                    "Room 9", 30, "2031-05-06 07:00:00", "", "", c));
            assertEquals(MeetingLaunch.Status.RESPONSE_SUCCESS, created.getCode());
            vm.searchUpcomingMeetings(title);
            waitFor("the list", () -> vm.getUpcomingList().getValue() != null && vm.getUpcomingList().getValue().size() == 1);
            String id = vm.getUpcomingList().getValue().get(0).getMeetingId();

            main.showMessage(id);
            View screen = main.findViewById(R.id.activity_main_content);
            waitFor("the meeting's details", () -> {
                TextView description = screen.findViewById(R.id.descriptionMeetingInfoTextView);
                return description != null && "Room 9".contentEquals(description.getText());
            });
            View start = screen.findViewById(R.id.startMeetingInfoButton);
            assertEquals(View.VISIBLE, start.getVisibility());
            start.performClick();
            waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
            assertEquals(main.getString(R.string.failed_to_start_meeting), ShadowToast.getTextOfLatestToast());
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                assertNotEquals("a meeting was opened", Intent.ACTION_VIEW, started.getAction());
            }
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }
}
