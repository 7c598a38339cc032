package com.zenvavan.glocomgo.ui.chat;

import static com.zenvavan.glocomgo.ui.chat.ChatTesting.openChatWith;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.shows;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.Chat;

/** The chat screen's jobs, signed in as alice to the stand-in server, with bob on his own connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUiContext.class)
public class ChatActivityTest {

    @Test
    public void sentTextReachesBobAndShowsInConversation() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            ChatActivity chat = openChatWith(bob.userId);

            String text = "hello bob " + System.nanoTime();
            ((TextView) chat.findViewById(R.id.edittext_fragment_chat_message)).setText(text);
            chat.findViewById(R.id.button_fragment_chat_send).performClick();

            JsonObject got = bob.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event")) && text.equals(OtherUser.str(o, "body")));
            assertEquals(sessionOf(bob.userId), OtherUser.str(got, "session_id"));
            View list = chat.findViewById(R.id.recyclerview_fragment_chat_messages);
            waitFor(() -> shows(list, text));
        } finally {
            server.destroy();
        }
    }

    private static String sessionOf(String remote) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatByRemote(remote);
        return chat == null ? null : chat.sessionId;
    }
}
