package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in job: the login screen, filled in, signs in to the stand-in server and opens the main screen. */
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
            server.destroy();
        }
    }
}
