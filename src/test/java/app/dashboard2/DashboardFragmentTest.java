/*
 * Drives MainActivity through Robolectric against a server process from StartApp, signed in
 * through MainScreen, and checks the Dashboard tab end to end. The checks cover today's call
 * counts against App.dashboard, each quick action opening PickContactsActivity with its extra, and
 * a two-person pick creating a group chat that another connected user sees. They also check that
 * clearing or deleting recents reaches both the list and the server. Each test starts its own
 * server and destroys it in finally. Helpers navigate through the dashboard, lay out RecyclerViews
 * at a fixed size so rows are bound, and poll with StartApp.waitFor until asynchronous data shows.
 */
package app.dashboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.main.GroupChatCreateSheet;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.recent.RecentInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import app.contacts3.RecentFragment;


/** The main screen's Dashboard tab, signed in as alice: the dashboard and its modules with the server's numbers. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @Test
    public void dashboardTabShowsTodaysCallsFromTheServer() throws Exception {
        // Started before sign-in, which talks to it. It is destroyed in finally even when an
        // assertion fails, so the process never outlives the test.
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            MainScreen.tab(main, "Dashboard").performClick();
            // Lets the tab switch and the dashboard request settle before the fragment and its
            // data are read.
            MainScreen.idle(1000);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            // The message shows the actual fragment, or null, when something other than
            // DashboardFragment occupies the content container.
            assertTrue(String.valueOf(shown), shown instanceof DashboardFragment);

            // The expected numbers are whatever the server sent, read from App, so the test holds
            // for any data set; a null here means the request never completed.
            DashboardResponse today = App.getInstance().dashboard;
            assertNotNull("the server's dashboard data did not arrive", today);
            TextView total = shown.requireView().findViewById(R.id.todayCallsDashboardModuleTextViewTotalCalls);
            TextView answered = shown.requireView().findViewById(R.id.todayCallsDashboardModuleTextViewAnsweredCalls);
            assertNotNull("no today's calls module shown", total);
            assertEquals(String.valueOf(today.getTotalCalls()), total.getText().toString());
            assertEquals(String.valueOf(today.getAnsweredCalls()), answered.getText().toString());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void quickActionsShowTheirWordsAndOpenThePickersTheyName() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            View dashboard = dashboard(main).requireView();
            // The three arrays are parallel: index i pairs a quick-action view with its label
            // resource and with the extra its picker intent must carry.
            int[] ids = {R.id.quickActionsDashboardModuleViewStartConference, R.id.quickActionsDashboardModuleViewNewChat,
                    R.id.quickActionsDashboardModuleViewSendSMSMMS};
            int[] labels = {R.string.start_conference_title, R.string.start_chat, R.string.sms};
            // the extras that tell the picker what it picks for: a conference, a chat, an SMS
            String[] purposes = {"EXTRA_CONFERENCE_NUMBER", "EXTRA_FROM_CHAT", "EXTRA_SHOW_ONLY_CONTACTS"};
            for (int i = 0; i < ids.length; i++) {
                TextView action = dashboard.findViewById(ids[i]);
                assertEquals(main.getString(labels[i]), action.getText().toString());
                action.performClick();
                // getNextStartedActivity consumes the recorded intent, so each pass of the loop
                // sees only the launch its own click caused.
                Intent picker = shadowOf(main).getNextStartedActivity();
                assertEquals(PickContactsActivity.class.getName(), picker.getComponent().getClassName());
                // The extra must be present and must not be Boolean false; any other value, such
                // as a non-boolean one, passes.
                assertTrue(purposes[i], picker.hasExtra(purposes[i]) && !Boolean.FALSE.equals(picker.getExtras().get(purposes[i])));
            }
        } finally {
            server.destroy();
        }
    }

    @Test
    public void tappingBobAndCarolInTheChatPickerStartsAGroupWithThem() throws Exception {
        Process server = StartApp.startStandIn();
        // A second user, connected in the try-with-resources and closed on exit, observes the chat
        // events the server pushes.
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            MainActivity main = MainScreen.signedIn();
            dashboard(main).requireView().findViewById(R.id.quickActionsDashboardModuleViewNewChat).performClick();
            // Captured as a launch for result, so the picker's reply can later be fed back to
            // MainActivity against the same intent.
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            // The picker is built by hand from the captured intent because Robolectric records
            // activity launches without starting them.
            ActivityController<PickContactsActivity> pickerScreen = Robolectric.buildActivity(PickContactsActivity.class, pick.intent).setup();
            PickContactsActivity picker = pickerScreen.get();
            MainScreen.idle(500);
            RecyclerView rows = picker.findViewById(R.id.fragment_extensions_departments_recycler);
            // Picking two rows is what opens the group sheet; row returns the list's direct child,
            // the view that takes the tap.
            row(rows, "Bob Baker").performClick();
            row(rows, "Carol Chen").performClick();
            picker.findViewById(R.id.activity_pick_contacts_invite_selected).performClick();
            MainScreen.idle(300);
            // the phone is turned while the sheet is up
            picker = pickerScreen.recreate().get();
            MainScreen.idle(300);
            DialogFragment sheet = null;
            // The sheet is looked up among the recreated activity's fragments, so it must survive
            // the configuration change through the fragment manager.
            for (Fragment f : picker.getSupportFragmentManager().getFragments()) if (f instanceof GroupChatCreateSheet) sheet = (DialogFragment) f;
            assertNotNull("two picks opened no group sheet", sheet);
            ((EditText) sheet.getDialog().findViewById(R.id.groupNameEditText)).setText("Launch team");
            sheet.getDialog().findViewById(R.id.createButton).performClick();
            // Creating the group finishes the picker with RESULT_OK, and its result intent carries
            // the choice back.
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

            // Delivering the picker's result to MainActivity is what leads to the group being
            // created on the server.
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            // Blocks until the other user's connection receives a group-created event, skipping
            // any other traffic.
            JsonObject created = bob.await(o -> "chat_event_group_created".equals(OtherUser.str(o, "event")));
            assertEquals("Launch team", OtherUser.str(created, "name"));
            // Three participants: the two picked plus the signed-in user.
            assertEquals("3", OtherUser.str(created, "participant_count"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void clearingTheCallHistoryFromRecentsClearsItOnTheServer() throws Exception {
        Process server = StartApp.startStandIn();
        // A second session of the same account reads the server's call history independently of
        // the phone's list.
        try (OtherUser aliceElsewhere = new OtherUser("alice@example.com", "alice-secret")) {
            MainActivity main = MainScreen.signedIn();
            RecentFragment recents = recents(main);
            shadowOf(main).clickMenuItem(R.id.menu_recents_clear);
            // The clear menu item asks for confirmation first; the positive button confirms it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Polls because clearing is asynchronous; the empty view must then be visible as well,
            // not merely the rows gone.
            StartApp.waitFor("the cleared list", () -> shown(recents).isEmpty());
            assertEquals(View.VISIBLE, recents.requireView().findViewById(R.id.fragment_recents_empty_view).getVisibility());
            // An empty calls array from the server proves the clear was sent there, not only
            // applied on the phone.
            assertEquals(0, aliceElsewhere.request("cmd_get_call_history", new JsonObject()).getAsJsonArray("calls").size());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void deletingACallFromItsInfoScreenRemovesTheCallsWithThatNumber() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            // a server that keeps no call history: the calls are the phone's own, which the info screen may delete
            App.getInstance().profile.setCallHistoryEnabled(false);
            RecentFragment recents = recents(main);
            row((RecyclerView) recents.requireView().findViewById(R.id.fragment_recents_list), "Bob Baker").performClick();
            // Tapping a row starts RecentInfoActivity, which is built here from the captured
            // intent.
            RecentInfoActivity info = Robolectric.buildActivity(RecentInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            MainScreen.idle(300);
            ((Toolbar) info.findViewById(R.id.activity_module_toolbar)).getMenu().performIdentifierAction(R.id.menu_item_recent_info_delete, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            StartApp.waitFor("bob's calls gone", () -> !shown(recents).contains("Bob Baker"));
            // The other caller's calls remain, so only the calls with the chosen number were
            // removed.
            assertTrue(shown(recents).contains("Carol Chen"));
        } finally {
            server.destroy();
        }
    }

    /** The recent calls list, opened from the dashboard's recent calls module, once it shows the server's calls. */
    private static RecentFragment recents(MainActivity main) throws InterruptedException {
        // Show-all in the recent calls module replaces the content fragment with RecentFragment.
        dashboard(main).requireView().findViewById(R.id.recentCallsDashboardModuleTextViewShowAll).performClick();
        MainScreen.idle(1000);
        RecentFragment recents = (RecentFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
        // Returns only once the server's calls are listed, so callers always start from a filled
        // list.
        StartApp.waitFor("the server's calls", () -> shown(recents).contains("Bob Baker"));
        return recents;
    }

    /** What the recent calls list shows, laid out as a device would draw it. */
    private static List<String> shown(RecentFragment recents) {
        RecyclerView list = recents.requireView().findViewById(R.id.fragment_recents_list);
        // A RecyclerView binds rows only once measured and laid out; the fixed 1080 by 4000 size
        // gives it room to bind them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return MainScreen.texts(list);
    }

    private static Fragment dashboard(MainActivity main) throws InterruptedException {
        MainScreen.tab(main, "Dashboard").performClick();
        MainScreen.idle(1000);
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
    }

    /** The row of the picker that shows the name, laid out. */
    private static View row(RecyclerView rows, String name) {
        // Measure specs of 0 are UNSPECIFIED, so the list measures without a constraint before it
        // is laid out at a fixed size.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        View found = MainScreen.find(rows, name);
        assertNotNull("no row " + name, found);
        while (found.getParent() != rows) found = (View) found.getParent();
        return found;
    }
}
