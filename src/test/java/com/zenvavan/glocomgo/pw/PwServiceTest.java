/*
 * Runs PwService against the server process that StartApp.startStandIn launches. alice signs in
 * through LoginActivity, and bob is an OtherUser acting on the server from outside the app. Each
 * test starts the server, opens bob, and signs in and connects, then checks one effect: a presence
 * change reaching App.presenceByNumber, reconnection after the network drops and returns, pin
 * events posted on the EventBus reaching bob, or messages sent before sign-in being synced into
 * the room database. PresenceLists, registered on the bus before each test and unregistered after
 * it, counts the presence lists applied, so a test can tell a new sign-in of the connection from
 * the first.
 */
package com.zenvavan.glocomgo.pw;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/** Jobs of the app's connection to the phone-system server (PwService + PwConnection), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class PwServiceTest {

    /** Counts the full presence lists the app has applied (each sign-in of the connection fetches one). */
    public static class PresenceLists {
        /**
         * Atomic, so reads on the test thread see increments made on whichever thread posts the
         * event.
         */
        final AtomicInteger applied = new AtomicInteger();

        @Subscribe
        public void on(PwEvents.ExtensionsPresenceRefreshed event) {
            applied.incrementAndGet();
        }
    }

    private final PresenceLists presenceLists = new PresenceLists();

    @Before
    public void countPresenceLists() {
        // Registered on the current default bus before each test, because TestApp drops EventBus's
        // default instance for every new app.
        EventBus.getDefault().register(presenceLists);
    }

    @After
    public void stopCounting() {
        EventBus.getDefault().unregister(presenceLists);
    }

    /**
     * Signs alice in through the login screen and starts the service that keeps her connection, as the app does;
     * returns once the connection's init and its presence list are in.
     */
    private PwService signInAndConnect() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // StartApp.signIn gives null when sign-in fails.
        assertNotNull("sign-in failed", StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret"));
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as for a first
        // start.
        PwService service = Robolectric.buildService(PwService.class).create().startCommand(0, 1).get();
        waitFor("the service's connection to sign in and init", service::isConnected);
        // The count must be above zero here, so the reconnect test can later wait for it to exceed
        // one.
        waitFor("the presence list", () -> presenceLists.applied.get() > 0);
        return service;
    }

    /**
     * Hands the connectivity change to the receivers the app registered, as Android delivers it (sendBroadcast
     * can't be used here: Robolectric's delivery needs guava's failureaccess, which the test class path lacks).
     */
    private static void networkChanged() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Context context = RuntimeEnvironment.getApplication();
        // getReceiversForIntent returns the registered receivers whose filters match the action;
        // each one is called directly on this thread with the application context.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            receiver.onReceive(context, intent);
        }
    }

    private static String statusOf(String extension) {
        // Null while the extension has no presence, so waitFor keeps polling instead of throwing.
        ExtensionPresence p = App.getInstance().presenceByNumber.get(extension);
        return p == null ? null : p.getStatusMessage();
    }

    private static void changeStatus(OtherUser user, String message) throws Exception {
        JsonObject status = new JsonObject();
        status.addProperty("status_code", 4);
        status.addProperty("status_message", message);
        status.addProperty("expiration", 0);
        // success 1 means the server accepted the change, checked before the test waits for its
        // event.
        assertEquals(1, user.request("cmd_change_status", status).get("success").getAsInt());
    }

    @Test
    public void otherUsersPresenceChangeReachesTheApp() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            signInAndConnect();
            // nanoTime makes the text unique, so an older status can't satisfy the wait.
            String text = "In a meeting " + System.nanoTime();
            changeStatus(bob, text);
            waitFor("bob's presence event", () -> text.equals(statusOf("1002")));
            assertEquals(4, App.getInstance().presenceByNumber.get("1002").getStatusCode());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void connectionLostWithTheNetworkComesBackWithIt() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            PwService service = signInAndConnect();
            Context context = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so that the same network can be restored after the drop.
            NetworkInfo network = cm.getActiveNetworkInfo();

            // With no active network, the broadcast tells the app's receivers that connectivity is
            // gone.
            shadowOf(cm).setActiveNetworkInfo(null);
            networkChanged();
            waitFor("the connection to close", () -> !service.isConnected());

            shadowOf(cm).setActiveNetworkInfo(network);
            networkChanged();
            // A count above 1 shows that the connection signed in and fetched presence again, not
            // just that isConnected turned true.
            waitFor("the connection to sign in again", () -> service.isConnected() && presenceLists.applied.get() > 1);

            String text = "Back " + System.nanoTime();
            changeStatus(bob, text);
            // Only the new connection can carry this event, since the old one is closed.
            waitFor("an event on the new connection", () -> text.equals(statusOf("1002")));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void messagePinnedAndUnpinnedReachesTheOtherMember() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            signInAndConnect();
            JsonObject said = bob.sayToAlice("pin me " + System.nanoTime());
            String session = OtherUser.str(said, "session_id"), message = OtherUser.str(said, "msg_id");

            // posted as the chat screen posts them (ChatFragment.pinMessage, confirmUnpin)
            EventBus.getDefault().post(new PwEvents.PinChatMessage(session, message));
            ShadowLooper.idleMainLooper();
            // Waits for the pin event on bob's side for this session; the event's message must be
            // the one pinned.
            JsonObject pinned = bob.await(o -> "chat_event_message_pinned".equals(OtherUser.str(o, "event"))
                    && session.equals(OtherUser.str(o, "session_id")));
            assertEquals(message, pinned.getAsJsonObject("message").get("msg_id").getAsString());

            // Unpinning names only the session, not the message.
            EventBus.getDefault().post(new PwEvents.UnpinChatMessage(session));
            ShadowLooper.idleMainLooper();
            bob.await(o -> "chat_event_message_unpinned".equals(OtherUser.str(o, "event"))
                    && session.equals(OtherUser.str(o, "session_id")));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void chatStartedWhileAwayIsSyncedAfterSignIn() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            String body = "while you were away " + System.nanoTime();
            // bob writes before alice signs in, so the message can reach her app only through the
            // sync that follows sign-in, not as a live event.
            JsonObject said = bob.sayToAlice(body);
            String session = OtherUser.str(said, "session_id"), message = OtherUser.str(said, "msg_id");

            signInAndConnect();
            // Polls the events table by message id until the synced message lands.
            waitFor("the chat sync", () -> App.roomDb.getPwEventDao().getByUid(message) != null);
            assertEquals(body, App.roomDb.getPwEventDao().getByUid(message).body);
            assertNotNull(App.roomDb.getChatDao().getChatBySession(session));
        } finally {
            server.destroy();
        }
    }
}
