/*
 * Runs the app's call screens under Robolectric against a locally started server process, with
 * alice signed in through the helpers shared from IncomingCallActivityTest. Each call test places
 * or receives a call through the pjsip stack, taps the screen's views, and polls the stack's call
 * info until the expected state shows. Helpers take the last started activity, pick an item from
 * the call's options dialog by title, lay out lists so their rows exist, and ask a second
 * signed-in user what the server reports. Every server process is destroyed and awaited in a
 * finally block. The last three tests start no server: the dry-run setting makes the call screen
 * show the typed and the dialled number in an alert.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signedInOnMainScreen;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.ringing;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.startNext;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.state;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.phone.call.transfer.SupervisedCallTransferActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.Pjsua;
import org.pjsip.call.CallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.bluetooth.audio.CallAudioRouter;
import app.calls.ActiveCallsDialogFragment;
import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuItem;
import app.call.CallUtilsImpl;

/**
 * Outgoing call job: a number dialled goes through its states to connected on the call screen; hold, mute, hang up.
 * Then the number the screen dials from what the user typed.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingCallActivityTest {

    /**
     * One outgoing call end to end; the hold button becoming enabled is taken as the sign that the
     * screen has the connected call.
     */
    @Test
    public void dialledCallConnectsAndIsHeldMutedAndHungUp() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            LoginActivity from = signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            // Robolectric records started activities instead of launching them, so the call screen
            // exists only once startNext builds it from the recorded intent.
            new CallUtilsImpl().makeCall(from, "1002", "", false, true, true, null);
            OngoingCallActivity screen = startNext(OngoingCallActivity.class);
            View hold = screen.findViewById(R.id.fragment_ongoing_call_hold);
            // The call id is read only after this wait, because enumCalls has no entry until the
            // stack has created the call.
            waitFor("the call to connect", () -> sip.enumCalls().length == 1 && hold.isEnabled());
            int callId = sip.enumCalls()[0];
            assertEquals(CallInfo.STATE_CONFIRMED, state(sip, callId));
            // The SIP remote info carries only the URI. The name on the screen has to come from
            // the app's own data, since the number alone is dialled.
            assertEquals("<sip:1002@127.0.0.1>", sip.callGetInfo(callId).getRemoteInfo());
            assertEquals("Bob Baker", ((TextView) screen.findViewById(R.id.fragment_ongoing_call_name)).getText().toString());
            assertEquals("1002", ((TextView) screen.findViewById(R.id.fragment_ongoing_call_ext)).getText().toString());

            // The first click puts the call on local hold, which the selected state mirrors. The
            // second click releases it, and the wait on !held confirms this.
            hold.performClick();
            waitFor("the call to be held", () -> held(sip, callId));
            assertTrue(hold.isSelected());
            hold.performClick();
            waitFor("the call to be taken off hold", () -> !held(sip, callId));

            View mute = screen.findViewById(R.id.fragment_ongoing_call_mute);
            // Mute is asserted without any waiting, so the click must set the audio router's
            // microphone mute before it returns.
            mute.performClick();
            assertTrue(mute.isSelected());
            assertTrue(CallAudioRouter.getInstance(screen).isMicrophoneMute());

            // After hang-up the stack keeps no call, and the hold button is disabled again.
            screen.findViewById(R.id.fragment_ongoing_call_hangup).performClick();
            waitFor("the screen to close", screen::isFinishing);
            assertEquals(0, sip.callGetCount());
            assertFalse(hold.isEnabled());
        } finally {
            // Waiting for the process to exit means the next test's server does not meet one that
            // is still running.
            server.destroy();
            server.waitFor();
        }
    }

    /** The dialer tab: a number typed on its keypad is called, so are search results for "Bob" (2-6-2) and "22"; an empty number brings back the last one. */
    @Test
    public void dialerKeypadAndSearchResultsPlaceCalls() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = signedInOnMainScreen();
            // MainScreen.idle lets the tab switch settle before the dialer's views are looked up.
            MainScreen.tab(main, "Phone").performClick();
            MainScreen.idle(500);
            View dialer = main.findViewById(R.id.phoneDialerFragmentDialerView);
            TextView typed = dialer.findViewById(R.id.dialerViewDialedNumberTextView);
            press(dialer, "1002");
            assertEquals("1002", typed.getText().toString());
            dialer.findViewById(R.id.dialerViewCallImageButton).performClick();
            // connected builds the screen from the intent the call button recorded, then waits for
            // the call to 1002.
            hangUp(connected("1002"));

            RecyclerView results = main.findViewById(R.id.phoneDialerViewFragmentSearchResultsRecyclerView);
            // On the keypad "262" spells Bob (B=2, o=6, b=2). Both key strings must list Bob
            // Baker, and calling him from a result row leaves the typed field empty.
            for (String keys : new String[]{"262", "22"}) {
                press(dialer, keys);
                // laidOut is needed inside the condition so the adapter binds rows for the latest
                // results; without a layout pass the RecyclerView has no child views to search.
                waitFor("Bob among the results for " + keys, () -> MainScreen.find(laidOut(results), "Bob Baker") != null);
                row(MainScreen.find(results, "Bob Baker")).findViewById(R.id.phoneDialerSearchResultViewCallButton).performClick();
                hangUp(connected("1002"));
                assertEquals("", typed.getText().toString());
            }
            // With the field empty, the call button only brings back the last number, 1002. The
            // loop then drains every recorded start and checks that none is a call screen.
            dialer.findViewById(R.id.dialerViewCallImageButton).performClick();
            assertEquals("1002", typed.getText().toString());
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                assertFalse("an empty number calls nothing", String.valueOf(next.getComponent()).contains("OngoingCallActivity"));
            }
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The call's options: transfer puts the other party through, blind to 1004 and supervised to 1002. */
    @Test
    public void optionsTransferTheCall() throws Exception {
        Process server = StartApp.startStandIn();
        // Try-with-resources closes carol's session before the finally block destroys the server.
        try (OtherUser carol = new OtherUser("carol@example.com", "carol-secret")) {
            signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            // Alice calls 1003, carol's extension; carol's server-side call list is then read to
            // see where she ends up.
            new CallUtilsImpl().makeCall(RuntimeEnvironment.getApplication(), "1003", "", false, true, true, null);
            OngoingCallActivity first = connected("1003");
            option(first, R.string.transfer_call);
            TransferActivity transfer = startNext(TransferActivity.class);
            ((EditText) transfer.findViewById(R.id.activity_transfer_number)).setText("1004");
            transfer.findViewById(R.id.activity_transfer_direct).performClick();
            // A blind transfer is done when carol's calls show 1004 and alice's stack holds no
            // call.
            waitFor("carol to be put through to 1004", () -> connectedTo(carol).contains("1004") && sip.callGetCount() == 0);
            // as a user sees the call end before the next call: the app has taken the first call's end
            waitFor("the first call's screen to close", first::isFinishing);

            new CallUtilsImpl().makeCall(RuntimeEnvironment.getApplication(), "1003", "", false, true, true, null);
            option(connected("1003"), R.string.transfer_call);
            transfer = startNext(TransferActivity.class);
            ((EditText) transfer.findViewById(R.id.activity_transfer_number)).setText("1002");
            // The supervised path opens a second screen. Its finish button is shown only once 1002
            // has answered, so the wait comes before the click.
            transfer.findViewById(R.id.activity_transfer_supervised).performClick();
            SupervisedCallTransferActivity supervised = startNext(SupervisedCallTransferActivity.class);
            View finish = supervised.findViewById(R.id.activity_supervised_call_transfer_finish);
            waitFor("bob to answer", () -> finish.getVisibility() == View.VISIBLE);
            finish.performClick();
            waitFor("carol to be put through to 1002", () -> connectedTo(carol).contains("1002") && sip.callGetCount() == 0);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The call's options: record starts the server's recording, which the screen shows. */
    @Test
    public void optionsRecordTheCall() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            new CallUtilsImpl().makeCall(RuntimeEnvironment.getApplication(), "1003", "", false, true, true, null);
            // record also returns the screen, which this test does not need further.
            record(connected("1003"), sip);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** A call from carol that reaches alice's phone, answered: record starts the server's recording of it, stop ends it. */
    @Test
    public void optionsRecordAnIncomingCall() throws Exception {
        Process server = StartApp.startStandIn();
        // A second session of alice lets the test read the server's view of her calls, including
        // their record_state.
        try (OtherUser aliceElsewhere = new OtherUser("alice@example.com", "alice-secret")) {
            signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            sip.receiveCall(0, "\"Carol Chen\" <sip:1003@127.0.0.1>", "");
            // ringing waits up to 10 s for the incoming-call screen; answering it opens the call
            // screen that connected then picks up.
            ringing().findViewById(R.id.activity_incoming_call_answer).performClick();
            OngoingCallActivity screen = record(connected("1003"), sip);
            // The server reports record_state 1 while recording and 0 once the stop button has
            // been handled.
            waitFor("the server to record", () -> connectedTo(aliceElsewhere).contains("\"record_state\":1"));
            screen.findViewById(R.id.callRecordingStopButton).performClick();
            waitFor("the server to stop recording", () -> connectedTo(aliceElsewhere).contains("\"record_state\":0"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** Once the server has the call, the call's options: record, which the screen shows when the server reports it started. */
    private static OngoingCallActivity record(OngoingCallActivity screen, Pjsua sip) throws Exception {
        // The recording option is used only once the app's store knows the call by the SIP Call-ID
        // of the stack's first call.
        waitFor("the server's record of the call", () -> App.getInstance().presenceStore.getCall(sipCallId(sip)) != null);
        // last: the recording blinks without end, so the display's frames come only as the clock is advanced
        ShadowChoreographer.setPaused(true);
        option(screen, R.string.ongoing_call_recording_title);
        // Each poll advances the paused main looper by 100 ms, so the recording view's frames can
        // run and it becomes visible.
        waitFor("the recording to show", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return screen.findViewById(R.id.callRecordingMotionLayout).getVisibility() == View.VISIBLE;
        });
        return screen;
    }

    /** Two calls: the call screen's calls button lists both; picking the held one brings it back and holds the other. */
    @Test
    public void activeCallsListBothCallsAndSwitchBetweenThem() throws Exception {
        // The first call is held when the second is placed; the calls button then lists both.
        Process server = StartApp.startStandIn();
        try {
            signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            new CallUtilsImpl().makeCall(RuntimeEnvironment.getApplication(), "1002", "", false, true, true, null);
            connected("1002");
            new CallUtilsImpl().makeCall(RuntimeEnvironment.getApplication(), "1003", "", false, true, true, null);
            OngoingCallActivity second = connected("1003");
            // Calls are taken in the stack's enumeration order: index 0 is the first call placed,
            // to 1002, and index 1 is the call to 1003.
            int bob = sip.enumCalls()[0], carol = sip.enumCalls()[1];
            waitFor("bob's call to be held", () -> held(sip, bob));
            View calls = second.findViewById(R.id.activity_main_calls_fab);
            waitFor("the calls button", () -> calls.getVisibility() == View.VISIBLE);
            calls.performClick();
            // The dialog fragment is committed only once the main looper runs, so
            // findFragmentByTag would find nothing before this.
            ShadowLooper.idleMainLooper();
            DialogFragment dialog = (DialogFragment) second.getSupportFragmentManager().findFragmentByTag(ActiveCallsDialogFragment.TAG);
            RecyclerView list = dialog.getDialog().findViewById(R.id.fragment_active_calls_recycler);
            assertEquals(2, laidOut(list).getChildCount());
            assertNotNull(MainScreen.find(list, "Carol Chen"));
            // row climbs from the name's view to its list row, whose click handler switches calls
            // and starts a call screen for bob.
            row(MainScreen.find(list, "Bob Baker")).performClick();
            OngoingCallActivity shown = startNext(OngoingCallActivity.class);
            waitFor("bob's call to come back and carol's to be held", () -> !held(sip, bob) && held(sip, carol));
            assertEquals("Bob Baker", ((TextView) shown.findViewById(R.id.fragment_ongoing_call_name)).getText().toString());
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The call screen that the app opened last, once its call to number is connected. */
    public static OngoingCallActivity connected(String number) throws Exception {
        // The screen is taken from the last recorded start, so this must follow the step that
        // opened it and come before any other start.
        OngoingCallActivity screen = startNext(OngoingCallActivity.class);
        Pjsua sip = App.getInstance().getPjsua();
        View hold = screen.findViewById(R.id.fragment_ongoing_call_hold);
        waitFor("the call to " + number + " to connect", () -> hold.isEnabled() && Arrays.stream(sip.enumCalls())
                .anyMatch(id -> state(sip, id) == CallInfo.STATE_CONFIRMED && remote(sip, id).contains(number + "@")));
        return screen;
    }

    private static void hangUp(OngoingCallActivity screen) throws InterruptedException {
        screen.findViewById(R.id.fragment_ongoing_call_hangup).performClick();
        // A finishing screen is the sign that hang-up went through; nothing here checks the stack.
        waitFor("the call screen to close", screen::isFinishing);
    }

    private static void press(View dialer, String keys) {
        // ids is indexed by digit, so '2' - '0' = 2 picks the Two view.
        int[] ids = {R.id.dialerViewNumberZeroView, R.id.dialerViewNumberOneView, R.id.dialerViewNumberTwoView,
                R.id.dialerViewNumberThreeView, R.id.dialerViewNumberFourView, R.id.dialerViewNumberFiveView,
                R.id.dialerViewNumberSixView, R.id.dialerViewNumberSevenView, R.id.dialerViewNumberEightView, R.id.dialerViewNumberNineView};
        // Only digits work: '*' or '#' give an index outside the array and throw.
        for (char c : keys.toCharArray()) dialer.findViewById(ids[c - '0']).performClick();
    }

    /** Opens the call's options and taps the item with this title in their list. */
    private static void option(OngoingCallActivity screen, int title) {
        screen.findViewById(R.id.fragment_ongoing_call_options).performClick();
        // 300 ms of main-looper time lets the options dialog finish appearing before its fragments
        // are searched.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the frames of the dialogs' coming and going
        ListView list = null;
        // Only a ContextMenuDialogFragment whose dialog is showing is used; if none is showing,
        // list stays null and the loop below fails.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            Dialog shown = f instanceof ContextMenuDialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (shown != null && shown.isShowing()) list = listIn(shown.getWindow().getDecorView());
        }
        for (int i = 0; i < list.getCount(); i++) {
            // Titles are compared with the resolved string, so the match follows the device's
            // locale resources.
            if (screen.getString(title).equals(((ContextMenuItem) list.getItemAtPosition(i)).getTitle())) {
                // Passing a null view is enough for the list's item-click listener, with position
                // and id both i. The idle that follows lets the chosen action's dialogs close.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // Reached when no item has the title, and the assertion message names the option.
        throw new AssertionError("no option " + screen.getString(title));
    }

    /**
     * Depth-first search that returns the first ListView in pre-order; a view that is not a
     * ViewGroup ends the loop at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    public static RecyclerView laidOut(RecyclerView list) {
        // Exact 1080 by 4000 pixel specs give the list a height large enough to bind every row the
        // tests look for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The list row that holds this view. */
    public static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /**
     * The SIP Call-ID of the stack's first call; any failure, such as no call yet, yields the
     * empty string.
     */
    private static String sipCallId(Pjsua sip) {
        try {
            return sip.callGetInfo(sip.enumCalls()[0]).getCallId();
        } catch (Exception gone) {
            return "";
        }
    }

    /** The numbers the server has the user in calls with. */
    private static String connectedTo(OtherUser user) {
        try {
            // cmd_calls is sent with an empty body, and the calls field is returned as JSON text
            // for contains checks. Failures are rethrown unchecked, so callers need no throws
            // clause.
            return user.request("cmd_calls", new JsonObject()).get("calls").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String remote(Pjsua sip, int callId) {
        try {
            // An ended call yields the empty string, so a contains check on it is false.
            return sip.callGetInfo(callId).getRemoteInfo();
        } catch (Exception gone) {
            return "";
        }
    }

    private static boolean held(Pjsua sip, int callId) {
        try {
            // A call that is gone counts as not held, which also satisfies the waits on !held.
            return sip.callGetInfo(callId).isLocalHold();
        } catch (Exception e) {
            return false;
        }
    }

    private static String dialled(String typed) {
        new CallUtilsImpl().makeCall(RuntimeEnvironment.getApplication(), typed, "", false, true, true, null);
        Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The screen is built without setup, and handleMakingCall is called on it directly with
        // the recorded intent.
        OngoingCallActivity screen = Robolectric.buildActivity(OngoingCallActivity.class, intent).get();
        screen.handleMakingCall(intent);
        ShadowLooper.idleMainLooper();
        // Under dry run the result appears as the latest alert. It is dismissed once read so it
        // does not stay showing.
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static String expected(String typed, String dialled) {
        // The alert text as it should read: the dialed_number_ resource formatted with the typed
        // and the dialled number.
        return RuntimeEnvironment.getApplication().getString(com.snetconnect.mobile6.R.string.dialed_number_, typed, dialled);
    }

    /** The transfer screen brought forward for a second call (it is reordered to the front) transfers that call. */
    @Test
    public void transferScreenBroughtBackForAnotherCallTransfersThatCall() {
        // The screen is set up for call 1, then given a new intent for call 2.
        ActivityController<TransferActivity> transfer = Robolectric.buildActivity(TransferActivity.class,
                TransferActivity.createIntent(RuntimeEnvironment.getApplication(), 1)).setup();
        transfer.newIntent(TransferActivity.createIntent(RuntimeEnvironment.getApplication(), 2));
        transfer.get().findViewById(R.id.activity_transfer_select_contact_wrapper).performClick();
        // The contact picker is started with call id 2, so the new intent replaced the screen's
        // call.
        assertEquals(2, shadowOf(transfer.get()).getNextStartedActivity().getIntExtra("EXTRA_CALL_ID", -1));
    }

    /** The number to dial from what the user typed, seen through the dry-run setting (typed and dialled number shown). */
    @Test
    public void typedNumberLosesSeparatorsAndKeepsCodes() {
        // An extension, a US country code and PBX country prefix 1 are the context the number
        // rules read.
        App.getInstance().prefs.edit().putBoolean("CALLS_DRY_RUN", true).apply();
        App.getInstance().profile.setExtension("1001").setCountryCode("US").setPbxCountryPrefix(1);
        for (String[] c : new String[][]{
                {"+1 (555) 010-1002", "+15550101002"},
                {"1002", "1002"},
                {"*72 1002", "*721002"},
                {"#31#555.0123", "#31#5550123"}}) {
            // Separators are dropped while '+', '*' and '#' stay: "*72 1002" becomes "*721002".
            // The typed number serves as the assertion message.
            assertEquals(c[0], expected(c[0], c[1]), dialled(c[0]));
        }
    }

    /**
     * Auto-formatting on top of dry run: only numbers valid in full are rewritten into
     * international form.
     */
    @Test
    public void autoFormattingWritesValidLongNumbersInFull() {
        App.getInstance().prefs.edit().putBoolean("CALLS_DRY_RUN", true).putBoolean("AUTO_NUMBER_FORMATTING", true).apply();
        App.getInstance().profile.setExtension("1001").setCountryCode("US").setPbxCountryPrefix(1);
        // "(212) 555-0123" gains the + and country code 1, giving +12125550123; the other three
        // cases only lose their separators.
        for (String[] c : new String[][]{
                {"(212) 555-0123", "+12125550123"},
                {"1002", "1002"},                 // no longer than an extension: only cleaned
                {"*67 212 555 0123", "*672125550123"}, // a star code is only cleaned
                {"12-34", "1234"}}) {              // not a valid number: only cleaned
            assertEquals(c[0], expected(c[0], c[1]), dialled(c[0]));
        }
    }
}
