/*
 * Stores feedback form entries in the advance_feedback table through Room's runtime classes.
 * saveFeedback writes a whole FeedbackEntity with INSERT OR REPLACE inside a transaction, and
 * getFeedback reads back only the row with the lowest id. deleteFeedback and deleteAll each empty
 * the table through a shared prepared statement. Every call first asserts that it is not inside a
 * suspending transaction, so none may be called from within a Room withTransaction block.
 */
package attachment;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.attachment.SettingsDao;
import feedback.FeedbackEntity;

import java.util.Collections;
import java.util.List;

/**
 * SettingsDao over the advance_feedback table. The form's five answers go to what, where,
 * attention, when and benefit; each picked image keeps its file Uri in file_imageN and its
 * content Uri in content_imageN, the video likewise, and the video's size in duration.
 */
public final class SettingsDaoImpl implements SettingsDao {
  /**
   * The database that every statement here is compiled against and every transaction is opened on.
   */
  private final RoomDatabase __db;

  /**
   * Compiles the INSERT OR REPLACE once and binds each entity through bind() below.
   */
  private final EntityInsertionAdapter<FeedbackEntity> __insertionAdapterOfFeedbackEntity;

  /**
   * SharedSQLiteStatement hands out one compiled statement for reuse, so every acquire must be
   * paired with a release, as run() does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFeedback;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SettingsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeedbackEntity = new EntityInsertionAdapter<FeedbackEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a save with an existing id overwrite that row: saving id 3 twice leaves
        // one row holding the values of the second save.
        return "INSERT OR REPLACE INTO `advance_feedback` (`id`,`type`,`product`,`what`,`where`,`attention`,`when`,`benefit`,`file_image1`,`file_image2`,`file_image3`,`file_video`,`content_image1`,`content_image2`,`content_image3`,`content_video`,`duration`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeedbackEntity value) {
        // Indexes follow the column list one to one: 1 is id, 4 to 8 are what through benefit, 9
        // to 12 are the file_ columns, 13 to 16 are the content_ columns, and 17 is duration.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        stmt.bindLong(3, value.getProduct());
        bindText(stmt, 4, value.getQuestion1());
        bindText(stmt, 5, value.getQuestion2());
        bindText(stmt, 6, value.getQuestion3());
        bindText(stmt, 7, value.getQuestion4());
        bindText(stmt, 8, value.getQuestion5());
        bindNullable(stmt, 9, value.getImage1Name());
        bindNullable(stmt, 10, value.getImage2Name());
        bindNullable(stmt, 11, value.getImage3Name());
        bindNullable(stmt, 12, value.getVideoName());
        bindNullable(stmt, 13, value.getImage1Path());
        bindNullable(stmt, 14, value.getImage2Path());
        bindNullable(stmt, 15, value.getImage3Path());
        bindNullable(stmt, 16, value.getVideoPath());
        // getVideoSize is bound as a long into duration and read back with getLong, so the value
        // round-trips unchanged.
        stmt.bindLong(17, value.getVideoSize());
      }
    };
    this.__preparedStmtOfDeleteFeedback = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both shared statements run the same unconditional delete, so either method empties the
        // whole table.
        return "DELETE FROM advance_feedback";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM advance_feedback";
      }
    };
  }

  /** The answers are NOT NULL columns: a missing answer is stored as an empty text. */
  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    // A getQuestion2() of null therefore reads back from getFeedback as "", not null.
    stmt.bindString(index, value == null ? "" : value);
  }

  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    // Unlike the answers, the file and content columns keep a real NULL, which readNullable turns
    // back into null.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Room asks the DAO which type converters it needs; this one uses none.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public FeedbackEntity getFeedback() {
    // LIMIT 1 with ORDER BY id ASC returns the lowest id: with rows 3 and 5 stored, the row with
    // id 3 comes back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM advance_feedback ORDER BY id ASC LIMIT 1", 0);
    __db.assertNotSuspendingTransaction();
    // The last two arguments ask for no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column indexes are looked up before the cursor moves, so a table missing any of these
      // columns throws IllegalArgumentException even when it has no rows.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfProduct = CursorUtil.getColumnIndexOrThrow(_cursor, "product");
      final int _cursorIndexOfQuestion1 = CursorUtil.getColumnIndexOrThrow(_cursor, "what");
      final int _cursorIndexOfQuestion2 = CursorUtil.getColumnIndexOrThrow(_cursor, "where");
      final int _cursorIndexOfQuestion3 = CursorUtil.getColumnIndexOrThrow(_cursor, "attention");
      final int _cursorIndexOfQuestion4 = CursorUtil.getColumnIndexOrThrow(_cursor, "when");
      final int _cursorIndexOfQuestion5 = CursorUtil.getColumnIndexOrThrow(_cursor, "benefit");
      final int _cursorIndexOfImage1Name = CursorUtil.getColumnIndexOrThrow(_cursor, "file_image1");
      final int _cursorIndexOfImage2Name = CursorUtil.getColumnIndexOrThrow(_cursor, "file_image2");
      final int _cursorIndexOfImage3Name = CursorUtil.getColumnIndexOrThrow(_cursor, "file_image3");
      final int _cursorIndexOfVideoName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_video");
      final int _cursorIndexOfImage1Path = CursorUtil.getColumnIndexOrThrow(_cursor, "content_image1");
      final int _cursorIndexOfImage2Path = CursorUtil.getColumnIndexOrThrow(_cursor, "content_image2");
      final int _cursorIndexOfImage3Path = CursorUtil.getColumnIndexOrThrow(_cursor, "content_image3");
      final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "content_video");
      final int _cursorIndexOfVideoSize = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      // An empty table yields null, not an empty entity.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final FeedbackEntity _result = new FeedbackEntity();
      _result.setId(_cursor.getInt(_cursorIndexOfId));
      _result.setType(_cursor.getInt(_cursorIndexOfType));
      _result.setProduct(_cursor.getInt(_cursorIndexOfProduct));
      // The answers are read with plain getString, because the insert never stores NULL in them.
      _result.setQuestion1(_cursor.getString(_cursorIndexOfQuestion1));
      _result.setQuestion2(_cursor.getString(_cursorIndexOfQuestion2));
      _result.setQuestion3(_cursor.getString(_cursorIndexOfQuestion3));
      _result.setQuestion4(_cursor.getString(_cursorIndexOfQuestion4));
      _result.setQuestion5(_cursor.getString(_cursorIndexOfQuestion5));
      _result.setImage1Name(readNullable(_cursor, _cursorIndexOfImage1Name));
      _result.setImage2Name(readNullable(_cursor, _cursorIndexOfImage2Name));
      _result.setImage3Name(readNullable(_cursor, _cursorIndexOfImage3Name));
      _result.setVideoName(readNullable(_cursor, _cursorIndexOfVideoName));
      _result.setImage1Path(readNullable(_cursor, _cursorIndexOfImage1Path));
      _result.setImage2Path(readNullable(_cursor, _cursorIndexOfImage2Path));
      _result.setImage3Path(readNullable(_cursor, _cursorIndexOfImage3Path));
      _result.setVideoPath(readNullable(_cursor, _cursorIndexOfVideoPath));
      _result.setVideoSize(_cursor.getLong(_cursorIndexOfVideoSize));
      return _result;
    } finally {
      // Runs on every path, including the early null return, so the cursor is closed and the query
      // object goes back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  private static String readNullable(Cursor cursor, int index) {
    // isNull is checked first so that a NULL column stays null without depending on how getString
    // treats it.
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  @Override
  public void saveFeedback(FeedbackEntity feedback) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if insert returns normally; an exception leaves
    // endTransaction to roll the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeedbackEntity.insert(feedback);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFeedback() {
    run(__preparedStmtOfDeleteFeedback);
  }

  @Override
  public void deleteAll() {
    run(__preparedStmtOfDeleteAll);
  }

  private void run(SharedSQLiteStatement statement) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after endTransaction, inside
    // finally, so it is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = statement.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count is discarded because both callers return void.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      statement.release(_stmt);
    }
  }
}
