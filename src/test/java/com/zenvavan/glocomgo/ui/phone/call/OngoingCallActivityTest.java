package com.zenvavan.glocomgo.ui.phone.call;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.startNext;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.state;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.Pjsua;
import org.pjsip.call.CallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.bluetooth.audio.CallAudioRouter;
import app.call.CallUtilsImpl;

/**
 * Outgoing call job: a number dialled goes through its states to connected on the call screen; hold, mute, hang up.
 * Then the number the screen dials from what the user typed.
 */
@RunWith(RobolectricTestRunner.class)
public class OngoingCallActivityTest {

    @Test
    public void dialledCallConnectsAndIsHeldMutedAndHungUp() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            LoginActivity from = signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            new CallUtilsImpl().makeCall(from, "1002", "", false, true, true, null);
            OngoingCallActivity screen = startNext(OngoingCallActivity.class);
            View hold = screen.findViewById(R.id.fragment_ongoing_call_hold);
            waitFor("the call to connect", () -> sip.enumCalls().length == 1 && hold.isEnabled());
            int callId = sip.enumCalls()[0];
            assertEquals(CallInfo.STATE_CONFIRMED, state(sip, callId));
            assertEquals("<sip:1002@127.0.0.1>", sip.callGetInfo(callId).getRemoteInfo());
            assertEquals("Bob Baker", ((TextView) screen.findViewById(R.id.fragment_ongoing_call_name)).getText().toString());
            assertEquals("1002", ((TextView) screen.findViewById(R.id.fragment_ongoing_call_ext)).getText().toString());

            hold.performClick();
            waitFor("the call to be held", () -> held(sip, callId));
            assertTrue(hold.isSelected());
            hold.performClick();
            waitFor("the call to be taken off hold", () -> !held(sip, callId));

            View mute = screen.findViewById(R.id.fragment_ongoing_call_mute);
            mute.performClick();
            assertTrue(mute.isSelected());
            assertTrue(CallAudioRouter.getInstance(screen).isMicrophoneMute());

            screen.findViewById(R.id.fragment_ongoing_call_hangup).performClick();
            waitFor("the screen to close", screen::isFinishing);
            assertEquals(0, sip.callGetCount());
            assertFalse(hold.isEnabled());
        } finally {
            server.destroy();
        }
    }

    private static boolean held(Pjsua sip, int callId) {
        try {
            return sip.callGetInfo(callId).isLocalHold();
        } catch (Exception e) {
            return false;
        }
    }

    private static String dialled(String typed) {
        new CallUtilsImpl().makeCall(RuntimeEnvironment.getApplication(), typed, "", false, true, true, null);
        Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OngoingCallActivity screen = Robolectric.buildActivity(OngoingCallActivity.class, intent).get();
        screen.handleMakingCall(intent);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    private static String expected(String typed, String dialled) {
        return RuntimeEnvironment.getApplication().getString(com.snetconnect.mobile6.R.string.dialed_number_, typed, dialled);
    }

    /** The number to dial from what the user typed, seen through the dry-run setting (typed and dialled number shown). */
    @Test
    public void typedNumberLosesSeparatorsAndKeepsCodes() {
        App.getInstance().prefs.edit().putBoolean("CALLS_DRY_RUN", true).apply();
        App.getInstance().profile.setExtension("1001").setCountryCode("US").setPbxCountryPrefix(1);
        for (String[] c : new String[][]{
                {"+1 (555) 010-1002", "+15550101002"},
                {"1002", "1002"},
                {"*72 1002", "*721002"},
                {"#31#555.0123", "#31#5550123"}}) {
            assertEquals(c[0], expected(c[0], c[1]), dialled(c[0]));
        }
    }

    @Test
    public void autoFormattingWritesValidLongNumbersInFull() {
        App.getInstance().prefs.edit().putBoolean("CALLS_DRY_RUN", true).putBoolean("AUTO_NUMBER_FORMATTING", true).apply();
        App.getInstance().profile.setExtension("1001").setCountryCode("US").setPbxCountryPrefix(1);
        for (String[] c : new String[][]{
                {"(212) 555-0123", "+12125550123"},
                {"1002", "1002"},                 // no longer than an extension: only cleaned
                {"*67 212 555 0123", "*672125550123"}, // a star code is only cleaned
                {"12-34", "1234"}}) {              // not a valid number: only cleaned
            assertEquals(c[0], expected(c[0], c[1]), dialled(c[0]));
        }
    }
}
