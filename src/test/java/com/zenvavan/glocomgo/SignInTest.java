/*
 * Runs sign-in end to end against the StandInServer process from StartApp.startStandIn, which each
 * test stops in its finally block. The first test uses StartApp.signIn and checks that
 * MainActivity comes next and that the profile holds the account's extension. The second fills the
 * form by hand because that account must set a new password first. It waits for
 * NewPasswordFragment, submits a new password and waits for MainActivity. It then signs in again
 * from a fresh LoginActivity to show the server now accepts the new password.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.snetconnect.mobile6.R;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import app.login.NewPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in job: the login screen, filled in, signs in to the stand-in server and opens the main screen; a user whose
 * password must be changed sets a new one on the new-password screen first.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void loginScreenSignsInAndOpensMainScreen() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent next = StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret");
            assertNotNull("no screen opened after sign-in", next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("1001", App.getInstance().profile.getExtension());
        } finally {
            // destroy does not wait for the process to end; the next startStandIn call kills it
            // forcibly and waits before starting another.
            server.destroy();
        }
    }

    @Test
    public void userMarkedToChangeHisPasswordSetsANewOneAndSignsInWithIt() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.fragment_login_serverAddress)).setText("127.0.0.1");
            ((EditText) login.findViewById(R.id.fragment_login_email)).setText("dave@example.com");
            ((EditText) login.findViewById(R.id.fragment_login_password)).setText("dave-secret");
            // StartApp.signIn is not used here because it waits for a started activity, while this
            // account gets a fragment swap inside the same activity.
            login.findViewById(R.id.fragment_login_done).performClick();
            StartApp.waitFor("the new-password screen", () ->
                    login.getSupportFragmentManager().findFragmentById(R.id.activity_login_content) instanceof NewPasswordFragment);
            // The title is read from the standard android.R.id.title view and must have switched
            // to the new_password string.
            assertEquals(login.getString(R.string.new_password), ((TextView) login.findViewById(android.R.id.title)).getText().toString());

            ((EditText) login.findViewById(R.id.fragment_new_password)).setText("Dave-Secret-2");
            ((EditText) login.findViewById(R.id.fragment_retype_password)).setText("Dave-Secret-2");
            login.findViewById(R.id.fragment_new_password_done).performClick();
            // Each check takes the next recorded started intent, so the loop keeps consuming
            // intents until one names MainActivity.
            StartApp.waitFor("the main screen", () -> {
                Intent next = shadowOf(login).getNextStartedActivity();
                return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
            });

            // A fresh LoginActivity starts from an empty form with no recorded intents, so the
            // next intent found belongs to this sign-in.
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent next = StartApp.signIn(again, "127.0.0.1", "dave@example.com", "Dave-Secret-2");
            assertNotNull("the new password signs in to no screen", next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("1004", App.getInstance().profile.getExtension());
        } finally {
            server.destroy();
        }
    }
}
