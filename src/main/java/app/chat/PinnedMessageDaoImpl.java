/*
 * Implements PinnedMessageDao on a Room database, reading and writing rows of the pinned_message
 * table. The constructor prepares reusable statements once: an insert-or-replace adapter, an
 * update adapter and two shared delete statements. Each write runs inside its own transaction and,
 * in a finally block, ends that transaction and releases any shared statement it took. The two
 * lookups bind their arguments, run the query through DBUtil and map the first row, if there is
 * one, to a ChatPinnedMessage by column name. Every public call first checks that no suspending
 * transaction is in progress on the database.
 */
package app.chat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class PinnedMessageDaoImpl implements PinnedMessageDao {
    /**
     * Supplies every statement, query and transaction in this class.
     */
    private final RoomDatabase database;

    /**
     * Writes a whole ChatPinnedMessage using the insert-or-replace query built in the constructor.
     */
    private final EntityInsertionAdapter<ChatPinnedMessage> insertAdapter;

    /**
     * Shared statements are compiled once; acquire hands out a statement, and release must return
     * it after use.
     */
    private final SharedSQLiteStatement deleteBySessionStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    public PinnedMessageDaoImpl(final RoomDatabase database) {
        this.database = database;
        // INSERT OR REPLACE overwrites a row that conflicts on a key instead of failing. nullif(?,
        // 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. Example: an entity with
        // id 0 adds a new row, while an entity with id 7 replaces row 7.
        this.insertAdapter = new EntityInsertionAdapter<ChatPinnedMessage>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `pinned_message` (`_id`,`event_uid`,`session_id`,`msg_uid`,`msg_type`,`pin_content`,`deleted`,`event_timestamp`,`user_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatPinnedMessage entity) {
                // Parameter numbers follow the column list: 1 _id, 2 event_uid, 3 session_id, 4
                // msg_uid, 5 msg_type, 6 pin_content, 7 deleted, 8 event_timestamp, 9 user_id.
                // Null strings are bound as SQL NULL.
                statement.bindLong(1, entity.id);
                if (entity.eventUid == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.eventUid);
                }
                if (entity.sessionId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.sessionId);
                }
                if (entity.msgUid == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.msgUid);
                }
                if (entity.msgType == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.msgType);
                }
                if (entity.pinContent == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.pinContent);
                }
                // The boolean is stored as 1 or 0, and the readers treat any non-zero value as
                // true.
                final int _tmp = entity.deleted ? 1 : 0;
                statement.bindLong(7, _tmp);
                statement.bindLong(8, entity.eventTimestamp);
                if (entity.userId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.userId);
                }
            }
        };
        // Update statement: parameters 1 to 9 set every column, and parameter 10 repeats the id
        // for the WHERE clause. UPDATE OR ABORT makes a constraint conflict fail the statement.
        new EntityDeletionOrUpdateAdapter<ChatPinnedMessage>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `pinned_message` SET `_id` = ?,`event_uid` = ?,`session_id` = ?,`msg_uid` = ?,`msg_type` = ?,`pin_content` = ?,`deleted` = ?,`event_timestamp` = ?,`user_id` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChatPinnedMessage entity) {
                statement.bindLong(1, entity.id);
                if (entity.eventUid == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.eventUid);
                }
                if (entity.sessionId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.sessionId);
                }
                if (entity.msgUid == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.msgUid);
                }
                if (entity.msgType == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.msgType);
                }
                if (entity.pinContent == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.pinContent);
                }
                final int _tmp = entity.deleted ? 1 : 0;
                statement.bindLong(7, _tmp);
                statement.bindLong(8, entity.eventTimestamp);
                if (entity.userId == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.userId);
                }
                // The WHERE id is the same value bound to _id in SET, so the row keeps its id.
                statement.bindLong(10, entity.id);
            }
        };
        // Removes every pin stored for one session.
        this.deleteBySessionStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM pinned_message WHERE session_id = ?";
                return _query;
            }
        };
        // Empties the whole table.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM pinned_message";
                return _query;
            }
        };
    }

    /**
     * Returns an empty list because every field is bound directly as a string or a number.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        // Steps run in this order: acquire, begin, execute, mark successful. The finally block
        // ends the transaction, which rolls back unless it was marked successful, and releases the
        // statement even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public ChatPinnedMessage getBySessionId(final String sessionId) {
        // RoomSQLiteQuery.acquire reserves one argument slot. Only the first returned row is
        // mapped, and the query has no ORDER BY.
        final String _sql = "SELECT * FROM pinned_message WHERE session_id = ?;";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null sessionId binds NULL, and "session_id = NULL" is never true in SQL, so the lookup
        // then returns null.
        if (sessionId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sessionId);
        }
        database.assertNotSuspendingTransaction();
        // Runs without copying the cursor and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are resolved by name once, before any row is read; a missing column
            // throws here.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfEventUid = CursorUtil.getColumnIndexOrThrow(_cursor, "event_uid");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
            final int _cursorIndexOfMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "msg_uid");
            final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msg_type");
            final int _cursorIndexOfPinContent = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_content");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfEventTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "event_timestamp");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            final ChatPinnedMessage _result;
            // When there is no row the result is null, so callers must handle null.
            if (_cursor.moveToFirst()) {
                final String _tmpEventUid;
                if (_cursor.isNull(_cursorIndexOfEventUid)) {
                    _tmpEventUid = null;
                } else {
                    _tmpEventUid = _cursor.getString(_cursorIndexOfEventUid);
                }
                final String _tmpSessionId;
                if (_cursor.isNull(_cursorIndexOfSessionId)) {
                    _tmpSessionId = null;
                } else {
                    _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                }
                final String _tmpMsgUid;
                if (_cursor.isNull(_cursorIndexOfMsgUid)) {
                    _tmpMsgUid = null;
                } else {
                    _tmpMsgUid = _cursor.getString(_cursorIndexOfMsgUid);
                }
                final String _tmpMsgType;
                if (_cursor.isNull(_cursorIndexOfMsgType)) {
                    _tmpMsgType = null;
                } else {
                    _tmpMsgType = _cursor.getString(_cursorIndexOfMsgType);
                }
                final String _tmpPinContent;
                if (_cursor.isNull(_cursorIndexOfPinContent)) {
                    _tmpPinContent = null;
                } else {
                    _tmpPinContent = _cursor.getString(_cursorIndexOfPinContent);
                }
                final boolean _tmpDeleted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _tmpDeleted = _tmp != 0;
                final long _tmpEventTimestamp;
                _tmpEventTimestamp = _cursor.getLong(_cursorIndexOfEventTimestamp);
                final String _tmpUserId;
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _tmpUserId = null;
                } else {
                    _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                }
                // The constructor takes every field except id, which is set afterwards from _id
                // using getInt.
                _result = new ChatPinnedMessage(_tmpEventUid,_tmpSessionId,_tmpMsgUid,_tmpMsgType,_tmpPinContent,_tmpDeleted,_tmpEventTimestamp,_tmpUserId);
                _result.id = _cursor.getInt(_cursorIndexOfId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closes the cursor and returns the query object to its pool, even when mapping
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insert(final ChatPinnedMessage message) {
        // Returns the rowid written by insertAndReturnId, committed inside its own transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            final long _result = insertAdapter.insertAndReturnId(message);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteBySessionId(final String sessionId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteBySessionStatement.acquire();
        int _argIndex = 1;
        // A null session binds NULL and so deletes no rows.
        if (sessionId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, sessionId);
        }
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteBySessionStatement.release(_stmt);
        }
    }

    @Override
    public ChatPinnedMessage getBySessionAndEvent(final String sessionId, final String eventUid) {
        final String _sql = "SELECT * FROM pinned_message WHERE session_id = ? AND event_uid = ?;";
        // Two argument slots: 1 for session_id and 2 for event_uid. Both must match, so a null in
        // either one finds nothing and the method returns null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (sessionId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, sessionId);
        }
        _argIndex = 2;
        if (eventUid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, eventUid);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfEventUid = CursorUtil.getColumnIndexOrThrow(_cursor, "event_uid");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
            final int _cursorIndexOfMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "msg_uid");
            final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "msg_type");
            final int _cursorIndexOfPinContent = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_content");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfEventTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "event_timestamp");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            final ChatPinnedMessage _result;
            if (_cursor.moveToFirst()) {
                final String _tmpEventUid;
                if (_cursor.isNull(_cursorIndexOfEventUid)) {
                    _tmpEventUid = null;
                } else {
                    _tmpEventUid = _cursor.getString(_cursorIndexOfEventUid);
                }
                final String _tmpSessionId;
                if (_cursor.isNull(_cursorIndexOfSessionId)) {
                    _tmpSessionId = null;
                } else {
                    _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
                }
                final String _tmpMsgUid;
                if (_cursor.isNull(_cursorIndexOfMsgUid)) {
                    _tmpMsgUid = null;
                } else {
                    _tmpMsgUid = _cursor.getString(_cursorIndexOfMsgUid);
                }
                final String _tmpMsgType;
                if (_cursor.isNull(_cursorIndexOfMsgType)) {
                    _tmpMsgType = null;
                } else {
                    _tmpMsgType = _cursor.getString(_cursorIndexOfMsgType);
                }
                final String _tmpPinContent;
                if (_cursor.isNull(_cursorIndexOfPinContent)) {
                    _tmpPinContent = null;
                } else {
                    _tmpPinContent = _cursor.getString(_cursorIndexOfPinContent);
                }
                final boolean _tmpDeleted;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                _tmpDeleted = _tmp != 0;
                final long _tmpEventTimestamp;
                _tmpEventTimestamp = _cursor.getLong(_cursorIndexOfEventTimestamp);
                final String _tmpUserId;
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _tmpUserId = null;
                } else {
                    _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                }
                _result = new ChatPinnedMessage(_tmpEventUid,_tmpSessionId,_tmpMsgUid,_tmpMsgType,_tmpPinContent,_tmpDeleted,_tmpEventTimestamp,_tmpUserId);
                // Mapping matches getBySessionId: id is set after construction from the _id
                // column.
                _result.id = _cursor.getInt(_cursorIndexOfId);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Releases the cursor and the pooled query whether or not mapping succeeded.
            _cursor.close();
            _statement.release();
        }
    }
}
