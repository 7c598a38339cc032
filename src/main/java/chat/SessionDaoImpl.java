/*
 * Room-style data access for fetch_job rows: the constructor builds one insert adapter, one update
 * adapter and three shared DELETE statements on the given database, and every public method then
 * runs a single statement. Writes go through insertSession, updateSession or the private run
 * helper, each in its own transaction that commits only when the statement returns. Reads build a
 * RoomSQLiteQuery and hand it to querySession, which maps at most one row to a Session.
 * bindSession is the one place that fixes which Session getter fills which column, and both write
 * adapters share it.
 */
package chat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.Session;
import app.chat.SessionDao;

import java.util.Collections;
import java.util.List;

/**
 * SessionDao over the fetch_job table: a Session is one pending history fetch for a chat session.
 * Its name is the session_id, its priority the fetch direction, its status the message uid the
 * fetch starts from and its note the uid it stops at. getSession returns the oldest pending job.
 */
public final class SessionDaoImpl implements SessionDao {
  /**
   * All statements and queries run on this database, and its transaction calls wrap every write.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Session> __insertionAdapterOfSession;

  private final EntityDeletionOrUpdateAdapter<Session> __updateAdapterOfSession;

  /**
   * Shared statements are compiled once and reused: acquire hands out the compiled statement and
   * release must give it back, as run does.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySession;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public SessionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSession = new EntityInsertionAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite gives the row a fresh _id. A Session
        // with id 0 becomes a new row, while one with id 5 replaces row 5 through OR REPLACE.
        return "INSERT OR REPLACE INTO `fetch_job` (`_id`,`session_id`,`direction`,`from_msg_uid`,`to_msg_uid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        bindSession(stmt, value);
      }
    };
    this.__updateAdapterOfSession = new EntityDeletionOrUpdateAdapter<Session>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement. _id is set to its own value
        // because the same id is bound to both the SET and the WHERE.
        return "UPDATE OR ABORT `fetch_job` SET `_id` = ?,`session_id` = ?,`direction` = ?,`from_msg_uid` = ?,`to_msg_uid` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Session value) {
        bindSession(stmt, value);
        // Parameter 6 is the WHERE _id, after the five SET values that bindSession fills. A
        // Session whose id matches no row changes nothing.
        stmt.bindLong(6, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM fetch_job";
      }
    };
    this.__preparedStmtOfDeleteBySession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM fetch_job WHERE session_id = ?";
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM fetch_job WHERE _id = ?";
      }
    };
  }

  /**
   * Indexes 1 to 5 follow the column order of both the INSERT and the UPDATE text, so a new column
   * must go into both queries and here at the same position.
   */
  private static void bindSession(SupportSQLiteStatement stmt, Session value) {
    stmt.bindLong(1, value.getId());
    bindNullable(stmt, 2, value.getName());
    stmt.bindLong(3, value.getPriority());
    bindNullable(stmt, 4, value.getStatus());
    bindNullable(stmt, 5, value.getNote());
  }

  /**
   * Nulls go through bindNull, so a missing name, status or note is stored as SQL NULL, which
   * querySession reads back as null.
   */
  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * No type converters are needed because every Session field maps to a plain long, int or text
   * column.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insertSession(Session session) {
    // Room refuses this blocking call inside a coroutine transaction. The insert runs in its own
    // transaction, so a failure rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned row id is the new _id when the Session had id 0, else the id it replaced.
      long _result = __insertionAdapterOfSession.insertAndReturnId(session);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateSession(Session session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is 0 when no row has the Session's id.
      int _total = __updateAdapterOfSession.handle(session);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    run(__preparedStmtOfClear, null, 0);
  }

  @Override
  public void deleteBySession(String sessionId) {
    run(__preparedStmtOfDeleteBySession, sessionId, 0);
  }

  @Override
  public void deleteById(long sessionId) {
    // The id travels in the long slot; the string slot is unused for this statement.
    run(__preparedStmtOfDeleteById, null, sessionId);
  }

  /**
   * Runs a one-argument statement: the string when the statement takes session_id, else the id.
   */
  private void run(SharedSQLiteStatement statement, String text, long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = statement.acquire();
    // The statement's identity picks what to bind: session_id text, the _id, or nothing for clear,
    // whose DELETE has no parameter.
    if (statement == __preparedStmtOfDeleteBySession) {
      bindNullable(_stmt, 1, text);
    } else if (statement == __preparedStmtOfDeleteById) {
      _stmt.bindLong(1, id);
    }
    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction rolls
    // back. The finally block also returns the statement to its shared slot either way.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }

  @Override
  public Session getSession() {
    // Ascending _id with LIMIT 1 gives the job with the smallest id, or null when the table is
    // empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM fetch_job ORDER BY _id ASC LIMIT 1", 0);
    return querySession(_statement);
  }

  @Override
  public Session getSessionById(long chatId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM fetch_job WHERE _id = ?", 1);
    // chatId is matched against _id, the row id that insertSession returned.
    _statement.bindLong(1, chatId);
    return querySession(_statement);
  }

  private Session querySession(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up before the cursor moves, so a missing column throws even when
      // no row matches.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfFromMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "from_msg_uid");
      final int _cursorIndexOfToMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "to_msg_uid");
      // An empty result gives null, and only the first row is ever read.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // The constructor takes id, session_id, direction and from_msg_uid. to_msg_uid is added
      // afterwards through setNote.
      final Session _result = new Session(_cursor.getLong(_cursorIndexOfId),
          _cursor.isNull(_cursorIndexOfSessionId) ? null : _cursor.getString(_cursorIndexOfSessionId),
          _cursor.getInt(_cursorIndexOfDirection),
          _cursor.isNull(_cursorIndexOfFromMsgUid) ? null : _cursor.getString(_cursorIndexOfFromMsgUid));
      _result.setNote(_cursor.isNull(_cursorIndexOfToMsgUid) ? null : _cursor.getString(_cursorIndexOfToMsgUid));
      return _result;
    } finally {
      // Closing the cursor and releasing the query run even when mapping throws; release returns
      // the query to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }
}
