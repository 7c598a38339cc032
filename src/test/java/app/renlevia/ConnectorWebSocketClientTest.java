/*
 * Tests ConnectorWebSocketClient against a server process from StartApp. In the first test alice
 * signs in through the login screen, and her app's own chat controller is connected by starting
 * PwService. bob gets a second client of his own, creates a meeting through RenleVia, and the test
 * waits for a notification with that title in Robolectric's notification manager. The second test
 * binds a plain socket on port 443 and checks that the client's first byte opens a TLS handshake.
 */
package app.renlevia;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.meeting.RequestParticipant;
import app.meeting.model.ActionResponse;
import app.notification.NotificationHelper;
import app.util.IpAddressValidator;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Meeting events from the service, signed in as alice: bob schedules a meeting with her and she is told. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorWebSocketClientTest {

    /**
     * Registers the listener before connecting so a CONNECTED state reached quickly is not missed;
     * with a null email the client is not told to connect itself, and starting PwService is what
     * brings the app's own client up.
     */
    private static ConnectorWebSocketClient connect(ConnectorWebSocketClient client, String email, String password) throws InterruptedException {
        AtomicBoolean connected = new AtomicBoolean();
        client.addStateListener(state -> {
            if (state == ConnectorWebSocketClient.ConnectionState.CONNECTED) connected.set(true);
        });
        if (email != null) client.connectWithCredentials(email, password, "127.0.0.1");
        else Robolectric.buildService(PwService.class).create().startCommand(0, 1);
        waitFor(email + " on the meeting service", connected::get);
        return client;
    }

    /**
     * Searches every notification shown for one whose title equals the given text; returns null
     * when none matches, which the waitFor below polls on.
     */
    private static Notification invitation(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null);
    }

    @Test
    public void meetingScheduledByAnotherUserIsNotified() throws Exception {
        Process server = StartApp.startStandIn();
        // Null until bob connects, so finally disconnects only a client that was made.
        ConnectorWebSocketClient bob = null;
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertNotNull("sign-in failed", StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret"));
            connect(App.getInstance().pjsipManager.getChatController(), null, null);

            // bob, on his own device, schedules a meeting with alice
            Context context = RuntimeEnvironment.getApplication();
            bob = connect(new ConnectorWebSocketClient(new IpAddressValidator(), NotificationHelper.getInstance(context),
                    new ConcurrentHashMap<>(), context), "bob@example.com", "bob-secret");
            RenleVia bobs = new RenleVia(bob, EmptyCoroutineContext.INSTANCE);
            // The nanoTime suffix keeps the title unique, so an older notification cannot satisfy
            // the lookup.
            String title = "Bob's sync " + System.nanoTime();
            // runBlocking calls the suspend function, passing its continuation c as the last
            // argument, and returns the result as Object, hence the cast.
            ActionResponse created = (ActionResponse) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) ->
                    bobs.createMeeting(title, 100, "", "2031-02-03 14:30:00", "1002", "", 1, 0,
                            Collections.singletonList(new RequestParticipant(null, "1001", 10, null, "Alice Archer")), "", 30, "", "", c));
            assertNotNull(created.getMeetingId());

            waitFor("the invitation", () -> invitation(title) != null);
            Notification shown = invitation(title);
            assertEquals(context.getString(com.snetconnect.mobile6.R.string.meeting_invitation),
                    String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        } finally {
            if (bob != null) bob.disconnect();
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }

    @Test
    public void signInToAServerGivenByItsAddressStartsWithTls() throws Exception {
        // started and stopped at once: an earlier test's stand-in frees port 443, and the trust settings are made
        StartApp.startStandIn().destroyForcibly().waitFor();
        // Backlog 1 on the loopback address; only the client's first connection is accepted.
        ServerSocket server = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"));
        Context context = RuntimeEnvironment.getApplication();
        ConnectorWebSocketClient client = new ConnectorWebSocketClient(new IpAddressValidator(),
                NotificationHelper.getInstance(context), new ConcurrentHashMap<>(), context);
        try {
            client.connectWithCredentials("bob@example.com", "bob-secret", "127.0.0.1");
            // accept waits at most 15 seconds, then throws SocketTimeoutException and the test
            // fails.
            server.setSoTimeout(15_000);
            try (Socket socket = server.accept()) {
                // 0x16 is the content type byte of a TLS handshake record; a plaintext request
                // would start with another byte.
                assertEquals("a TLS handshake record", 0x16, socket.getInputStream().read());
            }
        } finally {
            client.disconnect();
            server.close();
        }
    }
}
