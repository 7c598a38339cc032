/*
 * Tests of the chat session list, run under Robolectric against the app's shared Room database.
 * The chat and lastMessage helpers insert chats and their last messages through the chat DAO.
 * shownSessions then builds a SessionListViewModel, sets an empty search query and reads the
 * session ids from the last paged list it delivers. The first test expects pinned chats first by
 * pin time, then the rest by newest message, with message-less chats left out.
 */
package com.zenvavan.glocomgo.ui.chat;

import static org.junit.Assert.assertEquals;

import com.zenvavan.glocomgo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import androidx.paging.PagedList;

import app.chat.Chat;
import app.chat.ChatLastMessage;
import app.chat.ChatRepository;
import app.chat.ChatWithRelations;
import chat.message.MessageType;

/** The chat session list: which chats it shows and in what order, as the Room views give them to SessionListViewModel. */
@RunWith(RobolectricTestRunner.class)
public class SessionListViewModelTest {

    private final ChatRepository chats = App.getInstance().roomDb.getChatDao();

    private Chat chat(String session, String remote, long pinned, long lastMessageAt) {
        Chat chat = new Chat();
        chat.sessionId = session;
        chat.remote = remote;
        chat.type = "chat";
        chat.pinnedTimestamp = pinned;
        chat.id = chats.insertChat(chat);
        // A lastMessageAt of zero or less stores no message; otherwise the uid is built from the
        // session and the time, for example "s-a-100".
        if (lastMessageAt > 0) lastMessage(chat, session + "-" + lastMessageAt, lastMessageAt);
        return chat;
    }

    private void lastMessage(Chat chat, String uid, long at) {
        ChatLastMessage message = new ChatLastMessage();
        message.uid = uid;
        message.chatId = chat.id;
        message.sessionId = chat.sessionId;
        message.body = "text " + uid;
        message.type = "text";
        message.sentTimestamp = at;
        chats.saveForChat(message, chat);
    }

    private List<String> shownSessions() throws InterruptedException {
        SessionListViewModel model = new SessionListViewModel(chats, App.getInstance().profile);
        List<List<ChatWithRelations>> seen = new ArrayList<>();
        // The observer is attached before the query is set, so the list the query produces is
        // seen; observeForever needs no lifecycle owner.
        model.searchResults.observeForever(list -> seen.add(list));
        model.searchQuery.setValue("");
        // The main looper is pumped every 20 ms until the first list arrives, for at most 10 s;
        // the sleep gives the query time to run.
        for (long until = System.currentTimeMillis() + 10_000; seen.isEmpty() && System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<String> sessions = new ArrayList<>();
        // Only the newest list counts; if none arrived within 10 s, seen.get(-1) throws.
        for (ChatWithRelations c : (PagedList<ChatWithRelations>) seen.get(seen.size() - 1)) sessions.add(c.sessionId);
        return sessions;
    }

    @Test
    public void pinnedChatsComeFirstThenNewestMessageAndChatsWithoutMessagesAreLeftOut() throws Exception {
        Chat oldest = chat("s-a", "102", 0, 100);
        chat("s-b", "103", 0, 300);
        chat("s-c", "104", 50, 200);
        chat("s-d", "105", 80, 50);
        chat("s-e", "106", 0, 0);
        lastMessage(oldest, "s-a-late", 400);
        lastMessage(oldest, "s-a-stale", 90); // older than the one stored: the list keeps the newer
        // Traced: s-d (pin 80) and s-c (pin 50) come first, then s-a (its message at 400) and s-b
        // (300); s-e has no message and is not shown.
        assertEquals(List.of("s-d", "s-c", "s-a", "s-b"), shownSessions());
    }

    @Test
    public void withoutThePinFeatureOnlyTheNewestMessageCounts() throws Exception {
        // Every feature bit is set except the one at position PIN_SESSION's code minus one, so
        // s-c's pin no longer counts and the order is by message time: 300, 200, 100.
        App.getInstance().profile.setFeatureFlags(Long.MAX_VALUE & ~(1L << (MessageType.PIN_SESSION.getCode() - 1)));
        chat("s-a", "102", 0, 100);
        chat("s-b", "103", 0, 300);
        chat("s-c", "104", 50, 200);
        assertEquals(List.of("s-b", "s-c", "s-a"), shownSessions());
    }
}
