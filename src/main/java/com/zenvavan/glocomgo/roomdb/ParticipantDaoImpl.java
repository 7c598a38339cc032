/*
 * Reads and writes rows of the `participant` table and joins them with contact details from the
 * `extensions` table or the `participant_extension_view` view, on top of a RoomDatabase. Writes
 * (insert and the three deletes) each run inside their own transaction. Deletes reuse precompiled
 * statements built once in the constructor. Reads either return lists at once or wrap the same
 * query in a LiveData or a paging DataSource.Factory that re-runs when the watched tables change.
 * The participant-info reads make two passes over one cursor: the first gathers user ids, then
 * loadExtensionsByUserIds fills a shared map, and the second pass builds each result from the row
 * and its looked-up Extension.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.ChatParticipant;
import app.chat.ChatParticipantDao;
import app.chat.ChatParticipantInfo;
import app.chat.Converters;
import app.chat.Extension;
import app.participant.ParticipantWithExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Concrete data access object for participants. Every method goes through the single RoomDatabase
 * held in __db, and the blocking methods assert they are not on the main thread before touching
 * it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ParticipantDaoImpl extends ChatParticipantDao {
  // Database that owns every statement and cursor below; transactions, invalidation tracking and
  // query execution all go through it.
  private final RoomDatabase __db;

  // Compiled once and reused by insertParticipant, which is its only user here.
  private final EntityInsertionAdapter<ChatParticipant> __insertionAdapterOfChatParticipant;

  // Reusable compiled DELETE keyed by session and user; callers must acquire it, bind, execute and
  // release it in that order so the next caller gets a clean statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySessionAndUser;

  // Reusable compiled DELETE keyed only by session, used by deleteBySessionId with the same
  // acquire, bind, execute, release sequence.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySession;

  // Reusable compiled DELETE with no WHERE clause, so executing it empties the whole participant
  // table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAdapter;

  // Builds the statement holders up front so each later call only binds values. The SQL for each
  // is produced by its createQuery method.
  public ParticipantDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The `_id` placeholder is wrapped in nullif(?, 0), so a participant whose id is 0 is inserted
    // with a NULL id and the database assigns the row id. OR IGNORE makes a row that breaks a
    // constraint be skipped instead of raising an error.
    this.__insertionAdapterOfChatParticipant = new EntityInsertionAdapter<ChatParticipant>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `participant` (`_id`,`chat_id`,`session_id`,`user_id`) VALUES (nullif(?, 0),?,?,?)";
      }

      // Binds the four columns in the order the INSERT lists them; the two string fields may be
      // null and are bound as SQL NULL rather than as text.
      @Override
      public void bind(SupportSQLiteStatement stmt, ChatParticipant value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.chatId);
        if (value.sessionId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sessionId);
        }
        if (value.userId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.userId);
        }
      }
    };
    // This UPDATE adapter binds all four columns and then the id again at position 5 for the WHERE
    // clause, so a row is matched by its current `_id`.
    new EntityDeletionOrUpdateAdapter<ChatParticipant>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `participant` SET `_id` = ?,`chat_id` = ?,`session_id` = ?,`user_id` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatParticipant value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.chatId);
        if (value.sessionId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.sessionId);
        }
        if (value.userId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.userId);
        }
        stmt.bindLong(5, value.id);
      }
    };
    // The two placeholders are bound in the order session, then user; an equality test against a
    // NULL binding matches no row, so a null argument deletes nothing.
    this.__preparedStmtOfDeleteBySessionAndUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM participant WHERE session_id = ? AND user_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM participant WHERE session_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM participant";
        return _query;
      }
    };
  }

  // Fills each key of the given map with the Extension whose user_id equals that key, in place.
  // Keys with no matching row keep their null value, so callers must treat a null Extension as
  // "not found". An empty map returns at once without running a query.
  private void loadExtensionsByUserIds(final ArrayMap<String, Extension> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Look up the keys in batches of 999 bound parameters.
    if (_map.size() > 999) {
      // Example: 2500 keys are split into inner maps of 999, 999 and 502 entries. Each recursive
      // call has at most 999 keys, so it takes the direct query path below, and putAll copies the
      // found extensions back into the caller's map.
      ArrayMap<String, Extension> _tmpInnerMap = new ArrayMap<String, Extension>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        // A full batch is flushed here, and a fresh map is started so the next keys do not join a
        // batch that has already been queried.
        if (_tmpIndex == 999) {
          loadExtensionsByUserIds(_tmpInnerMap);
          _map.putAll((java.util.Map<String, Extension>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, Extension>(999);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial batch. When the key count is an exact multiple of 999 this is
      // skipped, because the counter was reset to zero.
      if (_tmpIndex > 0) {
        loadExtensionsByUserIds(_tmpInnerMap);
        _map.putAll((java.util.Map<String, Extension>) _tmpInnerMap);
      }
      return;
    }
    // Builds one SELECT with an IN list holding one placeholder per key. The column order listed
    // here must match the fixed cursor indices 0 to 13 set below.
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("SELECT ");
    _sb.append("`user_id`");
    _sb.append(",`extension`");
    _sb.append(",`name`");
    _sb.append(",`email`");
    _sb.append(",`protocol`");
    _sb.append(",`description`");
    _sb.append(",`voicemail`");
    _sb.append(",`avatar`");
    _sb.append(",`dnd`");
    _sb.append(",`departments`");
    _sb.append(",`mobile_phones`");
    _sb.append(",`show_in_app`");
    _sb.append(",`archived`");
    _sb.append(",`sms_did`");
    _sb.append(" FROM `extensions` WHERE `user_id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends exactly _inputSize comma-separated placeholders, so three keys give "?,?,?" and the
    // bind count equals _argCount.
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds keys in the key set's iteration order, starting at index 1 as SQLite parameters are
    // one-based.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is looked up by name even though it is also index 0. If it cannot be found,
      // the method returns with every value still null, and the finally block still closes the
      // cursor.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "user_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // These positions are valid only because the SELECT above lists the columns in this exact
      // order; adding or reordering a column there needs the same change here.
      final int _cursorIndexOfUserId = 0;
      final int _cursorIndexOfExtension = 1;
      final int _cursorIndexOfName = 2;
      final int _cursorIndexOfEmail = 3;
      final int _cursorIndexOfProtocol = 4;
      final int _cursorIndexOfDescription = 5;
      final int _cursorIndexOfVoicemail = 6;
      final int _cursorIndexOfAvatar = 7;
      final int _cursorIndexOfDnd = 8;
      final int _cursorIndexOfDepartments = 9;
      final int _cursorIndexOfPhoneNumbers = 10;
      final int _cursorIndexOfShowInApp = 11;
      final int _cursorIndexOfArchived = 12;
      final int _cursorIndexOfSmsDid = 13;
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_itemKeyIndex);
          // Rows whose user_id is not one of the requested keys are ignored. If two rows share a
          // user_id, the later row overwrites the earlier one in the map.
          if (_map.containsKey(_tmpKey)) {
            final Extension _item_1;
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpExtension;
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _tmpExtension = null;
            } else {
              _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpEmail;
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _tmpEmail = null;
            } else {
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            }
            final String _tmpProtocol;
            if (_cursor.isNull(_cursorIndexOfProtocol)) {
              _tmpProtocol = null;
            } else {
              _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpVoicemail;
            if (_cursor.isNull(_cursorIndexOfVoicemail)) {
              _tmpVoicemail = null;
            } else {
              _tmpVoicemail = _cursor.getString(_cursorIndexOfVoicemail);
            }
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            // dnd and show_in_app are read as plain ints, so a NULL in those columns comes back as
            // whatever getInt returns for NULL rather than as a null value.
            final int _tmpDnd;
            _tmpDnd = _cursor.getInt(_cursorIndexOfDnd);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfDepartments)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfDepartments);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
            }
            final int _tmpShowInApp;
            _tmpShowInApp = _cursor.getInt(_cursorIndexOfShowInApp);
            final boolean _tmpArchived;
            // Archived is stored as an integer and becomes true for any non-zero value, for
            // example 1 or 2, and false only for 0.
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfArchived);
            _tmpArchived = _tmp_2 != 0;
            final String _tmpSmsDid;
            if (_cursor.isNull(_cursorIndexOfSmsDid)) {
              _tmpSmsDid = null;
            } else {
              _tmpSmsDid = _cursor.getString(_cursorIndexOfSmsDid);
            }
            _item_1 = new Extension();
            _item_1.setUserId(_tmpUserId);
            _item_1.setExtension(_tmpExtension);
            _item_1.setName(_tmpName);
            _item_1.setEmail(_tmpEmail);
            _item_1.setProtocol(_tmpProtocol);
            _item_1.setDescription(_tmpDescription);
            _item_1.setVoicemail(_tmpVoicemail);
            _item_1.setAvatar(_tmpAvatar);
            _item_1.setDnd(_tmpDnd);
            // The departments and mobile_phones columns hold encoded text that the static
            // Converters methods turn back into a list and into contact entries.
            _item_1.setDepartments(Converters.stringToList(_tmp));
            _item_1.setPhoneNumbers(Converters.stringToContacts(_tmp_1));
            _item_1.setShowInApp(_tmpShowInApp);
            _item_1.setArchived(_tmpArchived);
            _item_1.setSmsDid(_tmpSmsDid);
            // Replaces the null placeholder for this key with the built Extension, which the
            // callers then read back by the same user id.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Returns an empty list; the Converters used in this class are called as static methods and need
  // no registered instances.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Removes every participant row for all chats and sessions. The delete runs in a transaction, so
  // an exception before setTransactionSuccessful rolls it back.
  @Override
  public void deleteAllParticipants() {
    // Throws if called on the main thread, so callers must dispatch this to a background thread.
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAdapter.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is released, and both happen in finally so the
      // shared statement is returned even when the delete fails.
      __db.endTransaction();
      __preparedStmtOfDeleteAllAdapter.release(_stmt);
    }
  }

  // Deletes all participants of one session in a single transaction.
  @Override
  public void deleteBySessionId(final String sessionId) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySession.acquire();
    int _argIndex = 1;
    // A null session id is bound as NULL, and since `session_id = NULL` is never true in SQL,
    // nothing is deleted in that case.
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
      __preparedStmtOfDeleteBySession.release(_stmt);
    }
  }

  // Deletes the participant row or rows matching both session and user. Either argument being null
  // makes the equality fail for every row, so nothing is removed.
  @Override
  public void deleteParticipant(final String sessionId, final String userId) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySessionAndUser.acquire();
    int _argIndex = 1;
    if (sessionId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionId);
    }
    _argIndex = 2;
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
      __preparedStmtOfDeleteBySessionAndUser.release(_stmt);
    }
  }

  // Returns a factory for paged lists of a chat's non-archived participants, leaving out one user.
  // Each create() gives a LimitOffsetDataSource that pages the bound query by limit and offset and
  // is invalidated when participant_extension_view changes.
  @Override
  public DataSource.Factory<Integer, ParticipantWithExtension> getPagedParticipants(final long chatId,
      final String exludeUserId) {
    // Rows are filtered by chat, by user_id not equal to the excluded id, and by e_archived = 0. A
    // NULL excluded id makes `user_id != NULL` never true, so no row is returned.
    final String _sql = "SELECT * FROM participant_extension_view WHERE chat_id=? AND user_id !=? AND e_archived = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    _argIndex = 2;
    if (exludeUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, exludeUserId);
    }
    // The statement is bound once here and shared by every data source the factory creates, so
    // each new page source runs the same query with the same arguments.
    return new DataSource.Factory<Integer, ParticipantWithExtension>() {
      @Override
      public LimitOffsetDataSource<ParticipantWithExtension> create() {
        return new LimitOffsetDataSource<ParticipantWithExtension>(__db, _statement, false, true, "participant_extension_view") {
          @Override
          protected List<ParticipantWithExtension> convertRows(Cursor cursor) {
            // Columns are looked up by name and throw if the view lacks one, so renaming a view
            // column breaks this mapping at run time rather than yielding nulls.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "e_name");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(cursor, "e_extension");
            final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(cursor, "e_avatar");
            final int _cursorIndexOfArhived = CursorUtil.getColumnIndexOrThrow(cursor, "e_archived");
            // Sized from the cursor's row count, which is the size of one page rather than the
            // whole result.
            final List<ParticipantWithExtension> _result = new ArrayList<ParticipantWithExtension>(cursor.getCount());
            while(cursor.moveToNext()) {
              final ParticipantWithExtension _item;
              final Long _tmpId;
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getLong(_cursorIndexOfId);
              }
              final Long _tmpChatId;
              if (cursor.isNull(_cursorIndexOfChatId)) {
                _tmpChatId = null;
              } else {
                _tmpChatId = cursor.getLong(_cursorIndexOfChatId);
              }
              final String _tmpSessionId;
              if (cursor.isNull(_cursorIndexOfSessionId)) {
                _tmpSessionId = null;
              } else {
                _tmpSessionId = cursor.getString(_cursorIndexOfSessionId);
              }
              final String _tmpUserId;
              if (cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = cursor.getString(_cursorIndexOfUserId);
              }
              final String _tmpe_extension;
              if (cursor.isNull(_cursorIndexOfName)) {
                _tmpe_extension = null;
              } else {
                _tmpe_extension = cursor.getString(_cursorIndexOfName);
              }
              final String _tmpe_extension_1;
              if (cursor.isNull(_cursorIndexOfExtension)) {
                _tmpe_extension_1 = null;
              } else {
                _tmpe_extension_1 = cursor.getString(_cursorIndexOfExtension);
              }
              final String _tmpe_avatar;
              if (cursor.isNull(_cursorIndexOfAvatar)) {
                _tmpe_avatar = null;
              } else {
                _tmpe_avatar = cursor.getString(_cursorIndexOfAvatar);
              }
              final boolean _tmpe_archived;
              final int _tmp;
              // e_archived is converted to a boolean with non-zero meaning true; the WHERE clause
              // already keeps only rows where it is 0.
              _tmp = cursor.getInt(_cursorIndexOfArhived);
              _tmpe_archived = _tmp != 0;
              // Values are passed in the order id, chat id, session id, user id, then e_name,
              // e_extension and e_avatar, and last the archived flag.
              _item = new ParticipantWithExtension(_tmpId,_tmpChatId,_tmpSessionId,_tmpUserId,_tmpe_extension,_tmpe_extension_1,_tmpe_avatar,_tmpe_archived);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  // Same paged query as getPagedParticipants, with an extra LIKE filter on the participant's name.
  @Override
  public DataSource.Factory<Integer, ParticipantWithExtension> getPagedParticipantsFiltered(final long chatId,
      final String excludeUserId, final String name) {
    // The name argument is used as the LIKE pattern exactly as given, so the caller must add any %
    // or _ wildcards itself; for example "an%" matches names starting with "an". SQLite's LIKE
    // ignores case only for ASCII letters by default.
    final String _sql = "SELECT * FROM participant_extension_view WHERE chat_id=? AND user_id !=? AND e_archived = 0 AND e_name LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    _argIndex = 2;
    if (excludeUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, excludeUserId);
    }
    _argIndex = 3;
    // A null name is bound as NULL, and `e_name LIKE NULL` is never true, so the result is empty.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return new DataSource.Factory<Integer, ParticipantWithExtension>() {
      @Override
      public LimitOffsetDataSource<ParticipantWithExtension> create() {
        return new LimitOffsetDataSource<ParticipantWithExtension>(__db, _statement, false, true, "participant_extension_view") {
          @Override
          protected List<ParticipantWithExtension> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "e_name");
            final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(cursor, "e_extension");
            final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(cursor, "e_avatar");
            final int _cursorIndexOfArhived = CursorUtil.getColumnIndexOrThrow(cursor, "e_archived");
            final List<ParticipantWithExtension> _result = new ArrayList<ParticipantWithExtension>(cursor.getCount());
            while(cursor.moveToNext()) {
              final ParticipantWithExtension _item;
              final Long _tmpId;
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getLong(_cursorIndexOfId);
              }
              final Long _tmpChatId;
              if (cursor.isNull(_cursorIndexOfChatId)) {
                _tmpChatId = null;
              } else {
                _tmpChatId = cursor.getLong(_cursorIndexOfChatId);
              }
              final String _tmpSessionId;
              if (cursor.isNull(_cursorIndexOfSessionId)) {
                _tmpSessionId = null;
              } else {
                _tmpSessionId = cursor.getString(_cursorIndexOfSessionId);
              }
              final String _tmpUserId;
              if (cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = cursor.getString(_cursorIndexOfUserId);
              }
              final String _tmpe_extension;
              if (cursor.isNull(_cursorIndexOfName)) {
                _tmpe_extension = null;
              } else {
                _tmpe_extension = cursor.getString(_cursorIndexOfName);
              }
              final String _tmpe_extension_1;
              if (cursor.isNull(_cursorIndexOfExtension)) {
                _tmpe_extension_1 = null;
              } else {
                _tmpe_extension_1 = cursor.getString(_cursorIndexOfExtension);
              }
              final String _tmpe_avatar;
              if (cursor.isNull(_cursorIndexOfAvatar)) {
                _tmpe_avatar = null;
              } else {
                _tmpe_avatar = cursor.getString(_cursorIndexOfAvatar);
              }
              final boolean _tmpe_archived;
              final int _tmp;
              _tmp = cursor.getInt(_cursorIndexOfArhived);
              _tmpe_archived = _tmp != 0;
              _item = new ParticipantWithExtension(_tmpId,_tmpChatId,_tmpSessionId,_tmpUserId,_tmpe_extension,_tmpe_extension_1,_tmpe_avatar,_tmpe_archived);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  // Returns a LiveData list of a chat's non-archived participants whose name equals the given
  // name, leaving out one user, and re-runs the query whenever participant_extension_view is
  // invalidated.
  @Override
  public LiveData<List<ParticipantWithExtension>> observeParticipants(final long chatId,
      final String excludeUserId, final String name) {
    // Only the column side is lower-cased, so the bound name must already be lower-case to match;
    // "Anna" matches nothing, while "anna" matches a row whose e_name is "Anna".
    final String _sql = "SELECT * FROM participant_extension_view WHERE chat_id=? AND user_id !=? AND e_archived = 0 AND LOWER(e_name) = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    _argIndex = 2;
    if (excludeUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, excludeUserId);
    }
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // The callable runs on each refresh, so one bound statement is queried many times; it is
    // released in finalize only when this callable is garbage collected.
    return __db.getInvalidationTracker().createLiveData(new String[]{"participant_extension_view"}, false, new Callable<List<ParticipantWithExtension>>() {
      @Override
      public List<ParticipantWithExtension> call() throws Exception {
        // Each run opens a new cursor and closes it in finally, so repeated refreshes do not leak
        // cursors.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "e_name");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "e_extension");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "e_avatar");
          final int _cursorIndexOfArhived = CursorUtil.getColumnIndexOrThrow(_cursor, "e_archived");
          final List<ParticipantWithExtension> _result = new ArrayList<ParticipantWithExtension>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ParticipantWithExtension _item;
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final Long _tmpChatId;
            if (_cursor.isNull(_cursorIndexOfChatId)) {
              _tmpChatId = null;
            } else {
              _tmpChatId = _cursor.getLong(_cursorIndexOfChatId);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpe_extension;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpe_extension = null;
            } else {
              _tmpe_extension = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpe_extension_1;
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _tmpe_extension_1 = null;
            } else {
              _tmpe_extension_1 = _cursor.getString(_cursorIndexOfExtension);
            }
            final String _tmpe_avatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpe_avatar = null;
            } else {
              _tmpe_avatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            final boolean _tmpe_archived;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfArhived);
            _tmpe_archived = _tmp != 0;
            _item = new ParticipantWithExtension(_tmpId,_tmpChatId,_tmpSessionId,_tmpUserId,_tmpe_extension,_tmpe_extension_1,_tmpe_avatar,_tmpe_archived);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled statement once the LiveData's callable can no longer run, because
      // nothing else in this method releases it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a LiveData list that pairs each participant of the chat with the Extension for its
  // user id, refreshed when either the participant or the extensions table changes.
  @Override
  public LiveData<List<ChatParticipantInfo>> observeParticipantInfos(final long chatId) {
    final String _sql = "SELECT p.*"
        + "FROM participant p "
        + "WHERE p.chat_id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    // Both tables are watched because the result reads participant rows and then extension rows;
    // the true flag runs the refresh in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"extensions","participant"}, true, new Callable<List<ChatParticipantInfo>>() {
      @Override
      public List<ChatParticipantInfo> call() throws Exception {
        // The participant query and the extension lookup run in one transaction, so both see the
        // same state of the database.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            final ArrayMap<String, Extension> _collectionExtension = new ArrayMap<String, Extension>();
            // First pass: collects the distinct non-null user ids as map keys with null values,
            // which is the input loadExtensionsByUserIds expects.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfUserId)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
                _collectionExtension.put(_tmpKey, null);
              }
            }
            // Rewinds to before the first row so the second loop's moveToNext starts again at row
            // 0.
            _cursor.moveToPosition(-1);
            // Fills the map in place with one batched lookup, instead of one query per
            // participant.
            loadExtensionsByUserIds(_collectionExtension);
            final List<ChatParticipantInfo> _result = new ArrayList<ChatParticipantInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final ChatParticipantInfo _item;
              final ChatParticipant _tmpParticipant;
              // A participant object is built unless all four columns are NULL; a row with only
              // some NULLs still gets one, with the string fields set to null.
              if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfSessionId) && _cursor.isNull(_cursorIndexOfUserId)) {
                _tmpParticipant = null;
              } else {
                _tmpParticipant = new ChatParticipant();
                _tmpParticipant.id = _cursor.getLong(_cursorIndexOfId);
                _tmpParticipant.chatId = _cursor.getLong(_cursorIndexOfChatId);
                if (_cursor.isNull(_cursorIndexOfSessionId)) {
                  _tmpParticipant.sessionId = null;
                } else {
                  _tmpParticipant.sessionId = _cursor.getString(_cursorIndexOfSessionId);
                }
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                  _tmpParticipant.userId = null;
                } else {
                  _tmpParticipant.userId = _cursor.getString(_cursorIndexOfUserId);
                }
              }
              // A participant with a null user id, or with no matching extension row, gets a null
              // contact.
              final Extension _tmpContactExtension;
              if (!_cursor.isNull(_cursorIndexOfUserId)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
                _tmpContactExtension = _collectionExtension.get(_tmpKey_1);
              } else {
                _tmpContactExtension = null;
              }
              _item = new ChatParticipantInfo();
              _item.participant = _tmpParticipant;
              _item.contact = _tmpContactExtension;
              _result.add(_item);
            }
            // Marked successful only after every row is built, so an exception while mapping ends
            // the transaction without committing.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking form of observeParticipantInfos: the same two-pass read inside one transaction,
  // returning the list once instead of a LiveData.
  @Override
  public List<ChatParticipantInfo> getParticipantInfos(final long chatId) {
    final String _sql = "SELECT p.*"
        + "FROM participant p "
        + "WHERE p.chat_id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    // Asserted after the statement is acquired and bound, so a main-thread call throws before the
    // query runs.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
        final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
        final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
        final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
        final ArrayMap<String, Extension> _collectionExtension = new ArrayMap<String, Extension>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfUserId)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
            _collectionExtension.put(_tmpKey, null);
          }
        }
        // The first pass leaves the cursor after the last row; this reset is needed or the second
        // loop would see no rows and return an empty list.
        _cursor.moveToPosition(-1);
        loadExtensionsByUserIds(_collectionExtension);
        final List<ChatParticipantInfo> _result = new ArrayList<ChatParticipantInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final ChatParticipantInfo _item;
          final ChatParticipant _tmpParticipant;
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfSessionId) && _cursor.isNull(_cursorIndexOfUserId)) {
            _tmpParticipant = null;
          } else {
            _tmpParticipant = new ChatParticipant();
            _tmpParticipant.id = _cursor.getLong(_cursorIndexOfId);
            _tmpParticipant.chatId = _cursor.getLong(_cursorIndexOfChatId);
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpParticipant.sessionId = null;
            } else {
              _tmpParticipant.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpParticipant.userId = null;
            } else {
              _tmpParticipant.userId = _cursor.getString(_cursorIndexOfUserId);
            }
          }
          final Extension _tmpContactExtension;
          if (!_cursor.isNull(_cursorIndexOfUserId)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
            _tmpContactExtension = _collectionExtension.get(_tmpKey_1);
          } else {
            _tmpContactExtension = null;
          }
          _item = new ChatParticipantInfo();
          _item.participant = _tmpParticipant;
          _item.contact = _tmpContactExtension;
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // Unlike the LiveData versions, this statement is used once, so it is released right after
        // the cursor is closed.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the same data in the same way as getParticipantInfos: every participant of the chat
  // paired with its Extension, or with null when none is found.
  @Override
  public List<ChatParticipantInfo> getParticipants(final long chatId) {
    final String _sql = "SELECT p.*"
        + "FROM participant p "
        + "WHERE p.chat_id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
        final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id");
        final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
        final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
        final ArrayMap<String, Extension> _collectionExtension = new ArrayMap<String, Extension>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfUserId)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfUserId);
            _collectionExtension.put(_tmpKey, null);
          }
        }
        _cursor.moveToPosition(-1);
        // One batched lookup for all collected user ids, split into groups of at most 999 inside
        // loadExtensionsByUserIds.
        loadExtensionsByUserIds(_collectionExtension);
        final List<ChatParticipantInfo> _result = new ArrayList<ChatParticipantInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final ChatParticipantInfo _item;
          final ChatParticipant _tmpParticipant;
          if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfChatId) && _cursor.isNull(_cursorIndexOfSessionId) && _cursor.isNull(_cursorIndexOfUserId)) {
            _tmpParticipant = null;
          } else {
            _tmpParticipant = new ChatParticipant();
            _tmpParticipant.id = _cursor.getLong(_cursorIndexOfId);
            _tmpParticipant.chatId = _cursor.getLong(_cursorIndexOfChatId);
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpParticipant.sessionId = null;
            } else {
              _tmpParticipant.sessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpParticipant.userId = null;
            } else {
              _tmpParticipant.userId = _cursor.getString(_cursorIndexOfUserId);
            }
          }
          final Extension _tmpContactExtension;
          if (!_cursor.isNull(_cursorIndexOfUserId)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUserId);
            _tmpContactExtension = _collectionExtension.get(_tmpKey_1);
          } else {
            _tmpContactExtension = null;
          }
          _item = new ChatParticipantInfo();
          _item.participant = _tmpParticipant;
          _item.contact = _tmpContactExtension;
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the user id of each participant row in the chat, in cursor order. A NULL user_id is
  // kept as a null entry, so the list size always equals the row count.
  @Override
  public List<String> getUserIds(final long chatId) {
    final String _sql = "SELECT user_id FROM participant WHERE chat_id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the `_id` of one participant row in the given session, or 0 when no row matches, so
  // the result is a row id rather than a number of rows. LIMIT 1 stops the query at the first
  // match.
  @Override
  public long countBySessionId(final String sessionId) {
    final String _sql = "SELECT _id FROM participant WHERE session_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // An empty cursor means no match and gives 0; a null session id always takes this path
      // because `session_id = NULL` matches nothing.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Inserts one participant in its own transaction and returns the id reported by the insertion
  // adapter for the new row.
  @Override
  public long insertParticipant(final ChatParticipant chatParticipant) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Uses the INSERT OR IGNORE statement, so an id of 0 lets the database assign the row id,
      // and a row that breaks a constraint is skipped without throwing.
      long _result = __insertionAdapterOfChatParticipant.insertAndReturnId(chatParticipant);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the `_id` of one row matching both session and user, or 0 when none matches; a null
  // for either argument always gives 0.
  @Override
  public long countByUserAndSession(final String sessionId, final String userId) {
    final String _sql = "SELECT _id FROM participant WHERE session_id = ? AND user_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    _argIndex = 2;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // moveToFirst is false on an empty result, and then 0 stands for "no such participant".
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
