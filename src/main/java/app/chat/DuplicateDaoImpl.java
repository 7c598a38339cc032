/*
 * Room-style DAO over duplicate_message_table. Writes run in their own transaction, and each
 * method asserts it is not inside a suspending transaction. Delete statements are acquired from
 * shared adapters and released in finally. Read queries are acquired from RoomSQLiteQuery, and the
 * cursor and statement are closed and released in finally.
 */
package app.chat;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class DuplicateDaoImpl extends DuplicateDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<Duplicate> insertAdapter;

  private final SharedSQLiteStatement deleteByMessageAdapter;

  private final SharedSQLiteStatement deleteAllAdapter;

  public DuplicateDaoImpl(RoomDatabase db) {
    this.db = db;
    // Binds the key to the first placeholder (NULL when absent) and the message id to the second.
    this.insertAdapter = new EntityInsertionAdapter<Duplicate>(db) {
      @Override
      public void bind(SupportSQLiteStatement statement, Duplicate value) {
        if (value.duplicateKey == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.duplicateKey);
        }
        statement.bindLong(2, value.messageUid);
      }

      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `duplicate_message_table` (`duplicate_key`,`message_id`) VALUES (?,?)";
      }
    };
    this.deleteByMessageAdapter = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // Removes the whole group sharing the key of the given message, not just that message's
        // row.
        final String query = "DELETE FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = ?)";
        return query;
      }
    };
    this.deleteAllAdapter = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM duplicate_message_table";
        return query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clear() {
    db.assertNotSuspendingTransaction();
    // Shared statement is taken from the adapter and handed back after the transaction
    final SupportSQLiteStatement stmt = deleteAllAdapter.acquire();
    db.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteAllAdapter.release(stmt);
    }
  }

  @Override
  public long[] findMessageIds(long messageId) {
    final String _sql = "SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id =?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageId);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // The array is sized from the cursor count before iterating, so it is filled exactly.
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long[] findIdsByUid(String uid) {
    // Same group lookup, but first resolves the uid to a message _id. A uid with no message yields
    // an empty array.
    final String _sql = "SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = (SELECT _id FROM message WHERE uid = ?))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(Duplicate duplicate) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertAdapter.insert(duplicate);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteByMessageId(long messageId) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteByMessageAdapter.acquire();
    int _argIndex = 1;
    stmt.bindLong(_argIndex, messageId);
    db.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteByMessageAdapter.release(stmt);
    }
  }
}
