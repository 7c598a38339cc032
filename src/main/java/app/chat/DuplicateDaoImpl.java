package app.chat;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class DuplicateDaoImpl extends DuplicateDao {
  private final RoomDatabase db;

  private final f5.h_2<Duplicate> insertAdapter;

  private final f5.m_2 deleteByMessageAdapter;

  private final f5.m_2 deleteAllAdapter;

  public DuplicateDaoImpl(RoomDatabase db) {
    this.db = db;
    this.insertAdapter = new f5.h_2<Duplicate>(db) {
      @Override
      public void g(j5.k_2 statement, Duplicate value) {
        // A null key is bound as SQL NULL rather than as text.
        if (value.duplicateKey == null) {
          statement.r0(1);
        } else {
          statement.r(1, value.duplicateKey);
        }
        statement.O(2, value.messageUid);
      }

      @Override
      public String d() {
        // OR ABORT means a constraint conflict stops this statement with an exception instead of
        // skipping the row.
        return "INSERT OR ABORT INTO `duplicate_message_table` (`duplicate_key`,`message_id`) VALUES (?,?)";
      }
    };
    this.deleteByMessageAdapter = new f5.m_2(db) {
      @Override
      public String d() {
        // Removes every row sharing the key of the given message, not only that message's own row.
        // An unknown id matches no key, so nothing is deleted.
        final String query = "DELETE FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = ?)";
        return query;
      }
    };
    this.deleteAllAdapter = new f5.m_2(db) {
      @Override
      public String d() {
        final String query = "DELETE FROM duplicate_message_table";
        return query;
      }
    };
  }

  /**
   * Both columns are plain text and integer, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clear() {
    db.d();
    // Shared statement is taken from the adapter and handed back after the transaction
    final j5.k_2 stmt = deleteAllAdapter.a();
    db.e();
    try {
      stmt.v();
      db.E();
    } finally {
      db.i();
      deleteAllAdapter.f(stmt);
    }
  }

  @Override
  public long[] findMessageIds(long messageId) {
    // Returns every message id in the group of messageId, messageId itself included. An unknown id
    // yields an empty array.
    final String _sql = "SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id =?)";
    final f5.l_2 _statement = f5.l_2.l(_sql, 1);
    int _argIndex = 1;
    _statement.O(_argIndex, messageId);
    db.d();
    final Cursor _cursor = i5.c_2.c(db, _statement, false, null);
    try {
      // The array is sized from the row count, so each row fills exactly one slot.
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
      _statement.I();
    }
  }

  @Override
  public long[] findIdsByUid(String uid) {
    // The uid is first resolved to its message row. A null or unknown uid yields an empty array.
    final String _sql = "SELECT message_id FROM duplicate_message_table WHERE duplicate_key = (SELECT duplicate_key FROM duplicate_message_table WHERE message_id = (SELECT _id FROM message WHERE uid = ?))";
    final f5.l_2 _statement = f5.l_2.l(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.r0(_argIndex);
    } else {
      _statement.r(_argIndex, uid);
    }
    db.d();
    final Cursor _cursor = i5.c_2.c(db, _statement, false, null);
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
      _statement.I();
    }
  }

  @Override
  public void insert(Duplicate duplicate) {
    db.d();
    db.e();
    try {
      insertAdapter.i(duplicate);
      db.E();
    } finally {
      db.i();
    }
  }

  @Override
  public void deleteByMessageId(long messageId) {
    db.d();
    final j5.k_2 stmt = deleteByMessageAdapter.a();
    int _argIndex = 1;
    stmt.O(_argIndex, messageId);
    db.e();
    try {
      stmt.v();
      db.E();
    } finally {
      db.i();
      deleteByMessageAdapter.f(stmt);
    }
  }
}
