/*
 * Gives Room access to sms_messages: inserts, lookups, paged and contact-joined reads, read-status
 * and timestamp updates, and deletes, keyed mostly by number or id. The unread counts look for
 * read_status 1, marking read writes 0, and the since-timestamp counts include only type 1 or 2.
 * The two @Transaction default methods chain simpler queries, so their reads and writes run as one
 * unit.
 */
package com.zenvavan.glocomgo.roomdb

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import app.chat.SmsMessage
import app.sms.SmsMessageWithSlide

@Dao
interface SmsMessageDao {
    @Insert
    fun insertMessage(smsMessage: SmsMessage): Long

    @Query("SELECT id FROM sms_messages WHERE number=:number")
    suspend fun findIdsByNumber(number: String): List<Long>


    @Query("DELETE FROM sms_messages")
    fun clearMessages()

    @Transaction
    @Query("SELECT * FROM sms_messages WHERE smsc=:number")
    fun getPagedByNumber(number: String): DataSource.Factory<Int, SmsMessageWithSlide>

    @Query("SELECT * from sms_messages")
    fun getAllMessages(): List<SmsMessage>

    @Query("SELECT * from sms_messages WHERE number=:number AND sent_ts > 0 ORDER BY sent_ts DESC LIMIT 1")
    fun findLatestByNumber(number: String): SmsMessage?

    @Query("SELECT count(*) from sms_messages WHERE number=:number AND sent_ts>:sentTimestamp AND (type = 1 OR type = 2)")
    fun countSinceTimestamp(number: String, sentTimestamp: Long): Int

    @Query("UPDATE sms_messages SET type = :status WHERE id=:id")
    fun updateMessageStatus(id: Int?, status: Int): Int

    /**
     * Returns one row per message number for the contact. The conversation's number must start
     * with a supported network prefix, and one of the contact's mobile, work or home numbers,
     * spaces removed and lowercased, must match that prefix followed by the last
     * match_string_count characters of the message number. With no matching prefix the pattern is
     * NULL, so the inner join drops the row.
     */
    @Transaction
    @Query( """
        SELECT 
            sm.id as id,
            min(sw.userId) as contact_id,
            sm.number as number,
            sm.read_status as read_status,
            sm.type as type,
            sm.text as text,
            sm.sent_ts as sent_ts,
            sm.delivered_ts as delivered_ts,
            sw.uid as uid
        from sms_messages as sm 
        INNER JOIN sms_conversations scv ON sm.number=scv.number
        LEFT JOIN supported_networks as sn on scv.number LIKE sn.prefix || '%'
        INNER JOIN androidaccountcontacts as caj on 
            LOWER(REPLACE(caj.mobile_number, ' ', '')) LIKE LOWER(REPLACE(sn.prefix, ' ', '')) || LOWER(SUBSTR(REPLACE(sm.number, ' ', ''), -caj.match_string_count, caj.match_string_count))
            OR LOWER(REPLACE(caj.work_number, ' ', '')) LIKE LOWER(REPLACE(sn.prefix, ' ', '')) || LOWER(SUBSTR(REPLACE(sm.number, ' ', ''), -caj.match_string_count, caj.match_string_count))
            OR LOWER(REPLACE(caj.home_number, ' ', '')) LIKE LOWER(REPLACE(sn.prefix, ' ', '')) || LOWER(SUBSTR(REPLACE(sm.number, ' ', ''), -caj.match_string_count, caj.match_string_count))
        LEFT JOIN slide as sw on caj.userId = sw.userId
        WHERE caj.userId = :contactId
        AND SUBSTR(REPLACE(sm.number, ' ', ''), -caj.match_string_count)=SUBSTR(REPLACE(scv.number, ' ', ''), -caj.match_string_count)
        GROUP BY sm.number
    """)
    fun getContactMessages(contactId: Long): List<SmsMessageWithSlide>

    @Query("SELECT * from sms_messages WHERE id=:id")
    fun findById(id: Int): SmsMessage?

    @Query("SELECT * from sms_messages WHERE id=:id")
    suspend fun findByIdSuspend(id: Int): SmsMessage?

    @Query("SELECT * from sms_messages WHERE id=:id")
    fun findByIdAlt(id: Int): SmsMessage?

    @Query("SELECT id from sms_messages WHERE number=:number ORDER BY sent_ts DESC LIMIT 1")
    fun getLatestId(number: String): Int

    @Query("SELECT count(id) from sms_messages WHERE id=:id AND read_status=:status LIMIT 1")
    fun countByIdAndStatus(id: Int, status: Int): Int

    @Query("DELETE from sms_messages where number =:number")
    fun deleteByNumber(number: String)

    /**
     * Deletes rows sent more than 3600000 before delivery_ts, e.g. sent 1000 and delivered 3602000
     * gives 1000 < 2000, so the row goes; a NULL delivery_ts compares against sent_ts minus
     * 3600000, which never matches.
     */
    @Query("DELETE from sms_messages where number =:number AND sent_ts < IFNULL(delivery_ts, sent_ts) - 3600000")
    fun deleteOld(number: String)

    @Query("UPDATE sms_messages SET read_status=:status WHERE id=:id AND conversation_id=:conversationId LIMIT 1")
    fun updateReadStatus(id: Int, conversationId: Int?, status: Int): Int

    @Transaction
    @Query("SELECT count(smm.id) as un from sms_messages smm WHERE id = :id AND read_status = :status LIMIT 1")
    fun countUnreadById(id: Int, status: Int): Int

    @Transaction
    @Query("SELECT count(smm.id) as un from sms_messages smm WHERE number = :number AND read_status = 1 LIMIT 1")
    fun countUnread(number: String): Int

    @Query("UPDATE sms_messages SET sent_ts = :timestamp WHERE id = :id")
    fun updateTimestamp(id: Int, timestamp: Long)

    /**
     * Returns false when the id is unknown or updateReadStatus changes no row; otherwise inserts a
     * new SmsMessage built from the stored one's fields and returns whether the insert gave a
     * positive row id.
     */
    @Transaction
    fun updateIfChanged(id: Int, conversationId: Int?, status: Int): Boolean {
        val msg = findById(id) ?: return false

        return when(updateReadStatus(id, null, status) > 0) {
            false -> false
            true -> insertMessage(
                    SmsMessage(
                        conversationId,
                        msg.number,
                        status,
                        msg.message,
                        msg.sentTimestamp,
                        msg.deliveryTimestamp,
                        msg.isRead,
                        msg.type
                    )
                ) > 0
        }


    }

    @Query("UPDATE sms_messages SET read_status = 0 WHERE number = :number AND sent_ts <= :sentTimestamp")
    fun markReadUntil(number: String, sentTimestamp: Long)

    /**
     * Despite its name, this method writes. It finds the newest message with sent_ts above 0,
     * marks every message of the number up to that time as read (read_status 0), then counts type
     * 1 or 2 messages sent after the newest one. For example, a newest message at 500 marks
     * everything up to 500 and counts those after 500; a number with no messages yields 0.
     */
    @Transaction
    fun countByNumber(number: String): Int {
        return findLatestByNumber(number)?.let { latestMsg ->
            findByNumberAndTimestamp(latestMsg.number, latestMsg.sentTimestamp)?.let { currentMsg ->
                markReadUntil(number, currentMsg.sentTimestamp)
                findLatestByNumber(number)?.let { againLatest ->
                    countSinceTimestamp(againLatest.number, againLatest.sentTimestamp)
                } ?: 0
            } ?: countSinceTimestamp(latestMsg.number, latestMsg.sentTimestamp)
        } ?: 0
    }

    /**
     * Returns the newest message at or before the timestamp; when several messages share that
     * sent_ts, which one is picked is unspecified.
     */
    @Query("SELECT * FROM sms_messages WHERE number=:number AND sent_ts<=:timestamp ORDER BY `sent_ts` DESC LIMIT 1")
    fun findByNumberAndTimestamp(number: String, timestamp: Long): SmsMessage?

    @Query("SELECT count(id) from sms_messages WHERE number=:number AND sent_ts > IFNULL(:timestamp, 0) AND type IN (1, 2) AND delivery_ts = 0")
    suspend fun countSince(number: String, timestamp: Long): Int?
}
