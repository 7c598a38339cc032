/*
 * Reads and writes the last_message table with SQL run directly through RoomDatabase. Reads go
 * through queryOne, which maps the first cursor row into a ChatLastMessage. Writes go through
 * execute, which compiles the statement, binds the arguments by type, runs it in a transaction and
 * closes it. values() fixes the column order that insertMessage and updateMessage both rely on.
 */
package chat;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.ChatLastMessage;
import app.chat.ChatLastMessageDao;

import java.util.Collections;
import java.util.List;

/**
 * ChatLastMessageDao over the last_message table, which keeps the newest message of each chat
 * (ChatLastMessage.messageId is _id, senderId is from_user, sentTimestamp is timestamp). Every
 * value is bound as a parameter; each write runs in its own transaction.
 */
public final class ChatLastMessageDaoImpl implements ChatLastMessageDao {
  /**
   * The column order here must match the order of values(), since both INSERT and UPDATE bind by
   * position.
   */
  private static final String COLUMNS = "`_id`,`uid`,`chat_id`,`session_id`,`body`,`is_outgoing`,`status`,`deleted`,`timestamp`,`from_user`,`type`,`message_info`";

  private final RoomDatabase __db;

  public ChatLastMessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public ChatLastMessage getLastMessageBySession(String sid) {
    // Ties on timestamp go to the higher _id, so two messages sent in the same millisecond still
    // give a stable answer.
    return queryOne("SELECT * FROM last_message WHERE session_id = ? ORDER BY timestamp DESC, _id DESC LIMIT 1", sid);
  }

  @Override
  public ChatLastMessage findLatest(String sessionUid) {
    // Runs the same query as getLastMessageBySession, so both return the same row.
    return queryOne("SELECT * FROM last_message WHERE session_id = ? ORDER BY timestamp DESC, _id DESC LIMIT 1", sessionUid);
  }

  @Override
  public ChatLastMessage findAfter(String sessionUid, long s_timestamp, String lidId) {
    // Returns the earliest message strictly after s_timestamp, skipping the one whose uid is
    // lidId. Rows with a NULL uid are kept by the explicit IS NULL, since uid != ? is NULL for
    // them. With a null lidId the comparison is never true, so only NULL-uid rows qualify.
    return queryOne("SELECT * FROM last_message WHERE session_id = ? AND timestamp > ? AND (uid IS NULL OR uid != ?) ORDER BY timestamp ASC, _id ASC LIMIT 1",
        sessionUid, s_timestamp, lidId);
  }

  @Override
  public int countUnread(String cid) {
    __db.assertNotSuspendingTransaction();
    // Counts incoming, undeleted rows of the chat whose status is anything but seen, NULL
    // included.
    final Cursor _cursor = __db.query(new SimpleSQLiteQuery(
        "SELECT COUNT(*) FROM last_message WHERE session_id = ? AND is_outgoing = 0 AND deleted = 0 AND (status IS NULL OR status != ?)",
        new Object[]{cid, "seen"}));
    try {
      // COUNT(*) always returns one row; the check only guards against an empty cursor.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public long insertMessage(ChatLastMessage message) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(
        "INSERT OR REPLACE INTO `last_message` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)");
    try {
      // Binding happens before the transaction opens, so a bind error leaves no transaction
      // behind, and close still runs.
      SimpleSQLiteQuery.bind(_stmt, values(message));
      __db.beginTransaction();
      try {
        // executeInsert returns the new row id, or -1 if nothing was inserted.
        final long _result = _stmt.executeInsert();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      close(_stmt);
    }
  }

  @Override
  public int updateMessage(ChatLastMessage message) {
    final Object[] _values = values(message);
    // Twelve column values plus the messageId for the WHERE clause make 13 arguments, in the SQL's
    // order.
    final Object[] _args = new Object[_values.length + 1];
    System.arraycopy(_values, 0, _args, 0, _values.length);
    _args[_values.length] = message.messageId;
    // messageId is bound both as the new _id and in WHERE, so this update never changes _id
    // itself.
    return execute("UPDATE OR ABORT `last_message` SET `_id` = ?,`uid` = ?,`chat_id` = ?,`session_id` = ?,`body` = ?,`is_outgoing` = ?,`status` = ?,`deleted` = ?,`timestamp` = ?,`from_user` = ?,`type` = ?,`message_info` = ? WHERE `_id` = ?",
        _args);
  }

  @Override
  public int updateSenderBySession(String cid, String sender) {
    // The argument order follows the placeholders: sender for SET, then cid for WHERE.
    return execute("UPDATE last_message SET from_user = ? WHERE session_id = ?", sender, cid);
  }

  @Override
  public int updateUidBySession(String oldUid, String newUid) {
    // Moves every row from oldUid to newUid; the return value is the number of rows changed.
    return execute("UPDATE last_message SET uid = ? WHERE uid = ?", newUid, oldUid);
  }

  @Override
  public int updateBody(String cid, String body, String newBody) {
    // Only rows of the chat whose body exactly equals the old body are rewritten.
    return execute("UPDATE last_message SET body = ? WHERE session_id = ? AND body = ?", newBody, cid, body);
  }

  @Override
  public int updateStatusByIds(long[] messageIds, String status) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("UPDATE last_message SET status = ? WHERE _id IN (");
    // There is one placeholder per id, with args[0] holding the status and the ids following from
    // index 1. For example, ids {7, 9} give IN (?,?) with 3 arguments.
    StringUtil.appendPlaceholders(_sb, messageIds.length);
    _sb.append(")");
    final Object[] _args = new Object[messageIds.length + 1];
    _args[0] = status;
    for (int i = 0; i < messageIds.length; i++) {
      _args[i + 1] = messageIds[i];
    }
    return execute(_sb.toString(), _args);
  }

  @Override
  public int updateStatus(String uid, String status) {
    return execute("UPDATE last_message SET status = ? WHERE uid = ?", status, uid);
  }

  @Override
  public int updateTimestamp(String sessionUid, long timestamp) {
    return execute("UPDATE last_message SET timestamp = ? WHERE session_id = ?", timestamp, sessionUid);
  }

  @Override
  public int deleteMessage(String messageId) {
    return execute("DELETE FROM last_message WHERE uid = ?", messageId);
  }

  @Override
  public int deleteBySession(String sessionUid) {
    return execute("DELETE FROM last_message WHERE session_id = ?", sessionUid);
  }

  @Override
  public int deleteByUids(List<String> messageIds) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("DELETE FROM last_message WHERE uid IN (");
    StringUtil.appendPlaceholders(_sb, messageIds.size());
    _sb.append(")");
    // toArray passes the uids as the varargs array, one per placeholder.
    return execute(_sb.toString(), messageIds.toArray());
  }

  @Override
  public int deleteAllInSession(String sessionUid) {
    return execute("DELETE FROM last_message WHERE session_id = ?", sessionUid);
  }

  @Override
  public void deleteById(long messageId) {
    // The deleted-row count is dropped because the method returns void.
    execute("DELETE FROM last_message WHERE _id = ?", messageId);
  }

  @Override
  public void clearAll() {
    execute("DELETE FROM last_message");
  }

  private static Object[] values(ChatLastMessage m) {
    // Booleans are stored as 1 and 0, matching the != 0 tests used when reading back.
    return new Object[]{m.messageId, m.uid, m.chatId, m.sessionId, m.body, m.isOutgoing ? 1 : 0, m.status,
        m.deleted ? 1 : 0, m.sentTimestamp, m.senderId, m.type, m.messageInfo};
  }

  private int execute(String sql, Object... args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    try {
      // SimpleSQLiteQuery.bind binds each argument by its Java type: null as NULL, numbers as long
      // or double, and strings as text.
      SimpleSQLiteQuery.bind(_stmt, args);
      __db.beginTransaction();
      try {
        // The result is the number of rows updated or deleted; the transaction commits only if the
        // statement returned normally.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      close(_stmt);
    }
  }

  private static void close(SupportSQLiteStatement stmt) {
    try {
      stmt.close();
    } catch (java.io.IOException ignored) {
      // closing a compiled statement only releases it
    }
  }

  /**
   * Only the first cursor row is mapped, and every caller's SQL limits the result to one row
   * anyway.
   */
  private ChatLastMessage queryOne(String sql, Object... args) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(new SimpleSQLiteQuery(sql, args));
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final ChatLastMessage _item = new ChatLastMessage();
      // getColumnIndexOrThrow is called per column, so a missing column throws
      // IllegalArgumentException instead of reading a wrong index.
      _item.messageId = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "_id"));
      _item.uid = string(_cursor, "uid");
      _item.chatId = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "chat_id"));
      _item.sessionId = string(_cursor, "session_id");
      _item.body = string(_cursor, "body");
      // Any non-zero is_outgoing or deleted value reads as true.
      _item.isOutgoing = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_outgoing")) != 0;
      _item.status = string(_cursor, "status");
      _item.deleted = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "deleted")) != 0;
      _item.sentTimestamp = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp"));
      _item.senderId = string(_cursor, "from_user");
      _item.type = string(_cursor, "type");
      _item.messageInfo = string(_cursor, "message_info");
      return _item;
    } finally {
      // The cursor is closed on every path, including the null return when nothing matches.
      _cursor.close();
    }
  }

  private static String string(Cursor cursor, String column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(cursor, column);
    // A NULL column stays null, as the other nullable text columns do.
    return cursor.isNull(_index) ? null : cursor.getString(_index);
  }
}
