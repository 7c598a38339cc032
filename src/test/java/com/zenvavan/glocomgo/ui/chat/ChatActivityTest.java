/*
 * Drives the Chat tab of the signed-in main screen and the chat screens it opens, checking both
 * sides: the app's views, Room tables and notifications, and the events that bob's own connection
 * receives. Before each test a fresh server process starts, carol writes before sign-in and bob
 * after, and the tab's list must show both. After each test both connections close and the server
 * is destroyed and awaited. Private helpers find rows and message bubbles, pick long-press menu
 * items by title, read chat notifications and drag rows with synthetic touch events.
 */
package com.zenvavan.glocomgo.ui.chat;

import static com.zenvavan.glocomgo.ui.chat.ChatTesting.shows;
import static com.zenvavan.glocomgo.ui.chat.ChatTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.service.AudioPlaybackService;
import com.zenvavan.glocomgo.ui.chat.mention.ComposeText;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.share.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.chat.ChatMessageAndExtension;
import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuItem;
import ui.chat.reorder.ChatListAdapter;
import ui.chat.reorder.ReorderDialogFragment;

/**
 * The Chat tab's jobs, signed in as alice to the stand-in server through the login screen: carol wrote to her before
 * she signed in, bob right after, each from a connection of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUiContext.class)
public class ChatActivityTest {

    private Process server;
    /**
     * Second users with connections of their own; they send messages and await the events alice's
     * app causes.
     */
    private OtherUser bob, carol;
    private MainActivity main;
    private RecyclerView list;
    /**
     * Server id of bob's first message, which the reply and pin tests expect to see referenced.
     */
    private String bobMessage;

    @Before
    public void chatTab() throws Exception {
        server = StartApp.startStandIn();
        bob = new OtherUser("bob@example.com", "bob-secret");
        carol = new OtherUser("carol@example.com", "carol-secret");
        // Written before sign-in, so this chat reaches the list from what the app fetches when it
        // signs in, while bob's message below arrives afterwards.
        carol.sayToAlice("hello from carol");
        main = MainScreen.signedIn();
        bobMessage = OtherUser.str(bob.sayToAlice("hi from bob"), "msg_id");
        MainScreen.tab(main, "Chat").performClick();
        // The list view exists only once the Chat tab's fragment is showing, so it is looked up
        // after this wait.
        waitFor(() -> main.findViewById(R.id.chatListRecyclerView) != null);
        list = main.findViewById(R.id.chatListRecyclerView);
        waitFor(() -> shows(list, "hi from bob") && shows(list, "hello from carol"));
    }

    @After
    public void stop() throws Exception {
        bob.close();
        carol.close();
        server.destroy();
        server.waitFor();
    }

    @Test
    public void theListShowsBobsAndCarolsChatsWithTheirLastMessages() {
        List<String> texts = MainScreen.texts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Bob Baker", "hi from bob", "Carol Chen", "hello from carol")));
    }

    @Test
    public void bobsChatShowsBothSidesAndSendsTwoMessagesButNoBlankOne() throws Exception {
        ChatActivity chat = open("Bob Baker");
        RecyclerView messages = chat.findViewById(R.id.recyclerview_fragment_chat_messages);
        waitFor(() -> shows(messages, "hi from bob"));
        // The blank text sits between the two real ones: bob's two awaits below take the next two
        // chat messages in order, so a blank one sent would show up as the second.
        for (String text : new String[]{"one from alice", "   ", "two from alice"}) send(chat, text);

        assertEquals("one from alice", OtherUser.str(bob.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event"))), "body"));
        assertEquals("two from alice", OtherUser.str(bob.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event"))), "body"));
        waitFor(() -> shows(messages, "one from alice") && shows(messages, "two from alice"));
        assertTrue(bubble(messages, "hi from bob").isShown());
    }

    @Test
    public void pinnedChatsComeFirstAndReorderingMovesThem() throws Exception {
        longPress(row("Bob Baker"));
        pick(main, R.string.pin_chat_session);
        // Waits for bob's pin to be stored before pinning carol, so the two pin times differ and
        // carol, pinned last, is expected on top.
        waitFor(() -> App.getInstance().roomDb.getChatDao().getChatByRemote(bob.userId).pinnedTimestamp > 0);
        longPress(row("Carol Chen"));
        pick(main, R.string.pin_chat_session);
        waitFor(() -> order().equals(List.of("Carol Chen", "Bob Baker")));

        longPress(row("Carol Chen"));
        pick(main, R.string.reorder_pinned_chats);
        MainScreen.idle(500);
        // The reorder dialog is registered under the tag ChatListFragment in the activity's
        // fragment manager.
        ReorderDialogFragment reorder = (ReorderDialogFragment) main.getSupportFragmentManager().findFragmentByTag("ChatListFragment");
        RecyclerView pinned = reorder.requireView().findViewById(R.id.reorderRecyclerView);
        waitFor(() -> pinned.getChildCount() == 2);
        // Extra idle so the rows are laid out with positions before the drag reads their top and
        // height.
        MainScreen.idle(500);
        // while it is held, the rows are bound from the order shown
        dragDown(pinned, pinned.getChildAt(0), () -> assertEquals("Bob Baker",
                ((ChatListAdapter) pinned.getAdapter()).getChats().get(0).remoteExtensionName));
        // Dropping Carol's row below Bob's must reverse the list order.
        waitFor(() -> order().equals(List.of("Bob Baker", "Carol Chen")));
    }

    @Test
    public void bobsMessageIsNotifiedUnderHisName() throws Exception {
        // The notification is tagged with the session id, so the session is read from Room first.
        String session = App.getInstance().roomDb.getChatDao().getChatByRemote(bob.userId).sessionId;
        waitFor(() -> notified(session).contains("hi from bob"));
        assertEquals("Bob Baker", NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                shadowOf(main.getSystemService(NotificationManager.class)).getNotification(session, 6)).getConversationTitle().toString());
    }

    /** alice deletes carol's chat; carol writes again in the same session, which alice's app then has to fetch. */
    @Test
    public void aMessageInAChatAliceDeletedIsNotified() throws Exception {
        String session = App.getInstance().roomDb.getChatDao().getChatByRemote(carol.userId).sessionId;
        longPress(row("Carol Chen"));
        pick(main, R.string.delete);
        // Confirms in the dialog that follows by finding its button with the same Delete text.
        MainScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.delete)).performClick();
        // The row gone from Room marks the deletion done; only then does carol write again in that
        // session.
        waitFor(() -> App.getInstance().roomDb.getChatDao().getChatBySession(session) == null);
        carol.sayToAlice("are you there?");
        waitFor(() -> notified(session).contains("are you there?"));
    }

    @Test
    public void theShareMenuOpensByItsButton() throws Exception {
        ChatActivity chat = open("Bob Baker");
        View gallery = chat.findViewById(R.id.fab_view_chat_share_galery);
        assertFalse(gallery.isShown());
        chat.findViewById(R.id.fab_view_chat_share_menu).performClick();
        assertTrue(gallery.isShown());
    }

    @Test
    public void aReadChatMarkedUnreadShowsUnread() throws Exception {
        ChatActivity chat = open("Bob Baker");
        // Opening the chat clears its unread count; closing it must hide the row's unread badge
        // before it is marked unread.
        waitFor(() -> App.getInstance().roomDb.getChatDao().getChatByRemote(bob.userId).unreadCount == 0);
        chat.finish();
        waitFor(() -> row("Bob Baker").findViewById(R.id.llUnread).getVisibility() == View.GONE);
        longPress(row("Bob Baker"));
        pick(main, R.string.session_mark_unread);
        // The row is expected to show a * once marked unread.
        waitFor(() -> shows(row("Bob Baker"), "*"));
    }

    @Test
    public void replyQuotesBobsMessageToBob() throws Exception {
        ChatActivity chat = open("Bob Baker");
        longPress(bubble(chat.findViewById(R.id.recyclerview_fragment_chat_messages), "hi from bob"));
        pick(chat, R.string.reply);
        // The reply bar is looked up inside the bottom panel and must show both the author and the
        // quoted text before sending.
        View replyBar = chat.findViewById(R.id.chat_bottom_panel).findViewById(R.id.replyConstraintLayout);
        waitFor(() -> replyBar.isShown() && shows(replyBar, "Bob Baker") && shows(replyBar, "hi from bob"));
        send(chat, "a reply");
        JsonObject got = bob.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event")));
        assertEquals("a reply", OtherUser.str(got, "body"));
        // The reply carries the id of bob's first message saved in setup.
        assertEquals(bobMessage, OtherUser.str(got, "reply_msg_id"));
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() throws Exception {
        ChatActivity chat = open("Bob Baker");
        longPress(bubble(chat.findViewById(R.id.recyclerview_fragment_chat_messages), "hi from bob"));
        pick(chat, R.string.copy);
        ClipboardManager clipboard = chat.getSystemService(ClipboardManager.class);
        assertEquals("hi from bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void forwardOpensTheShareScreenWithTheMessage() throws Exception {
        ChatActivity chat = open("Bob Baker");
        longPress(bubble(chat.findViewById(R.id.recyclerview_fragment_chat_messages), "hi from bob"));
        pick(chat, R.string.forward);
        // The forward option starts an activity rather than showing a dialog, so its intent is
        // taken from the started-activity queue.
        Intent share = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("hi from bob", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pinningBobsMessageShowsItPinnedAndTellsBob() throws Exception {
        ChatActivity chat = open("Bob Baker");
        longPress(bubble(chat.findViewById(R.id.recyclerview_fragment_chat_messages), "hi from bob"));
        pick(chat, R.string.pin);
        JsonObject pinned = bob.await(o -> "chat_event_message_pinned".equals(OtherUser.str(o, "event")));
        // The pinned event carries the whole message, whose msg_id must be bob's.
        assertEquals(bobMessage, OtherUser.str(pinned.getAsJsonObject("message"), "msg_id"));
        View bar = chat.findViewById(R.id.pin_layout_fragment_chat_messages);
        waitFor(() -> bar.isShown() && shows(bar, "hi from bob"));
    }

    @Test
    public void aFailedTextIsSentAgainOnATap() throws Exception {
        ChatActivity chat = open("Bob Baker");
        RecyclerView messages = chat.findViewById(R.id.recyclerview_fragment_chat_messages);
        send(chat, "lost text");
        // The message id is taken from what bob received, as it is the key of the local event row.
        String uid = bob.await(o -> "lost text".equals(OtherUser.str(o, "body"))).get("msg_id").getAsString();
        // as the purge of messages left sending marks it when the answer never came
        ChatSyncManager.getInstance().notifyFailedMessage(App.getInstance().roomDb.getPwEventDao().getByUid(uid));
        ChatMessageAdapter rows = (ChatMessageAdapter) messages.getAdapter();
        // Polls the adapter's items for the row with this uid until its status reads failed.
        waitFor(() -> java.util.stream.IntStream.range(0, rows.getItemCount()).mapToObj(rows::itemAt)
                .anyMatch(row -> row != null && uid.equals(row.message.uid) && "failed".equals(row.message.status)));
        bubble(messages, "lost text").performClick();
        // the server, which has it already, answers the resend: sent again
        waitFor(() -> App.getInstance().roomDb.getPwEventDao().getByUid(uid).isSent());
    }

    @Test
    public void deletingForEveryoneTellsBobAndShowsItDeleted() throws Exception {
        ChatActivity chat = open("Bob Baker");
        RecyclerView messages = chat.findViewById(R.id.recyclerview_fragment_chat_messages);
        send(chat, "oops");
        // The uid comes from the first chat message bob receives, which is this one.
        String uid = bob.await(o -> "chat_event_msg".equals(OtherUser.str(o, "event"))).get("msg_id").getAsString();
        waitFor(() -> shows(messages, "oops"));
        longPress(bubble(messages, "oops"));
        pick(chat, R.string.delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation offers more than one delete; the option with the delete-for-everyone
        // text is tapped.
        MainScreen.find(confirm.getWindow().getDecorView(), chat.getString(R.string.delete_for_everyone)).performClick();
        JsonObject deleted = bob.await(o -> "chat_event_msgs_deleted".equals(OtherUser.str(o, "event")));
        assertEquals(uid, deleted.getAsJsonArray("msg_ids").get(0).getAsString());
        // Passes once no bubble holds the text and one holds the deleted-message placeholder.
        waitFor(() -> MainScreen.find(messages, "oops") == null && MainScreen.find(messages, chat.getString(R.string.chat_message_deleted)) != null);
    }

    @Test
    public void messageInfoInAGroupShowsWhoSawAndWhoGotIt() throws Exception {
        String group = group();
        ChatActivity chat = open("Falcon team");
        send(chat, "status check");
        String uid = bob.await(o -> "status check".equals(OtherUser.str(o, "body"))).get("msg_id").getAsString();
        JsonObject seen = new JsonObject();
        seen.addProperty("session_id", group);
        seen.addProperty("msg_id", uid);
        // bob marks alice's message seen on the server, so the info sheet can count one viewer.
        bob.request("chat_action_seen", seen);
        longPress(bubble(chat.findViewById(R.id.recyclerview_fragment_chat_messages), "status check"));
        pick(chat, R.string.info);
        // The sheet must show the seen label followed by (1) and bob's name; sheet returns null
        // until it opens, hence that check first.
        waitFor(() -> sheet(chat) != null && shows(sheet(chat), chat.getString(R.string.seen) + " (1)") && shows(sheet(chat), "Bob Baker"));
        // turning the screen rebuilds the sheet's pages
        shown.recreate();
        // No assertion follows: the test expects the recreation to go through without an
        // exception.
        MainScreen.idle(300);
    }

    @Test
    public void mentioningBobInAGroupReachesHimAsAMention() throws Exception {
        String group = group();
        ChatActivity chat = open("Falcon team");
        ComposeText input = chat.findViewById(R.id.edittext_fragment_chat_message);
        // Typing @Bo either turns into a mention at once or shows the suggestion list; the next
        // wait accepts whichever happens first.
        input.getText().insert(0, "@Bo");
        View mentions = chat.findViewById(R.id.chatFragmentMentionListRecyclerView);
        waitFor(() -> input.hasMentions() || MainScreen.find(mentions, "Bob Baker") != null);
        if (!input.hasMentions()) itemOf(MainScreen.find(mentions, "Bob Baker")).performClick();
        input.getText().append("see this");
        // The send button is clicked directly instead of using send, whose setText would replace
        // the text and drop the mention.
        chat.findViewById(R.id.button_fragment_chat_send).performClick();
        // Waits for a message in the group session only, skipping bob's other events.
        JsonObject got = bob.await(o -> group.equals(OtherUser.str(o, "session_id")) && "chat_event_msg".equals(OtherUser.str(o, "event")));
        assertTrue(got.toString(), got.get("mentioned").getAsBoolean());
        assertTrue(got.toString(), OtherUser.str(got, "body").contains("see this"));
    }

    @Test
    public void mutingAGroupMarksItsRowAndUnmutingKeepsItActive() throws Exception {
        String group = group();
        longPress(row("Falcon team"));
        pick(main, R.string.mute);
        waitFor(() -> row("Falcon team").findViewById(R.id.imageview_chat_session_item_muted).getVisibility() == View.VISIBLE);
        longPress(row("Falcon team"));
        pick(main, R.string.unmute);
        waitFor(() -> row("Falcon team").findViewById(R.id.imageview_chat_session_item_muted).getVisibility() == View.GONE);
        // After mute and unmute the group must still be active in Room.
        assertTrue(App.getInstance().roomDb.getChatDao().getChatBySession(group).groupActive);
    }

    /** Bob makes a group "Falcon team" with alice and carol and writes in it; it shows in alice's list. */
    private String group() throws Exception {
        JsonObject create = new JsonObject();
        create.addProperty("name", "Falcon team");
        JsonArray people = new JsonArray();
        // Participants are alice, from the signed-in profile, and carol; bob creates the group
        // through his own connection.
        people.add(App.getInstance().profile.getUserId());
        people.add(carol.userId);
        create.add("participants", people);
        String group = bob.request("chat_action_create_group", create).get("session_id").getAsString();
        JsonObject message = new JsonObject();
        message.addProperty("session_id", group);
        message.addProperty("body", "group hello");
        message.addProperty("msg_type", "text");
        // bob writes in the group after creating it; the list is then polled for the group's name.
        bob.request("chat_action_send_msg", message);
        waitFor(() -> shows(list, "Falcon team"));
        return group;
    }

    /** The chat screen that open started. */
    private ActivityController<ChatActivity> shown;

    /** Taps the chat's row in the list and shows the chat screen it opens. */
    private ChatActivity open(String name) throws Exception {
        row(name).performClick();
        // The click starts ChatActivity through an intent, which Robolectric only records; the
        // activity is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric binds services with a null binder, on which MediaBrowser fails: playback (not a job here) stays unbound
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioPlaybackService.class));
        // Kept in shown so a test can recreate the screen later.
        shown = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = shown.get();
        // Waits until the message list has at least one row before returning.
        waitFor(() -> chat.findViewById(R.id.recyclerview_fragment_chat_messages) != null
                && ((RecyclerView) chat.findViewById(R.id.recyclerview_fragment_chat_messages)).getChildCount() > 0);
        return chat;
    }

    private static void send(ChatActivity chat, String text) throws Exception {
        ((TextView) chat.findViewById(R.id.edittext_fragment_chat_message)).setText(text);
        chat.findViewById(R.id.button_fragment_chat_send).performClick();
        MainScreen.idle(300);
    }

    private View row(String name) {
        // Finds the view with the name text in the chat list and climbs to its row.
        return itemOf(MainScreen.find(list, name));
    }

    private List<String> order() {
        // Returns Bob Baker and Carol Chen in the order of their rows from the top; rows with
        // neither name, such as the group, add nothing.
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String name : new String[]{"Bob Baker", "Carol Chen"}) if (shows(list.getChildAt(i), name)) names.add(name);
        }
        return names;
    }

    /** The row of a list that holds the view. */
    private static View itemOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** The bubble of the message with this text, scrolled into view. */
    private static View bubble(RecyclerView messages, String text) throws Exception {
        // Searches the adapter's items rather than the views, so a message off screen is still
        // found; the first item with exactly this body wins.
        ChatMessageAdapter adapter = (ChatMessageAdapter) messages.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ChatMessageAndExtension item = adapter.itemAt(i);
            if (item != null && text.equals(item.message.body)) {
                int at = i;
                messages.scrollToPosition(at);
                // Scrolling is applied on layout, so the view at that position is polled for
                // before its bubble is read.
                waitFor(() -> messages.getLayoutManager().findViewByPosition(at) != null);
                return messages.getLayoutManager().findViewByPosition(at).findViewById(R.id.msgBubble);
            }
        }
        throw new AssertionError("no message " + text);
    }

    private static void longPress(View view) throws Exception {
        // The pause after the long press gives the menu dialog time to show before pick looks for
        // it.
        view.performLongClick();
        MainScreen.idle(300);
    }

    /** Taps the item with this title in the long-press menu that the screen shows. */
    private static void pick(FragmentActivity activity, int title) throws Exception {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Skips fragments that are not the long-press menu or whose dialog is not created yet.
            if (!(f instanceof ContextMenuDialogFragment) || ((DialogFragment) f).getDialog() == null) continue;
            ListView items = find(((DialogFragment) f).getDialog().getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (activity.getString(title).equals(((ContextMenuItem) items.getAdapter().getItem(i)).getTitle())) {
                    // Clicks through the list's item click path with a view the adapter makes for
                    // that position.
                    items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                    MainScreen.idle(300);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the view itself or the first match in child order; null
        // when none matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The messages of the chat notification shown for the session. */
    private String notified(String session) {
        // The chat notification is looked up under the session id as tag and id 6; null when none
        // is shown.
        Notification shown = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(session, 6);
        StringBuilder texts = new StringBuilder();
        // Joins every message text with a trailing bar, for example hello|are you there?|; without
        // a notification the result is empty and contains stays false.
        if (shown != null) for (NotificationCompat.MessagingStyle.Message m
                : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown).getMessages()) texts.append(m.getText()).append('|');
        return texts.toString();
    }

    /** The message info sheet the chat screen shows, if any. */
    private static View sheet(ChatActivity chat) {
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            // The info sheet is a child of one of the screen's fragments, so each fragment's child
            // manager is searched by tag.
            Fragment info = f.getChildFragmentManager().findFragmentByTag("MoreInfoBottomSheet");
            if (info instanceof DialogFragment && ((DialogFragment) info).getDialog() != null) {
                return ((DialogFragment) info).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    /** Drags the row down past the one below it, as a finger on the row would; held runs before the finger lifts. */
    private static void dragDown(RecyclerView rows, View row, Runnable held) throws Exception {
        // Touch point at the row's centre, measured from its top within the list.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long at = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        MainScreen.idle(200);
        // Moves in steps of row height below the centre: for a row 100 high with its centre at 50,
        // the finger goes to 80, 130, 170 and 210, ending past the centre of the row below at 150.
        for (float step : new float[]{0.3f, 0.8f, 1.2f, 1.6f}) {
            rows.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * step, 0));
            MainScreen.idle(200);
        }
        // Runs while the finger is still down, before the up event drops the row.
        held.run();
        rows.dispatchTouchEvent(MotionEvent.obtain(at, at + 100, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.6f, 0));
        MainScreen.idle(300);
    }
}
