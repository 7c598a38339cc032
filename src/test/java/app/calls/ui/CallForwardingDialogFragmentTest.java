/*
 * Drives call forwarding and the Dashboard's caller id and callback blocks, each test against its
 * own server process from StartApp, which finally destroys and then awaits. Most outcomes are read
 * from the server side: a second signed-in user's connection (OtherUser) sends commands such as
 * cmd_get_call_forwarding_status, cmd_calls and cmd_get_mobile_phones, and waitFor polls until the
 * expected value appears. One test checks only the app side: a forwarding dialog left open in a
 * stopped activity must be gone once the host resumes after an EnhancedServicesUpdated event.
 */
package app.calls.ui;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signedInOnMainScreen;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.startNext;
import static com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivityTest.connected;
import static com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivityTest.laidOut;
import static com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.AddPhoneNumberActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;

import app.call.CallUtilsImpl;

import static org.robolectric.Shadows.shadowOf;

/** Call forwarding job: the number and switch saved in the forwarding dialog become the server's forwarding. */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingDialogFragmentTest {

    @Test
    public void savedForwardingReachesTheServer() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser alice = new OtherUser("alice@example.com", "alice-secret")) {
            signInWithPhone();
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            CallForwardingDialogFragment fragment = new CallForwardingDialogFragment();
            fragment.show(host.getSupportFragmentManager(), "forwarding");
            ShadowLooper.idleMainLooper();
            Dialog dialog = fragment.getDialog();
            // A number that differs between runs: the remainder of nanoTime by 10,000,000 is
            // appended unpadded, so 123456789012 gives +15556789012 and a remainder of 42 gives
            // +155542.
            String number = "+1555" + (System.nanoTime() % 10_000_000);
            ((EditText) dialog.findViewById(R.id.callForwardingNumberEditText)).setText(number);
            ((CompoundButton) dialog.findViewById(R.id.callForwardingSwitch)).setChecked(true);
            dialog.findViewById(R.id.positiveButton).performClick();
            ShadowLooper.idleMainLooper();
            // The message is what a failure reports; the dialog is expected to have closed after
            // the save.
            assertTrue("the dialog stays open", !dialog.isShowing());

            // Both the number and on == 1 must match in the same status reply; until then the
            // condition is false and waitFor asks again.
            waitFor("the server to forward to " + number, () -> {
                JsonObject status = request(alice, "cmd_get_call_forwarding_status");
                return number.equals(OtherUser.str(status, "cf_number")) && status.get("on").getAsInt() == 1;
            });
            // Sends on = 0 through alice's connection after the check, turning the forwarding just
            // set off again.
            JsonObject off = new JsonObject();
            off.addProperty("on", 0);
            alice.request("cmd_call_forwarding", off);
        } finally {
            server.destroy();
            // Waiting for the process to exit keeps it from overlapping the next test's server.
            server.waitFor();
        }
    }

    /** Forwarding turned off on the PBX while the app is in the background closes the open forwarding dialog. */
    @Test
    public void dialogOpenInTheBackgroundClosesWhenForwardingIsTurnedOff() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            signInWithPhone();
            // The config singleton is changed directly, with no event yet; the event is posted
            // only once the host is stopped.
            PbxwareConfig.getInstance(App.getInstance()).setEnabledEnhancedServices(new HashSet<>()); // the PBX turns forwarding off
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            new CallForwardingDialogFragment().show(host.get().getSupportFragmentManager(), "forwarding");
            ShadowLooper.idleMainLooper();
            // The host is paused and stopped before the event is posted, so the dialog's reaction
            // has to carry through the background state until the resume below.
            host.pause().stop();
            EventBus.getDefault().post(new PwEvents.EnhancedServicesUpdated());
            host.start().resume();
            ShadowLooper.idleMainLooper();
            // The tag lookup returns null only once the dialog fragment has been removed from the
            // host.
            assertNull(host.get().getSupportFragmentManager().findFragmentByTag("forwarding"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The Dashboard's caller id: a number the server offers, chosen for always, is the caller id the server shows bob on the next call. */
    @Test
    public void chosenCallerIdReachesTheCallee() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            MainActivity main = signedInOnMainScreen();
            MainScreen.tab(main, "Dashboard").performClick();
            MainScreen.idle(1000);
            main.findViewById(R.id.callerIdModuleView).performClick();
            ShadowLooper.idleMainLooper();
            Fragment dashboard = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            // The caller id dialog is a child of the Dashboard fragment, so it is looked up by its
            // tag in that fragment's child manager.
            Dialog dialog = ((DialogFragment) dashboard.getChildFragmentManager().findFragmentByTag("CallerIdDialogFragment")).getDialog();
            RecyclerView numbers = dialog.findViewById(R.id.callerIdRecyclerView);
            // laidOut makes the list bind its rows before the search, so the server's number is
            // found once it has loaded.
            waitFor("the server's numbers", () -> MainScreen.find(laidOut(numbers), "+15550101001") != null);
            row(MainScreen.find(numbers, "+15550101001")).performClick();
            dialog.findViewById(R.id.positiveButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // always
            // Lets the choice be applied before the Dashboard's caller id text is read.
            MainScreen.idle(300);
            assertEquals("+15550101001", ((TextView) main.findViewById(R.id.callerIdTextView)).getText().toString());

            new CallUtilsImpl().makeCall(main, "1002", "", false, true, true, null);
            connected("1002");
            // Searches bob's cmd_calls reply as raw JSON text for the connectedNum pair, so it
            // matches wherever the call sits in the calls list.
            waitFor("bob to be called from +15550101001", () ->
                    request(bob, "cmd_calls").get("calls").toString().contains("\"connectedNum\":\"+15550101001\""));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The Dashboard's callback block: a number added on its "add phone number" screen is stored on the server. */
    @Test
    public void addedCallbackNumberIsStoredOnTheServer() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser alice = new OtherUser("alice@example.com", "alice-secret")) {
            MainActivity main = signedInOnMainScreen();
            MainScreen.tab(main, "Dashboard").performClick();
            MainScreen.idle(1000);
            main.findViewById(R.id.callbackModuleView).performClick();
            // The callback screen opened by the module click, then the add-number screen opened by
            // its menu item.
            CountryAndPhoneActivity callback = startNext(CountryAndPhoneActivity.class);
            shadowOf(callback).clickMenuItem(R.id.menu_item_add_number);
            AddPhoneNumberActivity add = startNext(AddPhoneNumberActivity.class);
            ((EditText) add.findViewById(R.id.dialog_edit_number_label)).setText("Home");
            ((EditText) add.findViewById(R.id.dialog_edit_number_number)).setText("+15557770099");
            add.findViewById(R.id.dialog_edit_number_ok).performClick();
            // The number must reach the server's mobile phone list before the add screen is
            // expected to be finishing.
            waitFor("the number on the server", () -> request(alice, "cmd_get_mobile_phones").toString().contains("+15557770099"));
            waitFor("the screen to close", add::isFinishing);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Sends the action with an empty JSON body and turns any exception into an
     * IllegalStateException carrying it, so the polling conditions above can call it without a
     * catch.
     */
    private static JsonObject request(OtherUser user, String action) {
        try {
            return user.request(action, new JsonObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
