/*
 * ChatFileWorkerManager is checked on a file message whose local file does not exist. The test
 * stores a chat and a "scheduled" message pointing at that file in Room, starts the upload, and
 * polls Room until the message's status reads "failed". The stored row must then show a
 * fileTransferStatus of 0, and the manager must report no progress for the uid.
 */
package com.zenvavan.glocomgo.ui.chat;

import static com.zenvavan.glocomgo.ui.chat.ChatTesting.waitFor;
import static org.junit.Assert.assertEquals;

import com.zenvavan.glocomgo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.Chat;
import app.chat.ChatMessage;

/** Upload state of a chat file message as the upload work moves it on, here when the file can't be read. */
@RunWith(RobolectricTestRunner.class)
public class ChatFileWorkerManagerTest {

    @Test
    public void uploadOfAFileThatIsGoneMarksTheMessageFailed() throws Exception {
        ChatTesting.networkUp();
        Chat chat = new Chat();
        chat.type = "chat";
        chat.remote = "102";
        chat.sessionId = "s-upload";
        // insertChat returns the new row's id, and the message refers to the chat by that id.
        chat.id = App.getInstance().roomDb.getChatDao().insertChat(chat);
        // The URI points to a path that does not exist, given a declared size of 2048.
        LocalFileInfo gone = new LocalFileInfo("file:///nowhere/report.pdf", "application/pdf", "report.pdf", 2048);
        // The nanoTime suffix gives each run a uid of its own.
        ChatMessage message = new ChatMessage("u-" + System.nanoTime(), chat.id, chat.sessionId, null, true, "scheduled",
                System.nanoTime(), "101", "file", App.getInstance().gson.toJson(gone), null);
        message.localFileInfo = gone;
        App.getInstance().roomDb.getPwEventDao().insert(message);

        ChatFileWorkerManager.getInstance().upload(message);
        ChatMessage[] stored = new ChatMessage[1];
        // stored[0] keeps the last row the poll read, so the asserts below check that same row.
        waitFor(() -> "failed".equals((stored[0] = App.getInstance().roomDb.getPwEventDao().getByUid(message.uid)).status));
        assertEquals(0, stored[0].fileTransferStatus);
        assertEquals(0, ChatFileWorkerManager.getInstance().getProgress(message.uid));
    }
}
