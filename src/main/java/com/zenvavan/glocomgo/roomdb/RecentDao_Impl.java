/*
 * Reads and writes the `recent` table for Recent and ConversationItem objects through Room's
 * helper classes. The constructor builds one insertion adapter, one update adapter and four
 * reusable SQL statements over the same RoomDatabase. Write methods bind their arguments and run
 * inside a begin/successful/end transaction bracket, and a shared statement is released only after
 * its bracket closes. Plain reads take a pooled RoomSQLiteQuery, copy cursor rows into new
 * objects, then close the cursor and release the query. Observable and paged reads hand a bound
 * query to Room's Flow, LiveData or paging classes, which watch the `recent` table and query it
 * again when it changes.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.ConversationItem;
import app.chat.Recent;
import app.chat.RecentDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the `recent` table. Each write method wraps its statement in the same __db.beginTransaction() /
 * __db.setTransactionSuccessful() / __db.endTransaction() bracket, and each read method maps cursor rows onto Recent or
 * ConversationItem.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecentDao_Impl extends RecentDao {
  // Database behind every adapter and statement built in the constructor; it also supplies the
  // transaction bracket and the invalidation tracker that the LiveData read uses.
  private final RoomDatabase __db;

  // INSERT OR REPLACE adapter shared by insert and insertList. It binds the eleven columns in the
  // order they appear in its column list.
  private final EntityInsertionAdapter<Recent> __insertionAdapterOfRecent;

  // Update adapter used only by update. It rewrites every column of the row whose id matches the
  // entity's dbId.
  private final EntityDeletionOrUpdateAdapter<Recent> __updateAdapterOfRecent;

  // Reusable compiled DELETE statement. Each acquire must be paired with a release so the cached
  // instance can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUuid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable DELETE statement with an inclusive timestamp bound.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  // Reusable UPDATE that sets name and avatar on every row that has a given number, not just on
  // one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateRemoteInfo;

  // Only objects are built here; each adapter's createQuery supplies its SQL when Room first needs
  // the statement. The adapters all hold the same database.
  public RecentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecent = new EntityInsertionAdapter<Recent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a dbId of 0 into NULL, so the insert does not supply an id of 0. For
        // example, dbId 0 binds NULL and dbId 42 binds 42, and a row that conflicts on a unique
        // key is replaced instead of raising an error.
        return "INSERT OR REPLACE INTO `recent` (`id`,`uuid`,`number`,`name`,`duration`,`timestamp`,`direction`,`type`,`avatar`,`group_criteria`,`emails`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recent value) {
        // Bind index n matches the n-th column in the INSERT list, so adding or reordering a
        // column means changing both the SQL and these indexes together.
        stmt.bindLong(1, value.getDbId());
        // bindString is never given null. A null field is bound as SQL NULL, which is the same
        // pattern used for every nullable String below.
        if (value.getUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUuid());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNumber());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        // Primitive fields are bound directly and never as NULL, so a Recent always writes a
        // number into duration, timestamp, direction and type.
        stmt.bindLong(5, value.getDuration());
        // getDate is stored in the `timestamp` column, and the read methods put it back through
        // setDate.
        stmt.bindLong(6, value.getDate());
        stmt.bindLong(7, value.getDirection());
        stmt.bindLong(8, value.getType());
        if (value.getAvatar() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAvatar());
        }
        if (value.getGroupCriteria() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getGroupCriteria());
        }
        if (value.getEmailsJson() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEmailsJson());
        }
      }
    };
    // Deletion adapter is created but never kept or used.
    new EntityDeletionOrUpdateAdapter<Recent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `recent` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recent value) {
        stmt.bindLong(1, value.getDbId());
      }
    };
    this.__updateAdapterOfRecent = new EntityDeletionOrUpdateAdapter<Recent>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict stop this statement and throw, leaving the row
        // unchanged. Index 12 feeds the WHERE clause.
        return "UPDATE OR ABORT `recent` SET `id` = ?,`uuid` = ?,`number` = ?,`name` = ?,`duration` = ?,`timestamp` = ?,`direction` = ?,`type` = ?,`avatar` = ?,`group_criteria` = ?,`emails` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Recent value) {
        // dbId is bound at index 1 (SET id) and again at index 12 (WHERE id), so the id is written
        // back unchanged. For example, dbId 7 gives SET id = 7 ... WHERE id = 7, and a dbId that
        // is not in the table changes zero rows without any error.
        stmt.bindLong(1, value.getDbId());
        if (value.getUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUuid());
        }
        if (value.getNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNumber());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        stmt.bindLong(5, value.getDuration());
        stmt.bindLong(6, value.getDate());
        stmt.bindLong(7, value.getDirection());
        stmt.bindLong(8, value.getType());
        if (value.getAvatar() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAvatar());
        }
        if (value.getGroupCriteria() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getGroupCriteria());
        }
        if (value.getEmailsJson() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEmailsJson());
        }
        stmt.bindLong(12, value.getDbId());
      }
    };
    // The SQL compares against the `number` column with the bound argument.
    this.__preparedStmtOfDeleteByUuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM recent WHERE number=?";
        return query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so running this empties the table.
        final String query = "DELETE FROM recent";
        return query;
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is <=, so a row whose timestamp equals the bound value is deleted too.
        final String query = "DELETE FROM recent WHERE timestamp <= ?";
        return query;
      }
    };
    this.__preparedStmtOfUpdateRemoteInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Name and avatar are the SET values; number selects which rows change.
        final String query = "UPDATE recent SET name= ? ,avatar= ?  WHERE number = ?";
        return query;
      }
    };
  }

  // Room asks the DAO for the type converters it needs. Every bound column here is a long, int or
  // String, so the list is empty.
  public static List<Class<?>> requiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final Recent recent) {
    // __db.endTransaction() sits in finally, so it runs even when the insert throws. __db.setTransactionSuccessful() is reached only
    // after the insert returns, so a failed insert skips it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the row id SQLite reports for this insert, for example the newly
      // assigned id when dbId was 0.
      long _result = __insertionAdapterOfRecent.insertAndReturnId(recent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected void insertList(final List<Recent> recents) {
    // Throws if the calling thread is inside a suspending Room transaction, before any work
    // starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes through a single call inside one bracket. __db.setTransactionSuccessful() is reached only if
      // every row was written, so a failure partway skips it for the whole batch.
      __insertionAdapterOfRecent.insert(recents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertRecent(final Recent recent) {
    // The inherited logic runs inside this bracket, so any DAO calls it makes share the same e/E/i
    // sequence. Unlike insert, this method makes no __db.assertNotSuspendingTransaction() call first.
    __db.beginTransaction();
    try {
      long _result = super.insertRecent(recent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAllRecents(final List<Recent> recents) {
    __db.beginTransaction();
    try {
      // The inherited logic runs inside this bracket, so if it throws partway through, the whole
      // batch is rolled back together.
      super.insertAllRecents(recents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Recent recent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, but that count is dropped here. Callers
      // therefore cannot tell whether a row with that id existed.
      __updateAdapterOfRecent.handle(recent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByUuid(final String uuid) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts. The finally block below
    // makes sure it is released even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUuid.acquire();
    int _argIndex = 1;
    // A null argument is bound as NULL. In SQL, `number = NULL` is never true, so in that case no
    // row is deleted.
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release comes after __db.endTransaction(), so the statement is returned only once the bracket has
      // closed, whether or not the delete threw.
      __preparedStmtOfDeleteByUuid.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // No argument needs binding, so the statement goes straight into the bracket.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row. The Flow, LiveData and paged reads watch `recent`, so Room runs their
      // queries again afterwards.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteOlderThan(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
    int _argIndex = 1;
    // Example: with a bound value of 1000, rows at 999 and 1000 are deleted and a row at 1001 is
    // kept.
    _stmt.bindLong(_argIndex, timestamp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlderThan.release(_stmt);
    }
  }

  @Override
  public void updateRemoteInfo(final String name, final String avatar, final String number) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRemoteInfo.acquire();
    int _argIndex = 1;
    // Here a null name or avatar is bound as NULL and written into the column, which clears it. In
    // the WHERE clause, a null number matches nothing.
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (avatar == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, avatar);
    }
    _argIndex = 3;
    // A null number makes `number = NULL` false for every row, so the statement changes no rows.
    if (number == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, number);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRemoteInfo.release(_stmt);
    }
  }

  @Override
  public List<Recent> getAllRecents() {
    // The query takes no bound arguments (count 0). It keeps only rows whose type is 0 and whose
    // emails value is NULL or the empty string, so a row with type 0 and a non-empty emails value
    // is left out.
    final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM recent WHERE type = 0 AND (emails IS NULL OR emails = '')", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _sql, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing, so a schema rename fails here rather than silently reading the
      // wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      final int _cursorIndexOfEmailsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "emails");
      // The list is sized to the row count up front. With no matching rows, the loop is skipped
      // and an empty list is returned, never null.
      final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Recent _item;
        _item = new Recent();
        // The id is read with getLong and no null check. The nullable String columns below check
        // isNull first so that NULL stays distinct from an empty string.
        _item.setDbId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        _item.setNumber(_tmpNumber);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
        _item.setDate(_cursor.getLong(_cursorIndexOfDate));
        _item.setDirection(_cursor.getInt(_cursorIndexOfDirection));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item.setAvatar(_tmpAvatar);
        final String _tmpGroup_criteria;
        if (_cursor.isNull(_cursorIndexOfGroupCriteria)) {
          _tmpGroup_criteria = null;
        } else {
          _tmpGroup_criteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        }
        _item.setGroupCriteria(_tmpGroup_criteria);
        final String _tmpEmailsJson;
        if (_cursor.isNull(_cursorIndexOfEmailsJson)) {
          _tmpEmailsJson = null;
        } else {
          _tmpEmailsJson = _cursor.getString(_cursorIndexOfEmailsJson);
        }
        _item.setEmailsJson(_tmpEmailsJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released back to the pool, and the finally block
      // makes sure both happen even if mapping a row throws.
      _cursor.close();
      _sql.release();
    }
  }

  @Override
  public List<Recent> getMissedRecents() {
    // Selects every row whose type is not 0, with no filter on emails. Apart from that, the cursor
    // mapping is the same as in getAllRecents.
    final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM recent WHERE type != 0", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _sql, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      final int _cursorIndexOfEmailsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "emails");
      final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Recent _item;
        _item = new Recent();
        _item.setDbId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        _item.setNumber(_tmpNumber);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
        _item.setDate(_cursor.getLong(_cursorIndexOfDate));
        _item.setDirection(_cursor.getInt(_cursorIndexOfDirection));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item.setAvatar(_tmpAvatar);
        final String _tmpGroup_criteria;
        if (_cursor.isNull(_cursorIndexOfGroupCriteria)) {
          _tmpGroup_criteria = null;
        } else {
          _tmpGroup_criteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        }
        _item.setGroupCriteria(_tmpGroup_criteria);
        final String _tmpEmailsJson;
        if (_cursor.isNull(_cursorIndexOfEmailsJson)) {
          _tmpEmailsJson = null;
        } else {
          _tmpEmailsJson = _cursor.getString(_cursorIndexOfEmailsJson);
        }
        _item.setEmailsJson(_tmpEmailsJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _sql.release();
    }
  }

  @Override
  public List<Recent> getIncomingRecents() {
    // Keeps only rows whose avatar is SQL NULL. An empty-string avatar does not match, unlike the
    // emails test in the neighbouring queries.
    final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM recent WHERE avatar IS NULL", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _sql, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      final int _cursorIndexOfEmailsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "emails");
      final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Recent _item;
        _item = new Recent();
        _item.setDbId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        _item.setNumber(_tmpNumber);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
        _item.setDate(_cursor.getLong(_cursorIndexOfDate));
        _item.setDirection(_cursor.getInt(_cursorIndexOfDirection));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item.setAvatar(_tmpAvatar);
        final String _tmpGroup_criteria;
        if (_cursor.isNull(_cursorIndexOfGroupCriteria)) {
          _tmpGroup_criteria = null;
        } else {
          _tmpGroup_criteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        }
        _item.setGroupCriteria(_tmpGroup_criteria);
        final String _tmpEmailsJson;
        if (_cursor.isNull(_cursorIndexOfEmailsJson)) {
          _tmpEmailsJson = null;
        } else {
          _tmpEmailsJson = _cursor.getString(_cursorIndexOfEmailsJson);
        }
        _item.setEmailsJson(_tmpEmailsJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _sql.release();
    }
  }

  @Override
  public List<Recent> getOutgoingRecents() {
    // Same emails condition as getAllRecents but with no type test, so its result includes every
    // row that getAllRecents returns.
    final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM recent WHERE emails IS NULL OR emails = ''", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _sql, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      final int _cursorIndexOfEmailsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "emails");
      final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Recent _item;
        _item = new Recent();
        _item.setDbId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        _item.setNumber(_tmpNumber);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
        _item.setDate(_cursor.getLong(_cursorIndexOfDate));
        _item.setDirection(_cursor.getInt(_cursorIndexOfDirection));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item.setAvatar(_tmpAvatar);
        final String _tmpGroup_criteria;
        if (_cursor.isNull(_cursorIndexOfGroupCriteria)) {
          _tmpGroup_criteria = null;
        } else {
          _tmpGroup_criteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        }
        _item.setGroupCriteria(_tmpGroup_criteria);
        final String _tmpEmailsJson;
        if (_cursor.isNull(_cursorIndexOfEmailsJson)) {
          _tmpEmailsJson = null;
        } else {
          _tmpEmailsJson = _cursor.getString(_cursorIndexOfEmailsJson);
        }
        _item.setEmailsJson(_tmpEmailsJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _sql.release();
    }
  }

  @Override
  public Flow<List<ConversationItem>> observeRecentsByType(final Integer limit) {
    // Column positions 0 to 11 follow this select list exactly, starting with items_grouped at 0
    // and ending with emails at 11. Changing the list order breaks the index-based reads in
    // call(). COUNT(group_criteria) skips NULLs, so a group whose group_criteria is NULL reports
    // 0.
    final String _sql = "SELECT  COUNT(group_criteria) AS items_grouped, id, uuid, name, number, avatar, timestamp, duration, direction, type, group_criteria, emails FROM recent GROUP BY group_criteria ORDER BY timestamp DESC LIMIT ?";
    // The query takes one argument, for the LIMIT placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The Integer is unboxed into bindLong only when it is non-null; a null limit is bound as SQL
    // NULL.
    if (limit == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, limit);
    }
    // createFlow runs this Callable on collection and again each time the `recent` table is
    // invalidated, so the same bound statement is reused for every emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"recent"}, new Callable<List<ConversationItem>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<ConversationItem> call() throws Exception {
        // A new cursor is opened and closed on every run. The statement stays bound to the same
        // limit throughout.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ConversationItem> _result = new ArrayList<ConversationItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ConversationItem _item;
            _item = new ConversationItem();
            // Position 0 is the items_grouped count, which is stored through setUnreadCount. The
            // remaining positions map one-to-one onto the select list.
            _item.setUnreadCount(_cursor.getInt(0));
            _item.setDbId(_cursor.getLong(1));
            _item.setUuid(_cursor.isNull(2) ? null : _cursor.getString(2));
            _item.setName(_cursor.isNull(3) ? null : _cursor.getString(3));
            _item.setNumber(_cursor.isNull(4) ? null : _cursor.getString(4));
            _item.setAvatar(_cursor.isNull(5) ? null : _cursor.getString(5));
            _item.setDate(_cursor.getLong(6));
            _item.setDuration(_cursor.getLong(7));
            _item.setDirection(_cursor.getInt(8));
            _item.setType(_cursor.getInt(9));
            _item.setGroupCriteria(_cursor.isNull(10) ? null : _cursor.getString(10));
            _item.setEmailsJson(_cursor.isNull(11) ? null : _cursor.getString(11));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public LiveData<List<Recent>> observeRecentsByFilter(final String filter) {
    // Exact match on number, with newest timestamp first. Unlike LIKE, the filter is not treated
    // as a pattern.
    final String _sql = "SELECT * FROM recent WHERE number =? ORDER BY timestamp DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null filter binds NULL, and `number = NULL` matches nothing, so the LiveData then emits an
    // empty list.
    if (filter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filter);
    }
    // Room's invalidation tracker runs the Callable while the LiveData is active and runs it again
    // after writes to `recent`. The second argument, false, means the query is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().<List<Recent>>createLiveData(new String[]{"recent"}, false, new Callable<List<Recent>>() {
      @Override
      protected void finalize() {
        // Released only on finalization, for the same reason as in the Flow read: every re-run
        // needs the bound statement.
        _statement.release();
      }

      @Override
      public List<Recent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfGroupCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
          final int _cursorIndexOfEmailsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "emails");
          final List<Recent> _result = new ArrayList<Recent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Recent _item;
            _item = new Recent();
            _item.setDbId(_cursor.getLong(_cursorIndexOfId));
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            _item.setUuid(_tmpUuid);
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            _item.setNumber(_tmpNumber);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            _item.setName(_tmpName);
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setDate(_cursor.getLong(_cursorIndexOfDate));
            _item.setDirection(_cursor.getInt(_cursorIndexOfDirection));
            _item.setType(_cursor.getInt(_cursorIndexOfType));
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            _item.setAvatar(_tmpAvatar);
            final String _tmpGroup_criteria;
            if (_cursor.isNull(_cursorIndexOfGroupCriteria)) {
              _tmpGroup_criteria = null;
            } else {
              _tmpGroup_criteria = _cursor.getString(_cursorIndexOfGroupCriteria);
            }
            _item.setGroupCriteria(_tmpGroup_criteria);
            final String _tmpEmailsJson;
            if (_cursor.isNull(_cursorIndexOfEmailsJson)) {
              _tmpEmailsJson = null;
            } else {
              _tmpEmailsJson = _cursor.getString(_cursorIndexOfEmailsJson);
            }
            _item.setEmailsJson(_tmpEmailsJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Recent getLastRecent() {
    // Sorting id in descending order with LIMIT 1 returns the row with the highest id, not the one
    // with the latest timestamp.
    final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM recent ORDER BY id DESC  LIMIT 1", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _sql, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfGroupCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "group_criteria");
      final int _cursorIndexOfEmailsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "emails");
      final Recent _result;
      // moveToFirst returns false on an empty table, so the method returns null instead of a
      // Recent.
      if (_cursor.moveToFirst()) {
        _result = new Recent();
        _result.setDbId(_cursor.getLong(_cursorIndexOfId));
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _result.setUuid(_tmpUuid);
        final String _tmpNumber;
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _tmpNumber = null;
        } else {
          _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        }
        _result.setNumber(_tmpNumber);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        _result.setDuration(_cursor.getLong(_cursorIndexOfDuration));
        _result.setDate(_cursor.getLong(_cursorIndexOfDate));
        _result.setDirection(_cursor.getInt(_cursorIndexOfDirection));
        _result.setType(_cursor.getInt(_cursorIndexOfType));
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _result.setAvatar(_tmpAvatar);
        final String _tmpGroup_criteria;
        if (_cursor.isNull(_cursorIndexOfGroupCriteria)) {
          _tmpGroup_criteria = null;
        } else {
          _tmpGroup_criteria = _cursor.getString(_cursorIndexOfGroupCriteria);
        }
        _result.setGroupCriteria(_tmpGroup_criteria);
        final String _tmpEmailsJson;
        if (_cursor.isNull(_cursorIndexOfEmailsJson)) {
          _tmpEmailsJson = null;
        } else {
          _tmpEmailsJson = _cursor.getString(_cursorIndexOfEmailsJson);
        }
        _result.setEmailsJson(_tmpEmailsJson);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _sql.release();
    }
  }

  @Override
  public DataSource.Factory<Integer, ConversationItem> getPagedRecents() {
    // There is no LIMIT here. LimitOffsetDataSource wraps this query with its own count, limit and
    // offset to load pages.
    final String _sql = "SELECT  COUNT(group_criteria) AS items_grouped, id, uuid, name, number, avatar, timestamp, duration, direction, type, group_criteria, emails FROM recent GROUP BY group_criteria ORDER BY timestamp DESC ";
    // The one statement built here is shared by every data source this factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The pager calls create() again after a data source is invalidated. Each new source reuses
    // the statement above, so its SQL and bindings stay the same across refreshes.
    return (new DataSource.Factory<Integer, ConversationItem>() {
      @Override
      public LimitOffsetDataSource<ConversationItem> create() {
        return new LimitOffsetDataSource<ConversationItem>(__db, _statement, false, true, "recent") {
          @Override
          protected List<ConversationItem> convertRows(Cursor cursor) {
            final List<ConversationItem> _result = new ArrayList<ConversationItem>(cursor.getCount());
            while(cursor.moveToNext()) {
              final ConversationItem _item;
              _item = new ConversationItem();
              // Same position-based mapping as the Flow read: 0 is items_grouped and 1 to 11
              // follow the select list.
              _item.setUnreadCount(cursor.getInt(0));
              _item.setDbId(cursor.getLong(1));
              _item.setUuid(cursor.isNull(2) ? null : cursor.getString(2));
              _item.setName(cursor.isNull(3) ? null : cursor.getString(3));
              _item.setNumber(cursor.isNull(4) ? null : cursor.getString(4));
              _item.setAvatar(cursor.isNull(5) ? null : cursor.getString(5));
              _item.setDate(cursor.getLong(6));
              _item.setDuration(cursor.getLong(7));
              _item.setDirection(cursor.getInt(8));
              _item.setType(cursor.getInt(9));
              _item.setGroupCriteria(cursor.isNull(10) ? null : cursor.getString(10));
              _item.setEmailsJson(cursor.isNull(11) ? null : cursor.getString(11));
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    });
  }

  @Override
  public DataSource.Factory<Integer, ConversationItem> getPagedRecentsByFilter(final String filter) {
    // The filter is used as the LIKE pattern without change, so wildcards must already be in it.
    // For example, "%ann%" matches any name or number containing "ann", while "ann" matches only
    // exactly "ann".
    final String _sql = "SELECT  COUNT(group_criteria) AS items_grouped, id, uuid, name, number, avatar, timestamp, duration, direction, type, group_criteria, emails FROM recent WHERE name LIKE ? OR number LIKE ? GROUP BY group_criteria ORDER BY timestamp DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The same filter is bound to both placeholders, name LIKE ? and number LIKE ?. A null filter
    // makes both comparisons NULL, so no rows match.
    int _argIndex = 1;
    if (filter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filter);
    }
    _argIndex = 2;
    if (filter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filter);
    }
    return (new DataSource.Factory<Integer, ConversationItem>() {
      @Override
      public LimitOffsetDataSource<ConversationItem> create() {
        // The data source is created over the statement bound above, so every page it loads uses
        // that one filter.
        return new LimitOffsetDataSource<ConversationItem>(__db, _statement, false, true, "recent") {
          @Override
          protected List<ConversationItem> convertRows(Cursor cursor) {
            final List<ConversationItem> _result = new ArrayList<ConversationItem>(cursor.getCount());
            while(cursor.moveToNext()) {
              final ConversationItem _item;
              _item = new ConversationItem();
              _item.setUnreadCount(cursor.getInt(0));
              _item.setDbId(cursor.getLong(1));
              _item.setUuid(cursor.isNull(2) ? null : cursor.getString(2));
              _item.setName(cursor.isNull(3) ? null : cursor.getString(3));
              _item.setNumber(cursor.isNull(4) ? null : cursor.getString(4));
              _item.setAvatar(cursor.isNull(5) ? null : cursor.getString(5));
              _item.setDate(cursor.getLong(6));
              _item.setDuration(cursor.getLong(7));
              _item.setDirection(cursor.getInt(8));
              _item.setType(cursor.getInt(9));
              _item.setGroupCriteria(cursor.isNull(10) ? null : cursor.getString(10));
              _item.setEmailsJson(cursor.isNull(11) ? null : cursor.getString(11));
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    });
  }
}
