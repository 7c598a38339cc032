package com.zenvavan.glocomgo.roomdb;

import androidx.collection.ArrayMap;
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
import android.database.Cursor;

import androidx.lifecycle.LiveData;

import app.chat.Converters;
import app.chat.Extension;
import app.chat.PhoneNumber;
import app.chat.SmsConversationWithLastMessage;
import app.chat.SmsMessage;
import app.sms.ConversationWithExtension;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class SmsConversationDaoImpl implements SmsConversationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PhoneNumber> __insertionAdapterOfPhoneNumber;

  private final EntityInsertionAdapter<PhoneNumber> __insertionAdapterOfPhoneNumber_1;

  private final EntityDeletionOrUpdateAdapter<PhoneNumber> __updateAdapterOfPhoneNumber;

  private final SharedSQLiteStatement __preparedStmtOfResetUnreadCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLastMessageId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByNumber;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesByConversationId;

  public SmsConversationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhoneNumber = new EntityInsertionAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sms_conversation` (`_id`,`number`,`contact_id`,`extension_user_id`,`name`,`avatar`,`unread_count`,`last_message_id`,`draft_message`,`draft_mms_files`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        stmt.bindLong(1, value.getUserId());
        if (value.number == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.number);
        }
        if (value.getContactId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getContactId());
        }
        if (value.getExtensionName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getExtensionName());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAvatar());
        }
        stmt.bindLong(7, value.getUnreadCount());
        if (value.getLastMessageId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLastMessageId());
        }
        if (value.getDraftMessage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDraftMessage());
        }
        if (value.getRemoteExtensionName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteExtensionName());
        }
      }
    };
    this.__insertionAdapterOfPhoneNumber_1 = new EntityInsertionAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `sms_conversation` (`_id`,`number`,`contact_id`,`extension_user_id`,`name`,`avatar`,`unread_count`,`last_message_id`,`draft_message`,`draft_mms_files`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        stmt.bindLong(1, value.getUserId());
        if (value.number == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.number);
        }
        if (value.getContactId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getContactId());
        }
        if (value.getExtensionName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getExtensionName());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAvatar());
        }
        stmt.bindLong(7, value.getUnreadCount());
        if (value.getLastMessageId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLastMessageId());
        }
        if (value.getDraftMessage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDraftMessage());
        }
        if (value.getRemoteExtensionName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteExtensionName());
        }
      }
    };
    this.__updateAdapterOfPhoneNumber = new EntityDeletionOrUpdateAdapter<PhoneNumber>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `sms_conversation` SET `_id` = ?,`number` = ?,`contact_id` = ?,`extension_user_id` = ?,`name` = ?,`avatar` = ?,`unread_count` = ?,`last_message_id` = ?,`draft_message` = ?,`draft_mms_files` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhoneNumber value) {
        stmt.bindLong(1, value.getUserId());
        if (value.number == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.number);
        }
        if (value.getContactId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getContactId());
        }
        if (value.getExtensionName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getExtensionName());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAvatar());
        }
        stmt.bindLong(7, value.getUnreadCount());
        if (value.getLastMessageId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLastMessageId());
        }
        if (value.getDraftMessage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDraftMessage());
        }
        if (value.getRemoteExtensionName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getRemoteExtensionName());
        }
        stmt.bindLong(11, value.getUserId());
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sms_conversation SET unread_count = unread_count + 1 WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetUnreadCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sms_conversation SET unread_count = 0 WHERE number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLastMessageId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sms_conversation SET last_message_id = ? WHERE _id = ?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE sms_conversation SET draft_message = ? WHERE _id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sms_conversation WHERE _id =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessagesByConversationId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sms_conversation";
        return _query;
      }
    };
  }

  private void __fetchRelationshipextensionsAdaptAppChatExtension(ArrayMap<String, Extension> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are queried in chunks of 999, SQLite's bind-parameter limit.
    if (_map.size() > 999) {
      ArrayMap<String, Extension> _tmpInnerMap = new ArrayMap<String, Extension>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipextensionsAdaptAppChatExtension(_tmpInnerMap);
          _map.putAll((java.util.Map<String, Extension>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, Extension>(999);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipextensionsAdaptAppChatExtension(_tmpInnerMap);
        _map.putAll((java.util.Map<String, Extension>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `user_id`,`extension`,`name`,`email`,`protocol`,`description`,`voicemail`,`avatar`,`dnd`,`departments`,`mobile_phones`,`show_in_app`,`archived`,`sms_did` FROM `extensions` WHERE `user_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final String _item = _map.keyAt(i);
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "user_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_itemKeyIndex);
          if (_map.containsKey(_tmpKey)) {
            final Extension _item_1;
            _item_1 = new Extension();
            _item_1.setUserId(_cursor.isNull(0) ? null : _cursor.getString(0));
            _item_1.setExtension(_cursor.isNull(1) ? null : _cursor.getString(1));
            _item_1.setName(_cursor.isNull(2) ? null : _cursor.getString(2));
            _item_1.setEmail(_cursor.isNull(3) ? null : _cursor.getString(3));
            _item_1.setProtocol(_cursor.isNull(4) ? null : _cursor.getString(4));
            _item_1.setDescription(_cursor.isNull(5) ? null : _cursor.getString(5));
            _item_1.setVoicemail(_cursor.isNull(6) ? null : _cursor.getString(6));
            _item_1.setAvatar(_cursor.isNull(7) ? null : _cursor.getString(7));
            _item_1.setDnd(_cursor.getInt(8));
            _item_1.setDepartments(Converters.stringToList(_cursor.isNull(9) ? null : _cursor.getString(9)));
            _item_1.setPhoneNumbers(Converters.stringToContacts(_cursor.isNull(10) ? null : _cursor.getString(10)));
            _item_1.setShowInApp(_cursor.getInt(11));
            _item_1.setArchived(_cursor.getInt(12) != 0);
            _item_1.setSmsDid(_cursor.isNull(13) ? null : _cursor.getString(13));
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void updateLastMessage(final SmsMessage message, final PhoneNumber conversation) {
    __db.beginTransaction();
    try {
      SmsConversationDao.DefaultImpls.updateLastMessage(SmsConversationDaoImpl.this, message, conversation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertConversation(final PhoneNumber conversation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPhoneNumber_1.insertAndReturnId(conversation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateConversation(final PhoneNumber conversation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPhoneNumber.handle(conversation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countByNumber(final String number) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetUnreadCount.acquire();
    if (number == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, number);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetUnreadCount.release(_stmt);
    }
  }

  @Override
  public int updateStatus(final int conversationId, final int messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastMessageId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, messageId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, conversationId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLastMessageId.release(_stmt);
    }
  }

  @Override
  public void deleteConversation(final int conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNumber.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, conversationId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByNumber.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesByConversationId.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMessagesByConversationId.release(_stmt);
    }
  }

  @Override
  public LiveData<ConversationWithExtension> observeConversation(final String number) {
    final String _sql = "SELECT * FROM sms_conversation WHERE number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"extensions","sms_conversation"}, true, new Callable<ConversationWithExtension>() {
      @Override
      public ConversationWithExtension call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
            final int _cursorIndexOfExtensionUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "extension_user_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
            final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
            final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
            final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
            final int _cursorIndexOfRemoteExtensionName = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_mms_files");
            final ArrayMap<String, Extension> _collectionAdapt_Chat_Extension = new ArrayMap<String, Extension>();
            while (_cursor.moveToNext()) {
              final String _tmpKey;
              if (!_cursor.isNull(_cursorIndexOfExtensionUserId)) {
                _tmpKey = _cursor.getString(_cursorIndexOfExtensionUserId);
                _collectionAdapt_Chat_Extension.put(_tmpKey, null);
              }
            }
            _cursor.moveToPosition(-1);
            __fetchRelationshipextensionsAdaptAppChatExtension(_collectionAdapt_Chat_Extension);
            final ConversationWithExtension _result;
            if(_cursor.moveToFirst()) {
              final PhoneNumber _tmpConversation;
              if (_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfNumber) && _cursor.isNull(_cursorIndexOfContactId) && _cursor.isNull(_cursorIndexOfExtensionUserId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAvatar) && _cursor.isNull(_cursorIndexOfUnreadCount) && _cursor.isNull(_cursorIndexOfLastMessageId) && _cursor.isNull(_cursorIndexOfDraftMessage) && _cursor.isNull(_cursorIndexOfRemoteExtensionName)) {
                _tmpConversation = null;
              } else {
                _tmpConversation = new PhoneNumber();
                _tmpConversation.setUserId(_cursor.getInt(_cursorIndexOfUserId));
                if (_cursor.isNull(_cursorIndexOfNumber)) {
                  _tmpConversation.number = null;
                } else {
                  _tmpConversation.number = _cursor.getString(_cursorIndexOfNumber);
                }
                final Integer _tmpContactId;
                if (_cursor.isNull(_cursorIndexOfContactId)) {
                  _tmpContactId = null;
                } else {
                  _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
                }
                _tmpConversation.setContactId(_tmpContactId);
                final String _tmpExtensionName;
                if (_cursor.isNull(_cursorIndexOfExtensionUserId)) {
                  _tmpExtensionName = null;
                } else {
                  _tmpExtensionName = _cursor.getString(_cursorIndexOfExtensionUserId);
                }
                _tmpConversation.setExtensionName(_tmpExtensionName);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                _tmpConversation.setName(_tmpName);
                final String _tmpAvatar;
                if (_cursor.isNull(_cursorIndexOfAvatar)) {
                  _tmpAvatar = null;
                } else {
                  _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
                }
                _tmpConversation.setAvatar(_tmpAvatar);
                _tmpConversation.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
                final Integer _tmpLastMessageId;
                if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
                  _tmpLastMessageId = null;
                } else {
                  _tmpLastMessageId = _cursor.getInt(_cursorIndexOfLastMessageId);
                }
                _tmpConversation.setLastMessageId(_tmpLastMessageId);
                final String _tmpDraftMessage;
                if (_cursor.isNull(_cursorIndexOfDraftMessage)) {
                  _tmpDraftMessage = null;
                } else {
                  _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                }
                _tmpConversation.setDraftMessage(_tmpDraftMessage);
                final String _tmpRemoteExtensionName;
                if (_cursor.isNull(_cursorIndexOfRemoteExtensionName)) {
                  _tmpRemoteExtensionName = null;
                } else {
                  _tmpRemoteExtensionName = _cursor.getString(_cursorIndexOfRemoteExtensionName);
                }
                _tmpConversation.setRemoteExtensionName(_tmpRemoteExtensionName);
              }
              final Extension _tmpExtension;
              if (!_cursor.isNull(_cursorIndexOfExtensionUserId)) {
                final String _tmpKey_1;
                _tmpKey_1 = _cursor.getString(_cursorIndexOfExtensionUserId);
                _tmpExtension = _collectionAdapt_Chat_Extension.get(_tmpKey_1);
              } else {
                _tmpExtension = null;
              }
              _result = new ConversationWithExtension();
              _result.setSmsConversation(_tmpConversation);
              _result.setExtension(_tmpExtension);
            }
            else {
              _result = null;
            }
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

  @Override
  public PhoneNumber findConversationByNumber(final String number) {
    final String _sql = "SELECT * FROM sms_conversation WHERE number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfExtensionUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "extension_user_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
      final int _cursorIndexOfLastMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
      final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
      final int _cursorIndexOfRemoteExtensionName = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_mms_files");
      final PhoneNumber _result;
      if(_cursor.moveToFirst()) {
        _result = new PhoneNumber();
        _result.setUserId(_cursor.getInt(_cursorIndexOfUserId));
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _result.number = null;
        } else {
          _result.number = _cursor.getString(_cursorIndexOfNumber);
        }
        final Integer _tmpContactId;
        if (_cursor.isNull(_cursorIndexOfContactId)) {
          _tmpContactId = null;
        } else {
          _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
        }
        _result.setContactId(_tmpContactId);
        final String _tmpExtensionName;
        if (_cursor.isNull(_cursorIndexOfExtensionUserId)) {
          _tmpExtensionName = null;
        } else {
          _tmpExtensionName = _cursor.getString(_cursorIndexOfExtensionUserId);
        }
        _result.setExtensionName(_tmpExtensionName);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        _result.setAvatar(_tmpAvatar);
        _result.setUnreadCount(_cursor.getInt(_cursorIndexOfUnreadCount));
        final Integer _tmpLastMessageId;
        if (_cursor.isNull(_cursorIndexOfLastMessageId)) {
          _tmpLastMessageId = null;
        } else {
          _tmpLastMessageId = _cursor.getInt(_cursorIndexOfLastMessageId);
        }
        _result.setLastMessageId(_tmpLastMessageId);
        final String _tmpDraftMessage;
        if (_cursor.isNull(_cursorIndexOfDraftMessage)) {
          _tmpDraftMessage = null;
        } else {
          _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
        }
        _result.setDraftMessage(_tmpDraftMessage);
        final String _tmpRemoteExtensionName;
        if (_cursor.isNull(_cursorIndexOfRemoteExtensionName)) {
          _tmpRemoteExtensionName = null;
        } else {
          _tmpRemoteExtensionName = _cursor.getString(_cursorIndexOfRemoteExtensionName);
        }
        _result.setRemoteExtensionName(_tmpRemoteExtensionName);
      }
      else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DataSource.Factory<Integer, SmsConversationWithLastMessage> getPagedMessages(
      final String filter) {
    final String _sql = "SELECT * FROM sms_conversation_with_last_msg WHERE name LIKE ?  OR number LIKE ?  OR e_name LIKE ?  OR e_extension LIKE ? ";
    final int _argCount = 4;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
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
    _argIndex = 3;
    if (filter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filter);
    }
    _argIndex = 4;
    if (filter == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filter);
    }
    return new DataSource.Factory<Integer, SmsConversationWithLastMessage>() {
      @Override
      public LimitOffsetDataSource<SmsConversationWithLastMessage> create() {
        return new LimitOffsetDataSource<SmsConversationWithLastMessage>(__db, _statement, false, true, "sms_conversation_with_last_msg") {
          @Override
          protected List<SmsConversationWithLastMessage> convertRows(Cursor _cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
            final int _cursorIndexOfLastMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
            final int _cursorIndexOfExtensionName = CursorUtil.getColumnIndexOrThrow(_cursor, "extension_user_id");
            final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
            final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
            final int _cursorIndexOfEName = CursorUtil.getColumnIndexOrThrow(_cursor, "e_name");
            final int _cursorIndexOfEExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "e_extension");
            final int _cursorIndexOfEAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "e_avatar");
            final int _cursorIndexOfEArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "e_archived");
            final int _cursorIndexOfLastNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_number");
            final int _cursorIndexOfLastServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_server_id");
            final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_message");
            final int _cursorIndexOfLastDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_delivery_timestamp");
            final int _cursorIndexOfLastSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_sent_timestamp");
            final int _cursorIndexOfLastStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_status");
            final int _cursorIndexOfLastType = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_type");
            final List<SmsConversationWithLastMessage> _res = new ArrayList<SmsConversationWithLastMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final SmsConversationWithLastMessage _item;
              final int _tmpConversationId;
              _tmpConversationId = _cursor.getInt(_cursorIndexOfId);
              final String _tmpConversationNumber;
              if (_cursor.isNull(_cursorIndexOfNumber)) {
                _tmpConversationNumber = null;
              } else {
                _tmpConversationNumber = _cursor.getString(_cursorIndexOfNumber);
              }
              final String _tmpConversationName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpConversationName = null;
              } else {
                _tmpConversationName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpAvatar;
              if (_cursor.isNull(_cursorIndexOfAvatar)) {
                _tmpAvatar = null;
              } else {
                _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
              }
              final Integer _tmpLastMessageId;
              if (_cursor.isNull(_cursorIndexOfLastMsgId)) {
                _tmpLastMessageId = null;
              } else {
                _tmpLastMessageId = _cursor.getInt(_cursorIndexOfLastMsgId);
              }
              final Integer _tmpContactId;
              if (_cursor.isNull(_cursorIndexOfContactId)) {
                _tmpContactId = null;
              } else {
                _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
              }
              final String _tmpExtensionName;
              if (_cursor.isNull(_cursorIndexOfExtensionName)) {
                _tmpExtensionName = null;
              } else {
                _tmpExtensionName = _cursor.getString(_cursorIndexOfExtensionName);
              }
              final int _tmpUnreadCount;
              _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
              final String _tmpDraftMessage;
              if (_cursor.isNull(_cursorIndexOfDraftMessage)) {
                _tmpDraftMessage = null;
              } else {
                _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
              }
              final String _tmpEName;
              if (_cursor.isNull(_cursorIndexOfEName)) {
                _tmpEName = null;
              } else {
                _tmpEName = _cursor.getString(_cursorIndexOfEName);
              }
              final String _tmpEExtension;
              if (_cursor.isNull(_cursorIndexOfEExtension)) {
                _tmpEExtension = null;
              } else {
                _tmpEExtension = _cursor.getString(_cursorIndexOfEExtension);
              }
              final String _tmpEAvatar;
              if (_cursor.isNull(_cursorIndexOfEAvatar)) {
                _tmpEAvatar = null;
              } else {
                _tmpEAvatar = _cursor.getString(_cursorIndexOfEAvatar);
              }
              final boolean _tmpEArchived;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfEArchived);
              _tmpEArchived = _tmp != 0;
              final String _tmpLastNumber;
              if (_cursor.isNull(_cursorIndexOfLastNumber)) {
                _tmpLastNumber = null;
              } else {
                _tmpLastNumber = _cursor.getString(_cursorIndexOfLastNumber);
              }
              final Integer _tmpLastServerId;
              if (_cursor.isNull(_cursorIndexOfLastServerId)) {
                _tmpLastServerId = null;
              } else {
                _tmpLastServerId = _cursor.getInt(_cursorIndexOfLastServerId);
              }
              final String _tmpLastMessage;
              if (_cursor.isNull(_cursorIndexOfLastMessage)) {
                _tmpLastMessage = null;
              } else {
                _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
              }
              final Long _tmpLastDeliveryTimestamp;
              if (_cursor.isNull(_cursorIndexOfLastDeliveryTimestamp)) {
                _tmpLastDeliveryTimestamp = null;
              } else {
                _tmpLastDeliveryTimestamp = _cursor.getLong(_cursorIndexOfLastDeliveryTimestamp);
              }
              final Long _tmpLastSentTimestamp;
              if (_cursor.isNull(_cursorIndexOfLastSentTimestamp)) {
                _tmpLastSentTimestamp = null;
              } else {
                _tmpLastSentTimestamp = _cursor.getLong(_cursorIndexOfLastSentTimestamp);
              }
              final Integer _tmpLastStatus;
              if (_cursor.isNull(_cursorIndexOfLastStatus)) {
                _tmpLastStatus = null;
              } else {
                _tmpLastStatus = _cursor.getInt(_cursorIndexOfLastStatus);
              }
              final Integer _tmpLastType;
              if (_cursor.isNull(_cursorIndexOfLastType)) {
                _tmpLastType = null;
              } else {
                _tmpLastType = _cursor.getInt(_cursorIndexOfLastType);
              }
              _item = new SmsConversationWithLastMessage(_tmpConversationId,_tmpConversationNumber,_tmpContactId,_tmpExtensionName,_tmpConversationName,_tmpAvatar,_tmpUnreadCount,_tmpLastMessageId,_tmpDraftMessage,_tmpEName,_tmpEExtension,_tmpEAvatar,_tmpEArchived,_tmpLastServerId,_tmpLastNumber,_tmpLastStatus,_tmpLastMessage,_tmpLastSentTimestamp,_tmpLastDeliveryTimestamp,_tmpLastType);
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }

  @Override
  public long insertOrReplaceConversation(final PhoneNumber conversation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPhoneNumber.insertAndReturnId(conversation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SmsConversationWithLastMessage findContact(final String number) {
    final String _sql = "SELECT * FROM sms_conversation_with_last_msg WHERE number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
        final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
        final int _cursorIndexOfLastMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
        final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
        final int _cursorIndexOfExtensionName = CursorUtil.getColumnIndexOrThrow(_cursor, "extension_user_id");
        final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
        final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
        final int _cursorIndexOfEName = CursorUtil.getColumnIndexOrThrow(_cursor, "e_name");
        final int _cursorIndexOfEExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "e_extension");
        final int _cursorIndexOfEAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "e_avatar");
        final int _cursorIndexOfEArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "e_archived");
        final int _cursorIndexOfLastNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_number");
        final int _cursorIndexOfLastServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_server_id");
        final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_message");
        final int _cursorIndexOfLastDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_delivery_timestamp");
        final int _cursorIndexOfLastSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_sent_timestamp");
        final int _cursorIndexOfLastStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_status");
        final int _cursorIndexOfLastType = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_type");
        final SmsConversationWithLastMessage _result;
        if (_cursor.moveToFirst()) {
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final String _tmpNumber;
          if (_cursor.isNull(_cursorIndexOfNumber)) {
            _tmpNumber = null;
          } else {
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
          }
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpAvatar;
          if (_cursor.isNull(_cursorIndexOfAvatar)) {
            _tmpAvatar = null;
          } else {
            _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
          }
          final Integer _tmpLastMessageId;
          if (_cursor.isNull(_cursorIndexOfLastMsgId)) {
            _tmpLastMessageId = null;
          } else {
            _tmpLastMessageId = _cursor.getInt(_cursorIndexOfLastMsgId);
          }
          final Integer _tmpContactId;
          if (_cursor.isNull(_cursorIndexOfContactId)) {
            _tmpContactId = null;
          } else {
            _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
          }
          final String _tmpExtensionName;
          if (_cursor.isNull(_cursorIndexOfExtensionName)) {
            _tmpExtensionName = null;
          } else {
            _tmpExtensionName = _cursor.getString(_cursorIndexOfExtensionName);
          }
          final int _tmpUnreadCount;
          _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
          final String _tmpDraftMessage;
          if (_cursor.isNull(_cursorIndexOfDraftMessage)) {
            _tmpDraftMessage = null;
          } else {
            _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
          }
          final String _tmpEName;
          if (_cursor.isNull(_cursorIndexOfEName)) {
            _tmpEName = null;
          } else {
            _tmpEName = _cursor.getString(_cursorIndexOfEName);
          }
          final String _tmpEExtension;
          if (_cursor.isNull(_cursorIndexOfEExtension)) {
            _tmpEExtension = null;
          } else {
            _tmpEExtension = _cursor.getString(_cursorIndexOfEExtension);
          }
          final String _tmpEAvatar;
          if (_cursor.isNull(_cursorIndexOfEAvatar)) {
            _tmpEAvatar = null;
          } else {
            _tmpEAvatar = _cursor.getString(_cursorIndexOfEAvatar);
          }
          final boolean _tmpEArchived;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEArchived);
          _tmpEArchived = _tmp != 0;
          final String _tmpLastNumber;
          if (_cursor.isNull(_cursorIndexOfLastNumber)) {
            _tmpLastNumber = null;
          } else {
            _tmpLastNumber = _cursor.getString(_cursorIndexOfLastNumber);
          }
          final Integer _tmpLastServerId;
          if (_cursor.isNull(_cursorIndexOfLastServerId)) {
            _tmpLastServerId = null;
          } else {
            _tmpLastServerId = _cursor.getInt(_cursorIndexOfLastServerId);
          }
          final String _tmpLastMessage;
          if (_cursor.isNull(_cursorIndexOfLastMessage)) {
            _tmpLastMessage = null;
          } else {
            _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
          }
          final Long _tmpLastDeliveryTimestamp;
          if (_cursor.isNull(_cursorIndexOfLastDeliveryTimestamp)) {
            _tmpLastDeliveryTimestamp = null;
          } else {
            _tmpLastDeliveryTimestamp = _cursor.getLong(_cursorIndexOfLastDeliveryTimestamp);
          }
          final Long _tmpLastSentTimestamp;
          if (_cursor.isNull(_cursorIndexOfLastSentTimestamp)) {
            _tmpLastSentTimestamp = null;
          } else {
            _tmpLastSentTimestamp = _cursor.getLong(_cursorIndexOfLastSentTimestamp);
          }
          final Integer _tmpLastStatus;
          if (_cursor.isNull(_cursorIndexOfLastStatus)) {
            _tmpLastStatus = null;
          } else {
            _tmpLastStatus = _cursor.getInt(_cursorIndexOfLastStatus);
          }
          final Integer _tmpLastType;
          if (_cursor.isNull(_cursorIndexOfLastType)) {
            _tmpLastType = null;
          } else {
            _tmpLastType = _cursor.getInt(_cursorIndexOfLastType);
          }
          _result = new SmsConversationWithLastMessage(_tmpId,_tmpNumber,_tmpContactId,_tmpExtensionName,_tmpName,_tmpAvatar,_tmpUnreadCount,_tmpLastMessageId,_tmpDraftMessage,_tmpEName,_tmpEExtension,_tmpEAvatar,_tmpEArchived,_tmpLastServerId,_tmpLastNumber,_tmpLastStatus,_tmpLastMessage,_tmpLastSentTimestamp,_tmpLastDeliveryTimestamp,_tmpLastType);
        }
        else {
          _result = null;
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

  @Override
  public LiveData<Integer> getUnreadCount() {
    final String _sql = "SELECT SUM(unread_count) FROM sms_conversation";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"sms_conversation"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public DataSource.Factory<Integer, SmsConversationWithLastMessage> getAllPaged() {
    final String _sql = "SELECT * FROM sms_conversation_with_last_msg";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, SmsConversationWithLastMessage>() {
      @Override
      public LimitOffsetDataSource<SmsConversationWithLastMessage> create() {
        return new LimitOffsetDataSource<SmsConversationWithLastMessage>(__db, _statement, false, true, "sms_conversation_with_last_msg") {
          @Override
          protected List<SmsConversationWithLastMessage> convertRows(Cursor _cursor) {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
            final int _cursorIndexOfLastMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_id");
            final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
            final int _cursorIndexOfExtensionName = CursorUtil.getColumnIndexOrThrow(_cursor, "extension_user_id");
            final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
            final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
            final int _cursorIndexOfEName = CursorUtil.getColumnIndexOrThrow(_cursor, "e_name");
            final int _cursorIndexOfEExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "e_extension");
            final int _cursorIndexOfEAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "e_avatar");
            final int _cursorIndexOfEArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "e_archived");
            final int _cursorIndexOfLastNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_number");
            final int _cursorIndexOfLastServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_server_id");
            final int _cursorIndexOfLastMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_message");
            final int _cursorIndexOfLastDeliveryTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_delivery_timestamp");
            final int _cursorIndexOfLastSentTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_sent_timestamp");
            final int _cursorIndexOfLastStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_status");
            final int _cursorIndexOfLastType = CursorUtil.getColumnIndexOrThrow(_cursor, "lm_type");
            final List<SmsConversationWithLastMessage> _res = new ArrayList<SmsConversationWithLastMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final SmsConversationWithLastMessage _item;
              final int _tmpConversationId;
              _tmpConversationId = _cursor.getInt(_cursorIndexOfId);
              final String _tmpConversationNumber;
              if (_cursor.isNull(_cursorIndexOfNumber)) {
                _tmpConversationNumber = null;
              } else {
                _tmpConversationNumber = _cursor.getString(_cursorIndexOfNumber);
              }
              final String _tmpConversationName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpConversationName = null;
              } else {
                _tmpConversationName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpAvatar;
              if (_cursor.isNull(_cursorIndexOfAvatar)) {
                _tmpAvatar = null;
              } else {
                _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
              }
              final Integer _tmpLastMessageId;
              if (_cursor.isNull(_cursorIndexOfLastMsgId)) {
                _tmpLastMessageId = null;
              } else {
                _tmpLastMessageId = _cursor.getInt(_cursorIndexOfLastMsgId);
              }
              final Integer _tmpContactId;
              if (_cursor.isNull(_cursorIndexOfContactId)) {
                _tmpContactId = null;
              } else {
                _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
              }
              final String _tmpExtensionName;
              if (_cursor.isNull(_cursorIndexOfExtensionName)) {
                _tmpExtensionName = null;
              } else {
                _tmpExtensionName = _cursor.getString(_cursorIndexOfExtensionName);
              }
              final int _tmpUnreadCount;
              _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
              final String _tmpDraftMessage;
              if (_cursor.isNull(_cursorIndexOfDraftMessage)) {
                _tmpDraftMessage = null;
              } else {
                _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
              }
              final String _tmpEName;
              if (_cursor.isNull(_cursorIndexOfEName)) {
                _tmpEName = null;
              } else {
                _tmpEName = _cursor.getString(_cursorIndexOfEName);
              }
              final String _tmpEExtension;
              if (_cursor.isNull(_cursorIndexOfEExtension)) {
                _tmpEExtension = null;
              } else {
                _tmpEExtension = _cursor.getString(_cursorIndexOfEExtension);
              }
              final String _tmpEAvatar;
              if (_cursor.isNull(_cursorIndexOfEAvatar)) {
                _tmpEAvatar = null;
              } else {
                _tmpEAvatar = _cursor.getString(_cursorIndexOfEAvatar);
              }
              final boolean _tmpEArchived;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfEArchived);
              _tmpEArchived = _tmp != 0;
              final String _tmpLastNumber;
              if (_cursor.isNull(_cursorIndexOfLastNumber)) {
                _tmpLastNumber = null;
              } else {
                _tmpLastNumber = _cursor.getString(_cursorIndexOfLastNumber);
              }
              final Integer _tmpLastServerId;
              if (_cursor.isNull(_cursorIndexOfLastServerId)) {
                _tmpLastServerId = null;
              } else {
                _tmpLastServerId = _cursor.getInt(_cursorIndexOfLastServerId);
              }
              final String _tmpLastMessage;
              if (_cursor.isNull(_cursorIndexOfLastMessage)) {
                _tmpLastMessage = null;
              } else {
                _tmpLastMessage = _cursor.getString(_cursorIndexOfLastMessage);
              }
              final Long _tmpLastDeliveryTimestamp;
              if (_cursor.isNull(_cursorIndexOfLastDeliveryTimestamp)) {
                _tmpLastDeliveryTimestamp = null;
              } else {
                _tmpLastDeliveryTimestamp = _cursor.getLong(_cursorIndexOfLastDeliveryTimestamp);
              }
              final Long _tmpLastSentTimestamp;
              if (_cursor.isNull(_cursorIndexOfLastSentTimestamp)) {
                _tmpLastSentTimestamp = null;
              } else {
                _tmpLastSentTimestamp = _cursor.getLong(_cursorIndexOfLastSentTimestamp);
              }
              final Integer _tmpLastStatus;
              if (_cursor.isNull(_cursorIndexOfLastStatus)) {
                _tmpLastStatus = null;
              } else {
                _tmpLastStatus = _cursor.getInt(_cursorIndexOfLastStatus);
              }
              final Integer _tmpLastType;
              if (_cursor.isNull(_cursorIndexOfLastType)) {
                _tmpLastType = null;
              } else {
                _tmpLastType = _cursor.getInt(_cursorIndexOfLastType);
              }
              _item = new SmsConversationWithLastMessage(_tmpConversationId,_tmpConversationNumber,_tmpContactId,_tmpExtensionName,_tmpConversationName,_tmpAvatar,_tmpUnreadCount,_tmpLastMessageId,_tmpDraftMessage,_tmpEName,_tmpEExtension,_tmpEAvatar,_tmpEArchived,_tmpLastServerId,_tmpLastNumber,_tmpLastStatus,_tmpLastMessage,_tmpLastSentTimestamp,_tmpLastDeliveryTimestamp,_tmpLastType);
              _res.add(_item);
            }
            return _res;
          }
        };
      }
    };
  }
}
