/*
 * Reads and writes rows of the extensions table through Room's RoomDatabase. A fourteen-column
 * INSERT OR REPLACE adapter writes Extension objects. Each read method binds any arguments to a
 * pooled RoomSQLiteQuery, opens a Cursor and copies the columns into new Extension objects. The
 * departments and mobile_phones text passes through Converters in both directions, and archived is
 * stored as 1 or 0. The writes share one pattern: acquire a statement, run it in a transaction,
 * mark it successful, then end the transaction and release the statement in finally.
 */
package app.chat;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;

import androidx.room.RoomDatabase;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements ExtensionDao's abstract queries against the one RoomDatabase passed to the
 * constructor. Every field is built there from that database.
 */
public final class ExtensionDaoImpl extends ExtensionDao {
  /**
   * The database that every query and transaction in this class runs against.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole Extension objects. Its createQuery and bind below must agree on the order of the
   * fourteen columns.
   */
  private final EntityInsertionAdapter<Extension> __insertionAdapterOfExtension;

  /**
   * Shared compiled statement for updateUserName, acquired and released around each call so it is
   * not rebuilt every time.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAvatarQuery;

  /**
   * Shared compiled statement for clearAll, reused with the same acquire-and-release pattern.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllQuery;

  /**
   * Creates the insertion adapter and both shared statements once. Each statement's SQL comes from
   * its createQuery when it is first needed.
   */
  public ExtensionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExtension = new EntityInsertionAdapter<Extension>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, SQLite deletes an existing row that conflicts on a unique or
        // primary key constraint and then inserts the new one, so a write overwrites instead of
        // failing. The fourteen columns map in order to placeholders 1 to 14, which bind fills.
        return "INSERT OR REPLACE INTO `extensions` (`user_id`,`extension`,`name`,`email`,`protocol`,`description`,`voicemail`,`avatar`,`dnd`,`departments`,`mobile_phones`,`show_in_app`,`archived`,`sms_did`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one Extension to placeholders 1 to 14 in createQuery's column order. Moving a column
      // in one method without the other would store values in the wrong columns. String fields
      // whose getter returns null are bound with bindNull, because the statement's bindString does
      // not accept null.
      @Override
      public void bind(SupportSQLiteStatement stmt, Extension value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserId());
        }
        if (value.getExtension() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExtension());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEmail());
        }
        if (value.getProtocol() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProtocol());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        if (value.getVoicemail() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getVoicemail());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAvatar());
        }
        // dnd and show_in_app are bound as integers straight from their getters, with no null
        // branch.
        stmt.bindLong(9, value.getDnd());
        // Departments become a single string through Converters.listToString, and a null result is
        // stored as NULL. The read methods pass the stored text to Converters.stringToList.
        final String _tmp = Converters.listToString(value.getDepartments());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        // The phone numbers are stored in the mobile_phones column as the text from
        // Converters.contactsToString. Reads use Converters.stringToContacts.
        final String _tmp_1 = Converters.contactsToString(value.getPhoneNumbers());
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_1);
        }
        stmt.bindLong(12, value.getShowInApp());
        // The boolean is stored as 1 for true and 0 for false. The read methods turn any non-zero
        // value back into true.
        final int _tmp_2 = value.isArchived() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        if (value.getSmsDid() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getSmsDid());
        }
      }
    };
    // Sets avatar on the row with the given user_id. Placeholder 1 is the avatar and placeholder 2
    // the user_id, an order that updateUserName must follow when binding.
    this.__preparedStmtOfUpdateAvatarQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE extensions SET avatar = ? WHERE user_id = ? ";
        return _query;
      }
    };
    // Deletes every row in extensions, archived or not.
    this.__preparedStmtOfDeleteAllQuery = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM extensions";
        return _query;
      }
    };
  }

  /**
   * Lists no converter classes for the database to supply, because Converters is reached here only
   * through static calls.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clearAll() {
    // Room's check that this blocking call is not made inside a suspending transaction. It throws
    // instead of running.
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared statement, or a new one if another caller holds it. The release
    // in finally gives it back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllQuery.acquire();
    // The delete runs in its own transaction. If executeUpdateDelete throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure alike. The transaction is closed first, and only then is
      // the statement returned for reuse.
      __db.endTransaction();
      __preparedStmtOfDeleteAllQuery.release(_stmt);
    }
  }

  @Override
  public Extension getByUserId(final String userId) {
    // Only rows with archived = 0 are found here, so an archived user_id gives null. getByName has
    // no such filter.
    final String _sql = "SELECT * FROM extensions WHERE user_id = ? AND archived = 0";
    // Takes a pooled query object sized for one argument. The release in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userId is bound as NULL. In SQL, user_id = NULL is never true, so the method then
    // returns null.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is closed by the finally block whether the mapping below succeeds or throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. getColumnIndexOrThrow
      // throws if the result lacks one of these fourteen columns, so a mismatched schema fails
      // here instead of reading wrong cells.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfPhoneNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      final Extension _result;
      // Only the first row is read. If several rows share this user_id, SQLite decides which comes
      // first, since the query has no ORDER BY.
      if (_cursor.moveToFirst()) {
        _result = new Extension();
        final String _tmpUserId;
        // Each text column is checked with isNull first, so a NULL cell becomes a null field
        // instead of going through getString.
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.setUserId(_tmpUserId);
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        _result.setExtension(_tmpExtension);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _result.setEmail(_tmpEmail);
        final String _tmpProtocol;
        if (_cursor.isNull(_cursorIndexOfProtocol)) {
          _tmpProtocol = null;
        } else {
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        }
        _result.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        if (_cursor.isNull(_cursorIndexOfVoicemail)) {
          _tmpVoicemail = null;
        } else {
          _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        }
        _result.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _result.setAvatar(_tmpAvatar);
        // dnd is read with getInt and has no isNull branch, matching its integer binding in bind.
        _result.setDnd(_cursor.getInt(_cursorIndexOfDnd));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDepartments)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDepartments);
        }
        // The departments text, or null, goes through Converters.stringToList, the read-side
        // counterpart of the listToString call in bind.
        _result.setDepartments(Converters.stringToList(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
        }
        _result.setPhoneNumbers(Converters.stringToContacts(_tmp_1));
        _result.setShowInApp(_cursor.getInt(_cursorIndexOfShowInApp));
        final boolean _tmpArchived;
        // Any non-zero integer counts as archived: 1 gives true, 0 gives false, and 2 would also
        // give true.
        _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
        _result.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        if (_cursor.isNull(_cursorIndexOfSmsDid)) {
          _tmpSmsDid = null;
        } else {
          _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        }
        _result.setSmsDid(_tmpSmsDid);
      } else {
        // No matching row gives null, not an empty Extension.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Extension> getByExtensionList(final ArrayList<String> extensionList) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The SQL is built on each call because the number of placeholders depends on the list size. A
    // 3-entry list gives SELECT * FROM extensions WHERE extension IN (?,?,?) AND archived = 0
    // ORDER BY name.
    _stringBuilder.append("SELECT * FROM extensions WHERE extension IN (");
    // A null list throws here, at size().
    final int _inputSize = extensionList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Archived rows are left out, and the results come back sorted by name.
    _stringBuilder.append(") AND archived = 0 ORDER BY name");
    final String _sql = _stringBuilder.toString();
    // Each list entry gets one argument, bound at consecutive indices from 1. For example, a list
    // of 3 entries gives _argCount 3 and binds indices 1, 2 and 3. The placeholders appended by
    // StringUtil.a must therefore number exactly _inputSize.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Entries are bound in list order. A null entry binds NULL and, because IN compares with
    // equality, matches no row. A duplicate entry repeats a value but does not duplicate result
    // rows.
    for (String _item : extensionList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // Same query and cleanup pattern as getByUserId, with the cursor closed and the query released
    // in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfPhoneNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      // The list is pre-sized to the cursor's row count before any row is read.
      final List<Extension> _result = new ArrayList<Extension>(_cursor.getCount());
      // Unlike the single-row lookups, every row is mapped. moveToNext starts before the first row
      // and returns false after the last, so no matches give an empty list, not null.
      while (_cursor.moveToNext()) {
        final Extension _item_1;
        _item_1 = new Extension();
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _item_1.setUserId(_tmpUserId);
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        _item_1.setExtension(_tmpExtension);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item_1.setName(_tmpName);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _item_1.setEmail(_tmpEmail);
        final String _tmpProtocol;
        if (_cursor.isNull(_cursorIndexOfProtocol)) {
          _tmpProtocol = null;
        } else {
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        }
        _item_1.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item_1.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        if (_cursor.isNull(_cursorIndexOfVoicemail)) {
          _tmpVoicemail = null;
        } else {
          _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        }
        _item_1.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item_1.setAvatar(_tmpAvatar);
        _item_1.setDnd(_cursor.getInt(_cursorIndexOfDnd));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDepartments)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDepartments);
        }
        _item_1.setDepartments(Converters.stringToList(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
        }
        _item_1.setPhoneNumbers(Converters.stringToContacts(_tmp_1));
        _item_1.setShowInApp(_cursor.getInt(_cursorIndexOfShowInApp));
        final boolean _tmpArchived;
        _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
        _item_1.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        if (_cursor.isNull(_cursorIndexOfSmsDid)) {
          _tmpSmsDid = null;
        } else {
          _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        }
        _item_1.setSmsDid(_tmpSmsDid);
        // Rows are added in cursor order, which here follows ORDER BY name.
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Matches on the user_id column: returns the non-archived rows whose user_id is in userIdList.
   * Unlike getByExtensionList there is no ORDER BY, so callers must not rely on the order of the result.
   */
  @Override
  public List<Extension> getByUserIds(final ArrayList<String> userIdList) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The placeholder count again follows the list size: two ids give user_id IN (?,?).
    _stringBuilder.append("SELECT * FROM extensions WHERE user_id IN (");
    final int _inputSize = userIdList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND archived = 0");
    final String _sql = _stringBuilder.toString();
    // Same binding rule as getByExtensionList: one index per entry starting at 1. Null entries match
    // nothing, and a null list throws at size().
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : userIdList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // The cursor and the pooled query are released in finally, as in the other read methods.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfPhoneNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      // Pre-sized to the row count. With no matching rows the loop never runs, and an empty list
      // is returned.
      final List<Extension> _result = new ArrayList<Extension>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Extension _item_1;
        _item_1 = new Extension();
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _item_1.setUserId(_tmpUserId);
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        _item_1.setExtension(_tmpExtension);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item_1.setName(_tmpName);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _item_1.setEmail(_tmpEmail);
        final String _tmpProtocol;
        if (_cursor.isNull(_cursorIndexOfProtocol)) {
          _tmpProtocol = null;
        } else {
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        }
        _item_1.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item_1.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        if (_cursor.isNull(_cursorIndexOfVoicemail)) {
          _tmpVoicemail = null;
        } else {
          _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        }
        _item_1.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item_1.setAvatar(_tmpAvatar);
        _item_1.setDnd(_cursor.getInt(_cursorIndexOfDnd));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDepartments)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDepartments);
        }
        _item_1.setDepartments(Converters.stringToList(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
        }
        _item_1.setPhoneNumbers(Converters.stringToContacts(_tmp_1));
        _item_1.setShowInApp(_cursor.getInt(_cursorIndexOfShowInApp));
        final boolean _tmpArchived;
        _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
        _item_1.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        if (_cursor.isNull(_cursorIndexOfSmsDid)) {
          _tmpSmsDid = null;
        } else {
          _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        }
        _item_1.setSmsDid(_tmpSmsDid);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Extension getByExtension(final String extension) {
    // There is no archived filter here, so an archived row with this extension is still returned,
    // while getByExtensionList would skip it.
    final String _sql = "SELECT * FROM extensions WHERE extension = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null extension binds NULL, which matches no row, so the method returns null.
    if (extension == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extension);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfPhoneNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      final Extension _result;
      // If more than one row has this extension, only the first one returned is used, and the
      // query sets no order.
      if (_cursor.moveToFirst()) {
        _result = new Extension();
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.setUserId(_tmpUserId);
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        _result.setExtension(_tmpExtension);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _result.setEmail(_tmpEmail);
        final String _tmpProtocol;
        if (_cursor.isNull(_cursorIndexOfProtocol)) {
          _tmpProtocol = null;
        } else {
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        }
        _result.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        if (_cursor.isNull(_cursorIndexOfVoicemail)) {
          _tmpVoicemail = null;
        } else {
          _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        }
        _result.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _result.setAvatar(_tmpAvatar);
        _result.setDnd(_cursor.getInt(_cursorIndexOfDnd));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDepartments)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDepartments);
        }
        _result.setDepartments(Converters.stringToList(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
        }
        _result.setPhoneNumbers(Converters.stringToContacts(_tmp_1));
        _result.setShowInApp(_cursor.getInt(_cursorIndexOfShowInApp));
        final boolean _tmpArchived;
        _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
        _result.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        if (_cursor.isNull(_cursorIndexOfSmsDid)) {
          _tmpSmsDid = null;
        } else {
          _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        }
        _result.setSmsDid(_tmpSmsDid);
      } else {
        // No matching row gives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Extension getByName(final String userId) {
    // Looks up by user_id like getByUserId but without the archived = 0 condition, so an archived
    // row is returned too.
    final String _sql = "SELECT * FROM extensions WHERE user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userId binds NULL and yields null, as in getByUserId.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfPhoneNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      final Extension _result;
      // Only the first matching row is mapped, and null comes back when there is none.
      if (_cursor.moveToFirst()) {
        _result = new Extension();
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.setUserId(_tmpUserId);
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        _result.setExtension(_tmpExtension);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _result.setEmail(_tmpEmail);
        final String _tmpProtocol;
        if (_cursor.isNull(_cursorIndexOfProtocol)) {
          _tmpProtocol = null;
        } else {
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        }
        _result.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        if (_cursor.isNull(_cursorIndexOfVoicemail)) {
          _tmpVoicemail = null;
        } else {
          _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        }
        _result.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _result.setAvatar(_tmpAvatar);
        _result.setDnd(_cursor.getInt(_cursorIndexOfDnd));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDepartments)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDepartments);
        }
        _result.setDepartments(Converters.stringToList(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
        }
        _result.setPhoneNumbers(Converters.stringToContacts(_tmp_1));
        _result.setShowInApp(_cursor.getInt(_cursorIndexOfShowInApp));
        final boolean _tmpArchived;
        _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
        _result.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        if (_cursor.isNull(_cursorIndexOfSmsDid)) {
          _tmpSmsDid = null;
        } else {
          _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        }
        _result.setSmsDid(_tmpSmsDid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Extension> getAll() {
    // Selects every non-archived row sorted by name. The SQL is fixed, so the query is acquired
    // with zero arguments.
    final String _sql = "SELECT * FROM extensions WHERE archived = 0 ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "protocol");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfVoicemail = CursorUtil.getColumnIndexOrThrow(_cursor, "voicemail");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfDnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dnd");
      final int _cursorIndexOfDepartments = CursorUtil.getColumnIndexOrThrow(_cursor, "departments");
      final int _cursorIndexOfPhoneNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_phones");
      final int _cursorIndexOfShowInApp = CursorUtil.getColumnIndexOrThrow(_cursor, "show_in_app");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final int _cursorIndexOfSmsDid = CursorUtil.getColumnIndexOrThrow(_cursor, "sms_did");
      // With an empty table, or only archived rows, the loop never runs and an empty list is
      // returned.
      final List<Extension> _result = new ArrayList<Extension>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Extension _item;
        _item = new Extension();
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _item.setUserId(_tmpUserId);
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        _item.setExtension(_tmpExtension);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        _item.setEmail(_tmpEmail);
        final String _tmpProtocol;
        if (_cursor.isNull(_cursorIndexOfProtocol)) {
          _tmpProtocol = null;
        } else {
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
        }
        _item.setProtocol(_tmpProtocol);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpVoicemail;
        if (_cursor.isNull(_cursorIndexOfVoicemail)) {
          _tmpVoicemail = null;
        } else {
          _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
        }
        _item.setVoicemail(_tmpVoicemail);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _item.setAvatar(_tmpAvatar);
        _item.setDnd(_cursor.getInt(_cursorIndexOfDnd));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDepartments)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDepartments);
        }
        _item.setDepartments(Converters.stringToList(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
        }
        _item.setPhoneNumbers(Converters.stringToContacts(_tmp_1));
        _item.setShowInApp(_cursor.getInt(_cursorIndexOfShowInApp));
        final boolean _tmpArchived;
        _tmpArchived = _cursor.getInt(_cursorIndexOfArchived) != 0;
        _item.setArchived(_tmpArchived);
        final String _tmpSmsDid;
        if (_cursor.isNull(_cursorIndexOfSmsDid)) {
          _tmpSmsDid = null;
        } else {
          _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
        }
        _item.setSmsDid(_tmpSmsDid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Writes avatar into the avatar column of the row whose user_id equals userId, and no other
   * column changes. When no row has that user_id, nothing is updated and no error is raised, since
   * the row count from executeUpdateDelete is not checked.
   */
  @Override
  public void updateUserName(final String userId, final String avatar) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAvatarQuery.acquire();
    // Binding follows the SQL, not the parameter order: avatar goes to placeholder 1 and userId to
    // placeholder 2. A null avatar sets the column to NULL.
    int _argIndex = 1;
    if (avatar == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, avatar);
    }
    _argIndex = 2;
    // A null userId binds NULL, which matches no row.
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    // The update commits only if executeUpdateDelete returns normally. Otherwise endTransaction
    // rolls it back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAvatarQuery.release(_stmt);
    }
  }

  /**
   * Writes the whole list in one transaction, so if one row fails, none of the list is kept. Each
   * row goes through the INSERT OR REPLACE adapter, so an existing row with a conflicting key is
   * replaced.
   */
  @Override
  public void insertAll(final List<Extension> extensionList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes its statement once for each element of the list.
      __insertionAdapterOfExtension.insert(extensionList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the superclass replaceAll inside one transaction on this database. If it returns
   * normally, the transaction is marked successful and commits when it ends.
   */
  @Override
  public void replaceAll(final List<Extension> insert, final List<Extension> delete) {
    __db.beginTransaction();
    try {
      // If super.replaceAll throws, setTransactionSuccessful is skipped and endTransaction rolls
      // back the writes made inside this transaction.
      super.replaceAll(insert, delete);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
