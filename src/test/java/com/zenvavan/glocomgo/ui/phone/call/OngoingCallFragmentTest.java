/*
 * Feeds hand-built CallInfo objects straight into OngoingCallFragment.onCallStateChanged, with no
 * SIP stack, and checks the texts and enabled controls for each state from calling to
 * disconnected. A failed call is checked to show an error dialog with the reason and status code.
 * screen creates the service first, hosts the fragment in a plain FragmentActivity, and commits it
 * at once so its view exists before the first state arrives.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.pw.PwService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the call screen shows for each state of its call (OngoingCallFragment.onCallStateChanged). */
@RunWith(RobolectricTestRunner.class)
public class OngoingCallFragmentTest {

    /**
     * Every CallInfo shares the same ids and local URIs; only the remote party, state, status code
     * and status text vary between calls.
     */
    private static CallInfo call(String remote, int state, int status, String statusText) {
        return new CallInfo(0, 0, "sip-call-0", "<sip:1001@pbx>", "<sip:1001@pbx;transport=tcp>", remote, remote,
                state, status, statusText, false, false, false, state == CallInfo.STATE_CONFIRMED ? 1 : 0, 0, 0, -1);
    }

    private static OngoingCallFragment screen() {
        Robolectric.buildService(PwService.class).create(); // the screen reads its call through the service
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OngoingCallFragment fragment = OngoingCallFragment.newInstance(0);
        // commitNow adds the fragment at once, so requireView works as soon as this method
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static String text(OngoingCallFragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    /**
     * One call is walked through its states. Hold is enabled only while the call is confirmed, and
     * the display name and SIP user part fill the name and extension fields.
     */
    @Test
    public void eachStateShowsItsTextAndControls() {
        OngoingCallFragment f = screen();
        View hold = f.requireView().findViewById(R.id.fragment_ongoing_call_hold);
        String remote = "\"Carol Chen\" <sip:1003@pbx>";

        f.onCallStateChanged(call(remote, CallInfo.STATE_CALLING, 0, ""));
        assertEquals(f.getString(R.string.calling), text(f, R.id.fragment_ongoing_call_chronometer));
        assertFalse(hold.isEnabled());
        assertEquals("Carol Chen", text(f, R.id.fragment_ongoing_call_name));
        assertEquals("1003", text(f, R.id.fragment_ongoing_call_ext));
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.fragment_ongoing_call_ext).getVisibility());

        f.onCallStateChanged(call(remote, CallInfo.STATE_EARLY, 180, "Ringing"));
        assertEquals(f.getString(R.string.ringing), text(f, R.id.fragment_ongoing_call_chronometer));
        f.onCallStateChanged(call(remote, CallInfo.STATE_CONNECTING, 200, "OK"));
        assertEquals(f.getString(R.string.connecting), text(f, R.id.fragment_ongoing_call_chronometer));
        assertFalse(hold.isEnabled());

        f.onCallStateChanged(call(remote, CallInfo.STATE_CONFIRMED, 200, "OK"));
        assertTrue(hold.isEnabled());
        assertTrue(f.requireView().findViewById(R.id.fragment_ongoing_call_options).isEnabled());
        assertEquals(View.GONE, f.requireView().findViewById(R.id.ongoingCallFragmentEncryptionView).getVisibility());

        // A disconnect with status 200 counts as a normal hang-up, so no error dialog appears even
        // after the looper runs.
        f.onCallStateChanged(call(remote, CallInfo.STATE_DISCONNECTED, 200, "Normal call clearing"));
        assertEquals(f.getString(R.string.disconnected), text(f, R.id.fragment_ongoing_call_chronometer));
        assertFalse(hold.isEnabled());
        ShadowLooper.idleMainLooper();
        assertNull("a normal hang-up shows no error", ShadowAlertDialog.getLatestDialog());

        // after the disconnect the screen no longer follows the call
        f.onCallStateChanged(call(remote, CallInfo.STATE_CONFIRMED, 200, "OK"));
        assertFalse(hold.isEnabled());
    }

    /**
     * A remote with no display name puts its user part in the name field and hides the extension
     * line; a 486 disconnect then shows an error with text and code.
     */
    @Test
    public void aFailedCallShowsItsReasonAndANumberOnlyPartyNoSecondLine() {
        OngoingCallFragment f = screen();
        f.onCallStateChanged(call("<sip:5550123@pbx>", CallInfo.STATE_CALLING, 0, ""));
        assertEquals("5550123", text(f, R.id.fragment_ongoing_call_name));
        assertEquals(View.GONE, f.requireView().findViewById(R.id.fragment_ongoing_call_ext).getVisibility());

        f.onCallStateChanged(call("<sip:5550123@pbx>", CallInfo.STATE_DISCONNECTED, 486, "Busy Here"));
        // The error dialog is posted, so the looper must run before it can be found.
        ShadowLooper.idleMainLooper();
        Dialog error = ShadowAlertDialog.getLatestDialog();
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Busy Here") && message.contains("486"));
    }
}
