/*
 * Implements ChatRepository by hand on Room's runtime classes. Reads go through small helpers
 * (paged, queryRelations, queryChat, queryDisplay, queryCount). Each helper acquires a pooled
 * RoomSQLiteQuery, binds positional arguments with bindArgs, maps rows with readRelations or
 * readChats, then closes the cursor and releases the statement. Writes go through execute or the
 * two entity adapters, each in its own transaction. LiveData results and paged sources name the
 * table or view they watch, so Room's invalidation tracker re-runs their query after a write
 * there. All mappers look columns up by name, so a view that lacks one makes the mapper throw.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.Chat;
import app.chat.ChatDisplay;
import app.chat.ChatRepository;
import app.chat.ChatWithRelations;
import app.chat.Converters;
import app.chat.Extension;
import app.chat.SessionDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ChatRepository over the chat table and its views. The chat list pages come from
 * chat_sessions_view (pinned chats first), chat_with_relations_view_sent_timestamp_ordering
 * (newest message first) and, for searches, chat_sessions_search_view, which also lists the
 * extensions the user has no chat with. Search texts arrive as LIKE patterns ("%text%").
 * Chat columns map as ChatIconDao reads them: last_delivered_msg_id is label, typing_timestamp
 * createdTime, draft_message pinnedNote, draft_message_type draftText, reply_draft_message_uid
 * lastError and group_type sharing.
 */
public final class ChatDaoImpl extends ChatRepository {
  /**
   * This order is the order in which bindChat fills parameters 1 to 20, and the SET list of the
   * update adapter follows it too. A new column has to go into all three at the same position.
   */
  private static final String COLUMNS = "`_id`,`session_id`,`remote`,`type`,`admin`,`group_name`,`is_muted`,`unread`,`last_msg_id`,`last_delivered_msg_id`,`group_active`,`participant_count`,`typing_timestamp`,`pinned_timestamp`,`pinned_msg_event_uid`,`draft_message`,`draft_message_type`,`reply_draft_message_uid`,`marked_unread`,`group_type`";

  /**
   * Three placeholders; callers bind the same pattern to each. For example, "%12%" matches a row
   * whose name, extension number or group name contains "12".
   */
  private static final String SEARCH = " WHERE e_name LIKE ? OR e_extension LIKE ? OR group_name LIKE ?";

  /**
   * A chat counts as unread with unread messages or with the manual flag. Both unread 0 with
   * marked_unread 1, and unread 3 with marked_unread 0, are counted.
   */
  private static final String UNREAD = "unread > 0 OR marked_unread = 1";

  /**
   * The LEFT JOIN keeps the chat row even when no extension has remote as its user_id, with every
   * e_ column NULL. The e_ aliases are the names readExtension looks up.
   */
  private static final String CHAT_DISPLAY = "SELECT chat.*, e.user_id AS e_user_id, e.extension AS e_extension, e.name AS e_name,"
      + " e.email AS e_email, e.protocol AS e_protocol, e.description AS e_description, e.voicemail AS e_voicemail,"
      + " e.avatar AS e_avatar, e.dnd AS e_dnd, e.departments AS e_departments, e.mobile_phones AS e_mobile_phones,"
      + " e.show_in_app AS e_show_in_app, e.archived AS e_archived, e.sms_did AS e_sms_did"
      + " FROM chat LEFT JOIN extensions e ON e.user_id = chat.remote WHERE chat._id = ?";

  /**
   * This one database serves every query, both adapters and every invalidation tracker call below.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Chat> __insertionAdapterOfChat;

  private final EntityDeletionOrUpdateAdapter<Chat> __updateAdapterOfChat;

  public ChatDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChat = new EntityInsertionAdapter<Chat>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds an id of 0 as NULL, so a new Chat gets a key from the database, which
        // insertAndReturnId returns. Because of OR REPLACE, a Chat whose id already exists
        // replaces that row.
        return "INSERT OR REPLACE INTO `chat` (" + COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chat value) {
        bindChat(stmt, value);
      }
    };
    this.__updateAdapterOfChat = new EntityDeletionOrUpdateAdapter<Chat>(__db) {
      @Override
      public String createQuery() {
        // SET writes all twenty columns, _id included, from bindChat. The row to change is found
        // by the last placeholder, the Chat's own id.
        return "UPDATE OR ABORT `chat` SET `_id` = ?,`session_id` = ?,`remote` = ?,`type` = ?,`admin` = ?,`group_name` = ?,`is_muted` = ?,`unread` = ?,`last_msg_id` = ?,`last_delivered_msg_id` = ?,`group_active` = ?,`participant_count` = ?,`typing_timestamp` = ?,`pinned_timestamp` = ?,`pinned_msg_event_uid` = ?,`draft_message` = ?,`draft_message_type` = ?,`reply_draft_message_uid` = ?,`marked_unread` = ?,`group_type` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chat value) {
        bindChat(stmt, value);
        // Position 21 is the WHERE _id placeholder, after the twenty SET values.
        stmt.bindLong(21, value.id);
      }
    };
  }

  /**
   * Fills positions 1 to 20 in COLUMNS order. Booleans become 1 or 0, and strings that may be null
   * go through bindText. Any change here must keep both adapter statements aligned.
   */
  private static void bindChat(SupportSQLiteStatement stmt, Chat value) {
    stmt.bindLong(1, value.id);
    bindText(stmt, 2, value.sessionId);
    bindText(stmt, 3, value.remote);
    bindText(stmt, 4, value.type);
    bindText(stmt, 5, value.admin);
    bindText(stmt, 6, value.groupName);
    stmt.bindLong(7, value.muted ? 1 : 0);
    stmt.bindLong(8, value.unreadCount);
    bindText(stmt, 9, value.lastMsgId);
    bindText(stmt, 10, value.label);
    stmt.bindLong(11, value.groupActive ? 1 : 0);
    stmt.bindLong(12, value.participantCount);
    stmt.bindLong(13, value.createdTime);
    stmt.bindLong(14, value.pinnedTimestamp);
    bindText(stmt, 15, value.pinnedMsgEventUid);
    bindText(stmt, 16, value.pinnedNote);
    bindText(stmt, 17, value.draftText);
    bindText(stmt, 18, value.lastError);
    stmt.bindLong(19, value.markedUnread ? 1 : 0);
    bindText(stmt, 20, value.sharing);
  }

  /**
   * A null has to go through bindNull, because the framework's bindString does not accept null.
   */
  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Positions are 1-based, so args[0] fills the first ?. Anything that is neither null nor a
   * String is cast to Number: a Long 42 or an Integer 5 binds as that long, while a Boolean would
   * throw ClassCastException. That is why callers pass 1 or 0 instead.
   */
  private static void bindArgs(SupportSQLiteProgram program, Object[] args) {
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

  /**
   * No type converters are declared; readExtension calls Converters directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // ---- the chat list ----

  /** Search without pinning: newest message first. */
  @Override
  public DataSource.Factory<Integer, ChatWithRelations> getPagedByType(String type) {
    // The same text fills all three SEARCH placeholders. When two rows share a timestamp, the
    // higher _id comes first, so the order between pages is fixed.
    return paged("SELECT * FROM chat_sessions_search_view" + SEARCH + " ORDER BY lm_timestamp DESC, _id DESC",
        "chat_sessions_search_view", type, type, type);
  }

  @Override
  public DataSource.Factory<Integer, ChatWithRelations> getAllPaged() {
    // There is no WHERE or ORDER BY, so rows come in the view's own order.
    return paged("SELECT * FROM chat_sessions_view", "chat_sessions_view");
  }

  @Override
  public DataSource.Factory<Integer, ChatWithRelations> getPagedActive() {
    return paged("SELECT * FROM chat_with_relations_view_sent_timestamp_ordering", "chat_with_relations_view_sent_timestamp_ordering");
  }

  @Override
  public DataSource.Factory<Integer, ChatWithRelations> getUnreadPaged() {
    // Applies the UNREAD filter to the newest-first view.
    return paged("SELECT * FROM chat_with_relations_view_sent_timestamp_ordering WHERE " + UNREAD,
        "chat_with_relations_view_sent_timestamp_ordering");
  }

  @Override
  public DataSource.Factory<Integer, ChatWithRelations> getPagedBySession(String sessionId) {
    // The argument is matched against session_id.
    return paged("SELECT * FROM chat_sessions_view WHERE session_id = ?", "chat_sessions_view", sessionId);
  }

  /** Search with pinning: the search view's own order, pinned chats first. */
  @Override
  public DataSource.Factory<Integer, ChatWithRelations> getPagedByRemote(String remote) {
    return paged("SELECT * FROM chat_sessions_search_view" + SEARCH, "chat_sessions_search_view", remote, remote, remote);
  }

  /**
   * The statement is bound once here and shared by every data source the factory creates, so each
   * refresh re-runs the same query with the same arguments. The view name given to
   * LimitOffsetDataSource is what invalidation watches. A write to the tables under that view
   * invalidates the current source, and the pager then calls create again.
   */
  private DataSource.Factory<Integer, ChatWithRelations> paged(String sql, final String view, Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    return new DataSource.Factory<Integer, ChatWithRelations>() {
      @Override
      public LimitOffsetDataSource<ChatWithRelations> create() {
        return new LimitOffsetDataSource<ChatWithRelations>(__db, _statement, false, true, view) {
          @Override
          protected List<ChatWithRelations> convertRows(Cursor _cursor) {
            // Each page's rows go through the same mapper as the non-paged queries.
            return readRelations(_cursor);
          }
        };
      }
    };
  }

  /** Reads the columns all three chat list views share. */
  private static List<ChatWithRelations> readRelations(Cursor _cursor) {
    // All indexes are looked up before the loop. getColumnIndexOrThrow throws
    // IllegalArgumentException when a column is missing, so any view passed to paged or
    // queryRelations must expose every one of these names.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
    final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
    final int _cursorIndexOfRemote = CursorUtil.getColumnIndexOrThrow(_cursor, "remote");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin");
    final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
    final int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_muted");
    final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
    final int _cursorIndexOfLastMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_msg_id");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "typing_timestamp");
    final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "group_active");
    final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned_timestamp");
    final int _cursorIndexOfMarkedAsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "marked_unread");
    final int _cursorIndexOfRemoteExtensionName = CursorUtil.getColumnIndexOrThrow(_cursor, "e_name");
    final int _cursorIndexOfRemoteExtensionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "e_extension");
    final int _cursorIndexOfRemoteExtensionAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "e_avatar");
    final int _cursorIndexOfExtensionDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "e_archived");
    final int _cursorIndexOfLastMsgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_uid");
    final int _cursorIndexOfLastMsgBody = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_body");
    final int _cursorIndexOfLastMsgIsOutgoing = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_is_outgoing");
    final int _cursorIndexOfLastMsgStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_status");
    final int _cursorIndexOfLastMsgSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_timestamp");
    final int _cursorIndexOfLastMsgFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_from_user");
    final int _cursorIndexOfLastMsgInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_message_info");
    final int _cursorIndexOfLastMsgType = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_type");
    final int _cursorIndexOfIsDeletedMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_deleted");
    final int _cursorIndexOfLastMsgExtensionName = CursorUtil.getColumnIndexOrThrow(_cursor, "lme_name");
    // getCount presizes the list to the rows in this cursor window.
    final List<ChatWithRelations> _res = new ArrayList<ChatWithRelations>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final ChatWithRelations _item = new ChatWithRelations();
      _item.id = _cursor.getLong(_cursorIndexOfId);
      _item.sessionId = text(_cursor, _cursorIndexOfSessionId);
      _item.remote = text(_cursor, _cursorIndexOfRemote);
      _item.type = text(_cursor, _cursorIndexOfType);
      _item.admin = text(_cursor, _cursorIndexOfAdmin);
      _item.groupName = text(_cursor, _cursorIndexOfGroupName);
      // isMuted keeps the raw integer; active, markedAsUnread and the other flags below become
      // booleans by comparing with 0.
      _item.isMuted = _cursor.getInt(_cursorIndexOfIsMuted);
      _item.unread = _cursor.getInt(_cursorIndexOfUnread);
      _item.lastMsgId = text(_cursor, _cursorIndexOfLastMsgId);
      _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
      _item.active = _cursor.getInt(_cursorIndexOfActive) != 0;
      _item.pinnedTimestamp = _cursor.getLong(_cursorIndexOfPinned);
      _item.markedAsUnread = _cursor.getInt(_cursorIndexOfMarkedAsUnread) != 0;
      _item.remoteExtensionName = text(_cursor, _cursorIndexOfRemoteExtensionName);
      _item.remoteExtensionNumber = text(_cursor, _cursorIndexOfRemoteExtensionNumber);
      // The display number starts as a plain copy of the extension number.
      _item.remoteExtensionNumberDisplay = _item.remoteExtensionNumber;
      _item.remoteExtensionAvatar = text(_cursor, _cursorIndexOfRemoteExtensionAvatar);
      _item.extensionDeleted = _cursor.getInt(_cursorIndexOfExtensionDeleted) != 0;
      _item.lastMsgUid = text(_cursor, _cursorIndexOfLastMsgUid);
      _item.lastMsgBody = text(_cursor, _cursorIndexOfLastMsgBody);
      _item.lastMsgIsOutgoing = _cursor.getInt(_cursorIndexOfLastMsgIsOutgoing) != 0;
      _item.lastMsgStatus = text(_cursor, _cursorIndexOfLastMsgStatus);
      _item.lastMsgSentTimestamp = _cursor.getLong(_cursorIndexOfLastMsgSentTimestamp);
      // Last activity is taken from the last message's sent timestamp, so both fields hold the
      // same value.
      _item.lastActivityAt = _item.lastMsgSentTimestamp;
      _item.lastMsgFrom = text(_cursor, _cursorIndexOfLastMsgFrom);
      _item.lastMsgInfo = text(_cursor, _cursorIndexOfLastMsgInfo);
      _item.lastMsgType = text(_cursor, _cursorIndexOfLastMsgType);
      _item.isDeletedMessage = _cursor.getInt(_cursorIndexOfIsDeletedMessage) != 0;
      _item.lastMsgExtensionName = text(_cursor, _cursorIndexOfLastMsgExtensionName);
      _res.add(_item);
    }
    return _res;
  }

  private static String text(Cursor _cursor, int index) {
    // Returns null for SQL NULL instead of whatever getString would give.
    return _cursor.isNull(index) ? null : _cursor.getString(index);
  }

  @Override
  public ChatWithRelations getMessage(Long sessionId) {
    // Looks the row up by _id in the search view, whatever the parameter's name suggests, and
    // returns null when no row matches.
    final List<ChatWithRelations> _list = queryRelations("SELECT * FROM chat_sessions_search_view WHERE _id = ?", sessionId);
    return _list.isEmpty() ? null : _list.get(0);
  }

  /** The pinned chats, most recently pinned first (the reorder dialog). */
  @Override
  public LiveData<List<ChatWithRelations>> getMessagesLive() {
    // The false means the query does not run inside a transaction. The Callable runs again
    // whenever the tables under chat_sessions_view change.
    return __db.getInvalidationTracker().createLiveData(new String[]{"chat_sessions_view"}, false, new Callable<List<ChatWithRelations>>() {
      @Override
      public List<ChatWithRelations> call() {
        // pinned_timestamp > 0 is what makes a chat pinned here, so setPinnedTimestamp with 0
        // removes it from this list.
        return queryRelations("SELECT * FROM chat_sessions_view WHERE pinned_timestamp > 0 ORDER BY pinned_timestamp DESC");
      }
    });
  }

  private List<ChatWithRelations> queryRelations(String sql, Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readRelations(_cursor);
    } finally {
      // The cursor is closed and the statement released in finally, so a mapping failure neither
      // leaks the cursor nor keeps the pooled statement.
      _cursor.close();
      _statement.release();
    }
  }

  /** The chats for launcher shortcuts, newest first, at most as many as the argument (the shortcut limit). */
  @Override
  public List<SessionDetails> getParticipants(Integer sessionId) {
    // The single placeholder is the LIMIT; the argument is a row count, not a session.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_for_shortcuts LIMIT ?", 1);
    if (sessionId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, sessionId);
    }
    // Room's check that this blocking query is not made inside a coroutine transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns go to setters as follows: _id to timestamp, session_id to note, remote to title,
      // type to label, group_name to name, e_name to subject and lm_timestamp to duration.
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "remote");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "e_name");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_timestamp");
      final List<SessionDetails> _result = new ArrayList<SessionDetails>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SessionDetails _item = new SessionDetails();
        _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
        // A NULL session_id or type becomes ""; the other text fields stay null.
        _item.setNote(_cursor.isNull(_cursorIndexOfNote) ? "" : _cursor.getString(_cursorIndexOfNote));
        _item.setTitle(text(_cursor, _cursorIndexOfTitle));
        _item.setLabel(_cursor.isNull(_cursorIndexOfLabel) ? "" : _cursor.getString(_cursorIndexOfLabel));
        _item.setName(text(_cursor, _cursorIndexOfName));
        _item.setSubject(text(_cursor, _cursorIndexOfSubject));
        _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // ---- single chats ----

  @Override
  public Chat getChatBySession(String sessionId) {
    // LIMIT 1 returns the first match if several chats share the value.
    return queryChat("SELECT * FROM chat WHERE session_id = ? LIMIT 1", sessionId);
  }

  @Override
  public Chat getChatByRemote(String remote) {
    return queryChat("SELECT * FROM chat WHERE remote = ? LIMIT 1", remote);
  }

  /** The chat of this session, or else the one-to-one chat with this remote. */
  @Override
  public Chat getChatByPair(String sessionOrRemote, String ignored) {
    // The sort key session_id = ? is 1 for a session match and 0 for a remote-only match, so DESC
    // prefers the session. For example, with "s1" and "u7", a row with session s1 wins over a row
    // whose remote is u7.
    return queryChat("SELECT * FROM chat WHERE session_id = ? OR remote = ? ORDER BY session_id = ? DESC LIMIT 1",
        sessionOrRemote, ignored, sessionOrRemote);
  }

  @Override
  public Chat getLatestChat() {
    // Returns the chat with the highest _id, or null when the table is empty.
    return queryChat("SELECT * FROM chat ORDER BY _id DESC LIMIT 1");
  }

  @Override
  public LiveData<Chat> getChatLive(final String remote) {
    return __db.getInvalidationTracker().createLiveData(new String[]{"chat"}, false, new Callable<Chat>() {
      @Override
      public Chat call() {
        // Runs again after any write to chat.
        return queryChat("SELECT * FROM chat WHERE remote = ? LIMIT 1", remote);
      }
    });
  }

  @Override
  public LiveData<ChatDisplay> getChatDetailLive(final long chatId) {
    // Also watches extensions, because the result joins an extension onto the chat.
    return __db.getInvalidationTracker().createLiveData(new String[]{"chat", "extensions"}, false, new Callable<ChatDisplay>() {
      @Override
      public ChatDisplay call() {
        return queryDisplay(chatId);
      }
    });
  }

  @Override
  public ChatDisplay getChatDetail(long chatId) {
    // This runs the query directly on the calling thread, so the same no-coroutine-transaction
    // check applies.
    __db.assertNotSuspendingTransaction();
    return queryDisplay(chatId);
  }

  /** The chat with the extension of its remote (null for a group or an unknown remote). */
  private ChatDisplay queryDisplay(long chatId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(CHAT_DISPLAY, 1);
    _statement.bindLong(1, chatId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // readChats maps the chat.* columns and leaves the cursor past the last row.
      final List<Chat> _chats = readChats(_cursor);
      if (_chats.isEmpty()) {
        return null;
      }
      // Rewinds to the first row, so readExtension reads the same row that became _chats.get(0).
      _cursor.moveToFirst();
      final ChatDisplay _result = new ChatDisplay();
      _result.chat = _chats.get(0);
      // A NULL e_user_id means the LEFT JOIN found no extension, so the result's extension is
      // null.
      _result.extension = _cursor.isNull(CursorUtil.getColumnIndexOrThrow(_cursor, "e_user_id")) ? null : readExtension(_cursor);
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the cursor's current row; each column index is looked up on every call.
   */
  private static Extension readExtension(Cursor _cursor) {
    final Extension _ext = new Extension();
    _ext.setUserId(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_user_id")));
    _ext.setExtension(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_extension")));
    _ext.setName(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_name")));
    _ext.setEmail(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_email")));
    _ext.setProtocol(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_protocol")));
    _ext.setDescription(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_description")));
    _ext.setVoicemail(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_voicemail")));
    _ext.setAvatar(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_avatar")));
    _ext.setDnd(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "e_dnd")));
    // Departments and mobile phones are stored as text and pass through Converters before they are
    // set.
    _ext.setDepartments(Converters.stringToList(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_departments"))));
    _ext.setPhoneNumbers(Converters.stringToContacts(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_mobile_phones"))));
    _ext.setShowInApp(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "e_show_in_app")));
    // archived becomes a boolean, while dnd and show_in_app above stay raw integers.
    _ext.setArchived(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "e_archived")) != 0);
    _ext.setSmsDid(text(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "e_sms_did")));
    return _ext;
  }

  private Chat queryChat(String sql, Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Chat> _chats = readChats(_cursor);
      // Returns the first mapped row, or null when nothing matched.
      return _chats.isEmpty() ? null : _chats.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private static List<Chat> readChats(Cursor _cursor) {
    // Also used on the CHAT_DISPLAY cursor, where chat.* supplies every one of these names.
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
    final List<Chat> _result = new ArrayList<Chat>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Chat _item = new Chat();
      _item.id = _cursor.getLong(_cursorIndexOfId);
      _item.sessionId = text(_cursor, _cursorIndexOfSessionId);
      _item.remote = text(_cursor, _cursorIndexOfRemote);
      _item.type = text(_cursor, _cursorIndexOfType);
      _item.admin = text(_cursor, _cursorIndexOfAdmin);
      _item.groupName = text(_cursor, _cursorIndexOfGroupName);
      _item.muted = _cursor.getInt(_cursorIndexOfMuted) != 0;
      _item.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
      _item.lastMsgId = text(_cursor, _cursorIndexOfLastMsgId);
      _item.label = text(_cursor, _cursorIndexOfLabel);
      _item.groupActive = _cursor.getInt(_cursorIndexOfGroupActive) != 0;
      _item.participantCount = _cursor.getInt(_cursorIndexOfParticipantCount);
      _item.createdTime = _cursor.getLong(_cursorIndexOfCreatedTime);
      _item.pinnedTimestamp = _cursor.getLong(_cursorIndexOfPinnedTimestamp);
      _item.pinnedMsgEventUid = text(_cursor, _cursorIndexOfPinnedMsgEventUid);
      _item.pinnedNote = text(_cursor, _cursorIndexOfPinnedNote);
      _item.draftText = text(_cursor, _cursorIndexOfDraftText);
      _item.lastError = text(_cursor, _cursorIndexOfLastError);
      _item.markedUnread = _cursor.getInt(_cursorIndexOfMarkedUnread) != 0;
      _item.sharing = text(_cursor, _cursorIndexOfSharing);
      _result.add(_item);
    }
    return _result;
  }

  // ---- counts ----

  private int queryCount(String sql, Object... args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    bindArgs(_statement, args);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // COUNT(*) always yields one row; the 0 covers a query that returns none.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countMessages(long sessionId) {
    // Counts the message rows whose chat_id is this chat's _id.
    return queryCount("SELECT COUNT(*) FROM message WHERE chat_id = ?", sessionId);
  }

  @Override
  public int getPartCount(long messageId) {
    // Counts the participant rows whose chat_id equals the argument.
    return queryCount("SELECT COUNT(*) FROM participant WHERE chat_id = ?", messageId);
  }

  @Override
  public int getMessageCount(long sessionId) {
    // Runs the same query as countMessages.
    return queryCount("SELECT COUNT(*) FROM message WHERE chat_id = ?", sessionId);
  }

  @Override
  public int countChats(long chatId) {
    // Returns 0 when no chat has this _id.
    return queryCount("SELECT COUNT(*) FROM chat WHERE _id = ?", chatId);
  }

  /** The number of chats with unread messages or marked unread. */
  @Override
  public LiveData<Integer> getUnreadCountLive() {
    return __db.getInvalidationTracker().createLiveData(new String[]{"chat"}, false, new Callable<Integer>() {
      @Override
      public Integer call() {
        // Recounted after every write to chat.
        return queryCount("SELECT COUNT(*) FROM chat WHERE " + UNREAD);
      }
    });
  }

  @Override
  public int getUnreadCount() {
    // The synchronous form of the count above, behind the same thread check.
    __db.assertNotSuspendingTransaction();
    return queryCount("SELECT COUNT(*) FROM chat WHERE " + UNREAD);
  }

  // ---- writes ----

  @Override
  public long insertChat(Chat chat) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfChat.insertAndReturnId(chat);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateChat(Chat chat) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the number of rows updated, which is 0 when no row has chat.id. OR ABORT makes a
      // constraint violation throw, and the transaction then rolls back.
      int _total = __updateAdapterOfChat.handle(chat);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /** Runs one write statement in a transaction; returns the number of rows it changed. */
  private int execute(String sql, Object... args) {
    __db.assertNotSuspendingTransaction();
    // The statement is compiled and bound before the transaction begins.
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    bindArgs(_stmt, args);
    __db.beginTransaction();
    try {
      // Returns the rows changed; for example, deleteChat reports how many chats with that remote
      // it removed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteChat(String remote) {
    return execute("DELETE FROM chat WHERE remote = ?", remote);
  }

  @Override
  public void deleteById(long chatId) {
    execute("DELETE FROM chat WHERE _id = ?", chatId);
  }

  @Override
  public void clearAll() {
    // Removes every chat row; no other table is touched here.
    execute("DELETE FROM chat");
  }

  /** Points the chat of this session at its pinned event (null when unpinned). */
  @Override
  public int findLatest(String remote, String lastMsgId) {
    // The uid is bound first, then the value named remote, which is matched against session_id. A
    // null lastMsgId is stored as NULL.
    return execute("UPDATE chat SET pinned_msg_event_uid = ? WHERE session_id = ?", lastMsgId, remote);
  }

  /** Gives the group chat of this session its new name (ChatSyncManager on a rename event). */
  @Override
  public int findByPair(String session, String exclude) {
    // The value named exclude is the new name; session is matched against session_id.
    return execute("UPDATE chat SET group_name = ? WHERE session_id = ?", exclude, session);
  }

  /** The message the draft replies to (the chat's lastError). */
  @Override
  public void updateReplyMessageId(String sessionId, String messageId) {
    // The message id fills the first placeholder and the session the second.
    execute("UPDATE chat SET reply_draft_message_uid = ? WHERE session_id = ?", messageId, sessionId);
  }

  /** The chat's unread count alone, so that a chat read before its newest message was stored keeps that message. */
  @Override
  public void setUnreadCount(long chatId, int unreadCount) {
    // The int unreadCount binds through Number.longValue; last_msg_id is left unchanged.
    execute("UPDATE chat SET unread = ? WHERE _id = ?", unreadCount, chatId);
  }

  @Override
  public void setPinnedTimestamp(String sessionId, long timestamp) {
    // A timestamp of 0 unpins, since the pinned list keeps only rows with pinned_timestamp > 0.
    execute("UPDATE chat SET pinned_timestamp = ? WHERE session_id = ?", timestamp, sessionId);
  }

  /** The unsent draft and its kind (the chat's pinnedNote and draftText). */
  @Override
  public void saveDraft(String sessionId, String draft, String type) {
    // A null draft or type is stored as NULL, which clears the stored draft.
    execute("UPDATE chat SET draft_message = ?, draft_message_type = ? WHERE session_id = ?", draft, type, sessionId);
  }

  @Override
  public void updateSessionId(long chatId, String sessionId) {
    // Looked up by _id, so this works while the chat's session_id is still empty.
    execute("UPDATE chat SET session_id = ? WHERE _id = ?", sessionId, chatId);
  }

  /** The chat's mute flag, from the server's mute event (its only caller); whether a group runs stays as it is. */
  @Override
  public void setGroupActive(String sessionId, boolean muted) {
    // The boolean becomes 1 or 0 here, because bindArgs takes only null, a String or a Number.
    execute("UPDATE chat SET is_muted = ? WHERE session_id = ?", muted ? 1 : 0, sessionId);
  }

  @Override
  public void renameChat(String groupName, String remote) {
    // Matched on remote, unlike findByPair, which renames by session_id.
    execute("UPDATE chat SET group_name = ? WHERE remote = ?", groupName, remote);
  }

  /** When someone last typed in the chat (the chat's createdTime). */
  @Override
  public void setLastTypingTime(String sessionId, long timestamp) {
    // The timestamp is bound as a long to the session's row.
    execute("UPDATE chat SET typing_timestamp = ? WHERE session_id = ?", timestamp, sessionId);
  }

  /** The last message the session delivered (the chat's label). */
  @Override
  public void setLastMessageId(String sessionId, long lastMsgId) {
    // The long is stored as text because the column is read back as the String label; for example,
    // 1234 is stored as "1234".
    execute("UPDATE chat SET last_delivered_msg_id = ? WHERE session_id = ?", String.valueOf(lastMsgId), sessionId);
  }

  /** Points the chat at its newest message, after that message was stored. */
  @Override
  public int notifyExtension(long chatId, String uid) {
    // Returns the rows changed: 1 for an existing chat, 0 when no chat has this id.
    return execute("UPDATE chat SET last_msg_id = ? WHERE _id = ?", uid, chatId);
  }
}
