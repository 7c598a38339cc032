package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;

import app.chat.SmsMessage;
import app.room.statement.f_2;
import app.room.statement.g_2;
import app.room.statement.h_2;
import app.room.statement.l_2;
import app.room.statement.m_2;
import app.db.k_2;
import app.sms.SmsMessageWithSlide;

import ij.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for the sms_message table, the sms_mms_slide_view view and the sms_message_fts
 * index. Every write here runs in its own transaction, and every cursor is closed in a finally
 * block.
 */
public final class SmsMessageDaoImpl implements SmsMessageDao {
    private final RoomDatabase database;
    private final h_2<SmsMessage> insertOrReplaceAdapter;
    private final m_2 markReadBeforeStatement;
    private final m_2 markAllReadStatement;
    private final m_2 updateStatusStatement;
    private final m_2 updateStatusAndServerIdStatement;
    private final m_2 updateStatusByServerIdStatement;
    private final m_2 markDeliveredStatement;
    private final m_2 markSentStatement;
    private final m_2 deleteByNumberStatement;
    private final m_2 deleteAllStatement;

    /**
     * Each statement is built once here and reused by the methods below. Its SQL text is fixed at
     * construction.
     */
    public SmsMessageDaoImpl(RoomDatabase database) {
        this.database = database;
        new h_2<SmsMessage>(database) {
            @Override
            public String d() {
                return "INSERT OR IGNORE INTO `sms_message` (`server_id`,`number`,`status`,`message`,`sent_timestamp`,`delivery_timestamp`,`read`,`type`,`_id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void g(k_2 statement, SmsMessage entity) {
                if (entity.getServerId() == null) {
                    statement.r0(1);
                } else {
                    statement.O(1, entity.getServerId().intValue());
                }
                if (entity.getNumber() == null) {
                    statement.r0(2);
                } else {
                    statement.r(2, entity.getNumber());
                }
                statement.O(3, entity.getStatus());
                if (entity.getMessage() == null) {
                    statement.r0(4);
                } else {
                    statement.r(4, entity.getMessage());
                }
                statement.O(5, entity.getSentTimestamp());
                if (entity.getDeliveryTimestamp() == null) {
                    statement.r0(6);
                } else {
                    statement.O(6, entity.getDeliveryTimestamp());
                }
                statement.O(7, entity.isRead() ? 1L : 0L);
                statement.O(8, entity.getType());
                statement.O(9, entity.getConversationId());
            }
        };
        // With INSERT OR REPLACE, a row that collides on a unique or primary key is deleted and
        // the new row written in its place. No conflict error reaches the caller.
        this.insertOrReplaceAdapter = new h_2<SmsMessage>(database) {
            @Override
            public String d() {
                // nullif(?, 0) turns an _id of 0 into SQL NULL, so an entity without an assigned
                // id is never written under a real key of 0.
                return "INSERT OR REPLACE INTO `sms_message` (`server_id`,`number`,`status`,`message`,`sent_timestamp`,`delivery_timestamp`,`read`,`type`,`_id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void g(k_2 statement, SmsMessage entity) {
                // Indexes 1 to 9 must follow the column order in the SQL above. Changing one side
                // without the other writes values into the wrong columns.
                if (entity.getServerId() == null) {
                    statement.r0(1);
                } else {
                    statement.O(1, entity.getServerId().intValue());
                }
                if (entity.getNumber() == null) {
                    statement.r0(2);
                } else {
                    statement.r(2, entity.getNumber());
                }
                statement.O(3, entity.getStatus());
                if (entity.getMessage() == null) {
                    statement.r0(4);
                } else {
                    statement.r(4, entity.getMessage());
                }
                statement.O(5, entity.getSentTimestamp());
                if (entity.getDeliveryTimestamp() == null) {
                    statement.r0(6);
                } else {
                    statement.O(6, entity.getDeliveryTimestamp());
                }
                // read is stored as 1 or 0; every reader maps any non-zero value back to true.
                statement.O(7, entity.isRead() ? 1L : 0L);
                statement.O(8, entity.getType());
                // The conversation id is the _id key of the row, and goes through the nullif
                // above.
                statement.O(9, entity.getConversationId());
            }
        };
        new g_2<SmsMessage>(database) {
            @Override
            public String d() {
                return "UPDATE OR ABORT `sms_message` SET `server_id` = ?,`number` = ?,`status` = ?,`message` = ?,`sent_timestamp` = ?,`delivery_timestamp` = ?,`read` = ?,`type` = ?,`_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void g(k_2 statement, SmsMessage entity) {
                if (entity.getServerId() == null) {
                    statement.r0(1);
                } else {
                    statement.O(1, entity.getServerId().intValue());
                }
                if (entity.getNumber() == null) {
                    statement.r0(2);
                } else {
                    statement.r(2, entity.getNumber());
                }
                statement.O(3, entity.getStatus());
                if (entity.getMessage() == null) {
                    statement.r0(4);
                } else {
                    statement.r(4, entity.getMessage());
                }
                statement.O(5, entity.getSentTimestamp());
                if (entity.getDeliveryTimestamp() == null) {
                    statement.r0(6);
                } else {
                    statement.O(6, entity.getDeliveryTimestamp());
                }
                statement.O(7, entity.isRead() ? 1L : 0L);
                statement.O(8, entity.getType());
                statement.O(9, entity.getConversationId());
                statement.O(10, entity.getConversationId());
            }
        };
        this.markReadBeforeStatement = new m_2(database) {
            @Override
            public String d() {
                return "UPDATE sms_message SET read = 1 WHERE number = ? AND read = 0 AND sent_timestamp <= ?";
            }
        };
        this.markAllReadStatement = new m_2(database) {
            @Override
            public String d() {
                return "UPDATE sms_message SET read = 1 WHERE number = ? AND read = 0";
            }
        };
        this.updateStatusStatement = new m_2(database) {
            @Override
            public String d() {
                return "UPDATE sms_message SET status = ? WHERE _id = ?";
            }
        };
        this.updateStatusAndServerIdStatement = new m_2(database) {
            @Override
            public String d() {
                return "UPDATE sms_message SET status = ?, server_id = ? WHERE _id = ?";
            }
        };
        this.updateStatusByServerIdStatement = new m_2(database) {
            @Override
            public String d() {
                return "UPDATE sms_message SET status = ? WHERE server_id = ?";
            }
        };
        this.markDeliveredStatement = new m_2(database) {
            @Override
            public String d() {
                return "UPDATE sms_message SET status = 3, delivery_timestamp = ? WHERE server_id = ?";
            }
        };
        this.markSentStatement = new m_2(database) {
            @Override
            public String d() {
                return "UPDATE sms_message SET status = 0, sent_timestamp = ? WHERE _id = ?";
            }
        };
        this.deleteByNumberStatement = new m_2(database) {
            @Override
            public String d() {
                return "DELETE FROM sms_message WHERE number = ?";
            }
        };
        this.deleteAllStatement = new m_2(database) {
            @Override
            public String d() {
                return "DELETE FROM sms_message";
            }
        };
    }

    /**
     * Every column maps to an int, long, boolean or String, so no type converters are listed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void clearMessages() {
        // Blocking access. Room rejects it when called from a coroutine context inherited from a
        // suspending transaction rather than from inside that transaction.
        this.database.assertNotSuspendingTransaction();
        k_2 statement = this.deleteAllStatement.a();
        // If execution throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // delete back.
        this.database.beginTransaction();
        try {
            statement.v();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.f(statement);
        }
    }

    @Override
    public long insertMessage(SmsMessage messages) {
        this.database.assertNotSuspendingTransaction();
        // Only the REPLACE statement is used for single inserts, so an existing row with the same
        // key is overwritten rather than kept.
        this.database.beginTransaction();
        try {
            long insertAndReturnId = this.insertOrReplaceAdapter.j(messages);
            this.database.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<SmsMessage> getAllMessages() {
        // Only status 0 rows that carry text are selected, oldest sent_timestamp first. Rows with
        // a null message are left out even when their status is 0.
        final l_2 _statement = l_2.l("SELECT * FROM sms_message WHERE status = 0 AND message IS NOT NULL ORDER BY sent_timestamp ASC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
            int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
            int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
            int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
            int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
            int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
            int _cursorIndexOf_id = i5.b_2.e(_cursor, "_id");
            List<SmsMessage> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Nullable columns go through isNull. status, sent_timestamp, read, type and _id
                // are read directly, so those columns are expected to hold values.
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                // Any non-zero value maps to true, matching the 1/0 written on insert.
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                SmsMessage _item = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                // The constructor takes no id, so the conversation id is set afterwards from the
                // _id column.
                _item.setConversationId(_cursor.getInt(_cursorIndexOf_id));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public int countUnread(String number) {
        // Delegates to the interface's default logic without opening a transaction here.
        return SmsMessageDao.DefaultImpls.countUnread(this, number);
    }

    @Override
    public void markReadUntil(String number, long timestamp) {
        // Marks unread rows for number as read when sent_timestamp is at or before timestamp. The
        // bound is inclusive: with timestamp 1000, rows sent at 999 and 1000 are marked, and a row
        // sent at 1001 is not.
        this.database.assertNotSuspendingTransaction();
        k_2 statement = this.markReadBeforeStatement.a();
        if (number == null) {
            statement.r0(1);
        } else {
            statement.r(1, number);
        }
        statement.O(2, timestamp);
        this.database.beginTransaction();
        try {
            statement.v();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markReadBeforeStatement.f(statement);
        }
    }

    @Override
    public void markAllReadByNumber(String number) {
        // Like markReadUntil without the time bound: every unread row for this number becomes
        // read.
        this.database.assertNotSuspendingTransaction();
        k_2 statement = this.markAllReadStatement.a();
        if (number == null) {
            statement.r0(1);
        } else {
            statement.r(1, number);
        }
        this.database.beginTransaction();
        try {
            statement.v();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markAllReadStatement.f(statement);
        }
    }

    @Override
    public int countUnreadById(int conversationId, int status) {
        this.database.assertNotSuspendingTransaction();
        // Writes the status argument into the row whose _id equals conversationId. Nothing is read
        // or counted; the returned int comes from executing that UPDATE.
        k_2 statement = this.updateStatusStatement.a();
        statement.O(1, status);
        statement.O(2, conversationId);
        this.database.beginTransaction();
        try {
            int _result = statement.v();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateStatusStatement.f(statement);
        }
    }

    @Override
    public int updateReadStatus(int conversationId, Integer serverId, int status) {
        // Sets status and server_id together for the row whose _id is conversationId. The read
        // column is not changed.
        this.database.assertNotSuspendingTransaction();
        k_2 statement = this.updateStatusAndServerIdStatement.a();
        statement.O(1, status);
        if (serverId == null) {
            statement.r0(2);
        } else {
            statement.O(2, serverId.intValue());
        }
        statement.O(3, conversationId);
        this.database.beginTransaction();
        try {
            int _result = statement.v();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateStatusAndServerIdStatement.f(statement);
        }
    }

    @Override
    public int updateMessageStatus(Integer serverId, int status) {
        this.database.assertNotSuspendingTransaction();
        // Matched by server_id, so every row carrying that server_id gets the new status.
        k_2 statement = this.updateStatusByServerIdStatement.a();
        statement.O(1, status);
        if (serverId == null) {
            statement.r0(2);
        } else {
            statement.O(2, serverId.intValue());
        }
        this.database.beginTransaction();
        try {
            int _result = statement.v();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateStatusByServerIdStatement.f(statement);
        }
    }

    @Override
    public int countByIdAndStatus(int conversationId, int sentTimestamp) {
        this.database.assertNotSuspendingTransaction();
        // Writes status 3 and puts the second argument into delivery_timestamp. That argument is
        // an int widened to long. The first argument is matched against server_id, not _id, so
        // every row sharing that server_id changes.
        k_2 statement = this.markDeliveredStatement.a();
        statement.O(1, sentTimestamp);
        statement.O(2, conversationId);
        this.database.beginTransaction();
        try {
            int _result = statement.v();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.markDeliveredStatement.f(statement);
        }
    }

    @Override
    public void markRead(int conversationId, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        // Sets status to 0 and overwrites sent_timestamp for the row whose _id is conversationId.
        // The read column is left as it was.
        k_2 statement = this.markSentStatement.a();
        statement.O(1, timestamp);
        statement.O(2, conversationId);
        this.database.beginTransaction();
        try {
            statement.v();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markSentStatement.f(statement);
        }
    }

    @Override
    public void deleteByNumber(String number) {
        // Removes every message row for this number in one statement, committed only if it runs
        // without throwing.
        this.database.assertNotSuspendingTransaction();
        k_2 statement = this.deleteByNumberStatement.a();
        if (number == null) {
            statement.r0(1);
        } else {
            statement.r(1, number);
        }
        this.database.beginTransaction();
        try {
            statement.v();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByNumberStatement.f(statement);
        }
    }

    @Override
    public SmsMessage findById(int conversationId) {
        // Returns null when no row has this _id; only the first row is mapped.
        final l_2 _statement = l_2.l("SELECT * FROM sms_message WHERE _id = ?", 1);
        _statement.O(1, conversationId);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
            int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
            int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
            int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
            int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
            int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
            int _cursorIndexOf_id = i5.b_2.e(_cursor, "_id");
            SmsMessage _result = null;
            if (_cursor.moveToFirst()) {
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                _result.setConversationId(_cursor.getInt(_cursorIndexOf_id));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public SmsMessage findByIdAlt(int serverId) {
        // Matches server_id, not _id. If several rows share it, whichever row SQLite returns first
        // is mapped, and the order is undefined because there is no ORDER BY.
        final l_2 _statement = l_2.l("SELECT * FROM sms_message WHERE server_id = ?", 1);
        _statement.O(1, serverId);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
            int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
            int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
            int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
            int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
            int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
            int _cursorIndexOf_id = i5.b_2.e(_cursor, "_id");
            SmsMessage _result = null;
            if (_cursor.moveToFirst()) {
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                _result.setConversationId(_cursor.getInt(_cursorIndexOf_id));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public SmsMessage findLatestByNumber(String limit) {
        // Ascending order with LIMIT 1 picks the oldest unread status -1 row for this number, not
        // the newest. The parameter named limit is the number being matched, not a row limit.
        final l_2 _statement = l_2.l("SELECT * FROM sms_message WHERE number = ? AND status = -1 AND read != 1 ORDER BY sent_timestamp ASC LIMIT 1", 1);
        if (limit == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, limit);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
            int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
            int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
            int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
            int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
            int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
            int _cursorIndexOf_id = i5.b_2.e(_cursor, "_id");
            SmsMessage _result = null;
            if (_cursor.moveToFirst()) {
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                _result.setConversationId(_cursor.getInt(_cursorIndexOf_id));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public SmsMessage findLatestReadAfter(String number, long timestamp) {
        // Returns the newest read row with status -1 sent strictly after timestamp, or null when
        // there is none.
        final l_2 _statement = l_2.l("SELECT * FROM sms_message WHERE number = ? AND status = -1 AND read = 1 AND sent_timestamp > ? ORDER BY sent_timestamp DESC LIMIT 1", 2);
        if (number == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, number);
        }
        _statement.O(2, timestamp);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
            int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
            int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
            int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
            int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
            int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
            int _cursorIndexOf_id = i5.b_2.e(_cursor, "_id");
            SmsMessage _result = null;
            if (_cursor.moveToFirst()) {
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                _result.setConversationId(_cursor.getInt(_cursorIndexOf_id));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public int getLatestId(String conversationId) {
        // Same filter and order as findLatestByNumber, but only the _id of that oldest unread
        // status -1 row is read. The argument is compared with the number column, not with _id.
        final l_2 _statement = l_2.l("SELECT _id FROM sms_message WHERE number = ? AND status = -1 AND read != 1 ORDER BY sent_timestamp ASC LIMIT 1", 1);
        if (conversationId == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, conversationId);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _result = 0;
            if (_cursor.moveToFirst()) {
                // The method returns a primitive, so 0 stands for no matching row.
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public int countByNumber(String number) {
        // The LEFT JOIN makes COUNT(*) count one row per slide, plus one for each message with no
        // slide. Example: a message with 3 slides adds 3, and a message with none adds 1, giving
        // 4.
        final l_2 _statement = l_2.l("SELECT COUNT(*) FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id WHERE msg.number = ?", 1);
        if (number == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, number);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _result = 0;
            if (_cursor.moveToFirst()) {
                // COUNT(*) always yields one row, even when nothing matches, so the value read is
                // then 0.
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public int countSinceTimestamp(String number, long timestamp) {
        // Only rows strictly older than timestamp are counted (sent_timestamp < ?). The slide join
        // inflates the count the same way as in countByNumber.
        final l_2 _statement = l_2.l("SELECT COUNT(*) FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id WHERE msg.number = ? AND msg.sent_timestamp < ? ", 2);
        if (number == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, number);
        }
        _statement.O(2, timestamp);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _result = 0;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public Object countSinceTimestampSuspend(String number, long timestamp, d_2<? super Integer> $completion) {
        // Same count as countSinceTimestamp; the extra whitespace in the SQL does not change the
        // result.
        final l_2 _statement = l_2.l("SELECT COUNT(*) FROM sms_message msg  LEFT JOIN mms_slide s ON msg._id = s.msg_id  WHERE msg.number = ? AND msg.sent_timestamp < ? ", 2);
        if (number == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, number);
        }
        _statement.O(2, timestamp);
        CancellationSignal _cancellationSignal = i5.c_2.a();
        return f_2.b(this.database, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor _cursor = i5.c_2.c(SmsMessageDaoImpl.this.database, _statement, false, null);
                try {
                    // null when the count column itself is NULL
                    Integer _result = null;
                    if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                        _result = Integer.valueOf(_cursor.getInt(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.I();
                }
            }
        }, $completion);
    }

    @Override
    public b5.d_2.a_2<Integer, SmsMessageWithSlide> getPagedByNumber(String number) {
        // There is no ORDER BY, so rows come back in whatever order the view yields.
        final l_2 _statement = l_2.l("SELECT * FROM sms_mms_slide_view WHERE number = ?", 1);
        if (number == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, number);
        }
        return new b5.d_2.a_2<Integer, SmsMessageWithSlide>() {
            @Override
            public h5.a_2<SmsMessageWithSlide> a() {
                return new h5.a_2<SmsMessageWithSlide>(SmsMessageDaoImpl.this.database, _statement, false, true, "sms_mms_slide_view") {
                    @Override
                    protected List<SmsMessageWithSlide> p(Cursor _cursor) {
                        int _cursorIndexOfId = i5.b_2.e(_cursor, "_id");
                        int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
                        int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
                        int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
                        int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
                        int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
                        int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
                        int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
                        int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
                        int _cursorIndexOfSId = i5.b_2.e(_cursor, "s_id");
                        int _cursorIndexOfSType = i5.b_2.e(_cursor, "s_type");
                        int _cursorIndexOfSContent = i5.b_2.e(_cursor, "s_content");
                        int _cursorIndexOfSFileTransferStatus = i5.b_2.e(_cursor, "s_file_transfer_status");
                        int _cursorIndexOfSIsDeleted = i5.b_2.e(_cursor, "s_is_deleted");
                        int _cursorIndexOfSLocalFilePath = i5.b_2.e(_cursor, "s_local_file_path");
                        int _cursorIndexOfSContentType = i5.b_2.e(_cursor, "s_content_type");
                        int _cursorIndexOfSFileName = i5.b_2.e(_cursor, "s_file_name");
                        int _cursorIndexOfSFileSize = i5.b_2.e(_cursor, "s_file_size");
                        List<SmsMessageWithSlide> _result = new ArrayList<>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            int _tmpId = _cursor.getInt(_cursorIndexOfId);
                            Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                            String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                            int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                            String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                            long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                            Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                            boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                            int _tmpType = _cursor.getInt(_cursorIndexOfType);
                            // All slide columns are nullable. A message with no slide data maps
                            // with every slide field null.
                            Integer _tmpSId = _cursor.isNull(_cursorIndexOfSId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSId));
                            Integer _tmpSType = _cursor.isNull(_cursorIndexOfSType) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSType));
                            String _tmpSContent = _cursor.isNull(_cursorIndexOfSContent) ? null : _cursor.getString(_cursorIndexOfSContent);
                            Integer _tmpSFileTransferStatus = _cursor.isNull(_cursorIndexOfSFileTransferStatus) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSFileTransferStatus));
                            Integer _tmpSIsDeleted = _cursor.isNull(_cursorIndexOfSIsDeleted) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSIsDeleted));
                            String _tmpSLocalFilePath = _cursor.isNull(_cursorIndexOfSLocalFilePath) ? null : _cursor.getString(_cursorIndexOfSLocalFilePath);
                            String _tmpSContentType = _cursor.isNull(_cursorIndexOfSContentType) ? null : _cursor.getString(_cursorIndexOfSContentType);
                            String _tmpSFileName = _cursor.isNull(_cursorIndexOfSFileName) ? null : _cursor.getString(_cursorIndexOfSFileName);
                            Long _tmpSFileSize = _cursor.isNull(_cursorIndexOfSFileSize) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfSFileSize));
                            SmsMessageWithSlide _item = new SmsMessageWithSlide(_tmpId, _tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType, _tmpSId, _tmpSType, _tmpSContent, _tmpSFileTransferStatus, _tmpSIsDeleted, _tmpSLocalFilePath, _tmpSContentType, _tmpSFileName, _tmpSFileSize);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    public List<SmsMessageWithSlide> getContactMessages(long sentTimestamp) {
        // Selects status 0 rows sent strictly before sentTimestamp, across all numbers. With no
        // ORDER BY, the order of the list is not defined.
        final l_2 _statement = l_2.l("SELECT * FROM sms_mms_slide_view WHERE (status = 0 AND sent_timestamp < ?)", 1);
        _statement.O(1, sentTimestamp);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = i5.c_2.c(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = i5.b_2.e(_cursor, "_id");
            int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
            int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
            int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
            int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
            int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
            int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
            int _cursorIndexOfSId = i5.b_2.e(_cursor, "s_id");
            int _cursorIndexOfSType = i5.b_2.e(_cursor, "s_type");
            int _cursorIndexOfSContent = i5.b_2.e(_cursor, "s_content");
            int _cursorIndexOfSFileTransferStatus = i5.b_2.e(_cursor, "s_file_transfer_status");
            int _cursorIndexOfSIsDeleted = i5.b_2.e(_cursor, "s_is_deleted");
            int _cursorIndexOfSLocalFilePath = i5.b_2.e(_cursor, "s_local_file_path");
            int _cursorIndexOfSContentType = i5.b_2.e(_cursor, "s_content_type");
            int _cursorIndexOfSFileName = i5.b_2.e(_cursor, "s_file_name");
            int _cursorIndexOfSFileSize = i5.b_2.e(_cursor, "s_file_size");
            List<SmsMessageWithSlide> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                int _tmpId = _cursor.getInt(_cursorIndexOfId);
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                Integer _tmpSId = _cursor.isNull(_cursorIndexOfSId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSId));
                Integer _tmpSType = _cursor.isNull(_cursorIndexOfSType) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSType));
                String _tmpSContent = _cursor.isNull(_cursorIndexOfSContent) ? null : _cursor.getString(_cursorIndexOfSContent);
                Integer _tmpSFileTransferStatus = _cursor.isNull(_cursorIndexOfSFileTransferStatus) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSFileTransferStatus));
                Integer _tmpSIsDeleted = _cursor.isNull(_cursorIndexOfSIsDeleted) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSIsDeleted));
                String _tmpSLocalFilePath = _cursor.isNull(_cursorIndexOfSLocalFilePath) ? null : _cursor.getString(_cursorIndexOfSLocalFilePath);
                String _tmpSContentType = _cursor.isNull(_cursorIndexOfSContentType) ? null : _cursor.getString(_cursorIndexOfSContentType);
                String _tmpSFileName = _cursor.isNull(_cursorIndexOfSFileName) ? null : _cursor.getString(_cursorIndexOfSFileName);
                Long _tmpSFileSize = _cursor.isNull(_cursorIndexOfSFileSize) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfSFileSize));
                SmsMessageWithSlide _item = new SmsMessageWithSlide(_tmpId, _tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType, _tmpSId, _tmpSType, _tmpSContent, _tmpSFileTransferStatus, _tmpSIsDeleted, _tmpSLocalFilePath, _tmpSContentType, _tmpSFileName, _tmpSFileSize);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.I();
        }
    }

    @Override
    public Object insertMessages(String increment, d_2<? super List<Long>> $completion) {
        // This is a full-text MATCH over sms_message_fts, joined back to sms_message through rowid
        // = _id. The argument is the MATCH expression, so full-text query syntax in it is
        // interpreted rather than matched literally. Results come newest first, and _id descending
        // breaks ties on equal sent_timestamp.
        final l_2 _statement = l_2.l("SELECT sms_message._id FROM sms_message_fts JOIN sms_message ON sms_message._id = sms_message_fts.rowid WHERE sms_message_fts MATCH ? ORDER BY sms_message.sent_timestamp DESC, sms_message._id DESC", 1);
        if (increment == null) {
            _statement.r0(1);
        } else {
            _statement.r(1, increment);
        }
        CancellationSignal _cancellationSignal = i5.c_2.a();
        return f_2.b(this.database, false, _cancellationSignal, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                Cursor _cursor = i5.c_2.c(SmsMessageDaoImpl.this.database, _statement, false, null);
                try {
                    List<Long> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        Long _item = _cursor.isNull(0) ? null : Long.valueOf(_cursor.getLong(0));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.I();
                }
            }
        }, $completion);
    }

    /**
     * Suspend form of findById. It gives the same null result when no row has this _id.
     */
    @Override
    public Object findByIdSuspend(int conversationId, d_2<? super SmsMessage> $completion) {
        final l_2 _statement = l_2.l("SELECT * FROM sms_message WHERE _id = ?", 1);
        _statement.O(1, conversationId);
        CancellationSignal _cancellationSignal = i5.c_2.a();
        return f_2.b(this.database, false, _cancellationSignal, new Callable<SmsMessage>() {
            @Override
            public SmsMessage call() throws Exception {
                Cursor _cursor = i5.c_2.c(SmsMessageDaoImpl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfServerId = i5.b_2.e(_cursor, "server_id");
                    int _cursorIndexOfNumber = i5.b_2.e(_cursor, "number");
                    int _cursorIndexOfStatus = i5.b_2.e(_cursor, "status");
                    int _cursorIndexOfMessage = i5.b_2.e(_cursor, "message");
                    int _cursorIndexOfSentTimestamp = i5.b_2.e(_cursor, "sent_timestamp");
                    int _cursorIndexOfDeliveryTimestamp = i5.b_2.e(_cursor, "delivery_timestamp");
                    int _cursorIndexOfRead = i5.b_2.e(_cursor, "read");
                    int _cursorIndexOfType = i5.b_2.e(_cursor, "type");
                    int _cursorIndexOf_id = i5.b_2.e(_cursor, "_id");
                    SmsMessage _result = null;
                    if (_cursor.moveToFirst()) {
                        Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                        String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                        int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                        long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                        Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                        boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                        int _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _result = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                        _result.setConversationId(_cursor.getInt(_cursorIndexOf_id));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.I();
                }
            }
        }, $completion);
    }

    /**
     * The interface's default logic runs inside one transaction. Whatever it reads and writes
     * commits together, or rolls back if it throws.
     */
    @Override
    public boolean updateIfChanged(int conversationId, Integer serverId, int status) {
        this.database.beginTransaction();
        try {
            // setTransactionSuccessful is reached only if the default logic returns normally.
            boolean updateIfChanged = SmsMessageDao.DefaultImpls.updateIfChanged(this, conversationId, serverId, status);
            this.database.setTransactionSuccessful();
            return updateIfChanged;
        } finally {
            this.database.endTransaction();
        }
    }
}
