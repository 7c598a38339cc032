package com.zenvavan.glocomgo.ui.sms;

import static com.zenvavan.glocomgo.ui.chat.ChatTesting.shows;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.signInAlice;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.chat.ShadowUiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.chat.PhoneNumber;

/** The SMS screen's jobs, signed in as alice (SMS number +15550101001) with bob (+15550101002) on his own connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUiContext.class)
public class SmsActivityTest {

    @Test
    public void smsToBobReachesHimAndHisAnswerShows() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            signInAlice();
            PhoneNumber number = new PhoneNumber();
            number.setNumber("+15550101002");
            SmsActivity.LAUNCHER.start(RuntimeEnvironment.getApplication(), number);
            Intent[] open = new Intent[1];
            waitFor(() -> (open[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, open[0]).setup().get();
            waitFor(() -> sms.getConversation() != null);

            String text = "sms to bob " + System.nanoTime();
            ((EditText) sms.findViewById(R.id.smsScreenEditText)).setText(text);
            sms.findViewById(R.id.smsScreenSendButton).performClick();
            JsonObject got = bob.await(o -> "event_sms_received".equals(OtherUser.str(o, "event")) && text.equals(OtherUser.str(o, "message")));
            assertEquals("+15550101001", OtherUser.str(got, "from"));
            waitFor(() -> shows(sms.findViewById(R.id.smsScreenRecyclerView), text));

            String answer = "sms from bob " + System.nanoTime();
            JsonObject send = new JsonObject();
            send.addProperty("to", "+15550101001");
            send.addProperty("message", answer);
            assertEquals(1, bob.request("cmd_send_sms", send).get("success").getAsInt());
            waitFor(() -> shows(sms.findViewById(R.id.smsScreenRecyclerView), answer));
        } finally {
            server.destroy();
        }
    }
}
