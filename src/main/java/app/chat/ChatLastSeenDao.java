package app.chat;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.room.statement.g_2;
import app.room.statement.h_2;
import app.room.statement.l_2;
import app.room.statement.m_2;
import i5.b_2;
import i5.c_2;
import app.db.k_2;

import java.util.Collections;
import java.util.List;

/**
 * DAO for chat_last_seen rows of (session_id, timestamp). Every lookup binds a null session id as
 * SQL NULL. NULL never compares equal, so such a lookup matches no row.
 */
public final class ChatLastSeenDao extends ChatLastSeenStore {
  private final RoomDatabase __db;

  private final h_2<ChatLastSeen> __insertAdapterOfChatLastSeen;

  private final g_2<ChatLastSeen> __updateAdapterOfChatLastSeen;

  private final m_2 __preparedStmtOfClear;

  private final m_2 __preparedStmtOfDeleteBySessionId;

  public ChatLastSeenDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChatLastSeen = new h_2<ChatLastSeen>(__db) {
      @Override
      public String d() {
        // With OR REPLACE, a row that clashes on a unique constraint is deleted and this one is
        // written in its place, rather than the insert failing.
        return "INSERT OR REPLACE INTO `chat_last_seen` (`session_id`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void g(k_2 statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          statement.r0(1);
        } else {
          statement.r(1, entity.getSessionId());
        }
        statement.O(2, entity.getTimestamp());
      }
    };
    this.__updateAdapterOfChatLastSeen = new g_2<ChatLastSeen>(__db) {
      @Override
      public String d() {
        return "UPDATE OR ABORT `chat_last_seen` SET `session_id` = ?,`timestamp` = ? WHERE `session_id` = ?";
      }

      @Override
      public void g(k_2 statement, ChatLastSeen entity) {
        if (entity.getSessionId() == null) {
          statement.r0(1);
        } else {
          statement.r(1, entity.getSessionId());
        }
        statement.O(2, entity.getTimestamp());
        // Slot 3 gets the same session id as slot 1. The row is matched by its own session id, and
        // that key is rewritten to itself.
        if (entity.getSessionId() == null) {
          statement.r0(3);
        } else {
          statement.r(3, entity.getSessionId());
        }
      }
    };
    this.__preparedStmtOfClear = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM chat_last_seen";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySessionId = new m_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM chat_last_seen WHERE session_id = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clear() {
    __db.d();
    final k_2 _stmt = __preparedStmtOfClear.a();
    __db.e();
    try {
      _stmt.v();
      __db.E();
    } finally {
      // i() and f() sit in finally, so both run even when the delete throws. In that case E() is
      // never reached.
      __db.i();
      __preparedStmtOfClear.f(_stmt);
    }
  }

  @Override
  public void deleteBySessionId(final String sessionId) {
    __db.d();
    final k_2 _stmt = __preparedStmtOfDeleteBySessionId.a();
    int _argIndex = 1;
    if (sessionId == null) {
      _stmt.r0(_argIndex);
    } else {
      _stmt.r(_argIndex, sessionId);
    }
    __db.e();
    try {
      _stmt.v();
      __db.E();
    } finally {
      __db.i();
      __preparedStmtOfDeleteBySessionId.f(_stmt);
    }
  }

  @Override
  public ChatLastSeen findBySessionId(final String sessionId) {
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ?";
    final l_2 _statement = l_2.l(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.r0(_argIndex);
    } else {
      _statement.r(_argIndex, sessionId);
    }
    __db.d();
    final Cursor _cursor = c_2.c(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = b_2.e(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = b_2.e(_cursor, "timestamp");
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
      // Closing here releases the cursor and the statement even when mapping the row throws.
      _cursor.close();
      _statement.I();
    }
  }

  @Override
  public ChatLastSeen create(final String sessionId, long timestamp) {
    // The comparison is strictly greater, so a stored timestamp equal to the argument gives null.
    // Example: with 1000 stored, an argument of 1000 gives null and 999 gives the row.
    final String _sql = "SELECT * FROM chat_last_seen WHERE session_id = ? AND timestamp > ? LIMIT 1";
    final l_2 _statement = l_2.l(_sql, 2);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.r0(_argIndex);
    } else {
      _statement.r(_argIndex, sessionId);
    }
    _argIndex = 2;
    _statement.O(_argIndex, timestamp);
    __db.d();
    final Cursor _cursor = c_2.c(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSessionId = b_2.e(_cursor, "session_id");
      final int _cursorIndexOfTimestamp = b_2.e(_cursor, "timestamp");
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
      _statement.I();
    }
  }

  @Override
  public long insert(final ChatLastSeen seen) {
    __db.d();
    __db.e();
    try {
      long _result = __insertAdapterOfChatLastSeen.j(seen);
      __db.E();
      return _result;
    } finally {
      __db.i();
    }
  }

  @Override
  public int update(final ChatLastSeen seen) {
    __db.d();
    __db.e();
    try {
      int _total = 0;
      _total += __updateAdapterOfChatLastSeen.h(seen);
      __db.E();
      return _total;
    } finally {
      __db.i();
    }
  }

  @Override
  public long recordSeen(final String sessionId, final long timestamp) {
    __db.e();
    try {
      // The inherited body runs after e(). E() is reached only if it returns normally, and i()
      // runs either way.
      long _result = super.recordSeen(sessionId, timestamp);
      __db.E();
      return _result;
    } finally {
      __db.i();
    }
  }
}
