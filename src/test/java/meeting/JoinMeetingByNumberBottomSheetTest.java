/*
 * Creates a scheduled meeting through the view model so that a real meeting number exists. It then
 * types that number into the join sheet, shown over the login screen, and expects the licence
 * refusal. The server answers on other threads while results are posted to the main thread, so
 * each wait idles the main looper between sleeps.
 */
package meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import api.MeetingLaunch;
import app.meeting.recurrence.MeetingItem;

/** Joining a meeting by its number from the join sheet, signed in as alice: the service has no licence and refuses. */
@RunWith(RobolectricTestRunner.class)
public class JoinMeetingByNumberBottomSheetTest {

    @Test
    public void joiningAMeetingByNumberIsRefusedForWantOfALicence() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MeetingViewModel vm = MeetingViewModelTest.signInAsAlice();
            String title = "Join me " + System.nanoTime();
            // Type 1 with no participants. The start lies far ahead, so the meeting stays in the
            // upcoming list that is searched next.
            MeetingLaunch.Result created = MeetingViewModelTest.await(c -> vm.createMeeting(1, false, Collections.emptyList(), title,
                    "", 30, "2031-01-01 10:00:00", "", "", c));
            // Stops early if creation itself fails, before any list is searched.
            assertEquals(MeetingLaunch.Status.RESPONSE_SUCCESS, created.getCode());
            vm.searchUpcomingMeetings(title);
            // Polls at most 600 times at 50 ms each, about 30 seconds, until the searched list
            // holds an item. If it times out, the get(0) below fails instead.
            for (int i = 0; i < 600 && (vm.getUpcomingList().getValue() == null || vm.getUpcomingList().getValue().isEmpty()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            MeetingItem meeting = vm.getUpcomingList().getValue().get(0);

            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            JoinMeetingByNumberBottomSheet sheet = JoinMeetingByNumberBottomSheet.Companion.newInstance();
            sheet.show(activity.getSupportFragmentManager(), "join");
            // Idling runs the show transaction, so the sheet's view exists before requireView is
            // called.
            ShadowLooper.idleMainLooper();
            ((EditText) sheet.requireView().findViewById(R.id.meetingNumberEditText)).setText(meeting.getNumber());
            sheet.requireView().findViewById(R.id.joinButtonView).performClick();
            // Waits for any toast at all, with the same 600 × 50 ms bound. The assertion below
            // checks which text it was.
            for (int i = 0; i < 600 && ShadowToast.getLatestToast() == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals(activity.getString(R.string.no_meeting_license), ShadowToast.getTextOfLatestToast());
            ShadowLooper.idleMainLooper();
            assertFalse("the sheet stays open", sheet.isAdded());
            // No activity may have been started from the login screen by the join attempt.
            assertTrue("a meeting was opened", org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity() == null);
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }
}
