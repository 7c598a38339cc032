/*
 * Drives SmsActivity as alice against a local server process, while bob, when needed, is an
 * OtherUser on his own connection that can send requests and wait for events. Each test opens the
 * screen through open, which starts it the way the app does and then builds the activity from the
 * recorded intent. Text is typed and sent with send, and results are awaited with
 * ChatTesting.waitFor, on screen or on bob's side. The OtherUser is closed by try-with-resources
 * before the finally block destroys the server process.
 */
package com.zenvavan.glocomgo.ui.sms;

import static com.zenvavan.glocomgo.ui.chat.ChatTesting.shows;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.signInAlice;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.ChatTesting;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.chat.ShadowUiContext;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.chat.PhoneNumber;
import app.drawer.model.DrawerItem;
import app.sms.SmsMessageAdapter;

/** The SMS screen's jobs, signed in as alice (SMS number +15550101001) with bob (+15550101002) on his own connection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUiContext.class)
public class SmsActivityTest {

    @Test
    public void smsToBobReachesHimAndHisAnswerShows() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            signInAlice();
            // bob's number. alice's own number is the one the server reports as the sender below.
            SmsActivity sms = open("+15550101002");

            String text = "sms to bob " + System.nanoTime();
            send(sms, text);
            // The message text includes nanoTime, so only the event for this send matches and
            // earlier runs' events are ignored.
            JsonObject got = bob.await(o -> "event_sms_received".equals(OtherUser.str(o, "event")) && text.equals(OtherUser.str(o, "message")));
            assertEquals("+15550101001", OtherUser.str(got, "from"));
            waitFor(() -> shows(sms.findViewById(R.id.smsScreenRecyclerView), text));

            String answer = "sms from bob " + System.nanoTime();
            JsonObject send = new JsonObject();
            send.addProperty("to", "+15550101001");
            send.addProperty("message", answer);
            // bob sends his answer through the server with cmd_send_sms, which answers with
            // success 1.
            assertEquals(1, bob.request("cmd_send_sms", send).get("success").getAsInt());
            waitFor(() -> shows(sms.findViewById(R.id.smsScreenRecyclerView), answer));
        } finally {
            server.destroy();
        }
    }

    /** The drawer's SMS screen lists bob's and carol's conversations; a conversation's search finds a message by its words. */
    @Test
    public void smsListShowsTheConversationsAndSearchFindsAMessage() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            JsonObject send = new JsonObject();
            send.addProperty("to", "+15550101001");
            send.addProperty("message", "Hello Alice, call me back");
            // alice is not signed in yet, so this message reaches her list only if the server
            // keeps it until she signs in.
            assertEquals(1, bob.request("cmd_send_sms", send).get("success").getAsInt()); // kept for alice until she signs in
            MainActivity main = MainScreen.signedIn();
            // alice sends a message to a new number, carol's, so the list has two conversations:
            // one started by alice and one started by bob.
            SmsActivity carol = open("+15550101003");
            send(carol, "Hi Carol");
            // The conversation screen is closed so that the main screen can be driven next.
            carol.finish();

            // Opens the drawer item with id 10; the next wait only passes if that item shows the
            // SMS list.
            drawerItem(main, 10);
            RecyclerView list = main.findViewById(R.id.smsListRecyclerView);
            // The rows flatten to each conversation's name or number and its last message. alice's
            // own message has the "You: " prefix, and bob's row shows his contact name and an
            // extra "1" that carol's row lacks.
            waitFor(() -> MainScreen.texts(list).equals(List.of("+15550101003", "You: Hi Carol", "Bob Baker", "Hello Alice, call me back", "1")));
            // the list's search matches the conversations' names and numbers
            MenuItem search = ((Toolbar) main.findViewById(R.id.activity_module_toolbar)).getMenu().findItem(R.id.sms_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("bob", false);
            // "bob" matches only bob's row, so carol's three texts drop out.
            waitFor(() -> MainScreen.texts(list).equals(List.of("Bob Baker", "Hello Alice, call me back", "1")));

            // the conversation's search finds a message by its words
            list.getChildAt(0).performClick();
            // The click has already started the conversation, so open is passed null and only
            // picks up that started activity.
            SmsActivity bobs = open(null);
            MenuItem find = ((Toolbar) bobs.findViewById(R.id.activity_module_toolbar)).getMenu().findItem(R.id.sms_search);
            find.expandActionView();
            ((SearchView) find.getActionView().findViewById(R.id.editText_message_search)).setQuery("call me", true);
            TextView found = find.getActionView().findViewById(R.id.textView_message_search_max_number_search);
            // The view shows the number of matches as text, and one message contains "call me".
            waitFor(() -> "1".contentEquals(found.getText()));
        } finally {
            server.destroy();
        }
    }

    /** An image picked from the gallery (handed back as the picker does: a content Uri with its type) goes to bob as an MMS with its file. */
    @Test
    public void mmsWithAPickedImageReachesBobWithItsFile() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            signInAlice();
            ChatTesting.networkUp();
            // The image's Uri comes from the provider, so the provider has to be set up first;
            // otherwise the screen could not open it.
            SmsActivity sms = open("+15550101002");
            // the picker's answer: a document of the app's own FileProvider (which Robolectric does not create by itself)
            Robolectric.setupContentProvider(FileProvider.class);
            File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A 40×30 PNG is enough to send as a real file.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The authority must be the one the app's FileProvider is declared with, or
            // getUriForFile finds no provider for it.
            Uri picked = FileProvider.getUriForFile(sms, "com.snetconnect.mobile6.provider", photo);
            // With the read permission already granted, the gallery button starts the picker
            // straight away and does not ask for permission first.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            sms.findViewById(R.id.fab_view_chat_share_galery).performClick();
            // Takes the intent that the gallery button started for a result, and hands it back
            // answered.
            Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
            // The result carries the Uri, its MIME type and a read grant, as a real picker's
            // answer does.
            shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, new Intent().setDataAndType(picked, "image/png")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            RecyclerView files = sms.findViewById(R.id.smsActivitySmsBoxMMSItemsRecyclerView);
            // The file appears as one attachment item before the text is sent, so the send goes
            // out as an MMS with it.
            waitFor(() -> files.getAdapter().getItemCount() == 1);

            String text = "mms to bob " + System.nanoTime();
            send(sms, text);
            // The wait is 60 s here, longer than the default, because the file is uploaded with
            // the message.
            JsonObject got = bob.await(o -> "event_sms_received".equals(OtherUser.str(o, "event")) && text.equals(OtherUser.str(o, "message")), 60_000);
            assertEquals("MMS", OtherUser.str(got, "message_type"));
            assertEquals("photo.png", OtherUser.str(got.getAsJsonArray("files").get(0).getAsJsonObject(), "name"));
        } finally {
            server.destroy();
        }
    }

    /** The server refuses an SMS to a malformed number: its bubble shows it failed, and a tap on it sends it again. */
    @Test
    public void refusedSmsShowsFailedAndIsSentAgain() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            signInAlice();
            ChatTesting.networkUp();
            // "5550" is too short to be a valid number, so the server refuses the SMS.
            SmsActivity sms = open("5550");
            send(sms, "to a wrong number");
            RecyclerView list = sms.findViewById(R.id.smsScreenRecyclerView);
            // A one-element array lets the lambda hand the bubble it found back to the test.
            View[] bubble = new View[1];
            // Level 1 on the bubble's background is the failed look that the test waits for.
            waitFor(() -> (bubble[0] = bubble(list)) != null && bubble[0].getBackground().getLevel() == 1);
            bubble[0].performClick();
            // The conversation holds only this message, so the first entry of the adapter's list
            // is the one that was tapped.
            int id = ((SmsMessageAdapter) list.getAdapter()).getCurrentList().get(0).getSmsId();
            // The tap's resend shows up only as work, so the wait checks WorkManager instead of
            // the screen.
            waitFor(() -> sentAgain(id));
        } finally {
            server.destroy();
        }
    }

    /** Whether the message went out again: its send work (the retry's way out) has run. */
    private static boolean sentAgain(int id) {
        try {
            // The work is looked up by the unique name built from the message id. get() can throw
            // checked exceptions inside the waitFor lambda, so they are rethrown as
            // AssertionError.
            List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("UNIQUE_SMS_" + id).get();
            // Exactly one piece of work under that name, and it has succeeded. While it is still
            // queued or running, this returns false and waitFor keeps polling.
            return work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The bubble of the conversation's one message row, once the list has laid it out. */
    private static View bubble(RecyclerView list) {
        // A 1080×1920 measure and layout makes the RecyclerView create its rows, since nothing
        // here draws frames. Until that happens, getChildCount stays 0 and this returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.msgBubble);
    }

    /** Opens the SMS screen for the number (as the contact screens do), or the one the app started (null). */
    private static SmsActivity open(String number) throws InterruptedException {
        // The launcher is given the application context, so Robolectric records the start instead
        // of creating the activity.
        if (number != null) SmsActivity.LAUNCHER.start(RuntimeEnvironment.getApplication(), new PhoneNumber(number));
        Intent[] open = new Intent[1];
        // getNextStartedActivity removes each intent it returns. Intents for other activities are
        // therefore used up and skipped until one targets SmsActivity.
        waitFor(() -> (open[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && open[0].getComponent() != null && SmsActivity.class.getName().equals(open[0].getComponent().getClassName()));
        // The activity is built from the recorded intent so that it sees the number the launcher
        // put in it.
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, open[0]).setup().get();
        // The screen is usable only once its conversation has loaded. Until then, sending or
        // searching would have no conversation to act on.
        waitFor(() -> sms.getConversation() != null);
        return sms;
    }

    private static void send(SmsActivity sms, String text) {
        ((EditText) sms.findViewById(R.id.smsScreenEditText)).setText(text);
        sms.findViewById(R.id.smsScreenSendButton).performClick();
    }

    /** Picks the main screen drawer's item with that id, as a tap does. */
    private static void drawerItem(MainActivity main, int id) throws InterruptedException {
        DrawerLayout drawerLayout = main.findViewById(R.id.activity_modules_drawer_layout);
        // false opens the drawer without animation, so its list is ready at once.
        drawerLayout.openDrawer(Gravity.LEFT, false);
        ListView drawer = main.findViewById(R.id.activity_modules_drawer_menu);
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            // Clicks every item with a matching id, passing a null view and the position as the
            // row id.
            if (item instanceof DrawerItem && ((DrawerItem) item).getId() == id) drawer.performItemClick(null, i, i);
        }
        drawerLayout.closeDrawer(Gravity.LEFT, false); // Robolectric draws no frames to run the closing animation
        // Gives the chosen screen 1.5 s to load before the caller inspects it.
        MainScreen.idle(1500);
    }
}
