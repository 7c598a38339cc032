/*
 * Base for chat storage: abstract methods expose paged sources, LiveData and single-row reads and
 * writes of chats. A few concrete helpers combine those reads and writes. saveWithDedup goes
 * through the app database's file DAO to keep one last-message row per session and then calls
 * notifyExtension for the chat.
 */
package app.chat;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import com.zenvavan.glocomgo.App;

import java.util.List;

public abstract class ChatRepository {

    public abstract DataSource.Factory<Integer, ChatWithRelations> getPagedByType(String type);

    public abstract DataSource.Factory<Integer, ChatWithRelations> getAllPaged();

    public abstract DataSource.Factory<Integer, ChatWithRelations> getPagedActive();

    public abstract Chat getChatBySession(String sessionId);

    public abstract Chat getChatByRemote(String remote);

    /**
     * Deletes by remote only when the chat stored for that remote carries the given session id.
     * sessionId must be non-null, because equals is called on it.
     */
    public void deleteIfRemote(String remote, String sessionId) {
        Chat remoteSession = getChatByRemote(remote);
        if (remoteSession != null && sessionId.equals(remoteSession.sessionId)) {
            deleteChat(remote);
        }
    }

    public abstract DataSource.Factory<Integer, ChatWithRelations> getUnreadPaged();

    public abstract DataSource.Factory<Integer, ChatWithRelations> getPagedBySession(String sessionId);

    public abstract DataSource.Factory<Integer, ChatWithRelations> getPagedByRemote(String remote);

    public abstract int findByPair(String session, String exclude);

    public abstract Chat getChatByPair(String sessionOrRemote, String ignored);

    public abstract int findLatest(String remote, String lastMsgId);

    public abstract Chat getLatestChat();

    public abstract int countMessages(long sessionId);

    public abstract int getPartCount(long messageId);

    public abstract LiveData<Chat> getChatLive(String remote);

    public abstract LiveData<ChatDisplay> getChatDetailLive(long chatId);

    public abstract ChatDisplay getChatDetail(long chatId);

    public abstract LiveData<Integer> getUnreadCountLive();

    public abstract int getUnreadCount();

    public abstract ChatWithRelations getMessage(Long sessionId);

    public abstract LiveData<List<ChatWithRelations>> getMessagesLive();

    public abstract long insertChat(Chat chat);

    public abstract int updateChat(Chat chat);

    public abstract void setUnreadCount(long chatId, int unreadCount);

    public abstract int deleteChat(String remote);

    public abstract void deleteById(long chatId);

    public abstract void clearAll();

    public abstract int countChats(long chatId);

    public abstract int getMessageCount(long sessionId);

    public abstract List<SessionDetails> getParticipants(Integer sessionId);

    public abstract void updateReplyMessageId(String sessionId, String messageId);

    public abstract void setPinnedTimestamp(String sessionId, long timestamp);

    public abstract void saveDraft(String sessionId, String draft, String type);

    public abstract void updateSessionId(long chatId, String sessionId);

    public abstract void setGroupActive(String sessionId, boolean active);

    public abstract void renameChat(String groupName, String remote);

    public abstract void setLastMessageId(String sessionId, long lastMsgId);

    public abstract void setLastTypingTime(String sessionId, long timestamp);

    /**
     * Keeps at most one stored last message per session id. With no stored entry the incoming one
     * is inserted. Otherwise it replaces the stored one only when its sentTimestamp is strictly
     * greater. Example: stored 1000 and incoming 1000 means nothing is written and notifyExtension
     * is not called.
     */
    public void saveWithDedup(ChatLastMessage entity, long chatLocalId, String chatSessionId) {
        ChatLastMessage existing = App.getInstance().roomDb.getFileDao()
                .getLastMessageBySession(chatSessionId);
        if (existing == null) {
            App.getInstance().roomDb.getFileDao().insertMessage(entity);
            notifyExtension(chatLocalId, entity.uid);
        } else if (entity.sentTimestamp > existing.sentTimestamp) {
            // Replace the stored entry only when the incoming one is newer
            entity.messageId = existing.messageId; // preserve row
            App.getInstance().roomDb.getFileDao().updateMessage(entity);
            notifyExtension(chatLocalId, entity.uid);
        }
    }

    /**
     * Uses the chat's local id for the notification and its session id for the dedup lookup.
     */
    public void saveForChat(ChatLastMessage entity, Chat chat) {
        saveWithDedup(entity, chat.id, chat.sessionId);
    }

    /**
     * Writes only when a chat exists for the session and its flag actually changes, which avoids a
     * redundant updateChat call.
     */
    public void setMarkedUnread(String sessionId, boolean isMarkedUnread) {
        Chat chat = getChatBySession(sessionId);
        if (chat != null && chat.markedUnread != isMarkedUnread) {
            chat.markedUnread = isMarkedUnread;
            updateChat(chat);
        }
    }

    public abstract int notifyExtension(long chatId, String uid);
}
