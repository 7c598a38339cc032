/*
 * Test helpers that put alice on the chat screen. signInAlice drives the login screen and then
 * starts the connection service by hand, because Robolectric only records a service start.
 * openChatWith builds on it: it waits for the remote user's extension, takes the intent the login
 * screen started, and runs the chat screen through its lifecycle with open. It then waits until
 * the screen's view model holds a session. The order matters: open needs an intent that a
 * signed-in screen has started. shows searches a whole view tree, including paged lists whose rows
 * are not laid out yet, and waitFor is how every wait here runs.
 */
package com.zenvavan.glocomgo.ui.chat;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.service.AudioPlaybackService;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.chat.ChatMessageAndExtension;
import app.sms.SmsMessageWithSlide;

/** Test support for the chat job tests: alice signed in, her chat screen, waiting on the main looper. */
public final class ChatTesting {

    /**
     * No instances: only the static helpers are used.
     */
    private ChatTesting() {
    }

    /** Signs alice in and opens her chat with the remote user from its user id, as the contact screens do. */
    public static ChatActivity openChatWith(String remote) throws Exception {
        LoginActivity login = signInAlice();
        // the screen builds its message list for the remote's extension, which sign-in stores from the server's list
        waitFor(() -> App.getInstance().roomDb.getExtensionsDao().getByUserId(remote) != null);
        // Robolectric records this start instead of launching it, so the next line takes the
        // recorded intent and builds the screen from it.
        ChatActivity.startChatByName(login, remote);
        ChatActivity chat = open(shadowOf(login).getNextStartedActivity());
        ChatViewModel model = new ViewModelProvider(chat).get(ChatViewModel.class);
        // A session id on the chat data and the message field in the layout together mean the
        // screen has bound the session and can be typed into.
        waitFor(() -> model.sessionData.getValue() != null && model.sessionData.getValue().chat.sessionId != null
                && chat.findViewById(R.id.edittext_fragment_chat_message) != null);
        return chat;
    }

    /**
     * Signs alice in through the login screen and starts the connection service, as the main screen does
     * (PwService.moveToStartedState; Robolectric runs no service by itself); returns once it is connected.
     */
    public static LoginActivity signInAlice() throws Exception {
        // setup() runs create, start and resume, so the login screen is live before signIn uses
        // it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A null result from signIn fails the test here, before anything waits on a connection
        // that will never come.
        assertNotNull(StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret"));
        // This only records a service start; the next two lines take that intent and run the
        // service's create and start command (flags 0, start id 1).
        PwService.moveToStartedState(login);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PwService.class, service).create().startCommand(0, 1);
        // The test does not go on until the app reports itself connected to the server.
        waitFor(() -> App.getInstance().connectionStatus.isConnected());
        return login;
    }

    /** Opens the chat screen. */
    public static ChatActivity open(Intent intent) {
        // Robolectric binds services with a null binder, on which MediaBrowser fails: playback (not a job here) stays unbound
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioPlaybackService.class));
        // The lifecycle goes create, start, postCreate, resume, in the order a device would call
        // them.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).create();
        // not made visible: what the list shows is read from its adapter (shows)
        return controller.start().postCreate(null).resume().get();
    }

    /**
     * Robolectric's network has no capabilities, so WorkManager never sees the CONNECTED network that chat file
     * work waits for: give it the capabilities of a device's working Wi-Fi.
     */
    public static void networkUp() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities go to the network the shadow reports as active, which is the network
        // the app's own lookups get back.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Whether the view shows the text: in a text view, or in a message of a conversation list (bound or not yet laid out). */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof PagedListAdapter) {
            PagedList<?> items = ((PagedListAdapter<?, ?>) ((RecyclerView) view).getAdapter()).getCurrentList();
            // Paged lists load lazily, so asking for the last item fills in the newest messages
            // before the loop reads them.
            if (items != null && !items.isEmpty()) items.loadAround(items.size() - 1); // the screen scrolls to the newest
            // A list that is not set yet is searched as empty rather than failing.
            for (Object item : items == null ? List.of() : items) {
                // Message bodies must match exactly here, while text views above only need to
                // contain the text.
                if (item instanceof ChatMessageAndExtension && text.equals(((ChatMessageAndExtension) item).message.body)) return true;
                if (item instanceof SmsMessageWithSlide && text.equals(((SmsMessageWithSlide) item).getMessage())) return true;
            }
        }
        // Otherwise the search goes depth-first into every child, so the text is found anywhere
        // under the given view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * The label only names the wait; how long it waits and what runs meanwhile is decided by
     * StartApp.waitFor.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        StartApp.waitFor("a condition", condition);
    }
}
