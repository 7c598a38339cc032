/*
 * Reads and writes favorites rows through Room's low-level statement and cursor helpers, mapping
 * the type column by hand. The two list queries return flows that Room reruns whenever the
 * favorites table changes, while lookup, insert and deletes block the calling thread. Each write
 * checks that no suspending transaction is open and runs inside a transaction that commits only
 * once setTransactionSuccessful is reached. All reads go through readFavorites, which leaves
 * releasing the query to its caller.
 */
package favorites;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.favorites.AttachmentDao;
import app.favorites.Favorite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * AttachmentDao over the favorites table. The type is stored as Favorite.FavoriteType's code
 * (0 contact, 1 extension); rows with an unknown code are skipped when read.
 */
public final class AttachmentDaoImpl implements AttachmentDao {
  private final RoomDatabase __db;

  /**
   * Builds and binds the insert statement; on a constraint conflict INSERT OR ABORT undoes the
   * statement and the insert throws.
   */
  private final EntityInsertionAdapter<Favorite> __insertionAdapterOfFavorite;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AttachmentDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavorite = new EntityInsertionAdapter<Favorite>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `favorites` (`reference_id`,`type`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Favorite value) {
        stmt.bindString(1, value.getReferenceId());
        stmt.bindLong(2, Favorite.FavoriteType.Companion.toValue(value.getType()));
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM favorites WHERE reference_id = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM favorites";
      }
    };
  }

  /**
   * Empty because the type column is mapped by hand rather than by a Room type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Flow<List<Favorite>> observeFavorites() {
    // The query is acquired once and reused for every rerun of the callable; it is released only
    // in finalize, when the callable itself is garbage collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM favorites ORDER BY id ASC", 0);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"favorites"}, new Callable<List<Favorite>>() {
      @Override
      public List<Favorite> call() {
        return readFavorites(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<Favorite>> getFavorites(int limit) {
    // The limit is bound once here, so the flow keeps it for its whole life; in SQLite a negative
    // limit means no upper bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM favorites ORDER BY id ASC LIMIT ?", 1);
    _statement.bindLong(1, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"favorites"}, new Callable<List<Favorite>>() {
      @Override
      public List<Favorite> call() {
        return readFavorites(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Favorite getFavorite(String referenceId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM favorites WHERE reference_id = ? LIMIT 1", 1);
    // A null id binds NULL, and reference_id = NULL never matches in SQL, so the lookup then
    // returns null.
    if (referenceId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, referenceId);
    }
    // Room's guard against running this blocking query inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    try {
      final List<Favorite> _list = readFavorites(_statement);
      return _list.isEmpty() ? null : _list.get(0);
    } finally {
      _statement.release();
    }
  }

  @Override
  public long insert(Favorite favorite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFavorite.insertAndReturnId(favorite);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Ending without setTransactionSuccessful, as when the insert throws, rolls the transaction
      // back.
      __db.endTransaction();
    }
  }

  @Override
  public int delete(String referenceId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    if (referenceId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, referenceId);
    }
    __db.beginTransaction();
    try {
      // The count of rows removed, zero when no favorite has that reference id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, even on failure, so the next caller
      // can reuse it.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Runs the given query and builds favorites from it; the caller owns the statement and releases
   * it, and only the cursor is closed here.
   */
  private List<Favorite> readFavorites(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column throws.
      final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Favorite.FavoriteType _type = Favorite.FavoriteType.Companion.fromValue(_cursor.getInt(_cursorIndexOfType));
        if (_type != null) {
          _result.add(new Favorite(_cursor.getString(_cursorIndexOfReferenceId), _type));
        }
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
