/*
 * Applies chat state received from the server to the local Room database, and turns it into
 * notifications and EventBus requests back to the chat transport. Input arrives as zipped
 * full-sync or history files, session lists, pages of fetched messages and live events. Most
 * public entry points hand their work to the background executor, and the private helpers then
 * write chats, messages, last-message rows, participants and pinned messages. Message pages are
 * driven by fetch jobs stored as Session rows: applyFetchedChat and checkFetchJob insert them, and
 * onFetchChatMessagesResponse feeds each page to handleFetchedMessages, which advances or deletes
 * the job before FetchChatMessagesFromPendingJob is posted to pick the next one. The single
 * instance shares the fetching and active flags, the pending notification uids and a per-session
 * request throttle across those background tasks.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.text.TextUtils;

import app.notification.NotificationHelper;

import app.util.AppUtils;
import app.util.Logger;

import app.chat.Chat;
import app.chat.ChatLastMessage;
import app.chat.ChatMessage;
import app.chat.ChatMessageDao;
import app.chat.ChatParticipant;
import app.chat.ChatPinnedMessage;
import app.chat.ChatRepository;
import app.chat.Extension;
import app.chat.Session;

import com.google.gson.stream.JsonReader;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.ApiClient;
import com.zenvavan.glocomgo.pw.events.AdminAssignedEvent;
import com.zenvavan.glocomgo.pw.events.CarbonSeenEvent;
import com.zenvavan.glocomgo.pw.events.ChatDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatListDeliveredEvent;
import com.zenvavan.glocomgo.pw.events.ChatSentEvent;
import com.zenvavan.glocomgo.pw.events.CarbonCopyEvent;
import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.FeaturesEvent;
import com.zenvavan.glocomgo.pw.events.GroupCreatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent;
import com.zenvavan.glocomgo.pw.events.MessageIdsEvent;
import com.zenvavan.glocomgo.pw.events.MessagePinnedEvent;
import com.zenvavan.glocomgo.pw.events.MessageUnpinnedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantJoinedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantKickedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantLeftEvent;
import com.zenvavan.glocomgo.pw.events.SessionCreatedEvent;
import com.zenvavan.glocomgo.pw.events.SessionIdEvent;
import com.zenvavan.glocomgo.pw.events.SessionMutedEvent;
import com.zenvavan.glocomgo.pw.events.SessionUnreadEvent;
import com.zenvavan.glocomgo.pw.events.ChatSeenEvent;
import com.zenvavan.glocomgo.pw.events.SessionsListEvent;
import com.zenvavan.glocomgo.pw.events.UnhandledChatEvent;
import com.zenvavan.glocomgo.pw.model.BaseFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.EventFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.FetchChatMessagesResponse;
import com.zenvavan.glocomgo.pw.model.FileFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.FileFetchedChatMessageBody;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.TextFetchedChatMessage;
import com.zenvavan.glocomgo.pw.model.TextFetchedChatMessageBody;
import com.zenvavan.glocomgo.roomdb.RoomDb;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit2.Response;

import okhttp3.ResponseBody;

import device.DeviceStateManager;

import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reached through getInstance. Nearly every public method runs its body on the background
 * executor, so the fields below are read and written from several threads.
 */
public class ChatSyncManager {
    public static final String TAG = "e2";
    public TypingIndicatorManager syncState = new TypingIndicatorManager();
    /**
     * When true, messages recorded by storeSentMessage and handleSeenSync are stored as not dirty.
     * It is written only through setFetching, which downloadChatHistory and downloadFullSync call
     * with true.
     */
    private boolean fetching = false;
    /**
     * Written through setActive. storeNewGroup posts MyGroupChatCreated for a group the current
     * user administers only while this is true.
     */
    private boolean active = false;
    /**
     * Message uids waiting for a notification. handleFetchedMessages removes a uid when its
     * message arrives unread and notifies it, so that path notifies each pending uid at most once.
     * getPendingIds returns this list itself, so callers fill it directly.
     */
    private List<String> pendingIds = new ArrayList<>();
    /**
     * Maps a session id to the wall-clock millisecond time of the last request that allowRequest
     * let through. clearRequest and clearThrottles drop entries, so the next request for that
     * session passes at once.
     */
    private ConcurrentHashMap<String, Long> throttleTimes = new ConcurrentHashMap<>();
    /**
     * Created lazily by getInstance. storeNewGroup also reads it directly to check isActive.
     */
    private static ChatSyncManager instance;

    /**
     * Adds an incoming message's uid to ids when that message is newer than existing or has status
     * seen, and returns the larger of maxTimestamp and the message's timestamp. Outgoing messages
     * are never collected, and a null existing collects every incoming message. Example: with
     * existing sent at 100, incoming delivered messages at 90 and 120 add only the one at 120 and
     * return 120; the one at 90 would be added only if its status were "seen".
     */
    private long collectMessageId(ChatMessage message, ChatMessage existing, long maxTimestamp, List<String> ids) {
        boolean shouldCollect = existing == null || existing.sentTimestamp < message.sentTimestamp || message.status.equals("seen");
        if (!message.isOutgoing && shouldCollect) {
            ids.add(message.uid);
            if (message.sentTimestamp > maxTimestamp) {
                maxTimestamp = message.sentTimestamp;
            }
        }
        return maxTimestamp;
    }

    /**
     * Deletes the chat row and the rows each DAO below keeps for its session, cancels the chat's
     * notifications and removes its cached group icon. An unknown session is ignored.
     */
    private void removeChat(String sessionId) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(sessionId);
        if (chat == null) {
            return;
        }
        // The chat is read first because its row holds the numeric id that the delete and the
        // notification cancel need.
        App.getInstance().roomDb.getChatDao().deleteById(chat.id);
        NotificationHelper.getInstance(App.getInstance()).cancelChatNotificationsAsync(chat.sessionId, chat.id);
        App.getInstance().roomDb.getChatMessageDao().deleteBySession(chat.sessionId);
        App.getInstance().roomDb.getPwEventDao().deleteBySession(chat.sessionId);
        App.getInstance().roomDb.getFileDao().deleteBySession(chat.sessionId);
        App.getInstance().roomDb.getChatSessionDao().deleteBySessionId(chat.sessionId);
        App.getInstance().roomDb.getVoicemailDao().deleteBySessionId(chat.sessionId);
        App.getInstance().roomDb.getExtensionDao().deleteBySessionId(chat.sessionId);
        GroupChatIconUtils.INSTANCE.deleteIcon(App.getInstance().getApplicationContext(), sessionId, App.getInstance().roomDb.getPresenceDao(), true);
    }

    /**
     * Applies a full-sync file. Every listed session is upserted with its fields, pinned message
     * and messages, and then the sessions the server reports as deleted are removed. A chat insert
     * that returns no id throws, which stops the whole pass, so downloadFullSync does not store
     * the new sync timestamp.
     */
    private void applySyncResponse(ChatFileSyncResponseContent syncResponse) throws Exception {
        Chat chat;
        RoomDb roomDb = App.getInstance().roomDb;
        if (syncResponse.sessionsWithMessages != null) {
            for (SessionWithMessagesResponse responseSession : syncResponse.sessionsWithMessages) {
                boolean isUpsert = false;
                // One-to-one chats are matched on session id plus remote party; every other type
                // is matched on session id only.
                if (responseSession.getType().equals("chat")) {
                    chat = roomDb.getChatDao().getChatByPair(responseSession.getId(), responseSession.getRemote());
                } else {
                    chat = roomDb.getChatDao().getChatBySession(responseSession.getId());
                }
                if (chat == null) {
                    chat = new Chat();
                } else {
                    // Server-side deletions are applied before the fields are overwritten, with
                    // preserveState false so the rows are marked deleted. Any unread decrements
                    // made there are then replaced by the server's unread count below.
                    isUpsert = true;
                    List<String> deletedMessages = responseSession.getDeletedMessages();
                    if (deletedMessages != null && !deletedMessages.isEmpty()) {
                        removeMessagesByIds(chat, deletedMessages, false);
                    }
                }
                // Every field is taken from the response, so an existing chat's local values are
                // replaced. Group fields change only when the response carries a group.
                chat.sessionId = responseSession.getId();
                chat.type = responseSession.getType();
                chat.unreadCount = responseSession.getUnread();
                chat.remote = responseSession.getRemote();
                // label holds the server's last-delivered message id. handleFetchedMessages uses
                // it as the reference point that decides which incoming messages to acknowledge.
                chat.label = responseSession.getLastDeliveredMsgId();
                chat.pinnedTimestamp = responseSession.getPinnedTimestamp();
                chat.markedUnread = responseSession.isMarkedUnread();
                GroupResponse groupResponse = responseSession.getGroup();
                if (groupResponse != null) {
                    chat.groupActive = groupResponse.isActive();
                    chat.muted = groupResponse.isMuted();
                    chat.groupName = groupResponse.getName();
                    chat.admin = groupResponse.getAdmin();
                    chat.participantCount = groupResponse.getParticipantCount();
                    chat.sharing = groupResponse.getGroupType();
                }
                // The pinned message is written only when its event id differs from the stored
                // one, so a repeated sync does not rewrite it. A response without a pinned message
                // clears the chat's pin reference.
                MessagePinnedEvent pinnedEvent = responseSession.getPinnedMessage();
                if (pinnedEvent != null) {
                    if (!Objects.equals(pinnedEvent.getId(), chat.pinnedMsgEventUid)) {
                        ChatPinnedMessage pinnedMessage = pinnedEvent.toPinnedEvent();
                        if (pinnedMessage != null) {
                            chat.pinnedMsgEventUid = pinnedMessage.eventUid;
                            roomDb.getExtensionDao().insert(pinnedMessage);
                        }
                    }
                } else {
                    chat.pinnedMsgEventUid = null;
                }
                // A new chat must have its row id before handleFetchedMessages runs, because every
                // saved message carries chat.id.
                if (isUpsert) {
                    roomDb.getChatDao().updateChat(chat);
                } else {
                    long insertId = roomDb.getChatDao().insertChat(chat);
                    // insertChat is treated as failed when it returns 0 or less.
                    if (insertId > 0) {
                        chat.id = insertId;
                    } else {
                        throw new Exception("Failed to save chat to db");
                    }
                }
                // With no job session, handleFetchedMessages behaves as a priority-2 pass: it
                // applies membership changes from event messages and updates the chat's last
                // message.
                if (responseSession.getMessages() != null) {
                    handleFetchedMessages(chat, null, responseSession.getMessages());
                }
            }
        }
        // Deleted sessions are handled after all upserts, so a session that is both listed and
        // deleted ends up removed.
        if (syncResponse.deletedSessions != null) {
            for (String sessionId : syncResponse.deletedSessions) {
                removeChat(sessionId);
            }
        }
    }

    /**
     * Applies a live kick, and ignores unknown sessions. The chat loses one participant. When the
     * kicked user is the current user, the chat also becomes inactive, its getChatMessageDao rows
     * for the session are deleted and its pinned note is cleared. The kick is then stored as a
     * delivered event message, acknowledged, set as the chat's last message and announced.
     */
    private void handleKickEvent(final ParticipantKickedEvent event) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
        if (chat == null) return;

        boolean isUserKicked = Objects.equals(App.getInstance().profile.getUserId(), event.getParticipant());

        if (isUserKicked) {
            chat.groupActive = false;
            App.getInstance().roomDb.getChatMessageDao().deleteBySession(chat.sessionId);
            chat.pinnedNote = "";
        }
        // The cached group icon is deleted for any kicked participant, not only for the current
        // user.
        GroupChatIconUtils.INSTANCE.deleteIcon(App.getInstance().getApplicationContext(), chat.sessionId, App.getInstance().roomDb.getPresenceDao(), false);

        chat.participantCount = chat.participantCount - 1;
        App.getInstance().roomDb.getChatDao().updateChat(chat);
        refreshUnreadCount(chat);

        App.getInstance().roomDb.getVoicemailDao().deleteParticipant(event.getSessionId(), event.getParticipant());

        // The event is stored as delivered and not outgoing. Its acknowledgement is posted before
        // the row is inserted.
        ChatMessage chatMessage = new ChatMessage(event.getId(), chat.id, chat.sessionId, null, false, "delivered", event.getTimestamp(), event.getParticipant(), "event", event.toPayload(), null);
        postDeliveredEvent(event.getSessionId(), event.getId(), event.getTimestamp());
        App.getInstance().roomDb.getPwEventDao().insert(chatMessage);
        App.getInstance().roomDb.getChatDao().saveForChat(chatMessage.toEntity(), chat);

        // isUserKicked selects between the muted in-app event and the push; see
        // showParticipantKickedNotification.
        showParticipantKickedNotification(event, chat, isUserKicked);
    }

    /**
     * Synchronized so that concurrent first calls from executor threads still create one instance.
     */
    public static synchronized ChatSyncManager getInstance() {
        if (instance == null) {
            instance = new ChatSyncManager();
        }
        return instance;
    }

    /**
     * For each id, undoes the local effects of a removed message. preserveState true then deletes
     * the row, and false only marks it deleted. For incoming messages, a delivered one lowers the
     * unread count, and a file is removed from disk or has its WorkManager work cancelled. For
     * every id, a removed pinned message clears the pin, a removed last message is replaced by the
     * newest one left, and the message's notification is withdrawn. Ids with no stored message
     * still get the pin, last-message and notification steps.
     */
    private void removeMessagesByIds(Chat chat, List<String> messageIds, boolean preserveState) {
        ChatPinnedMessage pinnedMessage = null;
        // The pinned message is read once before the loop, so every id is compared with the pin as
        // it was on entry.
        if (chat.pinnedMsgEventUid != null) {
            pinnedMessage = App.getInstance().roomDb.getExtensionDao().getBySessionId(chat.sessionId);
        }
        NotificationHelper notificationHelper = NotificationHelper.getInstance(App.getInstance());
        for (String id : messageIds) {
            ChatMessage message = App.getInstance().roomDb.getPwEventDao().getByUid(id);
            if (message != null) {
                if (!message.isOutgoing) {
                    // The unread count is lowered once per removed delivered message and written
                    // at once, and it never goes below 0. Example: unread 2 with three delivered
                    // ids removed leaves 0.
                    if (message.status.equals("delivered") && chat.unreadCount > 0) {
                        chat.unreadCount--;
                        App.getInstance().roomDb.getChatDao().updateChat(chat);
                    }
                    // A failed delete is only logged, so the remaining ids are still processed.
                    if (Objects.equals(message.type, "file") && !TextUtils.isEmpty(message.localFilePath)) {
                        try {
                            File messageFile = new File(message.localFilePath);
                            if (messageFile.exists()) {
                                messageFile.delete();
                            }
                        } catch (Exception ex) {
                            Logger.error(TAG, ex.getMessage());
                        }
                    }
                    // A file message with no local path has nothing on disk, so the unique
                    // WorkManager work named by its uid is cancelled instead.
                    if (Objects.equals(message.type, "file") && TextUtils.isEmpty(message.localFilePath)) {
                        WorkManager.getInstance(App.getInstance()).cancelUniqueWork(message.uid);
                    }
                }
                if (preserveState) {
                    App.getInstance().roomDb.getPwEventDao().deleteByMessageId(id);
                } else {
                    App.getInstance().roomDb.getPwEventDao().markDeleted(id);
                }
            }
            // The pin matches on its msgUid. resetChatLastMessage then calls findLatest with null
            // and deletes the session's pinned-message row.
            if (pinnedMessage != null && Objects.equals(pinnedMessage.msgUid, id)) {
                resetChatLastMessage(chat.sessionId);
            }
            // When the chat's last message goes, the session's last-message rows are dropped. They
            // are rebuilt through saveWithDedup from the newest message still in the chat, or
            // notifyExtension is called with null when no message is left.
            if (chat.lastMsgId != null && Objects.equals(chat.lastMsgId, id)) {
                ChatMessage lastSavedMessage = App.getInstance().roomDb.getPwEventDao().getLastInChat(chat.id);
                if (lastSavedMessage != null) {
                    App.getInstance().roomDb.getFileDao().deleteBySession(chat.sessionId);
                    App.getInstance().roomDb.getChatDao().saveWithDedup(lastSavedMessage.toEntity(), chat.id, chat.sessionId);
                } else {
                    App.getInstance().roomDb.getFileDao().deleteBySession(chat.sessionId);
                    App.getInstance().roomDb.getChatDao().notifyExtension(chat.id, null);
                }
            }
            // Runs for every id, whether or not a stored message was found.
            notificationHelper.removeChatMessage(chat, id);
        }
    }

    /**
     * Turns one list of fetched messages into entities, merges them into the message table, and
     * then drives notifications, delivery acknowledgements and the fetch job. With a session the
     * list is a job page: the chat's last message is left alone, and the job is advanced or
     * deleted at the end. Without one (full sync or history file), the final entity becomes the
     * chat's last message unless the stored one is newer.
     */
    private void handleFetchedMessages(Chat chat, Session session, List<BaseFetchedChatMessage> messages) {
        int jobPriority;
        // With no job, priority 2 is used, so processEventMessage applies membership side effects.
        if (session != null) {
            jobPriority = session.getPriority();
        } else {
            jobPriority = 2;
        }
        List<ChatMessage> messagesToSave = new ArrayList<>();
        List<ChatMessage> unreadMessages = new ArrayList<>();
        List<String> syncedIds = new ArrayList<>();
        // chat.label is the last-delivered message id. When that message is not stored locally,
        // lastSeen is null and every incoming message is acknowledged.
        ChatMessage lastSeen = App.getInstance().getRoomDb().getPwEventDao().getByUid(chat.label);
        long lastTimestamp = 0;
        boolean containsReference = false;
        for (BaseFetchedChatMessage chatMessage : messages) {
            ChatMessage chatMessageEntity = null;
            switch (chatMessage.getType()) {
                case "text":
                case "mention":
                    TextFetchedChatMessage textMessage = (TextFetchedChatMessage) chatMessage;
                    TextFetchedChatMessageBody body = textMessage.getBody();
                    // isOutgoing is true when the body's sender is the current user, and
                    // collectMessageId skips those messages.
                    chatMessageEntity = new ChatMessage(textMessage.getId(), chat.id, textMessage.getSessionId(), body.getContent(), App.getInstance().profile.getUserId().equals(body.getFrom()), body.getStatus(), textMessage.getTimestamp(), body.getFrom(), textMessage.getType(), null, textMessage.getReplyTo());
                    lastTimestamp = collectMessageId(chatMessageEntity, lastSeen, lastTimestamp, syncedIds);
                    break;
                case "file":
                case "voice":
                    FileFetchedChatMessage fileMessage = (FileFetchedChatMessage) chatMessage;
                    FileFetchedChatMessageBody fileBody = fileMessage.getBody();
                    // File and voice messages take their sender from getSender instead of getFrom,
                    // and they also keep their subtype.
                    chatMessageEntity = new ChatMessage(fileMessage.getId(), chat.id, fileMessage.getSessionId(), fileBody.getContent(), App.getInstance().profile.getUserId().equals(fileBody.getSender()), fileBody.getStatus(), fileMessage.getTimestamp(), fileBody.getSender(), fileMessage.getType(), null, fileMessage.getReplyTo());
                    chatMessageEntity.subtype = fileMessage.getSubtype();
                    lastTimestamp = collectMessageId(chatMessageEntity, lastSeen, lastTimestamp, syncedIds);
                    break;
                case "event":
                    EventFetchedChatMessage eventFetchedChatMessage = (EventFetchedChatMessage) chatMessage;
                    // Event messages go through processEventMessage, which may update participants
                    // and group state when jobPriority is 2. A null result saves and acknowledges
                    // nothing for that event.
                    chatMessageEntity = processEventMessage(chat, eventFetchedChatMessage, jobPriority);
                    if (chatMessageEntity != null) {
                        // Only events whose status is "sent" are acknowledged, whatever lastSeen
                        // holds.
                        if (chatMessageEntity.status.equals("sent")) {
                            syncedIds.add(chatMessageEntity.uid);
                            if (chatMessageEntity.sentTimestamp > lastTimestamp) {
                                lastTimestamp = chatMessageEntity.sentTimestamp;
                            }
                        }
                    }
                    break;
            }
            if (chatMessageEntity != null) {
                messagesToSave.add(chatMessageEntity);

                // A message is notified only while the chat has unread messages, the message is
                // not seen, and its uid is waiting in pendingIds. The uid is removed, so a later
                // page cannot notify it again.
                if (chat.unreadCount > 0 && !chatMessageEntity.status.equals("seen")) {
                    if (getPendingIds().contains(chatMessageEntity.uid)) {
                        getPendingIds().remove(chatMessageEntity.uid);
                        unreadMessages.add(chatMessageEntity);
                    }
                }
                // For a priority-1 job with a note, the note names a message uid.
                // containsReference records whether this page held that message.
                if (session != null && session.getPriority() == 1 && !containsReference && !TextUtils.isEmpty(session.getNote())) {
                    if (session.getNote().equals(chatMessageEntity.uid)) containsReference = true;
                }
            }
        }
        long insertedMessages = 0;
        if (!messagesToSave.isEmpty()) {
            // Received messages are merged in one call. The result is used only by the log lines
            // below.
            insertedMessages = App.getInstance().roomDb.getPwEventDao().mergeReceived(messagesToSave);
            // Only passes without a job update the last message, and they use the list's final
            // element as the candidate. Example: with the stored last message at 500, a list
            // ending at 500 or 700 replaces it, and a list ending at 400 keeps it.
            if (session == null) {
                ChatLastMessage lastSavedMsg = null;
                // The stored last message is read only when the chat references one; otherwise the
                // candidate is saved without a comparison.
                if (chat.lastMsgId != null) {
                    lastSavedMsg = App.getInstance().roomDb.getFileDao().getLastMessageBySession(chat.sessionId);
                }
                ChatMessage lastMessage = messagesToSave.get(messagesToSave.size() - 1);
                if (lastSavedMsg == null || lastSavedMsg.sentTimestamp <= lastMessage.sentTimestamp) {
                    App.getInstance().roomDb.getChatDao().saveForChat(lastMessage.toEntity(), chat);
                }
            }
        }
        if (!unreadMessages.isEmpty()) {
            // notify at most the five newest unread messages
            List<ChatMessage> pushTargets = unreadMessages.size() > 5 ? unreadMessages.subList(unreadMessages.size() - 5, unreadMessages.size()) : unreadMessages;
            // One-to-one chats notify every target message. In group chats, only messages that
            // parse as a ParticipantAddedEvent raise a notification.
            for (ChatMessage message : pushTargets) {
                if (chat.type.equals("chat")) {
                    EventBus.getDefault().post(new PwEvents.NewChatMessageNotify(chat, message));
                    continue;
                }
                ParticipantAddedEvent event = ParticipantAddedEvent.fromMessage(message);
                if (event != null) {
                    notifyMemberJoined(event, chat);
                }
            }
        }
        // One list-delivered acknowledgement covers all collected ids, stamped with the newest
        // timestamp among them.
        if (!syncedIds.isEmpty()) {
            PwEvents.SendListDelivered sendListDelivered = new PwEvents.SendListDelivered(chat.sessionId, syncedIds, lastTimestamp);
            EventBus.getDefault().post(sendListDelivered);
        }
        if (session != null) {
            // A page of exactly 20 saved entities counts as full and may continue the job; any
            // shorter page ends it. Events for which processEventMessage returned null count
            // against the 20, so a page of 20 with one such event ends the job.
            if (!messagesToSave.isEmpty() && messagesToSave.size() == 20) {
                // After a full page, priority-2 jobs always continue. Priority-1 jobs continue
                // only while the message named by their note has not appeared.
                if (session.getPriority() == 2 || (session.getPriority() == 1 && !containsReference && !TextUtils.isEmpty(session.getNote()))) {
                    // Priority 2 moves forward: the job's status becomes the uid of the page's
                    // last entity, and the row is updated in place.
                    if (session.getPriority() == 2) {
                        session.setStatus(messagesToSave.get(messagesToSave.size() - 1).uid);
                        App.roomDb.getChatMessageDao().updateSession(session);
                    } else {
                        session.setStatus(messagesToSave.get(0).uid);
                        App.roomDb.getChatMessageDao().deleteById(session.getId());
                        App.roomDb.getChatMessageDao().insertSession(new Session(session.getName(), session.getPriority(), session.getStatus(), session.getNote()));
                    }
                    Logger.info(TAG, "handleFetchedMessagesFromJob: job updated. continue fetch. Saved " + insertedMessages);
                    return;
                }
            }
            // Reached for every job that does not continue, including a full priority-1 page that
            // held its reference message. The job row is deleted.
            Logger.info(TAG, "handleFetchedMessagesFromJob: job finished and deleted. Saved " + insertedMessages);
            App.roomDb.getChatMessageDao().deleteById(session.getId());
        }
    }

    /**
     * Only cancels the chat's notifications, and only when the event reports the chat as muted.
     */
    private void maybeSendSeen(Chat chat, SessionMutedEvent mutedEvent) {
        if (mutedEvent.getMuted()) {
            NotificationHelper.getInstance(App.getInstance()).cancelChatNotificationsAsync(chat.sessionId, chat.id);
        }
    }

    /**
     * Does nothing for an unknown session. Otherwise calls findLatest with no event uid and
     * deletes the session's pinned-message row.
     */
    private void resetChatLastMessage(String sessionId) {
        if (App.getInstance().roomDb.getChatDao().getChatBySession(sessionId) == null) {
            return;
        }
        App.getInstance().roomDb.getChatDao().findLatest(sessionId, null);
        App.getInstance().roomDb.getExtensionDao().deleteBySessionId(sessionId);
    }

    /**
     * Inserts a participant row for userId unless the chat's session already has one. Returns true
     * only when a new row was inserted with a positive id, so an existing participant returns
     * false.
     */
    private boolean addParticipantIfMissing(Chat chat, String userId) {
        long participantId = App.getInstance().roomDb.getVoicemailDao().countByUserAndSession(userId, chat.sessionId);
        if (participantId <= 0) {
            ChatParticipant participant = new ChatParticipant();
            participant.chatId = chat.id;
            participant.sessionId = chat.sessionId;
            participant.userId = userId;
            participantId = App.getInstance().roomDb.getVoicemailDao().insertParticipant(participant);

            return participantId > 0;
        }

        return false;
    }

    /**
     * singleOnly sets the delivered flag on the request. Every caller in this class reaches this
     * through postDeliveredEvent, which passes true.
     */
    private void postDelivered(String sessionId, String messageId, long timestamp, boolean singleOnly) {
        PwEvents.SendDelivered delivered = new PwEvents.SendDelivered(sessionId, messageId, timestamp);
        if (singleOnly) {
            delivered.setDelivered(true);
        }
        EventBus.getDefault().post(delivered);
    }

    private void postDeliveredEvent(String sessionId, String messageId, long timestamp) {
        postDelivered(sessionId, messageId, timestamp, true);
    }

    /**
     * Converts one fetched event message into a stored event entity, building the payload and
     * sender for each event type. With priority 2, membership events are also applied to the chat
     * and its participant rows. Other priorities, such as the -1 passed by applyFetchedChat,
     * change only group icons. Unknown event types are stored wrapped as UnhandledChatEvent.
     */
    private ChatMessage processEventMessage(Chat chat, EventFetchedChatMessage message, int priority) {
        JsonObject messageJson = message.getData();
        String event = messageJson.get("event").getAsString();
        String status = messageJson.get("status").getAsString();

        if (event == null || status == null) {
            return null;
        }

        ChatMessage chatMessageEntity = null;

        String payload = null;
        String sender = null;
        switch (event) {
            // The icon update runs for every priority and moves from the stored count to the
            // stored count plus the number joined. chat.participantCount itself is not changed
            // here.
            case "participants_joined":
                sender = messageJson.get("from").getAsString();
                Type type = new TypeToken<List<String>>() {
                }.getType();
                List<String> participantsJoined = App.getInstance().gson.fromJson(messageJson.get("participants"), type);

                GroupChatIconUtils.INSTANCE.updateParticipants(
                        App.getInstance().getApplicationContext(),
                        chat.sessionId,
                        chat.participantCount,
                        chat.participantCount + participantsJoined.size(),
                        App.getInstance().roomDb.getPresenceDao(),
                        App.getInstance().profile,
                        true
                );

                ParticipantJoinedEvent participantJoined = new ParticipantJoinedEvent(chat.sessionId, participantsJoined, sender, message.getId(), message.getTimestamp());
                if (priority == 2) {
                    for (String userId : participantJoined.getParticipants()) {
                        addParticipantIfMissing(chat, userId);
                    }
                }

                payload = participantJoined.toPayload();

                break;
            case "group_created":
            case "group_renamed":
                String name = messageJson.get("name").getAsString();

                // A rename carries no sender in its data, so the chat's stored admin is used. A
                // creation takes the admin field, and its group type defaults to "standard".
                if (event.equals("group_renamed")) {

                    sender = chat.admin;
                    GroupRenamedEvent groupRenamed = new GroupRenamedEvent(name,
                            chat.sessionId, message.getId(), message.getTimestamp());
                    payload = groupRenamed.toJsonWithSender(chat);

                } else {

                    sender = messageJson.get("admin").getAsString();
                    String groupType = "standard";
                    if (messageJson.has("group_type")) {
                        groupType = messageJson.get("group_type").getAsString();
                    }
                    GroupCreatedEvent groupCreated = new GroupCreatedEvent(message.getId(),
                            message.getTimestamp(), name, 0, chat.sessionId, sender, groupType);
                    payload = groupCreated.toPayload();

                }

                break;
            // With priority 2, the chat is reactivated and written, and a participant row for the
            // current user is ensured. The icon moves from the stored count to the count in the
            // event.
            case "added":
                sender = messageJson.get("from").getAsString();
                String groupName = messageJson.get("name").getAsString();
                int participantCount = messageJson.get("participant_count").getAsInt();

                GroupChatIconUtils.INSTANCE.updateParticipants(
                        App.getInstance().getApplicationContext(),
                        chat.sessionId,
                        chat.participantCount,
                        participantCount,
                        App.getInstance().roomDb.getPresenceDao(),
                        App.getInstance().profile,
                        true
                );

                ParticipantAddedEvent added = new ParticipantAddedEvent(chat.sessionId,
                        sender, groupName, participantCount, message.getId(), message.getTimestamp());
                if (priority == 2) {
                    chat.groupActive = true;
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    addParticipantIfMissing(chat, App.getInstance().profile.getUserId());
                }

                payload = added.toJson();
                break;
            // The participant field serves as both the leaving user and the sender. With priority
            // 2, the participant row is removed, and if it is the current user the chat is also
            // deactivated and its icon deleted. The participant count is not changed here.
            case "participant_left":
                String participantId = messageJson.get("participant").getAsString();
                sender = messageJson.get("participant").getAsString();
                ParticipantLeftEvent left = new ParticipantLeftEvent(chat.sessionId,
                        participantId, message.getId(), message.getTimestamp());
                if (priority == 2) {
                    if (left.getParticipant().equals(App.getInstance().profile.getUserId())) {
                        chat.groupActive = false;
                        App.getInstance().roomDb.getChatDao().updateChat(chat);
                        GroupChatIconUtils.INSTANCE.deleteIcon(App.getInstance().getApplicationContext(), chat.sessionId, App.getInstance().roomDb.getPresenceDao(), false);
                    }
                    App.getInstance().roomDb.getVoicemailDao().deleteParticipant(left.getSessionId(), left.getParticipant());
                }

                payload = left.toPayload();
                break;
            // Handled like a leave, with the kicked participant recorded as the sender.
            case "participant_kicked":
                sender = messageJson.get("participant").getAsString();
                ParticipantKickedEvent kicked = new ParticipantKickedEvent(chat.sessionId, sender, message.getId(), message.getTimestamp());
                if (priority == 2) {
                    if (kicked.getParticipant().equals(App.getInstance().profile.getUserId())) {
                        chat.groupActive = false;
                        App.getInstance().roomDb.getChatDao().updateChat(chat);
                        GroupChatIconUtils.INSTANCE.deleteIcon(App.getInstance().getApplicationContext(), chat.sessionId, App.getInstance().roomDb.getPresenceDao(), false);
                    }
                    App.getInstance().roomDb.getVoicemailDao().deleteParticipant(kicked.getSessionId(), kicked.getParticipant());
                }

                payload = kicked.toPayload();
                break;
            // Pin and unpin events keep only the acting user in their payload.
            case "message_pinned":
                sender = messageJson.get("user_id").getAsString();
                MessagePinnedEvent pinned = new MessagePinnedEvent();
                pinned.setUserId(sender);
                payload = pinned.toJson();
                break;
            case "message_unpinned":
                sender = messageJson.get("user_id").getAsString();
                MessageUnpinnedEvent unpinned = new MessageUnpinnedEvent();
                unpinned.setUserId(sender);
                payload = unpinned.toJson();
                break;
            // Unknown types are stored with the message id and the raw data.
            default:
                payload = new UnhandledChatEvent(message.getId(), message.getData()).toJson();
                break;
        }

        // The status from the data is kept, except in the self-caused cases below.
        if (payload != null) {
            // events caused by the current user are already seen
            if ("participant_kicked".equals(event) &&
                    sender != null && sender.equals(App.getInstance().profile.getUserId())) {
                status = "seen";
            }
            if ("message_pinned".equals(event) ||
                    "message_unpinned".equals(event)) {
                if (sender != null && sender.equals(App.getInstance().profile.getUserId())) {
                    status = "seen";
                }
            }

            // The entity is stored as not outgoing, even for events the current user caused.
            chatMessageEntity = new ChatMessage(message.getId(), chat.id, chat.sessionId, null,
                    false, status, message.getTimestamp(), sender,
                    "event", payload, message.getReplyTo());
        }

        return chatMessageEntity;
    }

    /**
     * Builds the created-group text with the admin's name, or an empty name when the admin is
     * unknown. The text goes to the in-app event when a NewGroupChatEventNotify subscriber is
     * registered, and otherwise to a chat notification. notifyGroupRenamed and notifyMemberJoined
     * follow the same pattern.
     */
    private void notifyGroupCreated(GroupCreatedEvent groupCreatedEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(groupCreatedEvent.toPayload(), JsonObject.class);
        Extension sender = App.getInstance().roomDb.getExtensionsDao().getByUserId(groupCreatedEvent.getAdmin());
        String messageString = GroupCreatedEvent.formatCreatedText(jsonObject,
                sender != null ? sender.getName() : "");
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, messageString, groupCreatedEvent.getTimestamp(), sender));
        } else {
            NotificationHelper.getInstance(App.getInstance()).showChatNotificationAsync(chat, messageString, groupCreatedEvent.getTimestamp(), false, sender);
        }
    }

    /**
     * The rename text's sender is the chat's stored admin, looked up as an extension.
     */
    private void notifyGroupRenamed(GroupRenamedEvent groupRenamedEvent, Chat chat) {
        Extension sender = App.getInstance().roomDb.getExtensionsDao().getByUserId(chat.admin);
        String senderName = sender != null ? sender.getName() : "";
        JsonObject jsonObject = App.getInstance().gson.fromJson(groupRenamedEvent.toJsonWithSender(chat), JsonObject.class);

        String messageString = GroupRenamedEvent.describeRename(jsonObject, senderName);

        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, messageString, groupRenamedEvent.getTimestamp(), sender));
        } else {
            NotificationHelper.getInstance(App.getInstance()).showChatNotificationAsync(chat, messageString, groupRenamedEvent.getTimestamp(), false, sender);
        }
    }

    /**
     * The sender is the event's from user, and the text comes from describeAdded.
     */
    private void notifyMemberJoined(ParticipantAddedEvent participantAddedEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(participantAddedEvent.toJson(), JsonObject.class);
        Extension sender = App.getInstance().roomDb.getExtensionsDao().getByUserId(participantAddedEvent.getFrom());
        String messageString = ParticipantAddedEvent.describeAdded(jsonObject, sender != null ? sender.getName() : "");
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, messageString, participantAddedEvent.getTimestamp(), sender));
        } else {
            NotificationHelper.getInstance(App.getInstance()).showChatNotificationAsync(chat, messageString, participantAddedEvent.getTimestamp(), false, sender);
        }
    }

    /**
     * Unlike the methods above, this always posts the in-app event and never falls back to a chat
     * notification; notifyParticipantLeft does the same.
     */
    private void notifyParticipantsJoined(ParticipantJoinedEvent participantsJoinedEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(participantsJoinedEvent.toPayload(), JsonObject.class);
        Extension sender = App.getInstance().roomDb.getExtensionsDao().getByUserId(participantsJoinedEvent.getFrom());
        String messageString = ParticipantJoinedEvent.formatText(jsonObject, sender != null ? sender.getName() : "");
        EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, messageString, participantsJoinedEvent.getTimestamp(), sender));
    }

    /**
     * With an in-app subscriber, the kicked text is posted and marked muted when the current user
     * is the one kicked. Without a subscriber, only the current user's own kick produces a push.
     */
    private void showParticipantKickedNotification(ParticipantKickedEvent participantKickedEvent, Chat chat, boolean isSelf) {
        Logger.debug(TAG, "showParticipantKickedNotification: ");
        JsonObject jsonObject = App.getInstance().gson.fromJson(participantKickedEvent.toPayload(), JsonObject.class);
        Extension participantExtension = App.getInstance().roomDb.getExtensionsDao().getByUserId(participantKickedEvent.getParticipant());
        Extension adminExtension = App.getInstance().roomDb.getExtensionsDao().getByUserId(chat.admin);
        String participantName = participantExtension != null ? participantExtension.getName() : "";
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.NewGroupChatEventNotify.class)) {
            String kickedText = ParticipantKickedEvent.formatKickedText(jsonObject, participantName);
            postParticipantKickedNotification(participantKickedEvent, chat, isSelf, kickedText, adminExtension);
        } else {
            showKickedPushNotification(participantKickedEvent, chat, isSelf, adminExtension);
        }
    }

    /**
     * notify is passed to setMuted, and the admin's extension goes with the event as its sender.
     */
    private void postParticipantKickedNotification(ParticipantKickedEvent kicked, Chat chat, boolean notify, String kickedText, Extension adminExtension) {
        Logger.debug(TAG, "showParticipantKickedNotificationWhenHasSubscribers: ");
        PwEvents.NewGroupChatEventNotify event = new PwEvents.NewGroupChatEventNotify(chat, kickedText, kicked.getTimestamp(), adminExtension);
        event.setMuted(notify);
        EventBus.getDefault().post(event);
    }

    /**
     * Shows nothing unless notify is true.
     */
    private void showKickedPushNotification(ParticipantKickedEvent kicked, Chat chat, boolean notify, Extension adminExtension) {
        Logger.debug(TAG, "showParticipantKickedPushNotification: ");
        if (!notify) return;

        String kickedSelfText = ParticipantKickedEvent.formatSelfKickedText(chat);
        NotificationHelper.getInstance(App.getInstance()).showChatNotificationAsync(chat, kickedSelfText, kicked.getTimestamp(), true, adminExtension);
    }

    private void notifyParticipantLeft(ParticipantLeftEvent participantLeftEvent, Chat chat) {
        JsonObject jsonObject = App.getInstance().gson.fromJson(participantLeftEvent.toPayload(), JsonObject.class);
        Extension sender = App.getInstance().roomDb.getExtensionsDao().getByUserId(participantLeftEvent.getParticipant());
        String messageString = ParticipantLeftEvent.formatLeftText(jsonObject, sender != null ? sender.getName() : "");
        EventBus.getDefault().post(new PwEvents.NewGroupChatEventNotify(chat, messageString, participantLeftEvent.getTimestamp(), sender));
    }

    /**
     * Copies the first entry named content.json, or an entry with no name, to a cache file named
     * chat_ plus the current millis, and returns its path. Returns null on an IOException or when
     * no entry matches; the callers then fail at FileReader and end in their catch blocks. Entries
     * after the match are not read.
     */
    private String extractChatJson(InputStream inputStream) {
        String destinationPath = null;
        try {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            int count;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String filePath = entry.getName();
                if (filePath == null || filePath.equals("content.json")) {
                    String fileName = "chat_" + System.currentTimeMillis() + ".json";
                    destinationPath = App.getInstance().getApplicationContext().getCacheDir() + "/" + fileName;
                    FileOutputStream fileOutputStream = new FileOutputStream(destinationPath);
                    // ZipInputStream returns -1 at the end of the current entry, so only that
                    // entry's bytes are written.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                    break;
                }
            }
            zipInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return destinationPath;
    }

    /**
     * Stores the chat's marked-unread flag; setSessionFlag runs it on the background executor.
     */
    private static void applySessionFlag(String sessionId, boolean markedUnread) {
        App.getInstance().roomDb.getChatDao().setMarkedUnread(sessionId, markedUnread);
    }

    /**
     * isSynced is passed on as preserveState, so true deletes the rows and false marks them
     * deleted.
     */
    private void deleteAckedMessages(MessageIdsEvent event, boolean isSynced) {
        Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
        if (chat == null) return;

        removeMessagesByIds(chat, event.getMsgIds(), isSynced);
    }

    /**
     * Runs on the background thread that onParticipantKicked scheduled.
     */
    private void onKickedEvent(ParticipantKickedEvent event) {
        handleKickEvent(event);
    }

    /**
     * Passes the mute event on to applyChatRead.
     */
    private void handleSeenEvent(SessionMutedEvent event) {
        applyChatRead(event);
    }

    /**
     * Acknowledges the session as seen up to its stored last message. A last-message row must
     * exist for the session.
     */
    private static void postSeenEvent(String sessionId, boolean sendDB) {
        ChatLastMessage lastMessage = App.getInstance().roomDb.getFileDao().getLastMessageBySession(sessionId);
        PwEvents.SendSeen sendSeen = new PwEvents.SendSeen(sessionId, lastMessage.uid, lastMessage.sentTimestamp, sendDB);
        EventBus.getDefault().post(sendSeen);
    }

    /**
     * Applies a live pin. It stores the pinned message, calls findLatest with its event uid,
     * stores the pin event as a delivered event message and acknowledges it, sets it as the last
     * message and recounts unread. The pinned message is built before the chat lookup, so an
     * unknown session returns after that step.
     */
    private void handleDeliveredEvent(MessagePinnedEvent event) {
        ChatPinnedMessage chatPinnedMessage = event.toPinnedEvent();

        final Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
        if (chat == null) return;

        App.getInstance().roomDb.getExtensionDao().insert(chatPinnedMessage);
        App.getInstance().roomDb.getChatDao().findLatest(event.getSessionId(), chatPinnedMessage.eventUid);
        ChatMessage chatMessageEntity = new ChatMessage(event.getId(), chat.id, chat.sessionId, null, false, "delivered",
                event.getTimestamp(), event.getUserId(), "event", event.toJson(), null);
        postDeliveredEvent(event.getSessionId(), event.getId(), event.getTimestamp());
        App.getInstance().roomDb.getPwEventDao().insert(chatMessageEntity);
        App.getInstance().roomDb.getChatDao().saveForChat(chatMessageEntity.toEntity(), chat);
        refreshUnreadCount(chat);
    }

    /**
     * Stores the last-delivered position for the session. findLatest is then called with it only
     * when both getPartCount and getMessageCount return a non-zero value for that id.
     */
    private static void setSessionPosition(String sessionId, long sessionLastDeliveredMessageId) {
        ChatRepository chatRepository = App.getInstance().roomDb.getChatDao();
        chatRepository.setLastMessageId(sessionId, sessionLastDeliveredMessageId);
        if (chatRepository.getPartCount(sessionLastDeliveredMessageId) == 0) return;
        if (chatRepository.getMessageCount(sessionLastDeliveredMessageId) == 0) return;

        chatRepository.findLatest(sessionId, String.valueOf(sessionLastDeliveredMessageId));
    }

    /**
     * Clears the session's pin through resetChatLastMessage.
     */
    private void onChatRemoved(SessionIdEvent event) {
        resetChatLastMessage(event.getSessionId());
    }

    /**
     * Applies a live unpin. It stores the event as a delivered message and acknowledges it, calls
     * findLatest with null, deletes the pinned-message row, sets the event as the last message and
     * recounts unread.
     */
    private void handleReadEvent(MessageUnpinnedEvent event) {
        final Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
        if (chat == null) return;
        ChatMessage chatMessageEntity = new ChatMessage(event.getId(), chat.id, chat.sessionId, null, false, "delivered",
                event.getTimestamp(), event.getUserId(), "event", event.toJson(), null);
        postDeliveredEvent(event.getSessionId(), event.getId(), event.getTimestamp());
        App.getInstance().roomDb.getPwEventDao().insert(chatMessageEntity);
        App.getInstance().roomDb.getChatDao().findLatest(event.getSessionId(), null);
        App.getInstance().roomDb.getExtensionDao().deleteBySessionId(event.getSessionId());
        App.getInstance().roomDb.getChatDao().saveForChat(chatMessageEntity.toEntity(), chat);
        refreshUnreadCount(chat);
    }

    /**
     * Ignores null events and empty session ids. For a known chat, it writes the event's muted
     * value to the chat and cancels notifications when the chat is muted.
     */
    private void applyChatRead(SessionMutedEvent event) {
        if (event == null || TextUtils.isEmpty(event.getSessionId())) return;
        Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
        if (chat != null) {
            App.getInstance().roomDb.getChatDao().setGroupActive(event.getSessionId(), event.getMuted());
            maybeSendSeen(chat, event);
        }
    }

    /**
     * Turns the sync-in-progress state off; the state object may be absent.
     */
    private void hideLoading() {
        if (App.getInstance().chatSyncInProgressState != null) {
            App.getInstance().chatSyncInProgressState.setActive(false);
        }
    }

    /**
     * Sets the sync-timed-out state; the callers here pass false once a sync attempt has ended.
     */
    private void showLoading(boolean both) {
        if (App.getInstance().chatSyncTimedOutState != null) {
            App.getInstance().chatSyncTimedOutState.setActive(both);
        }
    }

    /**
     * Reconciles stored participants with the server list on the background executor. Missing
     * users get a row, and every stored user not in the list is deleted. Example: stored [a, b, c]
     * and server [b, d] insert d and delete a and c. A null server list deletes every stored
     * participant.
     */
    public void syncParticipants(final long chatId, final String sessionId, FetchParticipantsResponse participantsResponse) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            public void run() {
                List<FetchParticipantsResponse.Participant> participants = participantsResponse.getParticipants();
                List<String> savedParticipants = App.getInstance().roomDb.getVoicemailDao().getUserIds(chatId);
                if (participants != null) {
                    for (FetchParticipantsResponse.Participant participant : participants) {
                        long id = App.getInstance().roomDb.getVoicemailDao().countByUserAndSession(participant.getUserId(), sessionId);
                        if (id <= 0) {
                            ChatParticipant chatParticipant = new ChatParticipant();
                            chatParticipant.chatId = chatId;
                            chatParticipant.sessionId = sessionId;
                            chatParticipant.userId = participant.getUserId();
                            App.getInstance().roomDb.getVoicemailDao().insertParticipant(chatParticipant);
                        }
                        savedParticipants.remove(participant.getUserId());
                    }
                }
                if (savedParticipants != null && !savedParticipants.isEmpty()) {
                    for (String userId : savedParticipants) {
                        App.getInstance().roomDb.getVoicemailDao().deleteParticipant(sessionId, userId);
                    }
                }
            }
        });
    }

    /**
     * Downloads a per-session history file, unzips content.json, parses it and feeds its messages
     * to handleFetchedMessages without a job, then deletes the extracted file. Any failure is only
     * logged. The throttle entry for the session is cleared in every case, so the next request for
     * it is allowed.
     */
    public void downloadChatHistory(final String sessionId, final ChatFileSyncResponse response) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (response == null || response.getFile() == null ||
                            response.getFile().getId() == null || response.getFile().getId().isEmpty()) {
                        throw new Exception("Empty response or no file generated");
                    }
                    // The download runs synchronously on this background thread.
                    Response<ResponseBody> fileResponse = ApiClient.getInstance().fileService().downloadFile(response.getFile().getId()).execute();
                    String chatFilePath = extractChatJson(fileResponse.body().byteStream());
                    JsonReader jsonReader = new JsonReader(new FileReader(chatFilePath));
                    ChatFileSyncSessionMsgsResponseContent chatFileSyncResponse = App.getInstance().gson.fromJson(jsonReader, ChatFileSyncSessionMsgsResponseContent.class);
                    // Nothing here resets fetching, so messages recorded afterwards are stored as
                    // not dirty.
                    ChatSyncManager.getInstance().setFetching(true);
                    if (chatFileSyncResponse != null && chatFileSyncResponse.messages != null) {
                        Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(sessionId);
                        if (chat != null) {
                            handleFetchedMessages(chat, null, chatFileSyncResponse.messages);
                        }
                    }
                    File decompressedFile = new File(chatFilePath);
                    decompressedFile.delete();
                } catch (Exception ex) {
                    Logger.error(TAG, "" + ex.getLocalizedMessage());
                }
                ChatSyncManager.getInstance().clearRequest(sessionId);
            }
        });
    }

    /**
     * Runs a full sync: the downloaded file is unzipped, parsed and applied with
     * applySyncResponse. Only on success is the response timestamp stored as the sync point and
     * chat syncing switched on at the service; a failure switches it off. The loading states are
     * reset in both cases.
     */
    public void downloadFullSync(final ChatFileSyncResponse response) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (response == null || response.getFile() == null ||
                            response.getFile().getId() == null || response.getFile().getId().isEmpty()) {
                        throw new Exception("Empty response or no file generated");
                    }
                    Response<ResponseBody> fileResponse = ApiClient.getInstance().fileService().downloadFile(response.getFile().getId()).execute();
                    String chatFilePath = extractChatJson(fileResponse.body().byteStream());
                    JsonReader jsonReader = new JsonReader(new FileReader(chatFilePath));
                    ChatFileSyncResponseContent chatFileSyncResponse = App.getInstance().gson.fromJson(jsonReader, ChatFileSyncResponseContent.class);
                    ChatSyncManager.getInstance().setFetching(true);
                    applySyncResponse(chatFileSyncResponse);
                    // Runs after applySyncResponse, so a failed apply leaves the previous sync
                    // point in place for the next run.
                    App.getInstance().profile.setChatSyncTimestamp(response.getTimestamp());
                    if (App.getInstance().pwService != null) {
                        App.getInstance().pwService.setChatSyncing(true);
                    }
                    File decompressedFile = new File(chatFilePath);
                    decompressedFile.delete();
                } catch (Exception ex) {
                    Logger.error(TAG, "" + ex.getLocalizedMessage());
                    if (App.getInstance().pwService != null) {
                        App.getInstance().pwService.setChatSyncing(false);
                    }
                }
                hideLoading();
                showLoading(false);
            }
        });
    }

    /**
     * Ignores events with no session id or no message; otherwise applies the pin on the background
     * executor.
     */
    public void dispatchDelivered(MessagePinnedEvent deliveredEvent) {
        if (deliveredEvent == null || TextUtils.isEmpty(deliveredEvent.getSessionId()) || deliveredEvent.getMessage() == null)
            return;
        App.getInstance().getExecutors().background().execute(() -> handleDeliveredEvent(deliveredEvent));
    }

    /**
     * Queues a priority-1 fetch job for the message, found by id or else by row id, and posts
     * FetchChatMessagesFromPendingJob to run it. If the message is unknown or the insert does not
     * return a positive id, FetchJobCompleted is posted at once.
     */
    public void checkFetchJob(final long chatMessageId) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessage message = App.getInstance().roomDb.getPwEventDao().getById(chatMessageId);
                if (message == null) {
                    message = App.getInstance().roomDb.getPwEventDao().getByRowId(chatMessageId);
                }
                if (message != null) {
                    Session session = new Session(message.sessionId, 1, message.uid);
                    long sessionId = App.roomDb.getChatMessageDao().insertSession(session);
                    if (sessionId > 0) {
                        EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                        return;
                    }
                }
                EventBus.getDefault().post(new PwEvents.FetchJobCompleted(chatMessageId));
            }
        });
    }

    /**
     * Ignores empty session ids and negative positions.
     */
    public void scheduleSessionPosition(String sessionId, long sessionLastDeliveredMessageId) {
        if (TextUtils.isEmpty(sessionId) || sessionLastDeliveredMessageId < 0) return;
        App.getInstance().getExecutors().background().execute(() -> setSessionPosition(sessionId, sessionLastDeliveredMessageId));
    }

    /**
     * Applies every listed session through applyFetchedChat, removes deleted sessions, and then
     * posts FetchChatMessagesFromPendingJob so the jobs queued by those calls run. The sync
     * timestamp moves only when at least one session was listed or deleted.
     */
    public void applySyncResult(final FetchAllSessionsResponse response) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                List<ChatSessionResponse> responseSessions = response.sessions;
                for (ChatSessionResponse responseSession : responseSessions) {
                    ChatSyncManager.getInstance().applyFetchedChat(responseSession);
                }
                List<String> deletedSessions = response.deletedSessions;
                if (deletedSessions != null) {
                    for (String sessionId : deletedSessions) {
                        removeChat(sessionId);
                    }
                }
                EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                if (!responseSessions.isEmpty() || (deletedSessions != null && !deletedSessions.isEmpty())) {
                    App.getInstance().profile.setChatSyncTimestamp(response.timestamp);
                }
                hideLoading();
                showLoading(false);
            }
        });
    }

    /**
     * The lock guards only the read of the field; the list itself is shared with every caller.
     */
    public synchronized List<String> getPendingIds() {
        return pendingIds;
    }

    /**
     * Read without a lock by tasks on the background executor.
     */
    public boolean getFetching() {
        return fetching;
    }

    /**
     * Runs the event's own process method on the background executor.
     */
    public void dispatchEvent(AdminAssignedEvent event) {
        App.getInstance().getExecutors().background().execute(event::process);
    }

    /**
     * Reconciles one session from the session list with the local chat. A new chat is built from
     * the response. An existing chat first has server-side deletions applied, and later only
     * changed fields are written back. The session's newest message either replaces the stored
     * last message and queues a history fetch job, or, when it is the message already synced,
     * moves stored statuses on to delivered or seen.
     */
    public void applyFetchedChat(ChatSessionResponse responseSession) {
        BaseFetchedChatMessage message = responseSession.getMessage();
        Chat chat;
        // Group chats match on session id. Other types match on session id plus remote, with a
        // missing remote matched as "".
        if (responseSession.getType().equals("group_chat")) {
            chat = App.getInstance().roomDb.getChatDao().getChatBySession(responseSession.getId());
        } else {
            String remote = responseSession.getRemote() == null ? "" : responseSession.getRemote();
            chat = App.getInstance().roomDb.getChatDao().getChatByPair(responseSession.getId(), remote);
        }
        boolean hasBeenSaved = true;
        boolean originGroupMembersNew;
        ChatMessage lastSavedSyncedMessage = null;
        ChatLastMessage lastSavedMsg = null;
        if (chat == null) {
            chat = new Chat();
            if (responseSession.getType().equals("group_chat") && responseSession.getGroup() != null) {
                chat.admin = responseSession.getGroup().getAdmin();
                chat.groupName = responseSession.getGroup().getName();
                chat.groupActive = responseSession.getGroup().isActive();
                chat.muted = responseSession.getGroup().isMuted();
                chat.participantCount = responseSession.getGroup().getParticipantCount();
                chat.sharing = responseSession.getGroup().getGroupType();
            } else {
                chat.remote = responseSession.getRemote();
            }
            chat.sessionId = responseSession.getId();
            chat.type = responseSession.getType();
            if (message != null) {
                chat.lastMsgId = message.getId();
            }
            chat.unreadCount = responseSession.getUnread();
            chat.label = responseSession.getLastDeliveredMsgId();
            chat.pinnedTimestamp = responseSession.getPinnedTimestamp();
            chat.markedUnread = responseSession.isMarkedUnread();
            MessagePinnedEvent pinnedEvent = responseSession.getPinnedMessage();
            if (pinnedEvent != null) {
                ChatPinnedMessage pinnedMessage = pinnedEvent.toPinnedEvent();
                if (pinnedMessage != null) {
                    chat.pinnedMsgEventUid = pinnedMessage.eventUid;
                    App.getInstance().roomDb.getExtensionDao().insert(pinnedMessage);
                }
            } else {
                chat.pinnedMsgEventUid = null;
            }
            // The inserted id becomes chat.id before the icon and last-message rows are written.
            chat.id = (int) App.getInstance().roomDb.getChatDao().insertChat(chat);
            GroupChatIconUtils.INSTANCE.enqueueIconCreation(App.getInstance().getApplicationContext(),
                    chat.sessionId, App.getInstance().roomDb.getPresenceDao(), App.getInstance().profile, false);
            // hasBeenSaved false skips the field comparison below, since every field was just
            // written.
            originGroupMembersNew = true;
            hasBeenSaved = false;
        } else {
            List<String> deletedMessages = responseSession.getDeletedMessages();
            if (deletedMessages != null && !deletedMessages.isEmpty()) {
                removeMessagesByIds(chat, deletedMessages, false);
            }
            // The newest synced message decides whether the session's message is new, and the
            // stored last message decides whether that message replaces it.
            lastSavedSyncedMessage = App.getInstance().roomDb.getPwEventDao().getLastInChat(chat.id);
            lastSavedMsg = App.getInstance().roomDb.getFileDao().getLastMessageBySession(chat.sessionId);
            originGroupMembersNew = !App.getInstance().roomDb.getVoicemailDao().existsBySessionId(chat.sessionId);
            hasBeenSaved = true;
        }
        // Needs a running service. Participants are requested for new group chats and for existing
        // ones that have no participant rows.
        if (responseSession.getType().equals("group_chat") && responseSession.getGroup() != null && App.getInstance().pwService != null && originGroupMembersNew) {
            App.getInstance().pwService.fetchChatParticipants(chat.id, responseSession.getId());
        }
        String lastSavedMessageId = null;
        if (lastSavedSyncedMessage != null) {
            lastSavedMessageId = lastSavedSyncedMessage.uid;
        }
        boolean fetchHistoryFromMsg = false;
        if (message != null && message.getId() != null) {
            if (!message.getId().equals(lastSavedMessageId)) { // if messages are not the same
                if (lastSavedMsg == null || lastSavedMsg.sentTimestamp <= message.getTimestamp()) { // last saved chat message is older than this chat session message
                    // replace the last saved message
                    ChatLastMessage lastMessage = new ChatLastMessage();
                    // The replacement row starts with an empty body. Text and file messages fill
                    // in status, body, sender and direction, events are rebuilt through
                    // processEventMessage, and any other type keeps only id, timestamp and type.
                    lastMessage.sessionId = responseSession.getId();
                    lastMessage.chatId = chat.id;
                    lastMessage.uid = message.getId();
                    lastMessage.sentTimestamp = message.getTimestamp();
                    lastMessage.type = message.getType();
                    lastMessage.body = "";
                    if (message.getType().equals("text") || message.getType().equals("mention")) {
                        TextFetchedChatMessage textMessage = (TextFetchedChatMessage) responseSession.getMessage();
                        TextFetchedChatMessageBody body = textMessage.getBody();
                        if (body != null) {
                            lastMessage.status = textMessage.getBody().getStatus();
                            if (body.getContent() != null) {
                                lastMessage.body = body.getContent();
                            }
                            if (body.getFrom() != null) {
                                lastMessage.senderId = body.getFrom();
                                if (App.getInstance().profile.getUserId().equals(body.getFrom())) {
                                    lastMessage.isOutgoing = true;
                                } else {
                                    lastMessage.isOutgoing = false;
                                }
                            }
                        }
                    } else if (message.getType().equals("event")) {
                        // Priority -1 keeps processEventMessage from changing participants or
                        // group state. A null entity means no last message is written.
                        ChatMessage chatMessageEntity = processEventMessage(chat, (EventFetchedChatMessage) responseSession.getMessage(), -1);
                        lastMessage = chatMessageEntity == null ? null : chatMessageEntity.toEntity();
                    } else if (message.getType().equals("file")) {
                        FileFetchedChatMessageBody body = ((FileFetchedChatMessage) responseSession.getMessage()).getBody();
                        if (body != null) {
                            lastMessage.status = body.getStatus();
                            if (body.getContent() != null) {
                                lastMessage.body = body.getContent();
                            }
                            if (body.getSender() != null) {
                                lastMessage.senderId = body.getSender();
                                if (App.getInstance().profile.getUserId().equals(body.getSender())) {
                                    lastMessage.isOutgoing = true;
                                } else {
                                    lastMessage.isOutgoing = false;
                                }
                            }
                        }
                    }
                    if (lastMessage != null) {
                        App.getInstance().roomDb.getFileDao().insertMessage(lastMessage);
                        chat.lastMsgId = lastMessage.uid;
                    }
                }
                // Set whenever the session's message differs from the newest synced one, even when
                // the stored last message was newer and was kept.
                fetchHistoryFromMsg = true;
            } else { // if messages are the same
                // In this branch lastSavedSyncedMessage cannot be null: a null one gives a null
                // id, which cannot equal the non-null message id. Only a status change is applied
                // here.
                String newStatus = null;
                switch (message.getType()) {
                    case "text":
                    case "mention":
                        TextFetchedChatMessage textMessage = (TextFetchedChatMessage) responseSession.getMessage();
                        TextFetchedChatMessageBody body = textMessage.getBody();
                        newStatus = body.getStatus();
                        break;
                    case "file":
                    case "voice":
                        FileFetchedChatMessage fileMessage = (FileFetchedChatMessage) responseSession.getMessage();
                        FileFetchedChatMessageBody fileBody = fileMessage.getBody();
                        newStatus = fileBody.getStatus();
                        break;
                    case "event":
                        EventFetchedChatMessage event = (EventFetchedChatMessage) responseSession.getMessage();
                        Logger.debug(TAG, "TypeEvent: " + event);
                        if (event.getData().has("status")) {
                            newStatus = event.getData().get("status").getAsString();
                        }
                        break;
                }
                // A changed status passes the chat id and the session message's timestamp to
                // markDeliveredUntil for delivered or to markReadUpTo for seen. Any other status
                // is ignored.
                if (newStatus != null && !newStatus.equals(lastSavedSyncedMessage.status)) {
                    Logger.debug(TAG, "status: " + newStatus);
                    Logger.debug(TAG, "lastSavedSyncedMessage.status: " + lastSavedSyncedMessage.status);
                    if ("delivered".equals(newStatus)) {
                        App.getInstance().getRoomDb().getPwEventDao().markDeliveredUntil(lastSavedSyncedMessage.chatId, message.getTimestamp());
                    } else if ("seen".equals(newStatus)) {
                        App.getInstance().getRoomDb().getPwEventDao().markReadUpTo(lastSavedSyncedMessage.chatId, message.getTimestamp());
                    }
                }
            }
        }

        // For an existing chat each field is compared, and the chat is written once, only when
        // something changed or a history fetch is due.
        if (hasBeenSaved) {
            boolean update = false;
            if (chat.unreadCount != responseSession.getUnread()) {
                update = true;
                chat.unreadCount = responseSession.getUnread();
                // A zero unread count from the server cancels notifications. It also passes the
                // last message id to markSeen and sets seen on its last-message row.
                if (responseSession.getUnread() == 0) {
                    NotificationHelper.getInstance(App.getInstance()).cancelChatNotificationsAsync(chat.sessionId, chat.id);
                    if (chat.lastMsgId != null) {
                        App.getInstance().roomDb.getPwEventDao().markSeen(chat.sessionId, chat.lastMsgId);
                        App.getInstance().roomDb.getFileDao().updateStatus(chat.lastMsgId, "seen");
                    }
                }
            }
            // A null last-delivered id from the server never clears the stored one.
            if (responseSession.getLastDeliveredMsgId() != null && !responseSession.getLastDeliveredMsgId().equals(chat.label)) {
                update = true;
                chat.label = responseSession.getLastDeliveredMsgId();
            }
            if (responseSession.getType().equals("group_chat") && responseSession.getGroup() != null) {
                if (!Objects.equals(responseSession.getGroup().getAdmin(), chat.admin) ||
                        responseSession.getGroup().isMuted() != chat.muted ||
                        !Objects.equals(responseSession.getGroup().getName(), chat.groupName) ||
                        responseSession.getGroup().isActive() != chat.groupActive ||
                        responseSession.getGroup().getParticipantCount() != chat.participantCount) {
                    update = true;
                    chat.groupName = responseSession.getGroup().getName();
                    chat.muted = responseSession.getGroup().isMuted();
                    chat.admin = responseSession.getGroup().getAdmin();
                    chat.groupActive = responseSession.getGroup().isActive();
                    chat.participantCount = responseSession.getGroup().getParticipantCount();
                }
            }

            if (!Objects.equals(responseSession.getId(), chat.sessionId)) {
                chat.sessionId = responseSession.getId();
                update = true;
            }
            if (chat.pinnedTimestamp != responseSession.getPinnedTimestamp()) {
                chat.pinnedTimestamp = responseSession.getPinnedTimestamp();
                update = true;
            }
            if (fetchHistoryFromMsg) {
                update = true;
            }

            // The pinned message is written only when its event uid changed. A session without one
            // clears the chat's reference but leaves any pinned-message row in place.
            MessagePinnedEvent pinnedEvent = responseSession.getPinnedMessage();
            if (pinnedEvent != null) {
                ChatPinnedMessage pinnedMessage = pinnedEvent.toPinnedEvent();
                if (pinnedMessage != null && !Objects.equals(pinnedMessage.eventUid, chat.pinnedMsgEventUid)) {
                    chat.pinnedMsgEventUid = pinnedMessage.eventUid;
                    App.getInstance().roomDb.getExtensionDao().insert(pinnedMessage);
                    update = true;
                }
            } else {
                if (chat.pinnedMsgEventUid != null) {
                    chat.pinnedMsgEventUid = null;
                    update = true;
                }

            }

            if (chat.markedUnread != responseSession.isMarkedUnread()) {
                chat.markedUnread = responseSession.isMarkedUnread();
                update = true;
            }

            if (update) {
                App.getInstance().roomDb.getChatDao().updateChat(chat);
            }
        }

        // An existing chat with synced messages gets a priority-2 job. The job starts at the
        // chat's first unread message when that message is not newer than the newest synced one
        // (or the synced time is -1), and otherwise at the newest synced one. Example: with synced
        // at 500, a first unread at 400 starts at 400, and a first unread at 600 starts at the
        // synced message.
        if (fetchHistoryFromMsg) {
            if (hasBeenSaved && lastSavedSyncedMessage != null) {
                Logger.warning(TAG, "Sync down from msg " + lastSavedSyncedMessage);
                ChatMessage messageForSync = App.getInstance().roomDb.getPwEventDao().getFirstUnread(chat.id);
                String syncFromId = messageForSync != null && (lastSavedSyncedMessage.sentTimestamp == -1 || messageForSync.sentTimestamp <= lastSavedSyncedMessage.sentTimestamp)
                        ? messageForSync.uid : lastSavedSyncedMessage.uid;
                App.getInstance().roomDb.getChatMessageDao().insertSession(new Session(chat.sessionId, 2, syncFromId));
            } else {
                // A new chat, or one with nothing synced, gets a priority-2 job from the server's
                // last-delivered id when more than 20 messages are unread and that id is
                // non-empty. Otherwise it gets a priority-1 job with no start message.
                if (chat.unreadCount > 20) {
                    boolean hasLastDelivered = responseSession.getLastDeliveredMsgId() != null;
                    if (hasLastDelivered && !responseSession.getLastDeliveredMsgId().isEmpty()) {
                        App.getInstance().roomDb.getChatMessageDao().insertSession(new Session(chat.sessionId, 2, responseSession.getLastDeliveredMsgId()));
                        return;
                    }
                }
                App.getInstance().roomDb.getChatMessageDao().insertSession(new Session(chat.sessionId, 1, null));
            }
        }
    }

    /**
     * Records the user's sent message as outgoing with status sent and its effective type, and
     * stores it only when the chat exists. It becomes the chat's last message unless it already
     * is.
     */
    public void storeSentMessage(CarbonCopyEvent sentMessageEvent) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.uid = sentMessageEvent.getMsgId();
                chatMessage.sessionId = sentMessageEvent.getSessionId();
                chatMessage.body = sentMessageEvent.getBody();
                chatMessage.isOutgoing = true;
                chatMessage.status = "sent";
                chatMessage.type = sentMessageEvent.getEffectiveType();
                chatMessage.sentTimestamp = sentMessageEvent.getTimestamp();
                // isDirty is the inverse of the fetching flag at the moment the task runs.
                chatMessage.isDirty = !ChatSyncManager.getInstance().getFetching();
                chatMessage.replyMessageId = sentMessageEvent.getReplyMsgId();
                Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(sentMessageEvent.getSessionId());
                if (chat != null) {
                    chatMessage.from = App.getInstance().profile.getUserId();
                    chatMessage.chatId = chat.id;
                    App.getInstance().roomDb.getPwEventDao().insert(chatMessage);
                    if (chat.lastMsgId == null || !chat.lastMsgId.equals(chatMessage.uid)) {
                        App.getInstance().roomDb.getChatDao().saveForChat(chatMessage.toEntity(), chat);
                    }
                }
            }
        });
    }

    /**
     * Marks a message seen in both tables, records the seen time and clears the session's
     * marked-unread flag. Notifications are cancelled when the message is the session's last one.
     * Otherwise, with calculate set, they are cancelled only once no unread messages remain, or
     * when the message is unknown or belongs to another session.
     */
    public void markSeen(CarbonSeenEvent seenEvent, boolean calculate) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getPwEventDao().updateStatus(seenEvent.getMsgId(), "seen");
                App.getInstance().roomDb.getFileDao().updateStatus(seenEvent.getMsgId(), "seen");

                App.getInstance().roomDb.getChatSessionDao().recordSeen(seenEvent.getSessionId(), seenEvent.getTimestamp());

                App.getInstance().roomDb.getChatDao().setMarkedUnread(seenEvent.getSessionId(), false);

                ChatLastMessage chatLastMessage = App.getInstance().roomDb.getFileDao().getLastMessageBySession(seenEvent.getSessionId());

                if (chatLastMessage != null && seenEvent.getMsgId().equals(chatLastMessage.uid)) {
                    App.getInstance().roomDb.getFileDao().updateStatus(seenEvent.getMsgId(), "seen");
                    NotificationHelper.getInstance(App.getInstance()).cancelChatNotificationsAsync(chatLastMessage.sessionId, chatLastMessage.chatId);
                } else if (calculate) {
                    final Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(seenEvent.getSessionId());
                    if (chat == null) return;
                    ChatMessage message = App.getInstance().roomDb.getPwEventDao().getByUid(seenEvent.getMsgId());
                    if (message != null && message.sessionId.equals(seenEvent.getSessionId())) {
                        // Example: a seen message in the middle of the history with 3 unread left
                        // returns here, and the notifications stay.
                        long unreadCount = App.getInstance().roomDb.getPwEventDao().countUnread(chat.id);
                        if (unreadCount != 0) {
                            return;
                        }
                    }
                    NotificationHelper.getInstance(App.getInstance()).cancelChatNotificationsAsync(chat.sessionId, chat.id);
                }
            }
        });
    }

    /**
     * Lets the next allowRequest for this session pass at once.
     */
    public void clearRequest(String sessionId) {
        throttleTimes.remove(sessionId);
    }

    /**
     * Sets the session's marked-unread flag to true on the background executor.
     */
    public void markSessionRead(SessionUnreadEvent event) {
        setSessionFlag(event.getSessionId(), true);
    }

    /**
     * Runs onChatRemoved on the background executor.
     */
    public void onChatCleared(SessionIdEvent cleared) {
        App.getInstance().getExecutors().background().execute(() -> onChatRemoved(cleared));
    }

    /**
     * Ignores null events, empty session ids and empty id lists. `and` is passed on as
     * preserveState.
     */
    public void fetchMessagesAck(MessageIdsEvent deletedMessages, boolean and) {
        if (deletedMessages == null || TextUtils.isEmpty(deletedMessages.getSessionId()) || deletedMessages.getMsgIds() == null || deletedMessages.getMsgIds().isEmpty())
            return;

        App.getInstance().getExecutors().background().execute(() -> deleteAckedMessages(deletedMessages, and));
    }

    /**
     * Marks the message delivered in the message table and sets delivered on its last-message row.
     */
    public void deleteMessage(ChatDeliveredEvent deliveredEvent) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getPwEventDao().markDelivered(deliveredEvent.getMsgId());
                App.getInstance().roomDb.getFileDao().updateStatus(deliveredEvent.getMsgId(), "delivered");
            }
        });
    }

    /**
     * Restamps the message with the current time in nanoseconds in both tables.
     */
    public void updateMessageTimestamp(ChatMessage chatMessage) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                long newTimestamp = AppUtils.nowNanos();
                App.getInstance().roomDb.getPwEventDao().updateTimestamp(chatMessage.uid, newTimestamp);
                App.getInstance().roomDb.getFileDao().updateTimestamp(chatMessage.uid, newTimestamp);
            }
        });
    }

    /**
     * Builds a created-group event from raw JSON. Every field except group_type must be present,
     * and group_type defaults to "standard". Processing continues in storeNewGroup on the
     * background executor.
     */
    public void onGroupCreated(JsonObject jsonObject) {
        Logger.debug(TAG, "CHAT_EVENT_GROUP_CREATED: ");
        String groupType = "standard";
        if (jsonObject.has("group_type")) {
            groupType = jsonObject.get("group_type").getAsString();
        }
        GroupCreatedEvent groupCreatedEvent = new GroupCreatedEvent(jsonObject.get("id").getAsString(),
                jsonObject.get("timestamp").getAsLong(),
                jsonObject.get("name").getAsString(),
                jsonObject.get("participant_count").getAsInt(),
                jsonObject.get("session_id").getAsString(),
                jsonObject.get("admin").getAsString(),
                groupType);
        Logger.debug(TAG, "GroupCreatedEvent: " + groupCreatedEvent);
        storeNewGroup(groupCreatedEvent);
    }

    /**
     * Sets status seen on the last-message row whose uid equals remote, on the background
     * executor.
     */
    public void updateChatStatus(String sessionId, String remote) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getFileDao().updateStatus(remote, "seen");
            }
        });
    }

    /**
     * Runs on the caller's thread. Marks the message failed in both tables, then tells an in-app
     * subscriber if one is registered, and otherwise hands the message to the notification helper.
     */
    public void notifyFailedMessage(ChatMessage message) {
        App.getInstance().roomDb.getPwEventDao().markFailed(message.uid);
        App.getInstance().roomDb.getFileDao().updateStatus(message.uid, "failed");
        if (EventBus.getDefault().hasSubscriberForEvent(PwEvents.FailedChatMessageNotify.class)) {
            EventBus.getDefault().post(new PwEvents.FailedChatMessageNotify(message));
        } else {
            NotificationHelper.getInstance(App.getInstance()).fetchChatNotification(message);
        }
    }

    /**
     * Merges the updated feature into the profile's stored feature flags, and applies the result
     * only when the merge changed them.
     */
    public void syncReadPosition(FeatureUpdatedEvent featureUpdated) {
        DeviceStateManager pjSipDeviceHelper = App.getInstance().pjsipManager.getDeviceStateManager();
        long remotePosition = App.getInstance().profile.getFeatureFlags();
        long newPosition = pjSipDeviceHelper.mergeFeature(remotePosition, featureUpdated);
        if (remotePosition != newPosition) {
            pjSipDeviceHelper.applyFeature(App.getInstance().profile, featureUpdated, newPosition);
        }
    }

    /**
     * Converts the full feature list to flags, normalises them, and applies them only when they
     * differ from the profile's stored flags.
     */
    public void syncFeatures(FeaturesEvent event) {
        DeviceStateManager pjSipDeviceHelper = App.getInstance().pjsipManager.getDeviceStateManager();
        long localPosition = pjSipDeviceHelper.toFlags(event);
        long newPosition = pjSipDeviceHelper.normalizeFlags(localPosition);
        if (App.getInstance().profile.getFeatureFlags() != newPosition) {
            pjSipDeviceHelper.applyFeatures(App.getInstance().profile, event, newPosition);
        }
    }

    /**
     * Does nothing until the settings manager is ready. Then it re-posts pending messages for
     * sending: text messages only from getPendingMessages, and every type from getPendingUploads.
     */
    public void resendPendingMessages() {
        if (App.getInstance().settingsManager.isReady()) {
            for (ChatMessage message : App.getInstance().roomDb.getPwEventDao().getPendingMessages()) {
                if (message.type.equals("text")) {
                    EventBus.getDefault().post(new PwEvents.SendMessage(message));
                }
            }
            for (ChatMessage message : App.getInstance().roomDb.getPwEventDao().getPendingUploads()) {
                EventBus.getDefault().post(new PwEvents.SendMessage(message));
            }
        }
    }

    /**
     * Handles one page of a fetch job. A missing job only triggers the next job, and a job whose
     * chat is gone is deleted before that trigger. Otherwise the page goes to
     * handleFetchedMessages, which has already updated or deleted the job row by the time the
     * next-job trigger is posted. Priority-1 jobs also report FetchJobCompleted with the chat id.
     */
    public void onFetchChatMessagesResponse(final Session job, final FetchChatMessagesResponse response) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                if (job == null) {
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }
                final Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(job.getName());
                if (chat == null) {
                    App.roomDb.getChatMessageDao().deleteById(job.getId());
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }
                handleFetchedMessages(chat, job, response.getMessages());
                EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                if (job.getPriority() == 1) {
                    EventBus.getDefault().post(new PwEvents.FetchJobCompleted(chat.id));
                }
            }
        });
    }

    public void setFetching(boolean fetching) {
        this.fetching = fetching;
    }

    /**
     * Applies a live group rename, for group chats only. A changed name is stored through
     * findByPair and announced. The rename is stored as a delivered event message sent by the
     * admin: when isBroadcast it goes as a dirty row through getRowIdOf, and otherwise it is
     * inserted and acknowledged. It then becomes the last message, and unread is recounted.
     */
    public void processGroupRenamed(GroupRenamedEvent event, final boolean isBroadcast) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
                if (chat == null || !chat.type.equals("group_chat"))
                    return;

                if (!Objects.equals(event.getName(), chat.groupName)) {
                    App.getInstance().roomDb.getChatDao().findByPair(event.getSessionId(), event.getName());
                    notifyGroupRenamed(event, chat);
                }

                ChatMessage chatMessageEntity = new ChatMessage(event.getGroupId(), chat.id, chat.sessionId, null, false, "delivered",
                        event.getTimestamp(), chat.admin, "event", event.toJson(), null);
                if (isBroadcast) {
                    chatMessageEntity.isDirty = true;
                    App.getInstance().roomDb.getPwEventDao().getRowIdOf(chatMessageEntity);
                } else {
                    postDeliveredEvent(event.getSessionId(), event.getGroupId(), event.getTimestamp());
                    App.getInstance().roomDb.getPwEventDao().insert(chatMessageEntity);
                }

                App.getInstance().roomDb.getChatDao().saveForChat(chatMessageEntity.toEntity(), chat);
                refreshUnreadCount(chat);
            }
        });
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sets the chat sync point to one day ago minus 1 ns (86 400 000 000 000 ns is 24 h). It then
     * deletes the job without fetching anything and triggers the next job. A missing job only
     * triggers the next one, and a missing chat has its job deleted first. Priority-1 jobs also
     * report FetchJobCompleted.
     */
    public void onFetchJob(final long jobId) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                long timestamp = AppUtils.nowNanos() - 86400000000000L;
                App.getInstance().profile.setChatSyncTimestamp(timestamp - 1);

                Session job = App.getInstance().roomDb.getChatMessageDao().getSessionById(jobId);
                if (job == null) {
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }

                final Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(job.getName());
                if (chat == null) {
                    App.roomDb.getChatMessageDao().deleteById(jobId);
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());
                    return;
                }

                // The job is deleted before the next-job trigger is posted, so it cannot be picked
                // again.
                App.roomDb.getChatMessageDao().deleteById(jobId);
                EventBus.getDefault().post(new PwEvents.FetchChatMessagesFromPendingJob());

                if (job.getPriority() == 1) {
                    EventBus.getDefault().post(new PwEvents.FetchJobCompleted(chat.id));
                }
            }
        });
    }

    /**
     * Ignores a kick push whose msg_id equals the chat's last message id; a missing msg_id
     * compares as "". The kick needs session_id, participant, id and timestamp, and it is applied
     * through onParticipantKicked.
     */
    public void handleKickPush(Chat chat, JsonObject jsonObject) {
        Logger.debug(TAG, "handleKickPushNotification: " + jsonObject);
        String msgId = jsonObject.get("msg_id") != null ? jsonObject.get("msg_id").getAsString() : "";
        if (Objects.equals(chat.lastMsgId, msgId)) return;
        ParticipantKickedEvent kickedEvent = new ParticipantKickedEvent(
                jsonObject.get("session_id").getAsString(),
                jsonObject.get("participant").getAsString(),
                jsonObject.get("id").getAsString(),
                jsonObject.get("timestamp").getAsLong()
        );
        onParticipantKicked(kickedEvent);
    }

    /**
     * Marks every listed message delivered in both tables. A null list returns before any work is
     * queued.
     */
    public void removeMessages(final ChatListDeliveredEvent event) {
        if (event.getMsgIds() == null) return;
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                for (String msgId : event.getMsgIds()) {
                    App.getInstance().roomDb.getPwEventDao().markDelivered(msgId);
                    App.getInstance().roomDb.getFileDao().updateStatus(msgId, "delivered");
                }
            }
        });
    }

    /**
     * Stores a group-created event. A new chat starts active with unread 1. An existing chat is
     * reactivated, its name, admin, count and type are replaced and its unread count rises by 1. A
     * notification is shown only for a new chat the current user does not administer. Participants
     * are then fetched, the event is stored and acknowledged, and a group the user administers is
     * announced while the manager is active.
     */
    public void storeNewGroup(final GroupCreatedEvent event) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
                long chatId;
                boolean isAdmin = false;

                if (chat == null) {
                    chat = new Chat();
                    chat.sessionId = event.getSessionId();
                    chat.type = "group_chat";
                    chat.groupName = event.getName();
                    chat.groupActive = true;
                    chat.muted = false;
                    chat.admin = event.getAdmin();
                    chat.lastMsgId = event.getId();
                    chat.unreadCount = 1;
                    chat.participantCount = event.getParticipantCount();
                    chat.sharing = event.getGroupType();
                    chatId = App.getInstance().roomDb.getChatDao().insertChat(chat);
                    chat.id = chatId;
                    GroupChatIconUtils.INSTANCE.enqueueIconCreation(App.getInstance().getApplicationContext(),
                            chat.sessionId, App.getInstance().roomDb.getPresenceDao(), App.getInstance().profile, false
                    );
                    if (chat.admin.equals(App.getInstance().profile.getUserId())) {
                        isAdmin = true;
                    } else {
                        notifyGroupCreated(event, chat);
                    }
                } else {
                    chatId = chat.id;
                    chat.groupName = event.getName();
                    chat.admin = event.getAdmin();
                    chat.lastMsgId = event.getId();
                    chat.groupActive = true;
                    chat.unreadCount = chat.unreadCount + 1;
                    chat.participantCount = event.getParticipantCount();
                    chat.sharing = event.getGroupType();
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    if (chat.admin.equals(App.getInstance().profile.getUserId())) {
                        isAdmin = true;
                    }
                }

                // chatId is the raw insert result for a new chat; participants are fetched only
                // when it is positive and the service is running.
                if (chatId > 0 && App.getInstance().pwService != null) {
                    App.getInstance().pwService.fetchChatParticipants(chatId, event.getSessionId());
                }

                ChatMessage chatMessageEntity = new ChatMessage(event.getId(), chatId, event.getSessionId(), null, false, "delivered",
                        event.getTimestamp(), event.getAdmin(), "event", event.toPayload(), null);
                postDeliveredEvent(event.getSessionId(), event.getId(), event.getTimestamp());
                App.getInstance().roomDb.getPwEventDao().insert(chatMessageEntity);
                // Here the last-message row is inserted directly, not through saveForChat.
                App.getInstance().roomDb.getFileDao().insertMessage(chatMessageEntity.toEntity());
                if (chatId != -1 && isAdmin) {
                    // Reads the static instance directly to check whether the manager is active.
                    if (ChatSyncManager.instance.isActive()) {
                        EventBus.getDefault().post(new PwEvents.MyGroupChatCreated(chatId));
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. A one-to-one chat is matched on session id plus remote, with a
     * missing remote matched as "". It is created if absent and otherwise given the session id,
     * and the event is re-posted unless the insert returned -1.
     */
    public void onChatSessionCreated(SessionCreatedEvent sessionCreatedEvent) {
        String remote = sessionCreatedEvent.getRemote() == null ? "" : sessionCreatedEvent.getRemote();
        long chatId;
        Chat chat = App.getInstance().roomDb.getChatDao().getChatByPair(sessionCreatedEvent.getSessionId(), remote);
        if (chat == null) {
            chat = new Chat();
            chat.remote = sessionCreatedEvent.getRemote();
            chat.sessionId = sessionCreatedEvent.getSessionId();
            chat.type = "chat";
            chatId = App.getInstance().roomDb.getChatDao().insertChat(chat);
        } else {
            chat.sessionId = sessionCreatedEvent.getSessionId();
            App.getInstance().roomDb.getChatDao().updateChat(chat);
            chatId = chat.id;
        }
        if (chatId != -1) {
            Logger.warning(TAG, "POSTING NEW CHAT SESSION EVENT!!!");
            EventBus.getDefault().post(sessionCreatedEvent);
        }
    }

    /**
     * Applies the current user being added to a group. The delivered acknowledgement is posted
     * first, and an unknown chat only requests FetchSingleSession. An event already stored and not
     * dirty ends processing there. Otherwise the chat is reactivated with the event's count, and
     * the user's participant row is ensured. The event is stored with its display text and
     * notified the first time, and FetchSingleSession is posted. For shared chats with an earlier
     * message, a range-file fetch is also requested.
     */
    public void fetchSingleSession(final ParticipantAddedEvent event, final boolean fetchRange) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
                PwEvents.FetchSingleSession fetchSingleSession = new PwEvents.FetchSingleSession();
                fetchSingleSession.setSessionId(event.getSessionId());
                postDeliveredEvent(event.getSessionId(), event.getId(), event.getTimestamp());
                if (chat == null) {
                    EventBus.getDefault().post(fetchSingleSession);
                    return;
                }
                ChatMessage last = App.getInstance().roomDb.getPwEventDao().getByUid(event.getId());
                if (last != null && !last.isDirty) return;

                GroupChatIconUtils.INSTANCE.updateParticipants(
                        App.getInstance().getApplicationContext(),
                        chat.sessionId,
                        chat.participantCount,
                        event.getParticipantCount(),
                        App.getInstance().roomDb.getPresenceDao(),
                        App.getInstance().profile,
                        false
                );

                chat.groupActive = true;
                chat.participantCount = event.getParticipantCount();
                App.getInstance().roomDb.getChatDao().updateChat(chat);
                addParticipantIfMissing(chat, App.getInstance().profile.getUserId());

                Extension sender = App.getInstance().roomDb.getExtensionsDao().getByUserId(event.getFrom());
                String senderName = sender != null ? sender.getName() : "";

                // Read before the event is stored, so it is the message that precedes the event's
                // timestamp.
                ChatMessage lastDelivered = App.getInstance().getRoomDb().getPwEventDao().getLastBefore(chat.id, event.getTimestamp());
                ChatMessage chatMessageEntity = new ChatMessage(event.getId(), chat.id, chat.sessionId,
                        ParticipantAddedEvent.describeAdded(App.getInstance().gson.fromJson(event.toJson(), JsonElement.class).getAsJsonObject(), senderName),
                        App.getInstance().profile.getUserId().equals(event.getFrom()), "delivered", event.getTimestamp(),
                        event.getFrom(), "event", event.toJson(), null);
                // fetchRange stores a dirty row through getRowIdOf instead of a plain insert, as
                // isBroadcast does in processGroupRenamed.
                if (fetchRange) {
                    chatMessageEntity.isDirty = true;
                    App.getInstance().roomDb.getPwEventDao().getRowIdOf(chatMessageEntity);
                } else {
                    App.getInstance().roomDb.getPwEventDao().insert(chatMessageEntity);
                }
                App.getInstance().roomDb.getChatDao().saveForChat(chatMessageEntity.toEntity(), chat);
                refreshUnreadCount(chat);

                // last is null only when the event was not stored before, so the notification
                // fires once.
                if (last == null) {
                    notifyMemberJoined(event, chat);
                }
                EventBus.getDefault().post(fetchSingleSession);

                if (chat.isShared() && lastDelivered != null) {
                    EventBus.getDefault().post(new PwEvents.FetchChatMessagesRangeFile(chat.sessionId, event.getId(), lastDelivered.uid));
                }
            }
        });
    }

    /**
     * Applies participants joining a group; events without a list, and events for unknown chats,
     * are ignored. The count rises by the number listed, and each listed user gets a row if
     * missing. The event is then stored, set as the last message and acknowledged, unread is
     * recounted, and the event is shown in-app.
     */
    public void handleParticipantsJoined(final ParticipantJoinedEvent event) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                if (event.getParticipants() != null) {
                    Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
                    if (chat == null) return;

                    GroupChatIconUtils.INSTANCE.updateParticipants(
                            App.getInstance().getApplicationContext(),
                            chat.sessionId,
                            chat.participantCount,
                            chat.participantCount + event.getParticipants().size(),
                            App.getInstance().roomDb.getPresenceDao(),
                            App.getInstance().profile,
                            false
                    );

                    chat.participantCount = chat.participantCount + event.getParticipants().size();
                    App.getInstance().roomDb.getChatDao().updateChat(chat);

                    for (String participant : event.getParticipants()) {
                        addParticipantIfMissing(chat, participant);
                    }

                    ChatMessage chatMessageEntity = new ChatMessage(event.getId(), chat.id, chat.sessionId, null, false, "delivered",
                            event.getTimestamp(), event.getFrom(), "event", event.toPayload(), null);

                    App.getInstance().roomDb.getPwEventDao().insert(chatMessageEntity);
                    App.getInstance().roomDb.getChatDao().saveForChat(chatMessageEntity.toEntity(), chat);
                    refreshUnreadCount(chat);

                    postDeliveredEvent(event.getSessionId(), event.getId(), event.getTimestamp());
                    notifyParticipantsJoined(event, chat);

                }
            }
        });
    }

    public void onParticipantKicked(ParticipantKickedEvent event) {
        App.getInstance().getExecutors().background().execute(() -> onKickedEvent(event));
    }

    /**
     * Applies a participant leaving. When it is the current user, the event is stored as seen and
     * the chat is deactivated. Its getChatMessageDao rows for the session and its pinned note are
     * cleared, and its icon is deleted. For anyone else, the count drops and unread is recounted.
     * In both cases the participant row is removed, and the event is stored, acknowledged, set as
     * the last message and shown in-app.
     */
    public void handleParticipantLeft(final ParticipantLeftEvent event) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(event.getSessionId());
                if (chat == null) return;
                boolean userLeft = event.getParticipant().equals(App.getInstance().profile.getUserId());
                String state = "delivered";
                if (userLeft) {
                    state = "seen";
                    chat.groupActive = false;
                    App.getInstance().roomDb.getChatMessageDao().deleteBySession(chat.sessionId);
                    chat.participantCount = chat.participantCount - 1;
                    chat.pinnedNote = "";
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    GroupChatIconUtils.INSTANCE.deleteIcon(App.getInstance().getApplicationContext(), chat.sessionId, App.getInstance().roomDb.getPresenceDao(), false);
                } else {
                    chat.participantCount = chat.participantCount - 1;
                    App.getInstance().roomDb.getChatDao().updateChat(chat);
                    refreshUnreadCount(chat);
                }
                App.getInstance().roomDb.getVoicemailDao().deleteParticipant(event.getSessionId(), event.getParticipant());
                ChatMessage chatMessageEntity = new ChatMessage(event.getId(), chat.id, chat.sessionId, null, false, state, event.getTimestamp(), event.getParticipant(), "event", event.toPayload(), null);
                postDeliveredEvent(event.getSessionId(), event.getId(), event.getTimestamp());
                App.getInstance().roomDb.getPwEventDao().insert(chatMessageEntity);
                App.getInstance().roomDb.getChatDao().saveForChat(chatMessageEntity.toEntity(), chat);
                notifyParticipantLeft(event, chat);
            }
        });
    }

    /**
     * Passes the event's session id and message id to updateChatName, which calls markSeen with
     * them on another background task.
     */
    public void handleGroupRenamed(ChatSeenEvent event) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                updateChatName(event.getSessionId(), event.getMsgId());
            }
        });
    }

    /**
     * Ignores null events and empty session ids; otherwise applies the unpin on the background
     * executor.
     */
    public void onReadEvent(MessageUnpinnedEvent event) {
        if (event == null || TextUtils.isEmpty(event.getSessionId())) return;

        App.getInstance().getExecutors().background().execute(() -> handleReadEvent(event));
    }

    /**
     * Confirms a sent message. It stores the message's timestamp and sync state (dirty unless
     * fetching), makes it the chat's last message when it is newer than the stored last message,
     * and sets status sent on its last-message row. A last-message row must exist for the session.
     */
    public void handleSeenSync(ChatSentEvent chatSentEvent) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessageDao repo = App.getInstance().roomDb.getPwEventDao();
                repo.updateSyncState(chatSentEvent.msgId, chatSentEvent.timestamp, !ChatSyncManager.getInstance().getFetching());
                ChatLastMessage sessionChatLastMessage = App.getInstance().roomDb.getFileDao().getLastMessageBySession(chatSentEvent.sessionId);
                if (chatSentEvent.timestamp > sessionChatLastMessage.sentTimestamp) { // newer than the session's last message
                    ChatMessage chatMessage = App.getInstance().roomDb.getPwEventDao().getByUid(chatSentEvent.msgId);
                    Chat chat = App.getInstance().roomDb.getChatDao().getChatBySession(chatSentEvent.sessionId);
                    if (chat != null) {
                        App.getInstance().roomDb.getChatDao().saveForChat(chatMessage.toEntity(), chat);
                    }
                }
                App.getInstance().roomDb.getFileDao().updateStatus(chatSentEvent.msgId, "sent");
            }
        });
    }

    public void updateChatName(String sessionId, String status) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getPwEventDao().markSeen(sessionId, status);

            }
        });
    }

    /**
     * Passes the mute event to applyChatRead on the background executor.
     */
    public void onMessageRead(SessionMutedEvent lockEvent) {
        App.getInstance().getExecutors().background().execute(() -> handleSeenEvent(lockEvent));
    }

    /**
     * Removes every listed session's chat and related rows; a null list does nothing.
     */
    public void onChatsRemoved(final SessionsListEvent event) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                if (event.getSessions() != null) {
                    for (String sessionId : event.getSessions()) {
                        removeChat(sessionId);
                    }
                }
            }
        });
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Values are in nanoseconds: 60 000 000 000 is 60 s, 600 000 000 000 is 10 min and 1 200 000
     * 000 000 is 20 min. Stuck text messages are failed at once. Stuck file and voice messages are
     * failed only when sent more than 20 minutes ago, and their transfer entry in p is passed the
     * uid as well.
     */
    public void purgeStaleMessages() {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                long now = AppUtils.nowNanos();
                // expired marks the point 20 minutes before now.
                long expired = now - 1200000000000L;
                List<ChatMessage> messages = App.getInstance().roomDb.getPwEventDao().getStuckMessages(now - 60000000000L, now - 600000000000L);
                for (ChatMessage message : messages) {
                    boolean upload = "file".equals(message.type) || "voice".equals(message.type);
                    // Example: a voice message sent 25 minutes ago is failed and its work
                    // cancelled, while one sent 15 minutes ago is left for a later run. A stuck
                    // text message is failed at any age.
                    if ("text".equals(message.type) || (upload &&
                            message.sentTimestamp < expired)) {
                        notifyFailedMessage(message);
                        if (upload) {
                            WorkManager.getInstance(App.getInstance()).cancelUniqueWork(message.uid);
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes the message row and its last-message row outright, on the background executor.
     */
    public void removeMessage(String msgId) {
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                App.getInstance().roomDb.getPwEventDao().deleteByMessageId(msgId);
                App.getInstance().roomDb.getFileDao().deleteMessage(msgId);

            }
        });
    }

    /**
     * Posts a seen acknowledgement for the given message directly on the caller's thread.
     */
    public void postSeen(String sessionId, String msgId, long timestamp, boolean calculate) {
        PwEvents.SendSeen sendSeen = new PwEvents.SendSeen(sessionId, msgId, timestamp, calculate);
        EventBus.getDefault().post(sendSeen);
    }

    /**
     * Like postSeen, but reads the session's stored last message on the background executor first.
     */
    public void sendSeen(String sessionId, boolean sendDB) {
        App.getInstance().getExecutors().background().execute(() -> postSeenEvent(sessionId, sendDB));
    }

    /**
     * Only posts a request to mark the session unread; nothing is written locally here.
     */
    public void markSessionUnread(String sessionId) {
        PwEvents.MarkSessionAsUnread markSessionAsUnread = new PwEvents.MarkSessionAsUnread();
        markSessionAsUnread.sessionId = sessionId;
        EventBus.getDefault().post(markSessionAsUnread);
    }

    /**
     * Allows at most one request per session within 2000 ms of the last allowed one, and a refused
     * request does not update the stored time. Example: allowed at 10 000, a request at 11 500 is
     * refused because 12 000 is still later, and one at 12 100 is allowed and stored. A stored
     * time of 0 or less never blocks.
     */
    public boolean allowRequest(String sessionId) {
        Long sessionRequestTime = throttleTimes.get(sessionId);
        if (sessionRequestTime != null && sessionRequestTime > 0 &&
                sessionRequestTime + 2000 > System.currentTimeMillis()) {
            return false;
        }

        throttleTimes.put(sessionId, System.currentTimeMillis());

        return true;
    }

    /**
     * Writes the marked-unread flag on the background executor.
     */
    public void setSessionFlag(String sessionId, boolean val) {
        App.getInstance().getExecutors().background().execute(() -> applySessionFlag(sessionId, val));
    }

    /**
     * Stores the time the session was pinned at on its chat; 0 unpins it.
     */
    public void setSessionPinnedAt(String sessionId, long pinnedAt) {
        App.getInstance().getExecutors().background().execute(() -> App.getInstance().roomDb.getChatDao().setPinnedTimestamp(sessionId, pinnedAt));
    }

    /**
     * Counts the chat's unread messages again and stores the count on the chat.
     */
    private static void refreshUnreadCount(Chat chat) {
        // The count is read again from the message table, so it replaces any value that was
        // adjusted step by step.
        chat.unreadCount = App.getInstance().roomDb.getPwEventDao().countUnread(chat.id);
        App.getInstance().roomDb.getChatDao().setUnreadCount(chat.id, chat.unreadCount);
    }

    /**
     * Forgets every session's last request time, so every session may request again at once.
     */
    public void clearThrottles() {
        throttleTimes.clear();
    }
}
