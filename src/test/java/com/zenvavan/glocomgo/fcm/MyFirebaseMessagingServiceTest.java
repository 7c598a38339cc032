package com.zenvavan.glocomgo.fcm;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.chat.Chat;

/** Pushes from the server (chat message, incoming call) reaching the phone while the app's connection is down. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static final byte[] PUSH_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** The push as the server sends it: the JSON, AES/CBC under the account's push key; "key" carries the IV. */
    private static RemoteMessage push(JsonObject payload, byte[] key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        Map<String, String> data = new HashMap<>();
        data.put("key", Base64.getEncoder().encodeToString(iv));
        data.put("data", Base64.getEncoder().encodeToString(cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8))));
        return new RemoteMessage(data, null);
    }

    @Test
    public void pushedChatMessageIsStoredAsUnread() throws Exception {
        App app = App.getInstance();
        app.profile.setUserId("101").setSecret(Base64.getEncoder().encodeToString(PUSH_KEY)).setCompleted(true).setLoggedOut(false).save();
        Chat chat = new Chat();
        chat.sessionId = "s-push-" + System.nanoTime();
        chat.type = "chat";
        chat.remote = "102";
        chat.id = App.roomDb.getChatDao().insertChat(chat);

        JsonObject event = new JsonObject();
        event.addProperty("notif_type", "chat_event_msg");
        event.addProperty("session_id", chat.sessionId);
        event.addProperty("msg_id", "m-push-1");
        event.addProperty("msg_type", "text");
        event.addProperty("body", "Are you there?");
        event.addProperty("timestamp", 1_700_000_000_000L);
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject payload = new JsonObject();
        payload.addProperty("what", "im");
        payload.addProperty("from", "102");
        payload.addProperty("message", events.toString());

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push(payload, PUSH_KEY));
        // a push under another key is dropped
        event.addProperty("msg_id", "m-push-2");
        events.set(0, event);
        payload.addProperty("message", events.toString());
        service.onMessageReceived(push(payload, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII)));

        waitFor("the pushed message to be stored as unread",
                () -> App.roomDb.getChatDao().getChatBySession(chat.sessionId).unreadCount == 1);
        assertEquals("Are you there?", App.roomDb.getPwEventDao().getByUid("m-push-1").body);
        assertNull(App.roomDb.getPwEventDao().getByUid("m-push-2"));
    }

    @Test
    public void pushedCallStartsTheConnectionService() throws Exception {
        App.getInstance().profile.setSecret(Base64.getEncoder().encodeToString(PUSH_KEY)).setCompleted(true).setLoggedOut(false).save();
        JsonObject payload = new JsonObject();
        payload.addProperty("what", "call");
        payload.addProperty("from", "\"Bob Baker\" <1002>");

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push(payload, PUSH_KEY));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PwService.class.getName(), started.getComponent().getClassName());
    }
}
