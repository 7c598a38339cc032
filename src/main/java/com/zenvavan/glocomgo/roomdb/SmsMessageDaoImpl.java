/*
 * Reads and writes rows of the sms_message table through Room, and reads the sms_mms_slide_view
 * view and the sms_message_fts full-text table. Writes go through one insertion adapter or a fixed
 * set of SharedSQLiteStatement objects built in the constructor. Each write method acquires its
 * statement, binds arguments, runs it inside a transaction and releases the statement in a finally
 * block. The direct reads acquire a pooled RoomSQLiteQuery per call and map cursor rows into
 * SmsMessage or SmsMessageWithSlide objects, closing the cursor and releasing the query in a
 * finally block. Three methods are suspending and hand their query to CoroutinesRoom, and one
 * returns a paging factory whose data sources share a single bound query. The two methods that
 * delegate to SmsMessageDao.DefaultImpls skip the assertNotSuspendingTransaction check that the
 * other non-suspending methods make.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.paging.DataSource;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.coroutines.Continuation;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;

import app.chat.SmsMessage;
import app.sms.SmsMessageWithSlide;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every adapter and shared statement it holds is tied to the database given to the constructor, so
 * an instance works only with that database and keeps its compiled statements for reuse across
 * calls.
 */
public final class SmsMessageDaoImpl implements SmsMessageDao {
    /**
     * Source of every transaction, statement and cursor in this class; the anonymous callables and
     * paging data sources reach it through SmsMessageDaoImpl.this.
     */
    private final RoomDatabase database;
    /**
     * Used only by insertMessage; its INSERT OR REPLACE query means a clash on a primary or unique
     * key replaces the existing row instead of failing the insert.
     */
    private final EntityInsertionAdapter<SmsMessage> insertOrReplaceAdapter;
    /**
     * Sets read = 1 for one number's unread rows sent at or before a given time; markReadUntil is
     * its only caller.
     */
    private final SharedSQLiteStatement markReadBeforeStatement;
    /**
     * Sets read = 1 for all unread rows of one number with no time bound; deleteOld is its only
     * caller.
     */
    private final SharedSQLiteStatement markAllReadStatement;
    /**
     * Writes a new status to the row with a given _id; countUnreadById is its only caller.
     */
    private final SharedSQLiteStatement updateStatusStatement;
    /**
     * Writes status and server_id together to the row with a given _id; updateReadStatus is its
     * only caller.
     */
    private final SharedSQLiteStatement updateStatusAndServerIdStatement;
    /**
     * Writes a new status to every row with a given server_id; updateMessageStatus is its only
     * caller.
     */
    private final SharedSQLiteStatement updateStatusByServerIdStatement;
    /**
     * Sets status to the literal 3 and stores a delivery time on rows with a given server_id;
     * countByIdAndStatus is its only caller.
     */
    private final SharedSQLiteStatement markDeliveredStatement;
    /**
     * Sets status to the literal 0 and replaces sent_timestamp on the row with a given _id;
     * updateTimestamp is its only caller.
     */
    private final SharedSQLiteStatement markSentStatement;
    /**
     * Deletes every row of one number; deleteByNumber is its only caller.
     */
    private final SharedSQLiteStatement deleteByNumberStatement;
    /**
     * Deletes all rows of sms_message; clearMessages is its only caller.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Builds every adapter and statement wrapper up front; Room compiles each SQL string from
     * createQuery on the first acquire, so construction itself runs no SQL against the database.
     */
    public SmsMessageDaoImpl(RoomDatabase database) {
        this.database = database;
        new EntityInsertionAdapter<SmsMessage>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `sms_message` (`server_id`,`number`,`status`,`message`,`sent_timestamp`,`delivery_timestamp`,`read`,`type`,`_id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SmsMessage entity) {
                if (entity.getServerId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getServerId().intValue());
                }
                if (entity.getNumber() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getNumber());
                }
                statement.bindLong(3, entity.getStatus());
                if (entity.getMessage() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getMessage());
                }
                statement.bindLong(5, entity.getSentTimestamp());
                if (entity.getDeliveryTimestamp() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getDeliveryTimestamp());
                }
                statement.bindLong(7, entity.isRead() ? 1L : 0L);
                statement.bindLong(8, entity.getType());
                statement.bindLong(9, entity.getConversationId());
            }
        };
        // The only insertion adapter stored in a field, and the one insertMessage goes through.
        this.insertOrReplaceAdapter = new EntityInsertionAdapter<SmsMessage>(database) {
            @Override
            public String createQuery() {
                // The ninth value goes through nullif(?, 0): a conversation id of 0 reaches the
                // table as NULL, so the table's own key rule decides the stored _id, while an id
                // of 42 is written as _id 42 and replaces any existing row 42.
                return "INSERT OR REPLACE INTO `sms_message` (`server_id`,`number`,`status`,`message`,`sent_timestamp`,`delivery_timestamp`,`read`,`type`,`_id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            // Placeholders are bound in the column order listed in createQuery; each nullable
            // field binds SQL NULL when absent, and primitive fields are bound directly.
            @Override
            public void bind(SupportSQLiteStatement statement, SmsMessage entity) {
                if (entity.getServerId() == null) {
                    statement.bindNull(1);
                } else {
                    // The server id is bound through intValue and widened to long, so only 32-bit
                    // values reach the column.
                    statement.bindLong(1, entity.getServerId().intValue());
                }
                if (entity.getNumber() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getNumber());
                }
                statement.bindLong(3, entity.getStatus());
                if (entity.getMessage() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getMessage());
                }
                statement.bindLong(5, entity.getSentTimestamp());
                if (entity.getDeliveryTimestamp() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getDeliveryTimestamp());
                }
                // The boolean read flag is stored as 1 or 0; every reader in this class turns it
                // back into a boolean with != 0.
                statement.bindLong(7, entity.isRead() ? 1L : 0L);
                statement.bindLong(8, entity.getType());
                // The conversation id becomes the _id value through the nullif placeholder, so 0
                // here means no explicit key.
                statement.bindLong(9, entity.getConversationId());
            }
        };
        new EntityDeletionOrUpdateAdapter<SmsMessage>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `sms_message` SET `server_id` = ?,`number` = ?,`status` = ?,`message` = ?,`sent_timestamp` = ?,`delivery_timestamp` = ?,`read` = ?,`type` = ?,`_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SmsMessage entity) {
                if (entity.getServerId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getServerId().intValue());
                }
                if (entity.getNumber() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getNumber());
                }
                statement.bindLong(3, entity.getStatus());
                if (entity.getMessage() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getMessage());
                }
                statement.bindLong(5, entity.getSentTimestamp());
                if (entity.getDeliveryTimestamp() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getDeliveryTimestamp());
                }
                statement.bindLong(7, entity.isRead() ? 1L : 0L);
                statement.bindLong(8, entity.getType());
                statement.bindLong(9, entity.getConversationId());
                statement.bindLong(10, entity.getConversationId());
            }
        };
        this.markReadBeforeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE sms_message SET read = 1 WHERE number = ? AND read = 0 AND sent_timestamp <= ?";
            }
        };
        this.markAllReadStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE sms_message SET read = 1 WHERE number = ? AND read = 0";
            }
        };
        this.updateStatusStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE sms_message SET status = ? WHERE _id = ?";
            }
        };
        this.updateStatusAndServerIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE sms_message SET status = ?, server_id = ? WHERE _id = ?";
            }
        };
        this.updateStatusByServerIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE sms_message SET status = ? WHERE server_id = ?";
            }
        };
        this.markDeliveredStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Rows are matched by server_id, not _id, and the status written is the fixed
                // value 3 rather than a bound argument.
                return "UPDATE sms_message SET status = 3, delivery_timestamp = ? WHERE server_id = ?";
            }
        };
        this.markSentStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // After this update a row has status 0, the value getAllMessages and
                // getContactMessages select on, so a resent row shows up in those reads with its
                // new sent time.
                return "UPDATE sms_message SET status = 0, sent_timestamp = ? WHERE _id = ?";
            }
        };
        this.deleteByNumberStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM sms_message WHERE number = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM sms_message";
            }
        };
    }

    /**
     * Reports that this DAO needs no type converters; every column it maps is a primitive, a boxed
     * number or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Deletes every row of sms_message and returns nothing, so callers cannot learn how many rows
     * were removed or whether the table was already empty.
     */
    @Override
    public void clearMessages() {
        // Room's guard that throws if this blocking call is made from inside a suspending
        // transaction; each blocking write and read below makes the same check first.
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before beginTransaction and released only after
        // endTransaction, so it stays reserved for the whole transaction and goes back for reuse
        // even when the delete throws.
        SupportSQLiteStatement statement = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // The change commits at setTransactionSuccessful; if executeUpdateDelete throws,
            // endTransaction in the finally block rolls the delete back.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(statement);
        }
    }

    /**
     * Inserts or replaces one message inside a transaction and returns the row id that
     * insertAndReturnId reports; the insert commits only if that call returns normally.
     */
    @Override
    public long insertMessage(SmsMessage messages) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The returned value is the rowid SQLite reports for the inserted row; it is not
            // written back into the entity, so callers needing the new id on the object must set
            // it themselves.
            long insertAndReturnId = this.insertOrReplaceAdapter.insertAndReturnId(messages);
            this.database.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns every row with status 0 and a non-NULL message, across all numbers, oldest
     * sent_timestamp first; an empty table gives an empty list, never null.
     */
    @Override
    public List<SmsMessage> getAllMessages() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_message WHERE status = 0 AND message IS NOT NULL ORDER BY sent_timestamp ASC", 0);
        this.database.assertNotSuspendingTransaction();
        // The false argument skips copying the cursor into memory, and null means the query cannot
        // be cancelled.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up once by name before the loop; getColumnIndexOrThrow
            // throws if a column is missing, so a schema change fails here instead of producing
            // wrong data.
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            List<SmsMessage> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Nullable columns are tested with isNull first because getInt on a NULL column
                // gives 0, which would erase the difference between a missing server id and a
                // server id of 0.
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                // read is stored as an integer, and any non-zero value maps to true.
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                // The constructor takes eight fields; the _id column is not among them and is
                // applied afterwards through setConversationId.
                SmsMessage _item = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                _item.setConversationId(_cursor.getInt(_cursorIndexOf_id));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Close and release run even when mapping throws; the released RoomSQLiteQuery returns
            // to Room's pool and must not be touched afterwards.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Delegates to SmsMessageDao.DefaultImpls with this DAO as receiver, with neither the
     * assertNotSuspendingTransaction check nor a transaction of its own.
     */
    @Override
    public int countByNumber(String number) {
        return SmsMessageDao.DefaultImpls.countByNumber(this, number);
    }

    /**
     * Marks as read the number's unread rows sent at or before timestamp; the bound is inclusive,
     * so with timestamp 1000 a row sent at 1000 changes and one sent at 1001 does not.
     */
    @Override
    public void markReadUntil(String number, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.markReadBeforeStatement.acquire();
        // A null number binds SQL NULL, and number = NULL is never true in SQL, so the update then
        // changes no rows.
        if (number == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, number);
        }
        statement.bindLong(2, timestamp);
        this.database.beginTransaction();
        try {
            // read = 0 in the WHERE clause skips rows already marked, so a second call with the
            // same arguments changes nothing; the changed-row count is discarded.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markReadBeforeStatement.release(statement);
        }
    }

    /**
     * Sets read = 1 on every unread row of the number whatever its sent time; it runs an UPDATE
     * through markAllReadStatement, so no row is removed.
     */
    @Override
    public void deleteOld(String number) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.markAllReadStatement.acquire();
        // A null number binds NULL and matches no row, as in markReadUntil.
        if (number == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, number);
        }
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markAllReadStatement.release(statement);
        }
    }

    /**
     * Writes status to the row whose _id equals conversationId and returns the number of changed
     * rows, 0 when no row has that _id.
     */
    @Override
    public int countUnreadById(int conversationId, int status) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateStatusStatement.acquire();
        // Status is bound first because its placeholder comes first in the SQL; swapping the two
        // binds would write the id into status and match on the status value.
        statement.bindLong(1, status);
        statement.bindLong(2, conversationId);
        this.database.beginTransaction();
        try {
            int _result = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateStatusStatement.release(statement);
        }
    }

    /**
     * Writes status and server_id together to the row whose _id is conversationId in one UPDATE,
     * and returns the changed-row count.
     */
    @Override
    public int updateReadStatus(int conversationId, Integer serverId, int status) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateStatusAndServerIdStatement.acquire();
        statement.bindLong(1, status);
        // Here a null serverId is a value to store, not a filter: it sets server_id to NULL on the
        // matched row.
        if (serverId == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, serverId.intValue());
        }
        statement.bindLong(3, conversationId);
        this.database.beginTransaction();
        try {
            int _result = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateStatusAndServerIdStatement.release(statement);
        }
    }

    /**
     * Sets status on every row whose server_id matches and returns how many changed; if three rows
     * share a server_id, all three are updated and 3 is returned.
     */
    @Override
    public int updateMessageStatus(Integer serverId, int status) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateStatusByServerIdStatement.acquire();
        statement.bindLong(1, status);
        // A null serverId lands in the WHERE clause, where server_id = NULL matches nothing, so
        // the result is 0.
        if (serverId == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, serverId.intValue());
        }
        this.database.beginTransaction();
        try {
            int _result = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.updateStatusByServerIdStatement.release(statement);
        }
    }

    /**
     * Runs markDeliveredStatement: sets status to 3 and delivery_timestamp to the sentTimestamp
     * argument on rows whose server_id equals the conversationId argument, and returns the
     * changed-row count.
     */
    @Override
    public int countByIdAndStatus(int conversationId, int sentTimestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.markDeliveredStatement.acquire();
        // First placeholder is delivery_timestamp and second is server_id, matching the SQL order;
        // both int arguments are widened to long for binding.
        statement.bindLong(1, sentTimestamp);
        statement.bindLong(2, conversationId);
        this.database.beginTransaction();
        try {
            int _result = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.markDeliveredStatement.release(statement);
        }
    }

    /**
     * Sets status to 0 and sent_timestamp to timestamp on the row whose _id is conversationId;
     * afterwards getAllMessages includes the row, if its message is non-NULL, and sorts it by the
     * new time.
     */
    @Override
    public void updateTimestamp(int conversationId, long timestamp) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.markSentStatement.acquire();
        statement.bindLong(1, timestamp);
        statement.bindLong(2, conversationId);
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markSentStatement.release(statement);
        }
    }

    /**
     * Removes all rows of one number in a transaction; a null number deletes nothing because
     * number = NULL is never true.
     */
    @Override
    public void deleteByNumber(String number) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.deleteByNumberStatement.acquire();
        if (number == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, number);
        }
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByNumberStatement.release(statement);
        }
    }

    /**
     * Looks up one row by _id and returns it, or null when no row matches.
     */
    @Override
    public SmsMessage findById(int conversationId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_message WHERE _id = ?", 1);
        _statement.bindLong(1, conversationId);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            SmsMessage _result = null;
            // Only the first row is mapped; any further matching rows are ignored.
            if (_cursor.moveToFirst()) {
                Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                int _tmpType = _cursor.getInt(_cursorIndexOfType);
                // Same eight-field construction as in getAllMessages, with _id applied afterwards
                // through setConversationId.
                _result = new SmsMessage(_tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType);
                _result.setConversationId(_cursor.getInt(_cursorIndexOf_id));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same mapping as findById but keyed on server_id; the query has no ORDER BY, so when several
     * rows share a server_id which one is returned is not fixed.
     */
    @Override
    public SmsMessage findByIdAlt(int serverId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_message WHERE server_id = ?", 1);
        _statement.bindLong(1, serverId);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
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
            _statement.release();
        }
    }

    /**
     * Returns the oldest row of one number that has status -1 and a read value other than 1, or
     * null when none; the argument called limit holds the value compared with the number column.
     */
    @Override
    public SmsMessage findLatestByNumber(String limit) {
        // ASC with LIMIT 1 keeps the smallest sent_timestamp, so rows sent at 500 and 900 yield
        // the one at 500; read != 1 also drops rows whose read is NULL, since that comparison is
        // unknown in SQL.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_message WHERE number = ? AND status = -1 AND read != 1 ORDER BY sent_timestamp ASC LIMIT 1", 1);
        if (limit == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, limit);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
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
            _statement.release();
        }
    }

    /**
     * Returns the newest row of one number with status -1 and read = 1 sent strictly after
     * timestamp, or null; with timestamp 1000, rows at 1000, 1200 and 1500 yield the one at 1500,
     * and a lone row at 1000 yields null.
     */
    @Override
    public SmsMessage findByNumberAndTimestamp(String number, long timestamp) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_message WHERE number = ? AND status = -1 AND read = 1 AND sent_timestamp > ? ORDER BY sent_timestamp DESC LIMIT 1", 2);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        _statement.bindLong(2, timestamp);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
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
            _statement.release();
        }
    }

    /**
     * Uses the same filter and order as findLatestByNumber but selects only _id; the string
     * argument is compared with the number column, and 0 is returned when nothing matches.
     */
    @Override
    public int getLatestId(String conversationId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT _id FROM sms_message WHERE number = ? AND status = -1 AND read != 1 ORDER BY sent_timestamp ASC LIMIT 1", 1);
        if (conversationId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, conversationId);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _result = 0;
            if (_cursor.moveToFirst()) {
                // Column 0 is the only selected column, _id.
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts the number's rows after a LEFT JOIN with mms_slide, with no read filter; each message
     * counts once per matching slide, or once if it has none, so one message with no slide plus
     * one with two slides gives 3.
     */
    @Override
    public int countUnread(String number) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id WHERE msg.number = ?", 1);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _result = 0;
            // COUNT(*) always yields one row, so the 0 default is reached only if the cursor is
            // empty.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Counts the number's joined message and slide rows sent strictly before timestamp, with the
     * same per-slide counting as countUnread; with timestamp 1000 a message sent at 1000 is left
     * out.
     */
    @Override
    public int countSinceTimestamp(String number, long timestamp) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id WHERE msg.number = ? AND msg.sent_timestamp < ? ", 2);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        // The time is bound as a long, so sent_timestamp is compared as a 64-bit integer.
        _statement.bindLong(2, timestamp);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _result = 0;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Suspending form of countSinceTimestamp with the same SQL apart from spacing; arguments are
     * bound on the caller's thread, and the query itself runs inside CoroutinesRoom.execute.
     */
    @Override
    public Object countSince(String number, long timestamp, Continuation<? super Integer> $completion) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM sms_message msg  LEFT JOIN mms_slide s ON msg._id = s.msg_id  WHERE msg.number = ? AND msg.sent_timestamp < ? ", 2);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        _statement.bindLong(2, timestamp);
        // The signal lets Room cancel the running SQLite query when the calling coroutine is
        // cancelled.
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The false argument means no transaction is opened around the query.
        return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor _cursor = DBUtil.query(SmsMessageDaoImpl.this.database, _statement, false, null);
                try {
                    // null when the count column itself is NULL
                    Integer _result = null;
                    if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                        _result = Integer.valueOf(_cursor.getInt(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // The statement is released inside call, so each invocation of countSince uses
                    // its query exactly once; the result or any thrown exception reaches the
                    // caller through the continuation.
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Builds a paging factory over sms_mms_slide_view rows of one number; the query is acquired
     * and bound once here, and every data source the factory creates reuses that same bound
     * RoomSQLiteQuery.
     */
    @Override
    public DataSource.Factory<Integer, SmsMessageWithSlide> getPagedByNumber(String number) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_mms_slide_view WHERE number = ?", 1);
        if (number == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, number);
        }
        // A fresh LimitOffsetDataSource is made on each create call, which the paging library
        // makes again after a source is invalidated.
        return new DataSource.Factory<Integer, SmsMessageWithSlide>() {
            @Override
            public LimitOffsetDataSource<SmsMessageWithSlide> create() {
                // Arguments mean no transaction, register the invalidation observer immediately,
                // and watch sms_mms_slide_view, so Room invalidates the source when the tables
                // behind that view change.
                return new LimitOffsetDataSource<SmsMessageWithSlide>(SmsMessageDaoImpl.this.database, _statement, false, true, "sms_mms_slide_view") {
                    @Override
                    protected List<SmsMessageWithSlide> convertRows(Cursor _cursor) {
                        int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                        int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
                        int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
                        int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                        int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                        int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
                        int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
                        int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                        int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                        int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_id");
                        int _cursorIndexOfSType = CursorUtil.getColumnIndexOrThrow(_cursor, "s_type");
                        int _cursorIndexOfSContent = CursorUtil.getColumnIndexOrThrow(_cursor, "s_content");
                        int _cursorIndexOfSFileTransferStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "s_file_transfer_status");
                        int _cursorIndexOfSIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "s_is_deleted");
                        int _cursorIndexOfSLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "s_local_file_path");
                        int _cursorIndexOfSContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "s_content_type");
                        int _cursorIndexOfSFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "s_file_name");
                        int _cursorIndexOfSFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "s_file_size");
                        List<SmsMessageWithSlide> _result = new ArrayList<>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            // _id is read with getInt and no null check, unlike the nullable
                            // message columns.
                            int _tmpId = _cursor.getInt(_cursorIndexOfId);
                            Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                            String _tmpNumber = _cursor.isNull(_cursorIndexOfNumber) ? null : _cursor.getString(_cursorIndexOfNumber);
                            int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                            String _tmpMessage = _cursor.isNull(_cursorIndexOfMessage) ? null : _cursor.getString(_cursorIndexOfMessage);
                            long _tmpSentTimestamp = _cursor.getLong(_cursorIndexOfSentTimestamp);
                            Long _tmpDeliveryTimestamp = _cursor.isNull(_cursorIndexOfDeliveryTimestamp) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfDeliveryTimestamp));
                            boolean _tmpRead = _cursor.getInt(_cursorIndexOfRead) != 0;
                            int _tmpType = _cursor.getInt(_cursorIndexOfType);
                            // Every s_ column is read as nullable, so a row with no slide data
                            // yields null slide fields rather than zeros.
                            Integer _tmpSId = _cursor.isNull(_cursorIndexOfSId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSId));
                            Integer _tmpSType = _cursor.isNull(_cursorIndexOfSType) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSType));
                            String _tmpSContent = _cursor.isNull(_cursorIndexOfSContent) ? null : _cursor.getString(_cursorIndexOfSContent);
                            Integer _tmpSFileTransferStatus = _cursor.isNull(_cursorIndexOfSFileTransferStatus) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSFileTransferStatus));
                            Integer _tmpSIsDeleted = _cursor.isNull(_cursorIndexOfSIsDeleted) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfSIsDeleted));
                            String _tmpSLocalFilePath = _cursor.isNull(_cursorIndexOfSLocalFilePath) ? null : _cursor.getString(_cursorIndexOfSLocalFilePath);
                            String _tmpSContentType = _cursor.isNull(_cursorIndexOfSContentType) ? null : _cursor.getString(_cursorIndexOfSContentType);
                            String _tmpSFileName = _cursor.isNull(_cursorIndexOfSFileName) ? null : _cursor.getString(_cursorIndexOfSFileName);
                            Long _tmpSFileSize = _cursor.isNull(_cursorIndexOfSFileSize) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfSFileSize));
                            // Eighteen values in a fixed positional order; adding a view column
                            // means changing this call and the index lookups above together.
                            SmsMessageWithSlide _item = new SmsMessageWithSlide(_tmpId, _tmpServerId, _tmpNumber, _tmpStatus, _tmpMessage, _tmpSentTimestamp, _tmpDeliveryTimestamp, _tmpRead, _tmpType, _tmpSId, _tmpSType, _tmpSContent, _tmpSFileTransferStatus, _tmpSIsDeleted, _tmpSLocalFilePath, _tmpSContentType, _tmpSFileName, _tmpSFileSize);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    /**
     * Returns all view rows, for any number, with status 0 sent strictly before sentTimestamp; the
     * query has no ORDER BY, so row order is whatever SQLite produces.
     */
    @Override
    public List<SmsMessageWithSlide> getContactMessages(long sentTimestamp) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_mms_slide_view WHERE (status = 0 AND sent_timestamp < ?)", 1);
        _statement.bindLong(1, sentTimestamp);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
            int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
            int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
            int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfSId = CursorUtil.getColumnIndexOrThrow(_cursor, "s_id");
            int _cursorIndexOfSType = CursorUtil.getColumnIndexOrThrow(_cursor, "s_type");
            int _cursorIndexOfSContent = CursorUtil.getColumnIndexOrThrow(_cursor, "s_content");
            int _cursorIndexOfSFileTransferStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "s_file_transfer_status");
            int _cursorIndexOfSIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "s_is_deleted");
            int _cursorIndexOfSLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "s_local_file_path");
            int _cursorIndexOfSContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "s_content_type");
            int _cursorIndexOfSFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "s_file_name");
            int _cursorIndexOfSFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "s_file_size");
            // Each row becomes one SmsMessageWithSlide using the same column handling as the paged
            // reader in getPagedByNumber.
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
            _statement.release();
        }
    }

    /**
     * Runs a full-text MATCH on sms_message_fts with the given string as the match expression and
     * returns the matching sms_message ids, newest sent_timestamp first and, for equal times,
     * larger _id first.
     */
    @Override
    public Object findIdsByNumber(String increment, Continuation<? super List<Long>> $completion) {
        // The join links each FTS row to its message through rowid = _id, so only messages with an
        // FTS entry can be returned.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT sms_message._id FROM sms_message_fts JOIN sms_message ON sms_message._id = sms_message_fts.rowid WHERE sms_message_fts MATCH ? ORDER BY sms_message.sent_timestamp DESC, sms_message._id DESC", 1);
        if (increment == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, increment);
        }
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                Cursor _cursor = DBUtil.query(SmsMessageDaoImpl.this.database, _statement, false, null);
                try {
                    // Each id is read from column 0; a NULL _id becomes a null element rather than
                    // being skipped, so the list length equals the number of matched rows.
                    List<Long> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        Long _item = _cursor.isNull(0) ? null : Long.valueOf(_cursor.getLong(0));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Suspending version of findById with the same SQL and mapping, run by CoroutinesRoom outside
     * a transaction; the continuation receives null when no row has that _id.
     */
    @Override
    public Object findByIdSuspend(int conversationId, Continuation<? super SmsMessage> $completion) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sms_message WHERE _id = ?", 1);
        _statement.bindLong(1, conversationId);
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<SmsMessage>() {
            @Override
            public SmsMessage call() throws Exception {
                Cursor _cursor = DBUtil.query(SmsMessageDaoImpl.this.database, _statement, false, null);
                try {
                    int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
                    int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
                    int _cursorIndexOfSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_timestamp");
                    int _cursorIndexOfDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "delivery_timestamp");
                    int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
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
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Runs SmsMessageDao.DefaultImpls.updateIfChanged inside one transaction, so whatever database
     * work that body does commits together, or is rolled back if it throws before
     * setTransactionSuccessful.
     */
    @Override
    public boolean updateIfChanged(int conversationId, Integer serverId, int status) {
        // No assertNotSuspendingTransaction check runs before beginTransaction here, unlike the
        // single-statement writes above.
        this.database.beginTransaction();
        try {
            // this is passed so the default body works through this implementation's methods and
            // the transaction opened above.
            boolean updateIfChanged = SmsMessageDao.DefaultImpls.updateIfChanged(this, conversationId, serverId, status);
            this.database.setTransactionSuccessful();
            return updateIfChanged;
        } finally {
            this.database.endTransaction();
        }
    }
}
