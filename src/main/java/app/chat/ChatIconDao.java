/*
 * Stores and queries group chat icon state through Room: one group_chat_icon row per session holds
 * is_dirty and reload_participants flags, and group_chat_icon_participant rows link sessions to
 * user ids. Inserts and updates go through adapters built once in the constructor. Fixed writes
 * use SharedSQLiteStatements that are acquired, executed inside a transaction and released in
 * finally. Reads bind a pooled RoomSQLiteQuery, map cursor rows into GroupChatIcon, UserAvatar or
 * Chat, and close the cursor before releasing the query. Participant reads join the extensions
 * table for avatars, and the two save methods run the interface's default bodies inside a single
 * transaction.
 */
package app.chat;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.util.UserAvatar;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ChatIconDao implements GroupChatIconStore {
  /**
   * Database shared by every adapter and statement below; every transaction in this class begins
   * and ends on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupChatIconParticipant> __insertAdapterOfGroupChatIconParticipant;

  private final EntityInsertionAdapter<GroupChatIcon> __insertAdapterOfGroupChatIcon;

  private final EntityDeletionOrUpdateAdapter<GroupChatIcon> __updateAdapterOfGroupChatIcon;

  private final SharedSQLiteStatement __preparedStmtOfDeleteParticipants;

  private final SharedSQLiteStatement __preparedStmtOfSetDirty;

  private final SharedSQLiteStatement __preparedStmtOfUpdateIcon;

  private final SharedSQLiteStatement __preparedStmtOfClearIcons;

  private final SharedSQLiteStatement __preparedStmtOfDeleteIcon;

  public ChatIconDao(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT makes a conflicting row fail the statement instead of replacing it.
    // nullif(?, 0) turns a bound 0 into NULL so the database assigns _id. getLastSeen fills that
    // slot, so a participant holding 0 there gets a fresh key, while any other value is written as
    // the key.
    this.__insertAdapterOfGroupChatIconParticipant = new EntityInsertionAdapter<GroupChatIconParticipant>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `group_chat_icon_participant` (`session_id`,`user_id`,`_id`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, GroupChatIconParticipant entity) {
        // Nulls are bound explicitly with bindNull, since bindString is only given non-null values
        // here.
        if (entity.getSessionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSessionId());
        }
        if (entity.getParticipantId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getParticipantId());
        }
        statement.bindLong(3, entity.getLastSeen());
      }
    };
    // Uses the same conflict and key rule as the participant insert. Both flags are written as 1
    // or 0, and getLastUpdated fills _id, so a value of 0 lets the database assign the key.
    this.__insertAdapterOfGroupChatIcon = new EntityInsertionAdapter<GroupChatIcon>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `group_chat_icon` (`session_id`,`is_dirty`,`reload_participants`,`_id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, GroupChatIcon entity) {
        if (entity.getSessionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSessionId());
        }
        final int _tmp = entity.isDirty() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getReloadParticipants() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        statement.bindLong(4, entity.getLastUpdated());
      }
    };
    // Rewrites every column of the row whose _id equals getLastUpdated. That value is bound twice,
    // once as the new _id and once in the WHERE clause, so the key itself stays the same. Entities
    // read by getAllIcons or getIconBySession carry their _id in that property, which is what lets
    // them be matched here.
    this.__updateAdapterOfGroupChatIcon = new EntityDeletionOrUpdateAdapter<GroupChatIcon>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `group_chat_icon` SET `session_id` = ?,`is_dirty` = ?,`reload_participants` = ?,`_id` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, GroupChatIcon entity) {
        if (entity.getSessionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getSessionId());
        }
        final int _tmp = entity.isDirty() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getReloadParticipants() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        statement.bindLong(4, entity.getLastUpdated());
        statement.bindLong(5, entity.getLastUpdated());
      }
    };
    this.__preparedStmtOfDeleteParticipants = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every participant row of one session. A NULL argument equals nothing in SQL, so
        // binding null deletes no rows.
        final String _query = "DELETE FROM group_chat_icon_participant WHERE group_chat_icon_participant.session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Marks dirty each icon whose session has a participant row for the bound user id. For
        // example, if user u1 is in sessions A and B, both icons get is_dirty = 1, and icons with
        // no participant row for u1 are left untouched.
        final String _query = "UPDATE group_chat_icon SET is_dirty = 1 WHERE group_chat_icon.session_id IN (SELECT group_chat_icon.session_id FROM group_chat_icon INNER JOIN group_chat_icon_participant ON group_chat_icon.session_id = group_chat_icon_participant.session_id WHERE group_chat_icon_participant.user_id = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateIcon = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is is_dirty, reload_participants, session_id, and updateIcon binds its
        // arguments in that order.
        final String _query = "UPDATE group_chat_icon SET is_dirty = ?, reload_participants = ? WHERE session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearIcons = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_chat_icon";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteIcon = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_chat_icon WHERE group_chat_icon.session_id = ?";
        return _query;
      }
    };
  }

  /**
   * Room's hook for the type converters this DAO needs. The list is empty because every column
   * shown is bound and read as String, long, int or boolean directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clearAll() {
    // Rejects calls made from inside a suspending Room transaction, then runs the delete in its
    // own transaction. The release sits in finally so the shared compiled statement can be reused
    // even after a failure.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearIcons.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearIcons.release(_stmt);
    }
  }

  @Override
  public void removeIcon(final String sessionId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteIcon.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and session_id = NULL is never true, so nothing is deleted in that
    // case.
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    // The commit happens only if executeUpdateDelete returns. An exception skips
    // setTransactionSuccessful, and endTransaction then rolls the change back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteIcon.release(_stmt);
    }
  }

  /**
   * Builds the IN list to match the input size. Three ids give IN (?,?,?), bound at indexes 1 to 3
   * in list order. An empty list appends no placeholders and binds nothing. Only users that have
   * an extensions row come back, in the order the query yields them, and repeating an id in the
   * input does not repeat its row.
   */
  @Override
  public List<UserAvatar> findContacts(final List<String> userIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT user_id, avatar FROM extensions WHERE extensions.user_id IN (");
    final int _inputSize = userIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : userIds) {
      // A null item binds NULL, which matches no row inside an IN list.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are read by position because the SELECT fixes their order: 0 is user_id and 1 is
      // avatar.
      final List<UserAvatar> _result = new ArrayList<UserAvatar>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserAvatar _item_1;
        final String _tmpUserId;
        if (_cursor.isNull(0)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(0);
        }
        final String _tmpAvatar;
        if (_cursor.isNull(1)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(1);
        }
        _item_1 = new UserAvatar(_tmpUserId,_tmpAvatar);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, so both happen even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes only the session's participant rows and leaves its icon row in place. A null id
   * deletes nothing.
   */
  @Override
  public void clearSession(final String sessionId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteParticipants.acquire();
    int _argIndex = 1;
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
      __preparedStmtOfDeleteParticipants.release(_stmt);
    }
  }

  @Override
  public List<GroupChatIcon> getAllIcons() {
    // Returns only rows whose is_dirty is nonzero; a table with no dirty rows gives an empty list.
    final String _sql = "SELECT * FROM group_chat_icon WHERE is_dirty";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name because the SELECT * order follows the table
      // definition. A missing column throws rather than reading the wrong one.
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfIsDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dirty");
      final int _cursorIndexOfReloadParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "reload_participants");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final List<GroupChatIcon> _result = new ArrayList<GroupChatIcon>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GroupChatIcon _item;
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final boolean _tmpIsDirty;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDirty);
        // Flags are stored as integers, and any nonzero value reads as true.
        _tmpIsDirty = _tmp != 0;
        final boolean _tmpReloadParticipants;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReloadParticipants);
        _tmpReloadParticipants = _tmp_1 != 0;
        // The constructor takes only the three column values, so _id is copied in afterwards
        // through setLastUpdated. The update adapter later uses that value as the row key.
        _item = new GroupChatIcon(_tmpSessionId,_tmpIsDirty,_tmpReloadParticipants);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfId);
        _item.setLastUpdated(_tmpLastUpdated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the interface's default body inside one transaction, so whatever it writes through this
   * DAO commits or rolls back as one unit. The begin and end calls made by the DAO methods it uses
   * nest inside this transaction.
   */
  @Override
  public void saveSessionParticipants(final String sessionId,
      final List<GroupChatIconParticipant> participants) {
    __db.beginTransaction();
    try {
      GroupChatIconStore.DefaultImpls.saveSessionParticipants(ChatIconDao.this, sessionId, participants);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Icon and participant writes made by the default body share this one transaction, so a failure
   * partway through leaves neither a lone icon nor a partial participant list.
   */
  @Override
  public void saveIconAndParticipants(final GroupChatIcon icon,
      final List<GroupChatIconParticipant> participants) {
    __db.beginTransaction();
    try {
      // This follows the same pattern as saveSessionParticipants: the shared default body runs between
      // e() and i(), and E() is skipped when it throws.
      GroupChatIconStore.DefaultImpls.saveIconAndParticipants(ChatIconDao.this, icon, participants);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed, which is 0 when no icon row matches the session or the id
   * is null. For example, updateIcon(false, "A", true) binds 0, 1 and "A".
   */
  @Override
  public int updateIcon(final boolean isDirty, final String sessionId, final boolean reloadParticipants) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIcon.acquire();
    int _argIndex = 1;
    final int _tmp = isDirty ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1 = reloadParticipants ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    __db.beginTransaction();
    try {
      // The count is captured before the commit and returned from inside try, while finally still
      // ends the transaction and releases the statement.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIcon.release(_stmt);
    }
  }

  /**
   * The LEFT JOIN keeps every participant of the session even without an extensions row, and such
   * a user comes back with a null avatar. For example, participants u1 and u2 where only u1 has an
   * extensions row give two entries, with u2's avatar null.
   */
  @Override
  public List<UserAvatar> getParticipantsBySessionId(final String sessionId) {
    final String _sql = "SELECT group_chat_icon_participant.user_id, extensions.avatar FROM group_chat_icon_participant LEFT JOIN extensions ON group_chat_icon_participant.user_id = extensions.user_id WHERE group_chat_icon_participant.session_id = ?";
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
      final List<UserAvatar> _result = new ArrayList<UserAvatar>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserAvatar _item;
        final String _tmpUserId;
        if (_cursor.isNull(0)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(0);
        }
        final String _tmpAvatar;
        if (_cursor.isNull(1)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(1);
        }
        _item = new UserAvatar(_tmpUserId,_tmpAvatar);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts the whole list in one transaction. Under INSERT OR ABORT a conflicting row throws,
   * setTransactionSuccessful is skipped, and rows already inserted earlier in the same call are
   * rolled back too.
   */
  @Override
  public void saveParticipants(final List<GroupChatIconParticipant> participants) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertAdapterOfGroupChatIconParticipant.insert(participants);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts one icon in its own transaction and returns no key; a caller that needs the stored row
   * reads it back with getIconBySession.
   */
  @Override
  public void saveIcon(final GroupChatIcon groupChatIcon) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertAdapterOfGroupChatIcon.insert(groupChatIcon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Passes the entity to the update adapter's handle, which binds it and runs the UPDATE against
   * the row whose _id equals getLastUpdated. A value that matches no row changes nothing.
   */
  @Override
  public void deleteIcon(final GroupChatIcon groupChatIcon) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGroupChatIcon.handle(groupChatIcon);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Reads only the first matching row. No match gives null, and any further rows for the same
   * session are ignored.
   */
  @Override
  public GroupChatIcon getIconBySession(final String sessionId) {
    final String _sql = "SELECT * FROM group_chat_icon WHERE session_id = ?";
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
      final int _cursorIndexOfIsDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dirty");
      final int _cursorIndexOfReloadParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "reload_participants");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final GroupChatIcon _result;
      if (_cursor.moveToFirst()) {
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        final boolean _tmpIsDirty;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDirty);
        _tmpIsDirty = _tmp != 0;
        final boolean _tmpReloadParticipants;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfReloadParticipants);
        _tmpReloadParticipants = _tmp_1 != 0;
        _result = new GroupChatIcon(_tmpSessionId,_tmpIsDirty,_tmpReloadParticipants);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfId);
        _result.setLastUpdated(_tmpLastUpdated);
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
   * Runs the set-dirty statement for one user id. Each icon whose session lists that user as a
   * participant gets is_dirty = 1 and from then on appears in getAllIcons. The statement is an
   * UPDATE, so no rows are removed.
   */
  @Override
  public void removeSessionEntries(final String userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetDirty.acquire();
    int _argIndex = 1;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetDirty.release(_stmt);
    }
  }

  /**
   * Looks up a chat row by its numeric _id and copies each column onto a public field of a new
   * Chat; no match gives null. Integer flags become booleans through != 0, and string columns keep
   * SQL NULL as null.
   */
  @Override
  public Chat getSessionDetails(final long groupId) {
    final String _sql = "SELECT chat.* FROM chat WHERE chat._id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column index is resolved up front, so if the chat table lacks any of these columns,
      // getColumnIndexOrThrow fails before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "remote");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_muted");
      final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
      final int _cursorIndexOfLastMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_msg_id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "last_delivered_msg_id");
      final int _cursorIndexOfGroupActive = CursorUtil.getColumnIndexOrThrow(_cursor, "group_active");
      final int _cursorIndexOfParticipantCount = CursorUtil.getColumnIndexOrThrow(_cursor, "participant_count");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "typing_timestamp");
      final int _cursorIndexOfPinnedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_timestamp");
      final int _cursorIndexOfPinnedMsgEventUid = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_msg_event_uid");
      final int _cursorIndexOfPinnedNote = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
      final int _cursorIndexOfDraftText = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message_type");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "reply_draft_message_uid");
      final int _cursorIndexOfMarkedUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "marked_unread");
      final int _cursorIndexOfSharing = CursorUtil.getColumnIndexOrThrow(_cursor, "group_type");
      final Chat _result;
      if (_cursor.moveToFirst()) {
        _result = new Chat();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _result.sessionId = null;
        } else {
          _result.sessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        if (_cursor.isNull(_cursorIndexOfRemote)) {
          _result.remote = null;
        } else {
          _result.remote = _cursor.getString(_cursorIndexOfRemote);
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null;
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType);
        }
        if (_cursor.isNull(_cursorIndexOfAdmin)) {
          _result.admin = null;
        } else {
          _result.admin = _cursor.getString(_cursorIndexOfAdmin);
        }
        if (_cursor.isNull(_cursorIndexOfGroupName)) {
          _result.groupName = null;
        } else {
          _result.groupName = _cursor.getString(_cursorIndexOfGroupName);
        }
        final boolean _tmpMuted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMuted);
        _tmpMuted = _tmp != 0;
        _result.muted = _tmpMuted;
        final int _tmpUnreadCount;
        _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _result.unreadCount = _tmpUnreadCount;
        if (_cursor.isNull(_cursorIndexOfLastMsgId)) {
          _result.lastMsgId = null;
        } else {
          _result.lastMsgId = _cursor.getString(_cursorIndexOfLastMsgId);
        }
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _result.label = null;
        } else {
          _result.label = _cursor.getString(_cursorIndexOfLabel);
        }
        final boolean _tmpGroupActive;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfGroupActive);
        _tmpGroupActive = _tmp_1 != 0;
        _result.groupActive = _tmpGroupActive;
        final int _tmpParticipantCount;
        _tmpParticipantCount = _cursor.getInt(_cursorIndexOfParticipantCount);
        _result.participantCount = _tmpParticipantCount;
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        _result.createdTime = _tmpCreatedTime;
        final long _tmpPinnedTimestamp;
        _tmpPinnedTimestamp = _cursor.getLong(_cursorIndexOfPinnedTimestamp);
        _result.pinnedTimestamp = _tmpPinnedTimestamp;
        if (_cursor.isNull(_cursorIndexOfPinnedMsgEventUid)) {
          _result.pinnedMsgEventUid = null;
        } else {
          _result.pinnedMsgEventUid = _cursor.getString(_cursorIndexOfPinnedMsgEventUid);
        }
        if (_cursor.isNull(_cursorIndexOfPinnedNote)) {
          _result.pinnedNote = null;
        } else {
          _result.pinnedNote = _cursor.getString(_cursorIndexOfPinnedNote);
        }
        if (_cursor.isNull(_cursorIndexOfDraftText)) {
          _result.draftText = null;
        } else {
          _result.draftText = _cursor.getString(_cursorIndexOfDraftText);
        }
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _result.lastError = null;
        } else {
          _result.lastError = _cursor.getString(_cursorIndexOfLastError);
        }
        final boolean _tmpMarkedUnread;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMarkedUnread);
        _tmpMarkedUnread = _tmp_2 != 0;
        _result.markedUnread = _tmpMarkedUnread;
        if (_cursor.isNull(_cursorIndexOfSharing)) {
          _result.sharing = null;
        } else {
          _result.sharing = _cursor.getString(_cursorIndexOfSharing);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
