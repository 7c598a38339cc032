package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in job: the login screen, filled in, signs in to the stand-in server and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void loginScreenSignsInAndOpensMainScreen() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.fragment_login_serverAddress)).setText("127.0.0.1");
            ((EditText) login.findViewById(R.id.fragment_login_email)).setText("alice@example.com");
            ((EditText) login.findViewById(R.id.fragment_login_password)).setText("alice-secret");
            login.findViewById(R.id.fragment_login_done).performClick();
            Intent next = null;
            for (long until = System.currentTimeMillis() + 60_000; next == null && System.currentTimeMillis() < until; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
                next = shadowOf(login).getNextStartedActivity();
            }
            assertNotNull("no screen opened after sign-in", next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("1001", App.getInstance().profile.getExtension());
        } finally {
            server.destroy();
        }
    }
}
