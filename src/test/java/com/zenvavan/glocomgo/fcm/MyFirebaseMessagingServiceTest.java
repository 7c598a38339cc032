/*
 * Drives MyFirebaseMessagingService.onMessageReceived with pushes that are built and encrypted
 * here, then checks the results through Robolectric's shadows: the notifications posted, a reply
 * sent from a chat notification's action reaching the other user, and the service started for a
 * call push. The two end-to-end tests start the server process with StartApp.startStandIn and
 * destroy it in finally. They sign alice in through ChatTesting and have an OtherUser post the
 * chat that the pushes refer to. The last test saves the profile's push secret directly and needs
 * no server.
 */
package com.zenvavan.glocomgo.fcm;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;


import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableString;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.chat.ChatTesting;
import com.zenvavan.glocomgo.ui.chat.OtherUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Pushes from the server (chat message, missed or incoming call, meeting invitation) reaching the phone while the app's connection is down. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * A 16-byte AES-128 key. In the first test it is not alice's key, so a push under it must not
     * show; the last test saves it as the profile's secret instead.
     */
    private static final byte[] PUSH_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** The push as the server sends it: the JSON, AES/CBC under the account's push key; "key" carries the IV. */
    private static RemoteMessage push(JsonObject payload, byte[] key) throws Exception {
        // A fresh random IV for every push, so two pushes with the same payload still differ; the
        // receiver reads it back from the "key" entry to decrypt.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        Map<String, String> data = new HashMap<>();
        data.put("key", Base64.getEncoder().encodeToString(iv));
        // The payload's JSON text in UTF-8 is padded by PKCS#5 up to a multiple of 16 bytes, then
        // encrypted and Base64-encoded. For example, 40 bytes of JSON give 48 bytes of ciphertext
        // and 64 Base64 characters.
        data.put("data", Base64.getEncoder().encodeToString(cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8))));
        return new RemoteMessage(data, null);
    }

    /** alice's push key: the secret that the stand-in server gives her at sign-in (stubs/standin/server/seed.json). */
    private static final byte[] ALICE_KEY = Base64.getDecoder().decode("jrUFpSGg3wUXvPn9l9OgZQ==");

    /**
     * Signed in as alice: a chat push, a missed-call push (SIP is off on mobile data) and a meeting push, encrypted as
     * the server does under her key, each show their notification; a push under another key is dropped.
     */
    @Test
    public void pushesShowTheirNotificationsAndOneUnderAnotherKeyIsDropped() throws Exception {
        // Every end-to-end test starts its own server process and ends it in finally, even when an
        // assertion fails.
        Process server = StartApp.startStandIn();
        // try-with-resources closes bob's connection before the finally block destroys the server.
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            ChatTesting.signInAlice();
            // bob's first message creates the session, and say() waits until alice's app has
            // stored the chat, so the pushed messages below belong to a chat she already has.
            String session = say(bob, "hi from bob");

            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            // Same session, different message ids; only this one is encrypted under alice's key.
            service.onMessageReceived(push(chatPush(session, "m-push-1", "Are you there?"), ALICE_KEY));
            service.onMessageReceived(push(chatPush(session, "m-push-2", "under another key"), PUSH_KEY));
            // Set after the chat pushes and before the call push, because only the call's handling
            // depends on the network type.
            App.getInstance().prefs.edit().putBoolean("sipOverMobile", false).apply();
            ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            // A mobile network with subtype 0, available and connected, becomes the active one.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            JsonObject call = new JsonObject();
            call.addProperty("what", "call");
            // The caller in SIP form, with the display name in quotes and the extension in angle
            // brackets; the notification is expected to show the name followed by the extension in
            // parentheses.
            call.addProperty("from", "\"Bob Baker\" <1002>");
            service.onMessageReceived(push(call, ALICE_KEY));
            JsonObject invitation = new JsonObject();
            invitation.addProperty("meeting_id", "mt-77");
            invitation.addProperty("name", "Weekly sync");
            invitation.addProperty("number", "5500");
            invitation.addProperty("host_extension", "1002");
            invitation.addProperty("utc_date_time", "2030-01-02 10:30:00");
            JsonObject meeting = new JsonObject();
            meeting.addProperty("what", "meeting");
            // The meeting's details travel as a JSON string inside the payload, not as a nested
            // object, so they are encoded twice.
            meeting.addProperty("payload", invitation.toString());
            service.onMessageReceived(push(meeting, ALICE_KEY));

            // waitFor polls, and shown() is rebuilt from the notification manager on each poll, so
            // notifications posted later on another thread are still seen.
            waitFor("the three notifications", () -> shown().contains("Are you there?")
                    && shown().contains("\"Bob Baker\" (1002)") && shown().contains("Weekly sync"));
            // Checked only once the three expected notifications are up, which gives the push
            // under the wrong key at least as long to appear.
            assertFalse(shown().contains("under another key"));
        } finally {
            server.destroy();
        }
    }

    /** Signed in as alice: bob writes, and her answer typed into the chat notification's reply reaches him. */
    @Test
    public void replyFromAChatNotificationReachesBob() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            ChatTesting.signInAlice();
            String session = say(bob, "hi alice");
            Notification[] chat = new Notification[1];
            // Looked up with the session id as tag and 6 as id; the one-element array lets the
            // lambda hand the notification out.
            waitFor("bob's chat notification", () -> (chat[0] = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(session, 6)) != null);

            // The first action is taken as the reply; its first remote input names the result key
            // under which the typed text is stored.
            NotificationCompat.Action reply = NotificationCompat.getAction(chat[0], 0);
            Bundle typed = new Bundle();
            typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
            Intent answer = new Intent();
            // The typed text is put into the intent the way a real reply delivers it, then the
            // action's PendingIntent is sent with that intent filled in.
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
            reply.getActionIntent().send(RuntimeEnvironment.getApplication(), 0, answer);
            // bob.await returns the first message he receives that matches the predicate; its
            // session_id must be the chat that the notification belongs to.
            assertEquals(session, OtherUser.str(bob.await(o -> "on my way".equals(OtherUser.str(o, "body"))), "session_id"));

            // a keyboard may hand the typed text back styled
            typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), new SpannableString("and bringing cake"));
            // A fresh intent, so only the new text is in it.
            answer = new Intent();
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
            reply.getActionIntent().send(RuntimeEnvironment.getApplication(), 0, answer);
            // The styled text must reach bob as a body equal to the plain string.
            assertEquals(session, OtherUser.str(bob.await(o -> "and bringing cake".equals(OtherUser.str(o, "body"))), "session_id"));
        } finally {
            server.destroy();
        }
    }

    /** bob writes in his one-to-one chat with alice (made on first use); returns once alice's app has the chat. */
    private static String say(OtherUser bob, String text) throws Exception {
        // sayToAlice answers with the sent message's JSON; its session_id names the one-to-one
        // chat.
        String session = OtherUser.str(bob.sayToAlice(text), "session_id");
        // Polls alice's room database until a chat row for the session exists.
        waitFor("bob's chat", () -> App.roomDb.getChatDao().getChatBySession(session) != null);
        return session;
    }

    /** The texts of the notifications shown: titles, texts and the messages of chat notifications. */
    private static String shown() {
        StringBuilder out = new StringBuilder();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Title and text of each notification, each followed by '|'. A missing extra appends
            // "null", which matches no text a test looks for.
            out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('|').append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('|');
            NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
            // Chat notifications keep their messages in a MessagingStyle rather than in the text
            // extras, so those are appended as well.
            if (style != null) for (NotificationCompat.MessagingStyle.Message m : style.getMessages()) out.append(m.getText()).append('|');
        }
        return out.toString();
    }

    /** A chat push as the server sends it: the session's new message, in "message" as a JSON array string. */
    private static JsonObject chatPush(String session, String id, String body) {
        JsonObject event = new JsonObject();
        event.addProperty("notif_type", "chat_event_msg");
        event.addProperty("session_id", session);
        event.addProperty("msg_id", id);
        event.addProperty("msg_type", "text");
        event.addProperty("body", body);
        // Milliseconds times 1_000_000 gives nanoseconds: 1,000 ms becomes 1,000,000,000. Current
        // times stay well within a long.
        event.addProperty("timestamp", System.currentTimeMillis() * 1_000_000L);
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject payload = new JsonObject();
        payload.addProperty("what", "im");
        payload.addProperty("from", "102");
        // The events array goes in as its JSON text, so "message" is a string inside the object.
        payload.addProperty("message", events.toString());
        return payload;
    }

    @Test
    public void pushedCallStartsTheConnectionService() throws Exception {
        // No server here: the profile gets PUSH_KEY as its Base64 secret and is marked completed
        // and not logged out, so the push below decrypts under the saved secret.
        App.getInstance().profile.setSecret(Base64.getEncoder().encodeToString(PUSH_KEY)).setCompleted(true).setLoggedOut(false).save();
        JsonObject payload = new JsonObject();
        payload.addProperty("what", "call");
        payload.addProperty("from", "\"Bob Baker\" <1002>");

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push(payload, PUSH_KEY));

        // getNextStartedService returns the earliest start not yet taken, so PwService must be the
        // first service the call push starts.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PwService.class.getName(), started.getComponent().getClassName());
    }
}
