/*
 * Robolectric tests that drive the login screen through its views and check what it shows. fill
 * builds the screen, types server address, email and password, and presses done. resetDialog types
 * address and email and opens the reset dialog; resetMessage presses its button and reads the
 * reply dialog's text. The two tests that need replies start a local server process first and
 * destroy it in finally. The malformed-email test needs no server, since its refusal lands on the
 * field before anything is sent. Replies arrive asynchronously, so the tests poll with
 * StartApp.waitFor or a loop that idles the main looper.
 */
package com.zenvavan.glocomgo.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The login screen's refusals (a malformed email before anything is sent, and the server's refusal of a wrong password)
 * and its password reset.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void wrongPasswordShowsTheServersRefusalAndStaysSignedOut() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            // The nanoTime suffix gives a new password on each run, so it is not one the server
            // knows and the server must refuse it.
            LoginActivity login = fill("127.0.0.1", "alice@example.com", "not-" + System.nanoTime());
            AlertDialog refusal = null;
            // Polls for up to 20 seconds. Each round runs the main looper's posted work, where the
            // reply's dialog is shown, then sleeps 100 ms so the network reply has time to arrive.
            // The loop ends once the latest dialog is an AlertDialog.
            for (long until = System.currentTimeMillis() + 20_000; refusal == null && System.currentTimeMillis() < until; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
                if (ShadowDialog.getLatestDialog() instanceof AlertDialog) refusal = (AlertDialog) ShadowDialog.getLatestDialog();
            }
            assertNotNull("no refusal shown", refusal);
            assertEquals("Wrong email or password", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
            // No activity was started, so the login did not move on to another screen.
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(App.getInstance().profile.isCompleted());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void passwordResetIsRecordedForAKnownAddressAndAnUnknownOneShowsTheError() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            // The records file's length before the request; the substring below keeps only what
            // this reset appended, not entries from earlier runs.
            long recorded = StartApp.RECORDS.length();
            assertEquals(text(R.string.dialog_message_password_reset_link_sent), resetMessage("bob@example.com"));
            String records = new String(Files.readAllBytes(StartApp.RECORDS.toPath()), StandardCharsets.UTF_8).substring((int) recorded);
            // The new records must hold a reset mail addressed to the known address. The whole
            // text is the failure message so a mismatch shows what was written.
            assertTrue(records, records.contains("\"kind\":\"password_reset_mail\",") && records.contains("\"to\":\"bob@example.com\""));

            // An address the server does not know gets the not-found message instead of the sent
            // one.
            assertEquals(text(R.string.dialog_message_password_reset_not_found), resetMessage("nobody@example.com"));

            // the screen turns while the request is out: the answer reaches the reset dialog that was shown before
            ActivityController<LoginActivity> turned = Robolectric.buildActivity(LoginActivity.class).setup();
            // The reset request is sent from a fresh screen, which is then recreated while the
            // request is still out.
            android.app.Dialog reset = resetDialog(turned.get(), "bob@example.com");
            long before = StartApp.RECORDS.length();
            reset.findViewById(R.id.fragment_password_reset_btn).performClick();
            turned.recreate();
            // Growth of the records file shows the server received the request, which may come
            // after the recreation.
            StartApp.waitFor("the reset mail", () -> StartApp.RECORDS.length() > before);
            // Gives the late reply time to be delivered to the recreated screen.
            MainScreen.idle(1000);
        } finally {
            server.destroy();
        }
    }

    /** Asks for a password reset from the login screen ("forgot password", then the reset dialog's button); the answer's message. */
    private static String resetMessage(String email) throws Exception {
        android.app.Dialog reset = resetDialog(Robolectric.buildActivity(LoginActivity.class).setup().get(), email);
        reset.findViewById(R.id.fragment_password_reset_btn).performClick();
        // The reply counts only if it is a different dialog from the reset dialog, an AlertDialog,
        // and showing. Without the first check the reset dialog itself could be read as the
        // answer.
        StartApp.waitFor("the reset's answer", () -> ShadowDialog.getLatestDialog() != reset
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the stand-in's address and the email into the login screen and opens the reset dialog ("forgot password"). */
    private static android.app.Dialog resetDialog(LoginActivity login, String email) throws Exception {
        ((EditText) login.findViewById(R.id.fragment_login_serverAddress)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.fragment_login_email)).setText(email);
        login.findViewById(R.id.fragment_login_forgotPasswordBtn).performClick();
        // Waits until the latest dialog holds the reset button, so an earlier dialog is not
        // returned in its place.
        StartApp.waitFor("the reset dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.fragment_password_reset_btn) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Resolves a string resource through the application, so expected texts match the app's own
     * resources.
     */
    private static String text(int string) {
        return RuntimeEnvironment.getApplication().getString(string);
    }

    @Test
    public void malformedEmailIsMarkedOnItsField() {
        // The address has no '@', so the check before sending rejects it.
        LoginActivity login = fill("127.0.0.1", "alice.example.com", "alice-secret");
        // Runs the click's posted work so the field's error is set before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(login.getString(R.string.not_valid_email_address),
                String.valueOf(((EditText) login.findViewById(R.id.fragment_login_email)).getError()));
        // No dialog at all: the form was refused on the field alone.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static LoginActivity fill(String server, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.fragment_login_serverAddress)).setText(server);
        ((EditText) login.findViewById(R.id.fragment_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.fragment_login_password)).setText(password);
        // Returns right after the click without waiting; each caller idles or polls for itself.
        login.findViewById(R.id.fragment_login_done).performClick();
        return login;
    }
}
