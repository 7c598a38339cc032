/*
 * Stores and reads chat messages in the message table through Room's support API. Inserts and
 * full-row updates go through the three adapters built in the constructor, and all three fill the
 * columns with bindMessage. Every other write is a single SQL statement passed to execute. Reads
 * go through queryList, queryOne or queryCount, and these share bindArgs with execute for their
 * parameters. The UNREAD condition is spliced into both the status updates and the unread queries,
 * so they agree on which rows count. getWithExtension instead returns a paging factory whose pages
 * join each message with its sender's extension and with the message it replies to.
 */
package chat;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.ChatMessage;
import app.chat.ChatMessageAndExtension;
import app.chat.ChatMessageDao;
import app.chat.Converters;
import app.chat.Extension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ChatMessageDao over the message table. Status values are the chat's: sending, sent, delivered,
 * seen and failed. An incoming message is unread while it is not deleted and not seen. Lists in
 * a chat come oldest first (timestamp, then _id).
 */
public final class ChatMessageDaoImpl extends ChatMessageDao {
  /**
   * The column order here fixes the placeholder order of both insert statements: bindMessage binds
   * index 1 to `_id`, index 2 to `uid` and so on up to 18 for `mentioned`, so a column added or
   * moved must change this list, the UPDATE's SET list and bindMessage together.
   */
  private static final String COLUMNS = "`_id`,`uid`,`chat_id`,`session_id`,`body`,`is_outgoing`,`status`,`deleted`,`timestamp`,`from_user`,`type`,`message_info`,`localf_path`,`file_transfer`,`is_dirty`,`reply_message_id`,`subtype`,`mentioned`";

  /**
   * The IS NULL test is needed because in SQL `NULL != 'seen'` is NULL rather than true, so
   * without it an incoming message that has no status yet would never count as unread. The string
   * is joined after AND in several statements, so it must stay one self-contained condition.
   */
  private static final String UNREAD = "is_outgoing = 0 AND deleted = 0 AND (status IS NULL OR status != 'seen')";

  /**
   * The paged chat: each message with its sender's extension (e_*) and the message it replies to
   * (r_*).
   */
  private static final String WITH_EXTENSION = "SELECT m.*,"
      + " e.user_id AS e_user_id, e.extension AS e_extension, e.name AS e_name, e.email AS e_email, e.protocol AS e_protocol,"
      + " e.description AS e_description, e.voicemail AS e_voicemail, e.avatar AS e_avatar, e.dnd AS e_dnd,"
      + " e.departments AS e_departments, e.mobile_phones AS e_mobile_phones, e.show_in_app AS e_show_in_app,"
      + " e.archived AS e_archived, e.sms_did AS e_sms_did,"
      + " r._id AS r__id, r.uid AS r_uid, r.chat_id AS r_chat_id, r.session_id AS r_session_id, r.body AS r_body,"
      + " r.is_outgoing AS r_is_outgoing, r.status AS r_status, r.deleted AS r_deleted, r.timestamp AS r_timestamp,"
      + " r.from_user AS r_from_user, r.type AS r_type, r.message_info AS r_message_info, r.localf_path AS r_localf_path,"
      + " r.file_transfer AS r_file_transfer, r.is_dirty AS r_is_dirty, r.reply_message_id AS r_reply_message_id,"
      + " r.subtype AS r_subtype, r.mentioned AS r_mentioned"
      + " FROM message m LEFT JOIN extensions e ON e.user_id = m.from_user LEFT JOIN message r ON r.uid = m.reply_message_id"
      + " WHERE m.chat_id = ? ORDER BY m.timestamp ASC, m._id ASC";

  /**
   * The database every statement and query here runs on; each write opens its own transaction on
   * it.
   */
  private final RoomDatabase __db;

  /**
   * Replacing insert, used by insert: a message that conflicts with a stored row on `_id` or on
   * any unique column overwrites that row.
   */
  private final EntityInsertionAdapter<ChatMessage> __insertionAdapterOfChatMessage;

  /**
   * Ignoring insert, used by getRowIdOf: a message that conflicts with a stored row leaves that
   * row as it is.
   */
  private final EntityInsertionAdapter<ChatMessage> __insertionAdapterOfChatMessage_1;

  /**
   * Full-row update keyed by `_id`, used by saveMessage.
   */
  private final EntityDeletionOrUpdateAdapter<ChatMessage> __updateAdapterOfChatMessage;

  /**
   * Builds the three adapters once over the given database; because all three bind through
   * bindMessage, they write the same 18 columns in the same order.
   */
  public ChatMessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessage = new EntityInsertionAdapter<ChatMessage>(__db) {
      @Override
      public String createQuery() {
        // nullif binds NULL into `_id` in place of a rowId of 0; any other rowId is written as
        // given and, under OR REPLACE, replaces the row already holding it.
        return "INSERT OR REPLACE INTO `message` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
        bindMessage(stmt, value);
      }
    };
    this.__insertionAdapterOfChatMessage_1 = new EntityInsertionAdapter<ChatMessage>(__db) {
      @Override
      public String createQuery() {
        // Takes the same values as the replacing insert; OR IGNORE makes a conflicting message
        // skip the write, and insertAndReturnId then reports -1.
        return "INSERT OR IGNORE INTO `message` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
        bindMessage(stmt, value);
      }
    };
    this.__updateAdapterOfChatMessage = new EntityDeletionOrUpdateAdapter<ChatMessage>(__db) {
      @Override
      public String createQuery() {
        // The 18 SET placeholders take the same bindings as an insert, and the 19th, in the WHERE
        // clause, picks the row. OR ABORT makes a constraint violation fail the statement with an
        // exception instead of replacing anything.
        return "UPDATE OR ABORT `message` SET `_id` = ?,`uid` = ?,`chat_id` = ?,`session_id` = ?,`body` = ?,`is_outgoing` = ?,`status` = ?,`deleted` = ?,`timestamp` = ?,`from_user` = ?,`type` = ?,`message_info` = ?,`localf_path` = ?,`file_transfer` = ?,`is_dirty` = ?,`reply_message_id` = ?,`subtype` = ?,`mentioned` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
        bindMessage(stmt, value);
        // Index 19 is the WHERE placeholder. rowId is bound both as the new `_id` (index 1) and as
        // the key, so the row keeps its id.
        stmt.bindLong(19, value.rowId);
      }
    };
  }

  /**
   * Binds one message to placeholders 1 to 18 in COLUMNS order. Booleans are written as 1 or 0,
   * and nullable strings go through bindText so that null becomes SQL NULL.
   */
  private static void bindMessage(SupportSQLiteStatement stmt, ChatMessage value) {
    stmt.bindLong(1, value.rowId);
    bindText(stmt, 2, value.uid);
    stmt.bindLong(3, value.chatId);
    bindText(stmt, 4, value.sessionId);
    bindText(stmt, 5, value.body);
    stmt.bindLong(6, value.isOutgoing ? 1 : 0);
    bindText(stmt, 7, value.status);
    stmt.bindLong(8, value.deleted ? 1 : 0);
    stmt.bindLong(9, value.sentTimestamp);
    bindText(stmt, 10, value.from);
    bindText(stmt, 11, value.type);
    bindText(stmt, 12, value.messageInfo);
    bindText(stmt, 13, value.localFilePath);
    stmt.bindLong(14, value.fileTransferStatus);
    stmt.bindLong(15, value.isDirty ? 1 : 0);
    bindText(stmt, 16, value.replyMessageId);
    bindText(stmt, 17, value.subtype);
    stmt.bindLong(18, value.mentioned ? 1 : 0);
  }

  /**
   * bindString does not accept null, so the null case binds NULL explicitly.
   */
  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * No type converters are registered for this DAO; readExtension calls Converters' static methods
   * itself.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // ---- writes ----

  @Override
  public long insert(ChatMessage message) {
    // Returns the row id of the stored row. setTransactionSuccessful runs only after
    // insertAndReturnId returns, so a failure rolls the transaction back and the exception reaches
    // the caller.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfChatMessage.insertAndReturnId(message);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts the message unless its uid is stored already: the new row id, or -1 when it was.
   */
  @Override
  public long getRowIdOf(ChatMessage message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An ignored insert still commits, with nothing written.
      long _result = __insertionAdapterOfChatMessage_1.insertAndReturnId(message);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int saveMessage(ChatMessage message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns how many rows had the message's rowId as `_id`: 1 when the row was updated,
      // 0 when no row matched.
      int _total = __updateAdapterOfChatMessage.handle(message);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /** The chat's incoming messages up to this time are seen; the chat keeps the count of those still unread. */
  @Override
  public void markReadUpTo(long sessionId, long timestamp) {
    // With timestamp 1000, an unread incoming row at 1000 becomes seen, while one at 1001 stays
    // unread.
    execute("UPDATE message SET status = ? WHERE chat_id = ? AND timestamp <= ? AND " + UNREAD,
        "seen", sessionId, timestamp);
    // The countUnread argument is evaluated before this execute runs and after the first update
    // has committed, so the stored count covers only the rows left unread, such as those later
    // than timestamp. The two updates run in separate transactions.
    execute("UPDATE chat SET unread = ? WHERE _id = ?", countUnread(sessionId), sessionId);
  }

  /** The chat's incoming messages up to this time are delivered (seen ones stay seen). */
  @Override
  public void markDeliveredUntil(long chatId, long timestamp) {
    // Because this reuses UNREAD, outgoing, deleted and already seen rows are left alone. A
    // delivered message still matches UNREAD, so a later markReadUpTo can still mark it seen.
    execute("UPDATE message SET status = ? WHERE chat_id = ? AND timestamp <= ? AND " + UNREAD,
        "delivered", chatId, timestamp);
  }

  @Override
  public int updateTimestamp(String uid, long timestamp) {
    return execute("UPDATE message SET timestamp = ? WHERE uid = ?", timestamp, uid);
  }

  @Override
  public int markDeleted(String uid) {
    return execute("UPDATE message SET deleted = 1 WHERE uid = ?", uid);
  }

  @Override
  public int markFailed(String uid) {
    return updateStatus(uid, "failed");
  }

  @Override
  public int updateChatId(String uid, long chatId) {
    return execute("UPDATE message SET chat_id = ? WHERE uid = ?", chatId, uid);
  }

  @Override
  public int markSent(String uid) {
    return updateStatus(uid, "sent");
  }

  @Override
  public int markDelivered(String uid) {
    return updateStatus(uid, "delivered");
  }

  @Override
  public int markSeenByUid(String uid) {
    return updateStatus(uid, "seen");
  }

  @Override
  public int markPending(String uid) {
    return updateStatus(uid, "sending");
  }

  @Override
  public int markClean(String uid) {
    return execute("UPDATE message SET is_dirty = 0 WHERE uid = ?", uid);
  }

  /** The server took the message: sent, at the server's time, dirty unless a fetch stored it. */
  @Override
  public int updateSyncState(String uid, long timestamp, boolean isDirty) {
    // isDirty is passed as 1 or 0 because bindArgs binds only null, strings and numbers.
    return execute("UPDATE message SET status = ?, timestamp = ?, is_dirty = ? WHERE uid = ?",
        "sent", timestamp, isDirty ? 1 : 0, uid);
  }

  @Override
  public void deleteBySession(String sessionId) {
    execute("DELETE FROM message WHERE session_id = ?", sessionId);
  }

  @Override
  public int updateStatus(String uid, String status) {
    // The mark* methods funnel through here. Any status string is stored as given, and the result
    // is 0 when no message has the uid.
    return execute("UPDATE message SET status = ? WHERE uid = ?", status, uid);
  }

  @Override
  public int deleteByMessageId(String messageId) {
    return execute("DELETE FROM message WHERE uid = ?", messageId);
  }

  @Override
  public int updateFileTransferStatus(String uid, int fileTransferStatus) {
    return execute("UPDATE message SET file_transfer = ? WHERE uid = ?", fileTransferStatus, uid);
  }

  @Override
  public int updateBody(String uid, String body) {
    return execute("UPDATE message SET body = ? WHERE uid = ?", body, uid);
  }

  @Override
  public void clearAll() {
    // Removes every message row in one statement; the chat table is not touched.
    execute("DELETE FROM message");
  }

  @Override
  public void deleteByChat(String chatId) {
    execute("DELETE FROM message WHERE chat_id = ?", chatId);
  }

  @Override
  public void deleteById(long id) {
    execute("DELETE FROM message WHERE _id = ?", id);
  }

  @Override
  public int updateSessionId(String uid, String sessionId) {
    return execute("UPDATE message SET session_id = ? WHERE uid = ?", sessionId, uid);
  }

  /** A message sent under a temporary uid gets the server's uid and a new status. */
  @Override
  public int replaceUid(String oldUid, String newUid, String status) {
    // Matches on the old uid, so it returns 0 when no row carries that uid.
    return execute("UPDATE message SET uid = ?, status = ? WHERE uid = ?", newUid, status, oldUid);
  }

  @Override
  public int updateMessageInfo(String uid, String messageInfo) {
    return execute("UPDATE message SET message_info = ? WHERE uid = ?", messageInfo, uid);
  }

  @Override
  public int updateLocalFilePath(String uid, String localFilePath) {
    return execute("UPDATE message SET localf_path = ? WHERE uid = ?", localFilePath, uid);
  }

  @Override
  public int deleteByIds(long[] ids) {
    // Passes the boxed ids as the varargs array itself, one bound value per id; ids {4, 9} give
    // `DELETE ... IN (?,?)` bound to 4 and 9.
    return execute(inList("DELETE FROM message WHERE _id IN (", ids.length, ")"), (Object[]) boxed(ids));
  }

  @Override
  public int deleteByUids(List<String> uids) {
    // toArray keeps list order, matching the placeholders. A null entry binds NULL, which matches
    // no row in an IN list.
    return execute(inList("DELETE FROM message WHERE uid IN (", uids.size(), ")"), uids.toArray());
  }

  @Override
  public int updateStatusByIds(long[] ids, String status) {
    // The status goes first because its placeholder precedes the IN list: for ids {7, 9} and
    // "sent", the arguments are ["sent", 7, 9] for ?1, ?2 and ?3.
    Object[] _args = new Object[ids.length + 1];
    _args[0] = status;
    System.arraycopy(boxed(ids), 0, _args, 1, ids.length);
    return execute(inList("UPDATE message SET status = ? WHERE _id IN (", ids.length, ")"), _args);
  }

  /**
   * Puts count comma-separated placeholders between head and tail, so count 3 gives head + "?,?,?"
   * + tail. The number of arguments bound later must equal count.
   */
  private static String inList(String head, int count, String tail) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append(head);
    StringUtil.appendPlaceholders(_stringBuilder, count);
    _stringBuilder.append(tail);
    return _stringBuilder.toString();
  }

  /**
   * Boxes each id so it can travel through the Object varargs of execute and queryList, where
   * bindArgs binds it again as a long.
   */
  private static Long[] boxed(long[] ids) {
    Long[] _boxed = new Long[ids.length];
    for (int i = 0; i < ids.length; i++) {
      _boxed[i] = ids[i];
    }
    return _boxed;
  }

  /** Runs one write statement in a transaction; returns the number of rows it changed. */
  private int execute(String sql, Object... args) {
    // The statement is compiled and bound before the transaction opens, and only
    // executeUpdateDelete runs inside it. An exception skips setTransactionSuccessful, so
    // endTransaction rolls back.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    bindArgs(_stmt, args);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      try {
        // The statement is closed after the transaction ends, whether or not it succeeded. An
        // IOException from close is swallowed so it cannot replace the result or the original
        // exception.
        _stmt.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Binds positional parameters starting from index 1. Any argument that is neither null nor a
   * String must be a Number, which is bound as a long; a Boolean would throw ClassCastException,
   * which is why callers turn booleans into 1 or 0 first.
   */
  private static void bindArgs(androidx.sqlite.db.SupportSQLiteProgram program, Object[] args) {
    for (int i = 0; i < args.length; i++) {
      final Object _arg = args[i];
      if (_arg == null) {
        program.bindNull(i + 1);
      } else if (_arg instanceof String) {
        program.bindString(i + 1, (String) _arg);
      } else {
        program.bindLong(i + 1, ((Number) _arg).longValue());
      }
    }
  }

  // ---- reads ----

  @Override
  public DataSource.Factory<Integer, ChatMessageAndExtension> getWithExtension(long sessionId) {
    // The query's one placeholder is the chat id. The statement is built once here and shared by
    // every data source the factory creates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(WITH_EXTENSION, 1);
    _statement.bindLong(1, sessionId);
    return new DataSource.Factory<Integer, ChatMessageAndExtension>() {
      @Override
      public LimitOffsetDataSource<ChatMessageAndExtension> create() {
        // Naming both tables lets the source be invalidated when message or extensions rows
        // change, so the paged list reloads.
        return new LimitOffsetDataSource<ChatMessageAndExtension>(__db, _statement, false, true, "message", "extensions") {
          @Override
          protected List<ChatMessageAndExtension> convertRows(Cursor _cursor) {
            // Column indices are resolved once per page, not per row: the bare names come from m.*
            // for the message itself, and the r_ names belong to the replied-to message.
            final MessageColumns _message = new MessageColumns(_cursor, "");
            final MessageColumns _reply = new MessageColumns(_cursor, "r_");
            final int _cursorIndexOfEUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "e_user_id");
            final List<ChatMessageAndExtension> _res = new ArrayList<ChatMessageAndExtension>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final ChatMessageAndExtension _item = new ChatMessageAndExtension();
              _item.message = _message.read(_cursor);
              // Under the LEFT JOIN, a message whose from_user matches no extension has NULL in
              // every e_ column, and e_user_id is the one tested.
              _item.fromExt = _cursor.isNull(_cursorIndexOfEUserId) ? null : readExtension(_cursor);
              // r__id is NULL when reply_message_id is NULL or matches no stored uid, and the
              // reply then stays null.
              _item.replyMsg = _cursor.isNull(_reply.id) ? null : _reply.read(_cursor);
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }

  /**
   * Reads the extension from the e_ aliases of the current row. Departments and mobile phones are
   * read as text and turned into objects by Converters. Each column index is looked up by name on
   * every row.
   */
  private static Extension readExtension(Cursor _cursor) {
    final Extension _ext = new Extension();
    _ext.setUserId(readText(_cursor, "e_user_id"));
    _ext.setExtension(readText(_cursor, "e_extension"));
    _ext.setName(readText(_cursor, "e_name"));
    _ext.setEmail(readText(_cursor, "e_email"));
    _ext.setProtocol(readText(_cursor, "e_protocol"));
    _ext.setDescription(readText(_cursor, "e_description"));
    _ext.setVoicemail(readText(_cursor, "e_voicemail"));
    _ext.setAvatar(readText(_cursor, "e_avatar"));
    _ext.setDnd(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "e_dnd")));
    _ext.setDepartments(Converters.stringToList(readText(_cursor, "e_departments")));
    _ext.setPhoneNumbers(Converters.stringToContacts(readText(_cursor, "e_mobile_phones")));
    _ext.setShowInApp(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "e_show_in_app")));
    // Any non-zero archived value counts as true, while dnd and showInApp keep the raw int.
    _ext.setArchived(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "e_archived")) != 0);
    _ext.setSmsDid(readText(_cursor, "e_sms_did"));
    return _ext;
  }

  /**
   * Throws if the cursor lacks the column, and returns null for SQL NULL.
   */
  private static String readText(Cursor _cursor, String column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(_cursor, column);
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  /** The message columns of a cursor, under a prefix ("" for the message itself). */
  private static final class MessageColumns {
    /**
     * Cursor indices of the 18 message columns, resolved in the constructor so that read only does
     * positional gets.
     */
    final int id, uid, chatId, sessionId, body, isOutgoing, status, deleted, timestamp, from, type,
        messageInfo, localFilePath, fileTransfer, isDirty, replyMessageId, subtype, mentioned;

    /**
     * Every column must exist under the prefix or getColumnIndexOrThrow fails. For example, prefix
     * "r_" looks up "r__id", which is the alias the paged query gives the reply's `_id`.
     */
    MessageColumns(Cursor _cursor, String prefix) {
      id = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "_id");
      uid = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "uid");
      chatId = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "chat_id");
      sessionId = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "session_id");
      body = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "body");
      isOutgoing = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "is_outgoing");
      status = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "status");
      deleted = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "deleted");
      timestamp = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "timestamp");
      from = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "from_user");
      type = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "type");
      messageInfo = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "message_info");
      localFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "localf_path");
      fileTransfer = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "file_transfer");
      isDirty = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "is_dirty");
      replyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "reply_message_id");
      subtype = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "subtype");
      mentioned = CursorUtil.getColumnIndexOrThrow(_cursor, prefix + "mentioned");
    }

    /**
     * Builds one message from the current row: integer columns become booleans when non-zero, and
     * nullable text stays null instead of being read as a string.
     */
    ChatMessage read(Cursor _cursor) {
      final ChatMessage _item = new ChatMessage();
      _item.rowId = _cursor.getLong(id);
      _item.uid = _cursor.isNull(uid) ? null : _cursor.getString(uid);
      _item.chatId = _cursor.getLong(chatId);
      _item.sessionId = _cursor.isNull(sessionId) ? null : _cursor.getString(sessionId);
      _item.body = _cursor.isNull(body) ? null : _cursor.getString(body);
      _item.isOutgoing = _cursor.getInt(isOutgoing) != 0;
      _item.status = _cursor.isNull(status) ? null : _cursor.getString(status);
      _item.deleted = _cursor.getInt(deleted) != 0;
      _item.sentTimestamp = _cursor.getLong(timestamp);
      _item.from = _cursor.isNull(from) ? null : _cursor.getString(from);
      _item.type = _cursor.isNull(type) ? null : _cursor.getString(type);
      _item.messageInfo = _cursor.isNull(messageInfo) ? null : _cursor.getString(messageInfo);
      _item.localFilePath = _cursor.isNull(localFilePath) ? null : _cursor.getString(localFilePath);
      _item.fileTransferStatus = _cursor.getInt(fileTransfer);
      _item.isDirty = _cursor.getInt(isDirty) != 0;
      _item.replyMessageId = _cursor.isNull(replyMessageId) ? null : _cursor.getString(replyMessageId);
      _item.subtype = _cursor.isNull(subtype) ? null : _cursor.getString(subtype);
      _item.mentioned = _cursor.getInt(mentioned) != 0;
      return _item;
    }
  }

  /**
   * Acquires a query with one slot per argument and converts every row with a single set of column
   * indices. The cursor is closed and the query released even when reading throws.
   */
  private List<ChatMessage> queryList(String sql, Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final MessageColumns _columns = new MessageColumns(_cursor, "");
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_columns.read(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the whole result and keeps the first row, or returns null when nothing matches; the
   * callers' LIMIT 1 keeps the list to a single row where they use it.
   */
  private ChatMessage queryOne(String sql, Object... args) {
    final List<ChatMessage> _list = queryList(sql, args);
    return _list.isEmpty() ? null : _list.get(0);
  }

  /**
   * Reads the first column of the first row, and returns 0 when the cursor has no row.
   */
  private int queryCount(String sql, Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChatMessage getByUid(String uid) {
    return queryOne("SELECT * FROM message WHERE uid = ? LIMIT 1", uid);
  }

  @Override
  public ChatMessage getById(long id) {
    // There is no LIMIT here, but queryOne still returns only the first row.
    return queryOne("SELECT * FROM message WHERE _id = ?", id);
  }

  @Override
  public ChatMessage getByRowId(long rowId) {
    // Filters on SQLite's rowid, not on `_id`.
    return queryOne("SELECT * FROM message WHERE rowid = ?", rowId);
  }

  @Override
  public List<ChatMessage> getListByIds(long[] ids) {
    // Ids that are not stored are simply absent, so the list can be shorter than ids.
    return queryList(inList("SELECT * FROM message WHERE _id IN (", ids.length, ") ORDER BY timestamp ASC, _id ASC"), (Object[]) boxed(ids));
  }

  @Override
  public List<ChatMessage> getByIds(long[] ids) {
    // Same rows as getListByIds but with no ORDER BY, so the order is whatever the database
    // returns.
    return queryList(inList("SELECT * FROM message WHERE _id IN (", ids.length, ")"), (Object[]) boxed(ids));
  }

  @Override
  public List<ChatMessage> getAfter(long chatId, long timestamp) {
    // Strictly after: a message at exactly timestamp is left out.
    return queryList("SELECT * FROM message WHERE chat_id = ? AND timestamp > ? ORDER BY timestamp ASC, _id ASC", chatId, timestamp);
  }

  @Override
  public List<ChatMessage> getAll() {
    return queryList("SELECT * FROM message");
  }

  @Override
  public List<ChatMessage> getAllSorted() {
    return queryList("SELECT * FROM message ORDER BY timestamp ASC, _id ASC");
  }

  @Override
  public ChatMessage getInSession(String sessionId, long timestamp) {
    // Needs an exact timestamp match. With no ORDER BY, which of several equal rows comes back is
    // not fixed.
    return queryOne("SELECT * FROM message WHERE session_id = ? AND timestamp = ? LIMIT 1", sessionId, timestamp);
  }

  @Override
  public ChatMessage getLastInChat(long chatId) {
    // _id breaks ties between equal timestamps, matching the order of the paged chat.
    return queryOne("SELECT * FROM message WHERE chat_id = ? ORDER BY timestamp DESC, _id DESC LIMIT 1", chatId);
  }

  @Override
  public ChatMessage getFirstInChat(long chatId) {
    return queryOne("SELECT * FROM message WHERE chat_id = ? ORDER BY timestamp ASC, _id ASC LIMIT 1", chatId);
  }

  @Override
  public ChatMessage getLastInSession(String sessionId) {
    return queryOne("SELECT * FROM message WHERE session_id = ? ORDER BY timestamp DESC, _id DESC LIMIT 1", sessionId);
  }

  /** The newest message stored before the row with this id. */
  @Override
  public ChatMessage getLatestBefore(long id) {
    // Orders by `_id` alone, across all chats and regardless of timestamps.
    return queryOne("SELECT * FROM message WHERE _id < ? ORDER BY _id DESC LIMIT 1", id);
  }

  /** The user's own latest message in the chat at or after this time. */
  @Override
  public ChatMessage getAtOrAfter(long chatId, long sentTimestamp) {
    // The lower bound is inclusive, so a message at exactly sentTimestamp qualifies.
    return queryOne("SELECT * FROM message WHERE chat_id = ? AND is_outgoing = 1 AND timestamp >= ? ORDER BY timestamp DESC, _id DESC LIMIT 1", chatId, sentTimestamp);
  }

  @Override
  public ChatMessage getFirstUnread(long chatId) {
    // Returns the earliest unread incoming message in paged-chat order, or null when the chat has
    // none.
    return queryOne("SELECT * FROM message WHERE chat_id = ? AND " + UNREAD + " ORDER BY timestamp ASC, _id ASC LIMIT 1", chatId);
  }

  @Override
  public ChatMessage getBetween(long minSentTimestamp, long maxSentTimestamp) {
    // Both bounds are inclusive and all chats are searched; the earliest match wins.
    return queryOne("SELECT * FROM message WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp ASC, _id ASC LIMIT 1", minSentTimestamp, maxSentTimestamp);
  }

  @Override
  public ChatMessage getLastOutgoing(long chatId) {
    // Deleted messages are not filtered out.
    return queryOne("SELECT * FROM message WHERE chat_id = ? AND is_outgoing = 1 ORDER BY timestamp DESC, _id DESC LIMIT 1", chatId);
  }

  /** The user's messages not yet taken by the server, oldest first. */
  @Override
  public List<ChatMessage> getPendingMessages() {
    // "sending" is the value markPending writes.
    return queryList("SELECT * FROM message WHERE is_outgoing = 1 AND status = ? ORDER BY timestamp ASC, _id ASC", "sending");
  }

  /** The user's file and voice messages still to send whose upload is not running. */
  @Override
  public List<ChatMessage> getPendingUploads() {
    return queryList("SELECT * FROM message WHERE is_outgoing = 1 AND status = ? AND type IN (?, ?) AND file_transfer = 0 ORDER BY timestamp ASC, _id ASC",
        "sending", "file", "voice");
  }

  /** The user's unsent messages older than the limits: text before the first time, file and voice messages before the second. */
  @Override
  public List<ChatMessage> getStuckMessages(long textSentBefore, long fileSentBefore) {
    // With textSentBefore 500 and fileSentBefore 300, a text at 400 is returned, a file at 400 is
    // not, and a voice at 200 is; other types never appear.
    return queryList("SELECT * FROM message WHERE is_outgoing = 1 AND status = ? AND ((type = ? AND timestamp < ?) OR (type IN (?, ?) AND timestamp < ?)) ORDER BY timestamp ASC, _id ASC",
        "sending", "text", textSentBefore, "file", "voice", fileSentBefore);
  }

  /** The chat's newest message before this time. */
  @Override
  public ChatMessage getLastBefore(long chatId, long timestamp) {
    // Strictly before: a message at exactly timestamp is not returned.
    return queryOne("SELECT * FROM message WHERE chat_id = ? AND timestamp < ? ORDER BY timestamp DESC, _id DESC LIMIT 1", chatId, timestamp);
  }

  @Override
  public int count() {
    return queryCount("SELECT COUNT(*) FROM message");
  }

  /** The user's file and voice messages not yet sent (uploading or waiting to). */
  @Override
  public int countFilesBeingSent() {
    // Unlike getPendingUploads, file_transfer is not filtered, so running uploads are counted too.
    return queryCount("SELECT COUNT(*) FROM message WHERE is_outgoing = 1 AND status = ? AND type IN (?, ?)", "sending", "file", "voice");
  }

  @Override
  public int countByChatId(long chatId) {
    return queryCount("SELECT COUNT(*) FROM message WHERE chat_id = ?", chatId);
  }

  @Override
  public int countUnread(long chatId) {
    // Uses the same UNREAD condition as the updates, so after markReadUpTo with a time later than
    // every message in the chat this returns 0.
    return queryCount("SELECT COUNT(*) FROM message WHERE chat_id = ? AND " + UNREAD, chatId);
  }

  /** How many messages of the chat come before this time: the position of a message in the paged chat. */
  @Override
  public int countUpTo(long chatId, long timestamp) {
    // Messages that share the timestamp are not counted, so the result is the index of the first
    // of them.
    return queryCount("SELECT COUNT(*) FROM message WHERE chat_id = ? AND timestamp < ?", chatId, timestamp);
  }

  @Override
  public int countFrom(long chatId, long timestamp) {
    // For any t, countUpTo(chatId, t) plus countFrom(chatId, t) equals countByChatId(chatId).
    return queryCount("SELECT COUNT(*) FROM message WHERE chat_id = ? AND timestamp >= ?", chatId, timestamp);
  }

  @Override
  public int countInChatAfter(long chatId, long fromTimestamp) {
    // Strictly after, unlike countFrom.
    return queryCount("SELECT COUNT(*) FROM message WHERE chat_id = ? AND timestamp > ?", chatId, fromTimestamp);
  }

  @Override
  public int countByIds(long[] ids) {
    // Ids that are not stored add nothing, and a repeated id still counts its row once, since IN
    // matches each row once.
    return queryCount(inList("SELECT COUNT(*) FROM message WHERE _id IN (", ids.length, ")"), (Object[]) boxed(ids));
  }
}
