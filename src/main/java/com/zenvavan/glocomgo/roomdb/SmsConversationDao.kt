/*
 * Runs Room queries over sms_conversations, often left-joined to app_phone_numbers on both smsc
 * and number to add userId and notes. Room fills the result classes by column name, so the
 * camelCase aliases serve SmsConversationWithLastMessage and the snake_case ones serve
 * ConversationWithExtension; renaming either side breaks the mapping. A read_status of 1 is what
 * the unread counts here add up.
 */
package com.zenvavan.glocomgo.roomdb

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.chat.PhoneNumber
import app.chat.SmsConversationWithLastMessage
import app.chat.SmsMessage
import com.zenvavan.glocomgo.App
import app.sms.ConversationWithExtension

@Dao
interface SmsConversationDao {
    @Query("DELETE from sms_conversations")
    fun deleteAll()

    @Insert
    fun insertConversation(smsConversation: PhoneNumber): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplaceConversation(smsConversation: PhoneNumber): Long

    /**
     * Pages through all conversations, newest last_msg_sent_ts first; GROUP BY smsc, number
     * collapses repeats from several matching app_phone_numbers rows into one row each.
     */
    @Transaction
    @Query("""
        SELECT  
            actv.smsc as smsc,
            actv.conversation_id as conversationId,
            actv.number as number,
            actv.status as status,
            actv.read_status as readStatus,
            actv.last_msg_sent_ts as lastMessageSentTimestamp,
            actv.last_message_id as lastMessageId,
            pn.userId as userId,
            pn.notes as notes
        FROM sms_conversations actv
            LEFT JOIN app_phone_numbers pn ON (actv.smsc = pn.smsc AND actv.number = pn.number)
        GROUP BY actv.smsc, actv.number
        ORDER BY actv.last_msg_sent_ts DESC
    """)
    fun getAllPaged(): DataSource.Factory<Int, SmsConversationWithLastMessage>

    /**
     * Matches the argument against either smsc or number; with several matches, LIMIT 1 without
     * ORDER BY picks an unspecified one, and userId and notes are not selected.
     */
    @Transaction
    @Query( """
        SELECT
            smsc as smsc,
            actv.conversation_id as conversationId,
            actv.number as number,            
            actv.last_msg_sent_ts as lastMessageSentTimestamp,
            actv.last_message_id as lastMessageId,
            actv.status as status,
            actv.read_status as readStatus
        FROM sms_conversations actv 
        WHERE actv.smsc = :number OR actv.number = :number
        LIMIT 1
    """)
    fun findContact(number: String): SmsConversationWithLastMessage?

    @Transaction
    @Query("""
        SELECT
            actv.smsc as smsc,
            actv.conversation_id as conversationId,
            actv.number as number,
            actv.status as status,
            actv.read_status as readStatus,
            actv.last_msg_sent_ts as lastMessageSentTimestamp,
            actv.last_message_id as lastMessageId,
            pn.userId as userId,
            pn.notes as notes
        FROM sms_messages sm
            INNER JOIN sms_conversations actv ON (sm.conversation_id = actv.conversation_id)
            LEFT JOIN app_phone_numbers pn ON (actv.smsc = pn.smsc AND actv.number = pn.number)
        WHERE sm.number=:number
        GROUP BY actv.smsc, actv.number
    """)
    /**
     * Starts from messages with this number and follows their conversation_id to conversations, so
     * a conversation appears only if it holds such a message, and then only once per smsc and
     * number.
     */
    fun getPagedMessages(number: String): DataSource.Factory<Int, SmsConversationWithLastMessage>


    /**
     * SUM over an empty table is NULL, so observers can receive null rather than 0.
     */
    @Query("SELECT sum(read_status) from sms_conversations")
    fun getUnreadCount(): LiveData<Int>

    @Query("UPDATE sms_conversations SET status=:status WHERE conversation_id=:conversationId")
    fun updateStatus(conversationId: Int, status: Int): Int

    @Query("SELECT * from sms_conversations where number=:number limit 1")
    fun findConversationByNumber(number: String): PhoneNumber?

    @Update
    fun updateConversation(smsConversation: PhoneNumber)

    @Query("DELETE FROM sms_conversations WHERE conversation_id=:id")
    fun deleteConversation(id: Int)

    @Transaction
    @Query("""
        SELECT 
            actv.smsc as smsc,
            actv.conversation_id as conversation_id,
            actv.number as number,
            actv.status as status,
            actv.read_status as read_status,
            actv.last_msg_sent_ts as last_msg_sent_ts,
            actv.last_message_id as last_message_id,
            pn.userId as userId,
            pn.notes as notes
        FROM sms_conversations actv 
            LEFT JOIN app_phone_numbers pn ON (actv.smsc = pn.smsc AND actv.number = pn.number) 
        WHERE actv.number=:number OR pn.userId=:number 
        limit 1""")
    fun observeConversation(number: String): LiveData<ConversationWithExtension>

    /**
     * Counts messages with read_status 1 in conversations whose number matches; several
     * conversations with the same number all contribute.
     */
    @Query("SELECT count(smm.id) from sms_conversations smc INNER JOIN sms_messages smm ON (smc.conversation_id = smm.conversation_id AND smm.read_status = 1) WHERE smc.number = :number")
    fun countByNumber(number: String): Int

    /**
     * Loads the conversation's last message by lastMessageId, if any, and calls updateStatus only
     * when there is none or msg was sent later, e.g. 900 against 800 updates but 800 against 900
     * does not.
     */
    fun updateLastMessage(msg: SmsMessage, smsConversation: PhoneNumber) {
        val lastMessage = smsConversation.lastMessageId?.let {
            App.roomDb.logDao.findById(it)
        }

        if (lastMessage == null || msg.sentTimestamp > lastMessage.sentTimestamp) {
            updateStatus(smsConversation.userId, msg.conversationId)
        }
    }
}
