/*
 * Abstract Room database that hands out one DAO for each abstract accessor, and Room supplies the
 * implementation of each. Callers should pick an accessor by its return type, because the names do
 * not follow the types. For example, getPwEventDao returns ChatMessageDao, and getChatDao returns
 * ChatRepository.
 */
package com.zenvavan.glocomgo.roomdb;


import androidx.room.RoomDatabase;
import app.favorites.AttachmentDao;

import app.chat.ChatExtensionDao;
import app.chat.ChatLastMessageDao;
import app.chat.ChatLastSeenStore;
import app.chat.ChatMessageDao;
import app.chat.ChatParticipantDao;
import app.chat.ChatRepository;
import app.chat.ExtensionDao;
import app.chat.ExtensionDao2;
import app.chat.GroupChatIconStore;
import app.chat.PinnedMessageDao;
import app.attachment.SettingsDao;
import com.zenvavan.glocomgo.roomdb.SmsConversationDao;
import com.zenvavan.glocomgo.roomdb.SmsMessageDao;
import app.chat.VoicemailDao;

import app.chat.RecentDao;

import app.chat.SessionDao;

import app.chat.DuplicateDao;
import solsabex.SolsaBexDao;

public abstract class RoomDb extends RoomDatabase {
	public abstract RecentDao getSmsDao();
    /**
     * Returns the interface that CallbackPhoneNumberDaoImpl implements for the
     * callback_phone_number table.
     */
    public abstract CallbackPhoneNumberDao getCallbackPhoneNumberDao();
	public abstract SessionDao getChatMessageDao();
    /**
     * NotificationBroadcastReceiver uses this accessor for saveWithDedup and getChatBySession.
     */
    public abstract ChatRepository getChatDao();
	public abstract ChatExtensionDao getCallHistoryDao();

	public abstract ChatParticipantDao getVoicemailDao();

	public abstract GroupChatIconStore getPresenceDao();
    /**
     * NotificationBroadcastReceiver uses this accessor to look up a ChatMessage by uid and to
     * insert new ChatMessage rows.
     */
    public abstract ChatMessageDao getPwEventDao();

	public abstract ExtensionDao getExtensionsDao();
	public abstract ExtensionDao2 getRecentCallDao();

    public abstract SmsConversationDao getMeetingDao();
    public abstract SmsMessageDao getLogDao();
    public abstract PinnedMessageDao getExtensionDao();

    public abstract AttachmentDao getAttachmentDao();
	public abstract ChatLastMessageDao getFileDao();
	public abstract ChatLastSeenStore getChatSessionDao();

    public abstract SettingsDao getSettingsDao();
    public abstract SolsaBexDao getContactDao();
    public abstract DuplicateDao getServerInfoDao();
    public abstract VoicemailDao getRegistrationDao();
}
