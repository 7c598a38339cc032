/*
 * Persists one last-seen timestamp per session in the chat_last_seen table through Room.
 * Single-row writes use an INSERT OR REPLACE adapter and an UPDATE adapter keyed on session_id.
 * Clearing and per-session deletes use shared statements that are acquired, run in a transaction
 * and released in finally. Lookups return a ChatLastSeen or null, and recordSeen runs the
 * inherited implementation inside one transaction so that its work through this DAO forms a single
 * unit.
 */
package app.chat;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;

import androidx.room.RoomDatabase;


import java.util.Collections;
import java.util.List;

public final class ChatLastSeenDao extends ChatLastSeenStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChatLastSeen> __insertAdapterOfChatLastSeen;

  private final EntityDeletionOrUpdateAdapter<ChatLastSeen> __updateAdapterOfChatLastSeen;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySessionId;

  public ChatLastSeenDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChatLastSeen = new EntityInsertionAdapter<ChatLastSeen>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, inserting a row that conflicts with an existing one removes the old row
        // and writes the new one instead of failing.
        return "INSERT OR REPLACE INTO `chat_last_seen` (`session_id`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSessionId());
        }
        statement.bindLong(2, entity.getTimestamp());
      }
    };
    // Matches on session_id and binds that same value both as the new session_id and as the WHERE
    // key, so in effect only the timestamp changes.
    this.__updateAdapterOfChatLastSeen = new EntityDeletionOrUpdateAdapter<ChatLastSeen>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `chat_last_seen` SET `session_id` = ?,`timestamp` = ? WHERE `session_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSessionId());
        }
        statement.bindLong(2, entity.getTimestamp());
        if (entity.getSessionId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSessionId());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_last_seen";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySessionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM chat_last_seen WHERE session_id = ?";
        return _query;
      }
    };
  }

  /**
   * The list is empty because both columns are bound and read as String and long directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clear() {
    // Rejects calls from inside a suspending Room transaction. The statement is released in
    // finally so it can be reused after a failure.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public void deleteBySessionId(final String sessionId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySessionId.acquire();
    int _argIndex = 1;
    // A null id binds NULL, which matches no row, so nothing is deleted.
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySessionId.release(_stmt);
    }
  }

  /**
   * Returns the first row for the session, or null when there is none.
   */
  @Override
  public ChatLastSeen findBySessionId(final String sessionId) {
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final ChatLastSeen _result;
      if (_cursor.moveToFirst()) {
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result = new ChatLastSeen(_tmpSessionId,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Only reads: it returns a row for the session whose timestamp is strictly greater than the
   * given one, or null. For example, with 100 stored, create(s, 99) returns that row and create(s,
   * 100) returns null.
   */
  @Override
  public ChatLastSeen create(final String sessionId, long timestamp) {
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ? AND timestamp > ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, timestamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final ChatLastSeen _result;
      if (_cursor.moveToFirst()) {
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result = new ChatLastSeen(_tmpSessionId,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rowid reported by the insert, and the write commits only if the insert does not
   * throw.
   */
  @Override
  public long insert(final ChatLastSeen seen) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertAdapterOfChatLastSeen.insertAndReturnId(seen);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns how many rows handle changed, which is 0 when no row has that session_id.
   */
  @Override
  public int update(final ChatLastSeen seen) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfChatLastSeen.handle(seen);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the base class's recordSeen inside one transaction and returns its value. If it throws,
   * setTransactionSuccessful is skipped and the transaction is rolled back.
   */
  @Override
  public long recordSeen(final String sessionId, final long timestamp) {
    __db.beginTransaction();
    try {
      long _result = super.recordSeen(sessionId, timestamp);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
