/*
 * Implements the Room database for the app: it hands out twenty DAO implementations, each built on
 * first request and then reused, and it defines, creates, drops, validates and clears a schema of
 * twenty-two tables, one FTS4 index over sms_message and eight views. createOpenHelper wires a
 * SchemaDelegate into RoomOpenHelper, which calls createAllTables and onCreate for a new file,
 * onPreMigrate and onPostMigrate around migrations, onValidateSchema to compare the live schema
 * with the expected one, and onOpen when a connection opens. onOpen stores the connection in
 * mDatabase, turns on foreign keys and starts the invalidation tracker whose table and view
 * relations come from createInvalidationTracker. The same table list appears in clearAllTables,
 * createInvalidationTracker, createAllTables, dropAllTables and onValidateSchema, so a table added
 * or renamed has to be changed in all five places.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import app.attachment.SettingsDao;
import attachment.SettingsDaoImpl;
import solsabex.SolsaBexDao;
import solsabex.SolsaBexDaoImpl;
import app.chat.ChatExtensionDao;
import app.chat.ChatIconDao;
import app.chat.ChatLastMessageDao;
import chat.ChatLastMessageDaoImpl;
import app.chat.ChatLastSeenDao;
import app.chat.ChatLastSeenStore;
import app.chat.ChatMessageDao;
import chat.ChatMessageDaoImpl;
import app.chat.ChatParticipantDao;
import app.chat.ChatRepository;
import app.chat.DuplicateDao;
import app.chat.DuplicateDaoImpl;
import app.chat.ExtensionDao;
import app.chat.ExtensionDao2;
import app.chat.ExtensionDaoImpl;
import app.chat.GroupChatIconStore;
import app.chat.MmsSlideDao;
import app.chat.PinnedMessageDao;
import app.chat.PinnedMessageDaoImpl;
import app.chat.RecentDao;
import app.chat.SessionDao;
import chat.SessionDaoImpl;
import app.chat.VoicemailDao;
import app.favorites.AttachmentDao;
import favorites.AttachmentDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RoomDb_Impl extends RoomDb {
  /**
   * Cache behind getLogDao: null until that getter first runs, then the one SmsMessageDaoImpl used
   * for the life of this database object. volatile lets the getter's unlocked null check see a
   * fully built instance that another thread wrote.
   */
  private volatile SmsMessageDao fetchJobDao;

  /**
   * Cache behind getCallbackPhoneNumberDao, holding a CallbackPhoneNumberDaoImpl once built; no
   * code in this class resets it.
   */
  private volatile CallbackPhoneNumberDao chatDao;

  /**
   * Cache behind getSettingsDao, holding the SettingsDaoImpl created on that getter's first call.
   */
  private volatile SettingsDao smsConversationDao;

  /**
   * Cache behind getCallHistoryDao; the value stored is an MmsSlideDao typed as ChatExtensionDao.
   */
  private volatile ChatExtensionDao mmsSlideDao;

  /**
   * Cache behind getContactDao, filled with a SolsaBexDaoImpl under the lock on first use.
   */
  private volatile SolsaBexDao solsaBexDao;

  /**
   * Cache behind getAttachmentDao, holding the AttachmentDaoImpl imported from the favorites
   * package.
   */
  private volatile AttachmentDao favoritesDao;

  /**
   * Cache behind getRecentCallDao; it holds the com.zenvavan.glocomgo.roomdb.ExtensionDaoImpl, not
   * the app.chat class of the same simple name.
   */
  private volatile ExtensionDao2 advanceFeedbackDao;

  /**
   * Cache behind getExtensionsDao; it holds the imported app.chat.ExtensionDaoImpl.
   */
  private volatile ExtensionDao messageDao;

  /**
   * Cache behind getChatDao, holding a ChatDaoImpl typed as ChatRepository.
   */
  private volatile ChatRepository lastMessageDao;

  /**
   * Cache behind getPwEventDao, holding a ChatMessageDaoImpl.
   */
  private volatile ChatMessageDao pinnedMessageDao;

  /**
   * Cache behind getFileDao, holding a ChatLastMessageDaoImpl.
   */
  private volatile ChatLastMessageDao chatLastSeenDao;

  /**
   * Cache behind getExtensionDao, holding a PinnedMessageDaoImpl.
   */
  private volatile PinnedMessageDao participantDao;

  /**
   * Cache behind getChatSessionDao, holding a ChatLastSeenDao typed as ChatLastSeenStore.
   */
  private volatile ChatLastSeenStore voicemailDao;

  /**
   * Cache behind getVoicemailDao, holding a ParticipantDaoImpl typed as ChatParticipantDao.
   */
  private volatile ChatParticipantDao recentDao;

  /**
   * Cache behind getChatMessageDao, holding a SessionDaoImpl.
   */
  private volatile SessionDao duplicateMessageDao;

  /**
   * Cache behind getPresenceDao, holding a ChatIconDao typed as GroupChatIconStore.
   */
  private volatile GroupChatIconStore extensionDao;

  /**
   * Cache behind getRegistrationDao, holding a VoicemailDaoImpl.
   */
  private volatile VoicemailDao groupChatIconDao;

  /**
   * Cache behind getSmsDao, holding a RecentDao_Impl.
   */
  private volatile RecentDao callbackPhoneNumberDao;

  /**
   * Cache behind getServerInfoDao, holding a DuplicateDaoImpl.
   */
  private volatile DuplicateDao groupChatIconParticipantDao;

  /**
   * Cache behind getMeetingDao, holding a SmsConversationDaoImpl.
   */
  private volatile SmsConversationDao smsMessageDao;

  /**
   * Double-checked locking: once the cache is filled, the first read returns it without locking.
   * On a miss the thread locks this database object and checks again, so two threads racing here
   * build a single SettingsDaoImpl and both get that same instance. Every getter in this class
   * locks the same monitor, so a slow construction in one briefly blocks first calls to the
   * others.
   */
  @Override
  public SettingsDao getSettingsDao() {
    if (smsConversationDao != null) {
      return smsConversationDao;
    } else {
      synchronized(this) {
        // The second check is what stops a duplicate: another thread may have filled the field
        // while this one waited for the lock, and without the check a second instance would
        // overwrite the first one already handed out.
        if(smsConversationDao == null) {
          // The implementation receives this database object, so its queries go through the
          // connection and invalidation tracker set up by this class.
          smsConversationDao = new SettingsDaoImpl(this);
        }
        // Returning inside the synchronized block hands back the value seen under the lock,
        // whether this thread or another built it.
        return smsConversationDao;
      }
    }
  }

  /**
   * Returns the CallbackPhoneNumberDaoImpl from chatDao, building it under the lock on the first
   * call; later calls, from any thread, get the same object.
   */
  @Override
  public CallbackPhoneNumberDao getCallbackPhoneNumberDao() {
    if (chatDao != null) {
      return chatDao;
    } else {
      synchronized(this) {
        if(chatDao == null) {
          chatDao = new CallbackPhoneNumberDaoImpl(this);
        }
        return chatDao;
      }
    }
  }

  /**
   * Same lazy pattern. It caches a SolsaBexDaoImpl in solsaBexDao.
   */
  @Override
  public SolsaBexDao getContactDao() {
    // An unlocked read is enough on the fast path because the field is volatile and is written at
    // most once in this class.
    if (solsaBexDao != null) {
      return solsaBexDao;
    } else {
      synchronized(this) {
        if(solsaBexDao == null) {
          // Built at most once per RoomDb_Impl, because both the check and the write happen while
          // the lock is held.
          solsaBexDao = new SolsaBexDaoImpl(this);
        }
        return solsaBexDao;
      }
    }
  }

  /**
   * Returns the ChatDaoImpl cached in lastMessageDao; callers see only the ChatRepository
   * interface, and the first call pays for construction while holding the database's monitor.
   */
  @Override
  public ChatRepository getChatDao() {
    if (lastMessageDao != null) {
      return lastMessageDao;
    } else {
      synchronized(this) {
        if(lastMessageDao == null) {
          lastMessageDao = new ChatDaoImpl(this);
        }
        return lastMessageDao;
      }
    }
  }

  /**
   * Returns a SessionDaoImpl, cached in duplicateMessageDao; despite the getter's name the object
   * returned is whatever SessionDaoImpl provides.
   */
  @Override
  public SessionDao getChatMessageDao() {
    if (duplicateMessageDao != null) {
      return duplicateMessageDao;
    } else {
      synchronized(this) {
        if(duplicateMessageDao == null) {
          duplicateMessageDao = new SessionDaoImpl(this);
        }
        return duplicateMessageDao;
      }
    }
  }

  /**
   * Returns the ChatLastSeenDao cached in voicemailDao, creating it on the first call; no separate
   * Impl class is involved for this store.
   */
  @Override
  public ChatLastSeenStore getChatSessionDao() {
    if (voicemailDao != null) {
      return voicemailDao;
    } else {
      synchronized(this) {
        if(voicemailDao == null) {
          voicemailDao = new ChatLastSeenDao(this);
        }
        return voicemailDao;
      }
    }
  }

  /**
   * Returns the ChatLastMessageDaoImpl cached in chatLastSeenDao; the first caller constructs it
   * under the lock and everyone after reads the volatile field directly.
   */
  @Override
  public ChatLastMessageDao getFileDao() {
    if (chatLastSeenDao != null) {
      return chatLastSeenDao;
    } else {
      synchronized(this) {
        if(chatLastSeenDao == null) {
          chatLastSeenDao = new ChatLastMessageDaoImpl(this);
        }
        return chatLastSeenDao;
      }
    }
  }

  /**
   * Returns the ChatMessageDaoImpl cached in pinnedMessageDao, created lazily with this database
   * as its argument.
   */
  @Override
  public ChatMessageDao getPwEventDao() {
    if (pinnedMessageDao != null) {
      return pinnedMessageDao;
    } else {
      synchronized(this) {
        if(pinnedMessageDao == null) {
          pinnedMessageDao = new ChatMessageDaoImpl(this);
        }
        return pinnedMessageDao;
      }
    }
  }

  /**
   * Returns the ParticipantDaoImpl cached in recentDao, typed as ChatParticipantDao.
   */
  @Override
  public ChatParticipantDao getVoicemailDao() {
    if (recentDao != null) {
      return recentDao;
    } else {
      synchronized(this) {
        if(recentDao == null) {
          recentDao = new ParticipantDaoImpl(this);
        }
        return recentDao;
      }
    }
  }

  /**
   * Returns the PinnedMessageDaoImpl cached in participantDao, built on first use and shared
   * afterwards.
   */
  @Override
  public PinnedMessageDao getExtensionDao() {
    if (participantDao != null) {
      return participantDao;
    } else {
      synchronized(this) {
        if(participantDao == null) {
          participantDao = new PinnedMessageDaoImpl(this);
        }
        return participantDao;
      }
    }
  }

  /**
   * Returns the DuplicateDaoImpl cached in groupChatIconParticipantDao, created on the first call
   * under the lock.
   */
  @Override
  public DuplicateDao getServerInfoDao() {
    if (groupChatIconParticipantDao != null) {
      return groupChatIconParticipantDao;
    } else {
      synchronized(this) {
        if(groupChatIconParticipantDao == null) {
          groupChatIconParticipantDao = new DuplicateDaoImpl(this);
        }
        return groupChatIconParticipantDao;
      }
    }
  }

  /**
   * Returns the app.chat ExtensionDaoImpl cached in messageDao; the simple name resolves to the
   * imported class, so this getter and getRecentCallDao build different types.
   */
  @Override
  public ExtensionDao getExtensionsDao() {
    if (messageDao != null) {
      return messageDao;
    } else {
      synchronized(this) {
        if(messageDao == null) {
          messageDao = new ExtensionDaoImpl(this);
        }
        return messageDao;
      }
    }
  }

  /**
   * Returns the roomdb ExtensionDaoImpl cached in advanceFeedbackDao, typed as ExtensionDao2.
   */
  @Override
  public ExtensionDao2 getRecentCallDao() {
    if (advanceFeedbackDao != null) {
      return advanceFeedbackDao;
    } else {
      synchronized(this) {
        if(advanceFeedbackDao == null) {
          // The fully qualified name is required: the simple name ExtensionDaoImpl already refers
          // to the imported app.chat class, and a single-type import shadows a class of the same
          // simple name in this package.
          advanceFeedbackDao = new com.zenvavan.glocomgo.roomdb.ExtensionDaoImpl(this);
        }
        return advanceFeedbackDao;
      }
    }
  }

  /**
   * Returns the AttachmentDaoImpl cached in favoritesDao, built once and then shared by all
   * callers.
   */
  @Override
  public AttachmentDao getAttachmentDao() {
    if (favoritesDao != null) {
      return favoritesDao;
    } else {
      synchronized(this) {
        if(favoritesDao == null) {
          favoritesDao = new AttachmentDaoImpl(this);
        }
        return favoritesDao;
      }
    }
  }

  /**
   * Returns the ChatIconDao cached in extensionDao, typed as GroupChatIconStore and built on first
   * use.
   */
  @Override
  public GroupChatIconStore getPresenceDao() {
    if (extensionDao != null) {
      return extensionDao;
    } else {
      synchronized(this) {
        if(extensionDao == null) {
          extensionDao = new ChatIconDao(this);
        }
        return extensionDao;
      }
    }
  }

  /**
   * Returns the MmsSlideDao cached in mmsSlideDao as a ChatExtensionDao; the first call constructs
   * it with this database.
   */
  @Override
  public ChatExtensionDao getCallHistoryDao() {
    if (mmsSlideDao != null) {
      return mmsSlideDao;
    } else {
      synchronized(this) {
        if(mmsSlideDao == null) {
          mmsSlideDao = new MmsSlideDao(this);
        }
        return mmsSlideDao;
      }
    }
  }

  /**
   * Returns the RecentDao_Impl cached in callbackPhoneNumberDao, typed as RecentDao.
   */
  @Override
  public RecentDao getSmsDao() {
    if (callbackPhoneNumberDao != null) {
      return callbackPhoneNumberDao;
    } else {
      synchronized(this) {
        if(callbackPhoneNumberDao == null) {
          callbackPhoneNumberDao = new RecentDao_Impl(this);
        }
        return callbackPhoneNumberDao;
      }
    }
  }

  /**
   * Returns the SmsConversationDaoImpl cached in smsMessageDao, created once under the lock.
   */
  @Override
  public SmsConversationDao getMeetingDao() {
    if (smsMessageDao != null) {
      return smsMessageDao;
    } else {
      synchronized(this) {
        if(smsMessageDao == null) {
          smsMessageDao = new SmsConversationDaoImpl(this);
        }
        return smsMessageDao;
      }
    }
  }

  /**
   * Returns the SmsMessageDaoImpl cached in fetchJobDao; the first caller builds it and later
   * callers reuse it.
   */
  @Override
  public SmsMessageDao getLogDao() {
    if (fetchJobDao != null) {
      return fetchJobDao;
    } else {
      synchronized(this) {
        if(fetchJobDao == null) {
          fetchJobDao = new SmsMessageDaoImpl(this);
        }
        return fetchJobDao;
      }
    }
  }

  /**
   * Returns the VoicemailDaoImpl cached in groupChatIconDao, built on the first call.
   */
  @Override
  public VoicemailDao getRegistrationDao() {
    if (groupChatIconDao != null) {
      return groupChatIconDao;
    } else {
      synchronized(this) {
        if(groupChatIconDao == null) {
          groupChatIconDao = new VoicemailDaoImpl(this);
        }
        return groupChatIconDao;
      }
    }
  }

  /**
   * Empties every table in one transaction, with foreign keys deferred so child rows may go after
   * their parents, then checkpoints and vacuums the file.
   */
  @Override
  public void clearAllTables() {
    // Deleting every row is blocking disk work, so Room's check throws on the main thread unless
    // the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // super.beginTransaction rather than _db.beginTransaction, so Room's transaction handling
      // and invalidation tracker are involved; the deletes then commit or roll back as one unit.
      super.beginTransaction();
      // defer_foreign_keys postpones constraint checks to commit and SQLite switches it off again
      // when the transaction ends, so it affects only this clear. Cascading deletes still run at
      // once; only the checking waits.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Same order as the table list in createInvalidationTracker; a table added to the schema
      // needs a DELETE here too, or its rows survive a clear.
      _db.execSQL("DELETE FROM `extensions`");
      _db.execSQL("DELETE FROM `chat`");
      _db.execSQL("DELETE FROM `message`");
      _db.execSQL("DELETE FROM `last_message`");
      _db.execSQL("DELETE FROM `pinned_message`");
      _db.execSQL("DELETE FROM `chat_last_seen`");
      _db.execSQL("DELETE FROM `participant`");
      _db.execSQL("DELETE FROM `fetch_job`");
      _db.execSQL("DELETE FROM `voicemail`");
      _db.execSQL("DELETE FROM `recent`");
      _db.execSQL("DELETE FROM `duplicate_message_table`");
      _db.execSQL("DELETE FROM `sms_conversation`");
      // Each deleted sms_message row fires the BEFORE DELETE trigger that removes its FTS entry,
      // and with foreign keys on, its mms_slide rows go by cascade. SQLite does not use its fast
      // whole-table delete when triggers exist, so this runs row by row.
      _db.execSQL("DELETE FROM `sms_message`");
      _db.execSQL("DELETE FROM `sms_message_fts`");
      // Deleting group_chat_icon rows cascades to group_chat_icon_participant, so the next
      // statement deletes whatever is left there.
      _db.execSQL("DELETE FROM `group_chat_icon`");
      _db.execSQL("DELETE FROM `group_chat_icon_participant`");
      _db.execSQL("DELETE FROM `callback_phone_number`");
      _db.execSQL("DELETE FROM `advance_feedback`");
      _db.execSQL("DELETE FROM `mms_slide`");
      // Deleting contacts cascades to their rows in central_phonebook_contact_numbers before the
      // next statement runs.
      _db.execSQL("DELETE FROM `central_phonebook_contacts`");
      _db.execSQL("DELETE FROM `central_phonebook_contact_numbers`");
      _db.execSQL("DELETE FROM `favorites`");
      // Reached only if every DELETE succeeded; if any execSQL throws, endTransaction in the
      // finally block rolls all deletes back, the checkpoint and VACUUM still run, and the
      // exception then propagates.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so when a caller wrapped this method in its own
      // transaction, that outer one is still open here and the file is left at its old size.
      if (!_db.inTransaction()) {
        // VACUUM rebuilds the file so the pages freed by the deletes are returned to the file
        // system.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * This builds the table and view relations passed to InvalidationTracker: which FTS table takes
   * its content from which table, which tables each view reads, and the full list of table names.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Capacity 1 for the single FTS entry. Mapping sms_message_fts to sms_message tells the
    // tracker that the FTS table takes its content from sms_message, so an observer of
    // sms_message_fts is also told about writes to sms_message.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(1);
    _shadowTablesMap.put("sms_message_fts", "sms_message");
    // Views hold no rows of their own and cannot be watched with triggers, so each view name maps
    // to the tables its SELECT reads. An observer on sms_conversation_with_last_msg, for example,
    // fires when sms_conversation, extensions or sms_message changes.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(8);
    // chat_sessions_view joins extensions twice, as e and lme, but a set stores the name once,
    // hence three entries.
    HashSet<String> _viewSet0 = new HashSet<String>(3);
    _viewSet0.add("chat");
    _viewSet0.add("last_message");
    _viewSet0.add("extensions");
    _viewTables.put("chat_sessions_view", _viewSet0);
    HashSet<String> _viewSet1 = new HashSet<String>(3);
    _viewSet1.add("chat");
    _viewSet1.add("last_message");
    _viewSet1.add("extensions");
    _viewTables.put("chat_sessions_search_view", _viewSet1);
    // chat_for_shortcuts reads the same three tables as the two chat session views, so all three
    // views are invalidated together.
    HashSet<String> _viewSet2 = new HashSet<String>(3);
    _viewSet2.add("chat");
    _viewSet2.add("last_message");
    _viewSet2.add("extensions");
    _viewTables.put("chat_for_shortcuts", _viewSet2);
    HashSet<String> _viewSet3 = new HashSet<String>(3);
    _viewSet3.add("chat");
    _viewSet3.add("last_message");
    _viewSet3.add("extensions");
    _viewTables.put("chat_with_relations_view_sent_timestamp_ordering", _viewSet3);
    HashSet<String> _viewSet4 = new HashSet<String>(3);
    _viewSet4.add("sms_conversation");
    _viewSet4.add("extensions");
    _viewSet4.add("sms_message");
    _viewTables.put("sms_conversation_with_last_msg", _viewSet4);
    HashSet<String> _viewSet5 = new HashSet<String>(2);
    _viewSet5.add("sms_message");
    _viewSet5.add("mms_slide");
    _viewTables.put("sms_mms_slide_view", _viewSet5);
    // The dialer search view reads both phonebook tables, so a change to a contact or to one of
    // its numbers invalidates it.
    HashSet<String> _viewSet6 = new HashSet<String>(2);
    _viewSet6.add("central_phonebook_contacts");
    _viewSet6.add("central_phonebook_contact_numbers");
    _viewTables.put("central_phone_book_contact_for_dialer_search", _viewSet6);
    // participant_extension_view depends on extensions too, so a renamed extension refreshes
    // participant lists that show e_name.
    HashSet<String> _viewSet7 = new HashSet<String>(2);
    _viewSet7.add("participant");
    _viewSet7.add("extensions");
    _viewTables.put("participant_extension_view", _viewSet7);
    // The varargs list names the 22 real tables the tracker adds triggers for, in the same order
    // as clearAllTables and dropAllTables; view names are absent because they are reached through
    // _viewTables. Room's addObserver rejects a name found neither here nor among the views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "extensions","chat","message","last_message","pinned_message","chat_last_seen","participant","fetch_job","voicemail","recent","duplicate_message_table","sms_conversation","sms_message","sms_message_fts","group_chat_icon","group_chat_icon_participant","callback_phone_number","advance_feedback","mms_slide","central_phonebook_contacts","central_phonebook_contact_numbers","favorites");
  }

  /**
   * Builds the SQLite helper that actually opens the file. RoomOpenHelper is its callback: it
   * receives create, upgrade and open events and forwards them to the SchemaDelegate. The
   * configuration's sqliteOpenHelperFactory chooses the helper implementation, so a factory set on
   * the builder takes effect here.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _configuration) {
    // The first hash is the identity createAllTables writes into room_master_table, and the second
    // is a legacy identity Room also accepts. On open RoomOpenHelper reads room_master_table and,
    // if the stored value matches neither, throws instead of running against an unknown schema.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(_configuration, createSchemaDelegate(), "37310d00896e8722534df998645c86ee", "eb73aad1e59d796f316a48c63ebc431e");
    // The configuration's name becomes the database name; with the framework helper a null name
    // gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_configuration.context).name(_configuration.name).callback(_openCallback).build();
    // The factory creates the helper but nothing is opened yet; the file is opened and the
    // callbacks run when a database is first requested from the helper.
    final SupportSQLiteOpenHelper _helper = _configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * The schema delegate of the open callback. chat.DbMigrations runs its dropAllTables and
   * createAllTables too, so every migration rebuilds exactly this schema.
   */
  public SchemaDelegate createSchemaDelegate() {
    // Returns a fresh delegate on each call; it keeps no state of its own and reaches mCallbacks
    // and mDatabase through the outer RoomDb_Impl instance.
    return new SchemaDelegate();
  }

  /**
   * Inner, non-static class so its callbacks can reach RoomDb_Impl.this for mCallbacks, mDatabase
   * and the invalidation tracker; it supplies the schema steps that RoomOpenHelper drives.
   */
  public final class SchemaDelegate extends RoomOpenHelper.Delegate {
    SchemaDelegate() {
      // 54 is the schema version handed to RoomOpenHelper.Delegate; the helper compares the file's
      // stored version with it to decide between creating, upgrading or opening as is.
      super(54);
    }

      /**
       * Creates the whole schema on a new or emptied file. Tables, indices and triggers use IF NOT
       * EXISTS, so re-running them leaves existing ones untouched, but the CREATE VIEW statements
       * have no such guard, so the views must not exist yet, as after dropAllTables or on a new
       * file. The SQL text of each view must stay identical to the copy checked in
       * onValidateSchema.
       */
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // extensions is keyed by user_id, and the views join it on chat.remote,
        // last_message.from_user, sms_conversation.extension_user_id and participant.user_id. Each
        // NOT NULL here must match a true flag in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `extensions` (`user_id` TEXT NOT NULL, `extension` TEXT, `name` TEXT, `email` TEXT, `protocol` TEXT, `description` TEXT, `voicemail` TEXT, `avatar` TEXT, `dnd` INTEGER NOT NULL, `departments` TEXT, `mobile_phones` TEXT, `show_in_app` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `sms_did` TEXT, PRIMARY KEY(`user_id`))");
        // A unique index on the primary key column repeats the key's own uniqueness, but
        // onValidateSchema expects index_extensions_user_id to exist, so removing it fails
        // validation.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_extensions_user_id` ON `extensions` (`user_id`)");
        // archived is the column chat_sessions_search_view filters on with archived = 0.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_extensions_archived` ON `extensions` (`archived`)");
        // chat gets an AUTOINCREMENT _id, which SQLite does not reuse even after the highest row
        // is deleted; the chat views use _id as their last sort key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT, `remote` TEXT, `type` TEXT, `admin` TEXT, `group_name` TEXT, `is_muted` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `last_msg_id` TEXT, `last_delivered_msg_id` TEXT, `group_active` INTEGER NOT NULL, `participant_count` INTEGER NOT NULL, `typing_timestamp` INTEGER NOT NULL, `pinned_timestamp` INTEGER NOT NULL, `pinned_msg_event_uid` TEXT, `draft_message` TEXT, `draft_message_type` TEXT, `reply_draft_message_uid` TEXT, `marked_unread` INTEGER NOT NULL, `group_type` TEXT)");
        // session_id and remote are unique but nullable, and a SQLite unique index treats NULLs as
        // distinct, so many chats may lack a session_id while no two share one. Unique remote
        // means an extension matches at most one chat in the views' join on chat.remote.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_session_id` ON `chat` (`session_id`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_remote` ON `chat` (`remote`)");
        // pinned_timestamp is the first sort key of chat_sessions_view and
        // chat_sessions_search_view.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_pin_timestamp` ON `chat` (`pinned_timestamp`)");
        // message refers to its chat by chat_id and session_id, but no foreign key is declared, so
        // SQLite does not remove messages when their chat row is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `chat_id` INTEGER NOT NULL, `session_id` TEXT, `body` TEXT, `is_outgoing` INTEGER NOT NULL, `status` TEXT, `deleted` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `from_user` TEXT, `type` TEXT, `message_info` TEXT, `localf_path` TEXT, `file_transfer` INTEGER NOT NULL, `is_dirty` INTEGER NOT NULL, `reply_message_id` TEXT, `subtype` TEXT, `mentioned` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_session_id` ON `message` (`session_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_chat_id` ON `message` (`chat_id`)");
        // uid is unique but nullable: any number of rows may have a NULL uid, while a second
        // insert with an existing uid is rejected unless the insert uses another conflict policy.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_uid` ON `message` (`uid`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_status` ON `message` (`status`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_is_outgoing` ON `message` (`is_outgoing`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_is_dirty` ON `message` (`is_dirty`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_timestamp` ON `message` (`timestamp`)");
        // last_message repeats the first twelve columns of message, without the file and reply
        // columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `last_message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `chat_id` INTEGER NOT NULL, `session_id` TEXT, `body` TEXT, `is_outgoing` INTEGER NOT NULL, `status` TEXT, `deleted` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `from_user` TEXT, `type` TEXT, `message_info` TEXT)");
        // chat_id, uid and session_id are each unique, so a chat has at most one last_message row;
        // the chat views find it by matching lm.uid to chat.last_msg_id rather than by chat_id.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_last_message_chat_id` ON `last_message` (`chat_id`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_last_message_uid` ON `last_message` (`uid`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_last_message_session_id` ON `last_message` (`session_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pinned_message` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_uid` TEXT, `session_id` TEXT, `msg_uid` TEXT, `msg_type` TEXT, `pin_content` TEXT, `deleted` INTEGER NOT NULL, `event_timestamp` INTEGER NOT NULL, `user_id` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_pinned_message_event_uid` ON `pinned_message` (`event_uid`)");
        // Unique session_id allows one pinned_message row per session, while event_uid is indexed
        // but may repeat.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pinned_message_session_id` ON `pinned_message` (`session_id`)");
        // chat_last_seen uses session_id itself as the primary key, so one timestamp is kept per
        // session and no separate index is declared.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_last_seen` (`session_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`session_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `participant` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chat_id` INTEGER NOT NULL, `session_id` TEXT, `user_id` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_participant_session_id` ON `participant` (`session_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_participant_chat_id` ON `participant` (`chat_id`)");
        // The unique pair allows each user_id once per session_id; like other unique indexes here,
        // a NULL in either column makes rows distinct.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_participant_session_id_user_id` ON `participant` (`session_id`, `user_id`)");
        // fetch_job stores a session, an INTEGER direction and two message uids; session_id and
        // direction each get a plain index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fetch_job` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` TEXT, `direction` INTEGER NOT NULL, `from_msg_uid` TEXT, `to_msg_uid` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_fetch_job_session_id` ON `fetch_job` (`session_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_fetch_job_direction` ON `fetch_job` (`direction`)");
        // voicemail uses a plain id column rather than _id, and its fromExtension column name is
        // camel case, unlike the other columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `voicemail` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fromExtension` TEXT, `from_name` TEXT, `duration` INTEGER NOT NULL, `file_name` TEXT, `timestamp` INTEGER NOT NULL, `folder` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `last_synced` INTEGER NOT NULL)");
        // The composite unique index rejects a second voicemail with the same fromExtension and
        // timestamp; a NULL fromExtension makes the pair distinct, so such rows do not collide.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_voicemail_fromExtension_timestamp` ON `voicemail` (`fromExtension`, `timestamp`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `number` TEXT, `name` TEXT, `duration` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `type` INTEGER NOT NULL, `avatar` TEXT, `group_criteria` TEXT, `emails` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_name` ON `recent` (`name`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_number` ON `recent` (`number`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_timestamp` ON `recent` (`timestamp`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_recent_group_criteria` ON `recent` (`group_criteria`)");
        // uuid is unique and nullable; name, number, timestamp and group_criteria get plain
        // indexes.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recent_uuid` ON `recent` (`uuid`)");
        // The key is the pair (duplicate_key, message_id): one key may point at many messages and
        // one message at many keys, but each pair is stored once. For example ("k", 5) and ("k",
        // 6) can coexist, while a second ("k", 5) is rejected.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `duplicate_message_table` (`duplicate_key` TEXT NOT NULL, `message_id` INTEGER NOT NULL, PRIMARY KEY(`duplicate_key`, `message_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_message_table_duplicate_key` ON `duplicate_message_table` (`duplicate_key`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_duplicate_message_table_message_id` ON `duplicate_message_table` (`message_id`)");
        // number is NOT NULL and unique, so each phone number has at most one conversation.
        // last_message_id points at sms_message._id by value only; no foreign key is declared, and
        // sms_conversation_with_last_msg joins on it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sms_conversation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `contact_id` INTEGER, `extension_user_id` TEXT, `name` TEXT, `avatar` TEXT, `unread_count` INTEGER NOT NULL, `last_message_id` INTEGER, `draft_message` TEXT, `draft_mms_files` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sms_conversation_number` ON `sms_conversation` (`number`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_conversation_name` ON `sms_conversation` (`name`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_conversation_last_message_id` ON `sms_conversation` (`last_message_id`)");
        // _id comes last in the column list yet is the AUTOINCREMENT key, and its rowid is the
        // docid the FTS triggers use. server_id is unique and nullable, so rows with a NULL
        // server_id do not collide.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sms_message` (`server_id` INTEGER, `number` TEXT NOT NULL, `status` INTEGER NOT NULL, `message` TEXT NOT NULL, `sent_timestamp` INTEGER NOT NULL, `delivery_timestamp` INTEGER, `read` INTEGER NOT NULL, `type` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sms_message_server_id` ON `sms_message` (`server_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_number` ON `sms_message` (`number`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_sent_timestamp` ON `sms_message` (`sent_timestamp`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_status` ON `sms_message` (`status`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_message_read` ON `sms_message` (`read`)");
        // content=`sms_message` makes this an FTS4 external-content table: it stores only the
        // search index and reads number and message back from sms_message by rowid, so the four
        // triggers below must keep the index in step. FTS4 ignores the TEXT and NOT NULL words
        // after each column name.
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `sms_message_fts` USING FTS4(`number` TEXT NOT NULL, `message` TEXT NOT NULL, content=`sms_message`)");
        // The BEFORE triggers remove the old index entry while the OLD values are still readable,
        // and the AFTER triggers add the new one. Updating the row with rowid 7 first deletes
        // docid 7 from the index, then the update happens, then docid 7 is inserted again with the
        // new number and message.
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_UPDATE BEFORE UPDATE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_DELETE BEFORE DELETE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_UPDATE AFTER UPDATE ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
        // An insert is indexed only after the row exists, because NEW.rowid is the key SQLite has
        // just assigned.
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_INSERT AFTER INSERT ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
        // session_id is NOT NULL and unique; SQLite requires the parent columns of a foreign key
        // to be a primary key or have a unique index, which is what lets
        // group_chat_icon_participant reference it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_chat_icon` (`session_id` TEXT NOT NULL, `is_dirty` INTEGER NOT NULL, `reload_participants` INTEGER NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_chat_icon_session_id` ON `group_chat_icon` (`session_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_is_dirty` ON `group_chat_icon` (`is_dirty`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_chat_icon_participant` (`session_id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`session_id`) REFERENCES `group_chat_icon`(`session_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_participant_session_id` ON `group_chat_icon_participant` (`session_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_chat_icon_participant_user_id` ON `group_chat_icon_participant` (`user_id`)");
        // phone_number is unique, so each number is stored once; country_flag_res and selected are
        // NOT NULL integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `callback_phone_number` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone_number` TEXT, `label` TEXT, `country_flag_res` INTEGER NOT NULL, `selected` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_callback_phone_number_phone_number` ON `callback_phone_number` (`phone_number`)");
        // id is an INTEGER primary key without AUTOINCREMENT, so it is the rowid and the id of a
        // deleted highest row may be handed out again. `where` and `when` are SQL keywords that
        // work as column names only because they are quoted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `advance_feedback` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `product` INTEGER NOT NULL, `what` TEXT NOT NULL, `where` TEXT NOT NULL, `attention` TEXT NOT NULL, `when` TEXT NOT NULL, `benefit` TEXT NOT NULL, `file_image1` TEXT, `file_image2` TEXT, `file_image3` TEXT, `file_video` TEXT, `content_image1` TEXT, `content_image2` TEXT, `content_image3` TEXT, `content_video` TEXT, `duration` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Each slide belongs to an sms_message through msg_id; with foreign keys on, deleting a
        // message also deletes its slides.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mms_slide` (`msg_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `content` TEXT NOT NULL, `file_transfer_status` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `local_file_path` TEXT NOT NULL, `content_type` TEXT NOT NULL, `file_name` TEXT NOT NULL, `file_size` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`msg_id`) REFERENCES `sms_message`(`_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // contactId is an INTEGER primary key without AUTOINCREMENT and is the parent key for
        // central_phonebook_contact_numbers.cpbContactId.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `central_phonebook_contacts` (`contactId` INTEGER NOT NULL, `contact_type` INTEGER NOT NULL, `full_name` TEXT, `email` TEXT, `company` TEXT, PRIMARY KEY(`contactId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_central_phonebook_contacts_full_name` ON `central_phonebook_contacts` (`full_name`)");
        // numberId is the AUTOINCREMENT key, and cpbContactId ties each number to its contact with
        // cascade on delete.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `central_phonebook_contact_numbers` (`cpbContactId` INTEGER NOT NULL, `number_type` INTEGER NOT NULL, `number` TEXT NOT NULL, `numberId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`cpbContactId`) REFERENCES `central_phonebook_contacts`(`contactId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The cpbContactId index lets SQLite find a contact's numbers during that cascade and
        // during the dialer-search join.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_central_phonebook_contact_numbers_cpbContactId` ON `central_phonebook_contact_numbers` (`cpbContactId`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_central_phonebook_contact_numbers_number` ON `central_phonebook_contact_numbers` (`number`)");
        // favorites uses reference_id, a NOT NULL string, with an AUTOINCREMENT id as the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`reference_id` TEXT NOT NULL, `type` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_type` ON `favorites` (`type`)");
        // Because type is not part of this unique index, a reference_id can be a favorite only
        // once, even with a different type.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorites_reference_id` ON `favorites` (`reference_id`)");
        // The LEFT JOIN to last_message is followed by WHERE lm.uid IS NOT NULL, which drops chats
        // whose last_msg_id matches no last_message row, so only chats with a last message are
        // listed. A chat with pinned_timestamp 500 sorts before one with 0 even when the latter
        // has the newer message. e is the chat's remote extension and lme the last sender's.
        _db.execSQL("CREATE VIEW `chat_sessions_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, chat.marked_unread, chat.group_type, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
        // A UNION of two SELECTs. The first returns every chat, including those without a last
        // message, since it has no lm.uid filter. The second adds one row for each unarchived
        // extension that no chat has as remote, with NULL or 0 chat columns and type 'chat'. UNION
        // drops duplicate rows, and those added rows have NULL lm_timestamp and _id, which SQLite
        // sorts lowest, so under DESC they follow chats with the same pinned_timestamp.
        _db.execSQL("CREATE VIEW `chat_sessions_search_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user UNION SELECT NULL AS _id, NULL AS session_id, e1.user_id AS remote, 'chat' AS type, NULL AS admin, NULL AS group_name, 0 AS is_muted, 0 AS unread, NULL AS last_msg_id, NULL AS last_delivered_msg_id, 0 AS group_active, 0 AS participant_count, 0 AS typing_timestamp, 0 AS pinned_timestamp, 0 AS marked_unread, e1.name AS e_name, e1.extension AS e_extension, e1.avatar AS e_avatar, e1.archived AS e_archived, NULL AS lm_uid, NULL AS lm_body, NULL AS lm_is_outgoing, NULL AS lm_status, NULL AS lm_timestamp, NULL AS lm_from_user, NULL AS lm_message_info, NULL AS lm_type, NULL AS lm_deleted, NULL AS lme_name FROM extensions e1 LEFT JOIN chat c1 ON e1.user_id = c1.remote WHERE c1._id IS NULL AND e1.archived = 0 ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
        // Only chats that have a last message, with seven columns, newest last message first.
        _db.execSQL("CREATE VIEW `chat_for_shortcuts` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.group_name, e.name AS e_name, lm.timestamp AS lm_timestamp FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY lm.timestamp DESC");
        // Same joins and filter as chat_sessions_view, but ordered only by last message time and
        // then _id, so pinning does not move a chat up; this view also has no group_type column.
        _db.execSQL("CREATE VIEW `chat_with_relations_view_sent_timestamp_ordering` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user WHERE lm.uid IS NOT NULL ORDER BY lm.timestamp DESC, chat._id DESC");
        // Only conversations with a non-NULL last_message_id are listed; when no extension has the
        // extension_user_id, the e_ columns are NULL. If last_message_id names a missing
        // sms_message row, the lm_ columns are NULL and that row sorts last under DESC.
        _db.execSQL("CREATE VIEW `sms_conversation_with_last_msg` AS SELECT sms_conversation._id, sms_conversation.number, sms_conversation.name, sms_conversation.avatar, sms_conversation.last_message_id, sms_conversation.contact_id, sms_conversation.extension_user_id, sms_conversation.unread_count, sms_conversation.draft_message, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.number AS lm_number, lm.server_id AS lm_server_id, lm.message AS lm_message, lm.delivery_timestamp AS lm_delivery_timestamp, lm.sent_timestamp AS lm_sent_timestamp, lm.status AS lm_status, lm.type AS lm_type FROM sms_conversation  LEFT JOIN extensions e ON e.user_id = sms_conversation.extension_user_id  LEFT JOIN sms_message lm ON lm._id = sms_conversation.last_message_id  WHERE last_message_id IS NOT NULL  ORDER BY lm.sent_timestamp DESC, sms_conversation._id DESC");
        // One row per slide: a message with three slides gives three rows with the same message
        // columns, and a message with none gives one row whose s_ columns are NULL. Messages come
        // oldest first, with slides in id order within each message.
        _db.execSQL("CREATE VIEW `sms_mms_slide_view` AS SELECT msg._id, msg.server_id, msg.number, msg.status, msg.message, msg.sent_timestamp, msg.delivery_timestamp, msg.read, msg.type, s.id AS s_id, s.type AS s_type, s.content AS s_content, s.file_transfer_status AS s_file_transfer_status, s.is_deleted AS s_is_deleted, s.local_file_path AS s_local_file_path, s.content_type AS s_content_type, s.file_name AS s_file_name, s.file_size AS s_file_size FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id ORDER BY msg.sent_timestamp ASC, s.id ASC");
        // The LEFT JOIN would keep contacts with no numbers, but their number is then NULL, and
        // NULL != '' is not true, so the WHERE clause removes them together with empty numbers. A
        // contact with two non-empty numbers gives two rows.
        _db.execSQL("CREATE VIEW `central_phone_book_contact_for_dialer_search` AS SELECT contactId, full_name, number, contact_type, email, number_type FROM central_phonebook_contacts LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId WHERE number != ''");
        // Every participant is listed, with NULL e_ columns when no extension has its user_id;
        // ORDER BY e.name ASC puts those rows first, as SQLite sorts NULL lowest.
        _db.execSQL("CREATE VIEW `participant_extension_view` AS SELECT participant._id, participant.chat_id, participant.session_id, participant.user_id, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived FROM participant LEFT JOIN extensions e ON e.user_id = participant.user_id ORDER BY e.name ASC");
        // INSERT OR REPLACE with the fixed id 42 keeps exactly one row in room_master_table. The
        // hash stored here must be identical to the first string passed to RoomOpenHelper right after this
        // callback, so change both together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '37310d00896e8722534df998645c86ee')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Every parent table here is dropped before its child table: sms_message before mms_slide,
        // group_chat_icon before group_chat_icon_participant, and central_phonebook_contacts
        // before central_phonebook_contact_numbers. When foreign keys are enforced, SQLite's DROP
        // TABLE does an implicit delete. That works only because every child uses ON DELETE
        // CASCADE. A new child table with a different delete action would need to be dropped
        // before its parent. Dropping sms_message also drops the FTS triggers attached to it.
        _db.execSQL("DROP TABLE IF EXISTS `extensions`");
        _db.execSQL("DROP TABLE IF EXISTS `chat`");
        _db.execSQL("DROP TABLE IF EXISTS `message`");
        _db.execSQL("DROP TABLE IF EXISTS `last_message`");
        _db.execSQL("DROP TABLE IF EXISTS `pinned_message`");
        _db.execSQL("DROP TABLE IF EXISTS `chat_last_seen`");
        _db.execSQL("DROP TABLE IF EXISTS `participant`");
        _db.execSQL("DROP TABLE IF EXISTS `fetch_job`");
        _db.execSQL("DROP TABLE IF EXISTS `voicemail`");
        _db.execSQL("DROP TABLE IF EXISTS `recent`");
        _db.execSQL("DROP TABLE IF EXISTS `duplicate_message_table`");
        _db.execSQL("DROP TABLE IF EXISTS `sms_conversation`");
        _db.execSQL("DROP TABLE IF EXISTS `sms_message`");
        _db.execSQL("DROP TABLE IF EXISTS `sms_message_fts`");
        _db.execSQL("DROP TABLE IF EXISTS `group_chat_icon`");
        _db.execSQL("DROP TABLE IF EXISTS `group_chat_icon_participant`");
        _db.execSQL("DROP TABLE IF EXISTS `callback_phone_number`");
        _db.execSQL("DROP TABLE IF EXISTS `advance_feedback`");
        _db.execSQL("DROP TABLE IF EXISTS `mms_slide`");
        _db.execSQL("DROP TABLE IF EXISTS `central_phonebook_contacts`");
        _db.execSQL("DROP TABLE IF EXISTS `central_phonebook_contact_numbers`");
        _db.execSQL("DROP TABLE IF EXISTS `favorites`");
        // Dropping a table does not remove the views that read it in SQLite, so each view is
        // dropped explicitly; a view left behind would make the unguarded CREATE VIEW in
        // createAllTables fail.
        _db.execSQL("DROP VIEW IF EXISTS `chat_sessions_view`");
        _db.execSQL("DROP VIEW IF EXISTS `chat_sessions_search_view`");
        _db.execSQL("DROP VIEW IF EXISTS `chat_for_shortcuts`");
        _db.execSQL("DROP VIEW IF EXISTS `chat_with_relations_view_sent_timestamp_ordering`");
        _db.execSQL("DROP VIEW IF EXISTS `sms_conversation_with_last_msg`");
        _db.execSQL("DROP VIEW IF EXISTS `sms_mms_slide_view`");
        _db.execSQL("DROP VIEW IF EXISTS `central_phone_book_contact_for_dialer_search`");
        _db.execSQL("DROP VIEW IF EXISTS `participant_extension_view`");
        // After the schema is gone, each builder callback gets onDestructiveMigration with the
        // same connection; the null check skips the loop when no callback list was set.
        if (RoomDb_Impl.this.mCallbacks != null) {
          // The size is read once before the loop, and callbacks are called in list order.
          int _size = RoomDb_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            RoomDb_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      /**
       * Called after createAllTables on a newly created file, so builder callbacks see the full
       * empty schema and may insert starting rows; nothing else is done here.
       */
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (RoomDb_Impl.this.mCallbacks != null) {
          int _size = RoomDb_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            RoomDb_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      /**
       * Called when a connection opens, after any creation or migration has finished.
       */
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that the tracker setup and the callbacks below can use this
        // database object.
        RoomDb_Impl.this.mDatabase = _db;
        // SQLite keeps foreign keys off per connection by default, so this must run on each open;
        // without it the ON DELETE CASCADE rules of group_chat_icon_participant, mms_slide and
        // central_phonebook_contact_numbers would not fire and no foreign key checks would be made
        // at all.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The tracker is set up on this connection after foreign keys are on and before the
        // callbacks run, so writes made in a callback's onOpen already pass through it.
        RoomDb_Impl.this.internalInitInvalidationTracker(_db);
        if (RoomDb_Impl.this.mCallbacks != null) {
          int _size = RoomDb_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            RoomDb_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      /**
       * Re-creates the four FTS sync triggers once migrations are done, since onPreMigrate removed
       * them; the SQL is the same as in createAllTables, and IF NOT EXISTS leaves any trigger a
       * migration already made in place.
       */
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_UPDATE BEFORE UPDATE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_BEFORE_DELETE BEFORE DELETE ON `sms_message` BEGIN DELETE FROM `sms_message_fts` WHERE `docid`=OLD.`rowid`; END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_UPDATE AFTER UPDATE ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_sms_message_fts_AFTER_INSERT AFTER INSERT ON `sms_message` BEGIN INSERT INTO `sms_message_fts`(`docid`, `number`, `message`) VALUES (NEW.`rowid`, NEW.`number`, NEW.`message`); END");
      }

      /**
       * Runs before any migration step, so a migration that rebuilds or copies sms_message does
       * not fire the sync triggers against an FTS table in an intermediate shape. DBUtil drops
       * each trigger whose name starts with room_fts_content_sync_, the prefix of the four created
       * here.
       */
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      /**
       * Builds the expected description of each table, the FTS table and each view, reads the live
       * one from the database and compares them. The first mismatch returns a failed result
       * carrying both descriptions, and later items are not checked. RoomOpenHelper turns a failed
       * result into an exception with that text.
       */
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The capacity 14 equals the number of columns in extensions. Each TableInfo.Column gives the name,
        // the type, a flag that is true exactly for the NOT NULL columns in a(), and the column's
        // place in the primary key, with 0 meaning not part of it. The entries go into a HashMap
        // keyed by name, so the order of the put calls does not matter.
        final HashMap<String, TableInfo.Column> _columnsExtensions = new HashMap<String, TableInfo.Column>(14);
        _columnsExtensions.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsExtensions.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("protocol", new TableInfo.Column("protocol", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("voicemail", new TableInfo.Column("voicemail", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("dnd", new TableInfo.Column("dnd", "INTEGER", true, 0, null, 1));
        _columnsExtensions.put("departments", new TableInfo.Column("departments", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("mobile_phones", new TableInfo.Column("mobile_phones", "TEXT", false, 0, null, 1));
        _columnsExtensions.put("show_in_app", new TableInfo.Column("show_in_app", "INTEGER", true, 0, null, 1));
        _columnsExtensions.put("archived", new TableInfo.Column("archived", "INTEGER", true, 0, null, 1));
        _columnsExtensions.put("sms_did", new TableInfo.Column("sms_did", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExtensions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExtensions = new HashSet<TableInfo.Index>(2);
        // Each TableInfo.Index gives the index name, a unique flag that must match CREATE UNIQUE INDEX in
        // a(), the columns, and their ASC order.
        _indicesExtensions.add(new TableInfo.Index("index_extensions_user_id", true, Arrays.asList("user_id"), Arrays.asList("ASC")));
        _indicesExtensions.add(new TableInfo.Index("index_extensions_archived", false, Arrays.asList("archived"), Arrays.asList("ASC")));
        // TableInfo describes the expected table from its name, columns, foreign keys and indices;
        // equals compares all four.
        final TableInfo _infoExtensions = new TableInfo("extensions", _columnsExtensions, _foreignKeysExtensions, _indicesExtensions);
        // TableInfo.read builds the live description from SQLite's listings for that table; a
        // missing table reads back with no columns and so fails the comparison.
        final TableInfo _existingExtensions = TableInfo.read(_db, "extensions");
        if (! _infoExtensions.equals(_existingExtensions)) {
          // The message names the table and its entity class, then prints the expected and the
          // found description so the differing column or index can be seen.
          return new RoomOpenHelper.ValidationResult(false, "extensions(com.zenvavan.glocomgo.roomdb.Extension).\n"
                  + " Expected:\n" + _infoExtensions + "\n"
                  + " Found:\n" + _existingExtensions);
        }
        // Twenty columns, matching the chat CREATE statement; _id has primary key position 1, and
        // the true flags mirror its INTEGER NOT NULL columns.
        final HashMap<String, TableInfo.Column> _columnsChat = new HashMap<String, TableInfo.Column>(20);
        _columnsChat.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsChat.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        _columnsChat.put("remote", new TableInfo.Column("remote", "TEXT", false, 0, null, 1));
        _columnsChat.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsChat.put("admin", new TableInfo.Column("admin", "TEXT", false, 0, null, 1));
        _columnsChat.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0, null, 1));
        _columnsChat.put("is_muted", new TableInfo.Column("is_muted", "INTEGER", true, 0, null, 1));
        _columnsChat.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0, null, 1));
        _columnsChat.put("last_msg_id", new TableInfo.Column("last_msg_id", "TEXT", false, 0, null, 1));
        _columnsChat.put("last_delivered_msg_id", new TableInfo.Column("last_delivered_msg_id", "TEXT", false, 0, null, 1));
        _columnsChat.put("group_active", new TableInfo.Column("group_active", "INTEGER", true, 0, null, 1));
        _columnsChat.put("participant_count", new TableInfo.Column("participant_count", "INTEGER", true, 0, null, 1));
        _columnsChat.put("typing_timestamp", new TableInfo.Column("typing_timestamp", "INTEGER", true, 0, null, 1));
        _columnsChat.put("pinned_timestamp", new TableInfo.Column("pinned_timestamp", "INTEGER", true, 0, null, 1));
        _columnsChat.put("pinned_msg_event_uid", new TableInfo.Column("pinned_msg_event_uid", "TEXT", false, 0, null, 1));
        _columnsChat.put("draft_message", new TableInfo.Column("draft_message", "TEXT", false, 0, null, 1));
        _columnsChat.put("draft_message_type", new TableInfo.Column("draft_message_type", "TEXT", false, 0, null, 1));
        _columnsChat.put("reply_draft_message_uid", new TableInfo.Column("reply_draft_message_uid", "TEXT", false, 0, null, 1));
        _columnsChat.put("marked_unread", new TableInfo.Column("marked_unread", "INTEGER", true, 0, null, 1));
        _columnsChat.put("group_type", new TableInfo.Column("group_type", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChat = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChat = new HashSet<TableInfo.Index>(3);
        _indicesChat.add(new TableInfo.Index("index_chat_session_id", true, Arrays.asList("session_id"), Arrays.asList("ASC")));
        _indicesChat.add(new TableInfo.Index("index_chat_remote", true, Arrays.asList("remote"), Arrays.asList("ASC")));
        _indicesChat.add(new TableInfo.Index("index_chat_pin_timestamp", false, Arrays.asList("pinned_timestamp"), Arrays.asList("ASC")));
        final TableInfo _infoChat = new TableInfo("chat", _columnsChat, _foreignKeysChat, _indicesChat);
        final TableInfo _existingChat = TableInfo.read(_db, "chat");
        if (! _infoChat.equals(_existingChat)) {
          return new RoomOpenHelper.ValidationResult(false, "chat(com.zenvavan.glocomgo.roomdb.Chat).\n"
                  + " Expected:\n" + _infoChat + "\n"
                  + " Found:\n" + _existingChat);
        }
        // Capacity 18 is the number of message columns; a column added to the CREATE statement
        // must be added here with the same type and NOT NULL flag, or validation fails.
        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(18);
        _columnsMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsMessage.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, 1));
        _columnsMessage.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        _columnsMessage.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
        _columnsMessage.put("is_outgoing", new TableInfo.Column("is_outgoing", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsMessage.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("from_user", new TableInfo.Column("from_user", "TEXT", false, 0, null, 1));
        _columnsMessage.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsMessage.put("message_info", new TableInfo.Column("message_info", "TEXT", false, 0, null, 1));
        _columnsMessage.put("localf_path", new TableInfo.Column("localf_path", "TEXT", false, 0, null, 1));
        _columnsMessage.put("file_transfer", new TableInfo.Column("file_transfer", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("is_dirty", new TableInfo.Column("is_dirty", "INTEGER", true, 0, null, 1));
        _columnsMessage.put("reply_message_id", new TableInfo.Column("reply_message_id", "TEXT", false, 0, null, 1));
        _columnsMessage.put("subtype", new TableInfo.Column("subtype", "TEXT", false, 0, null, 1));
        _columnsMessage.put("mentioned", new TableInfo.Column("mentioned", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(7);
        _indicesMessage.add(new TableInfo.Index("index_message_session_id", false, Arrays.asList("session_id"), Arrays.asList("ASC")));
        _indicesMessage.add(new TableInfo.Index("index_message_chat_id", false, Arrays.asList("chat_id"), Arrays.asList("ASC")));
        _indicesMessage.add(new TableInfo.Index("index_message_uid", true, Arrays.asList("uid"), Arrays.asList("ASC")));
        _indicesMessage.add(new TableInfo.Index("index_message_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesMessage.add(new TableInfo.Index("index_message_is_outgoing", false, Arrays.asList("is_outgoing"), Arrays.asList("ASC")));
        _indicesMessage.add(new TableInfo.Index("index_message_is_dirty", false, Arrays.asList("is_dirty"), Arrays.asList("ASC")));
        _indicesMessage.add(new TableInfo.Index("index_message_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        final TableInfo _infoMessage = new TableInfo("message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
        final TableInfo _existingMessage = TableInfo.read(_db, "message");
        if (! _infoMessage.equals(_existingMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "message(com.zenvavan.glocomgo.roomdb.ChatMessage).\n"
                  + " Expected:\n" + _infoMessage + "\n"
                  + " Found:\n" + _existingMessage);
        }
        // The three unique flags below correspond to the three CREATE UNIQUE INDEX statements on
        // last_message.
        final HashMap<String, TableInfo.Column> _columnsLastMessage = new HashMap<String, TableInfo.Column>(12);
        _columnsLastMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsLastMessage.put("uid", new TableInfo.Column("uid", "TEXT", false, 0, null, 1));
        _columnsLastMessage.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
        _columnsLastMessage.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        _columnsLastMessage.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
        _columnsLastMessage.put("is_outgoing", new TableInfo.Column("is_outgoing", "INTEGER", true, 0, null, 1));
        _columnsLastMessage.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsLastMessage.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
        _columnsLastMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsLastMessage.put("from_user", new TableInfo.Column("from_user", "TEXT", false, 0, null, 1));
        _columnsLastMessage.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsLastMessage.put("message_info", new TableInfo.Column("message_info", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLastMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLastMessage = new HashSet<TableInfo.Index>(3);
        _indicesLastMessage.add(new TableInfo.Index("index_last_message_chat_id", true, Arrays.asList("chat_id"), Arrays.asList("ASC")));
        _indicesLastMessage.add(new TableInfo.Index("index_last_message_uid", true, Arrays.asList("uid"), Arrays.asList("ASC")));
        _indicesLastMessage.add(new TableInfo.Index("index_last_message_session_id", true, Arrays.asList("session_id"), Arrays.asList("ASC")));
        final TableInfo _infoLastMessage = new TableInfo("last_message", _columnsLastMessage, _foreignKeysLastMessage, _indicesLastMessage);
        final TableInfo _existingLastMessage = TableInfo.read(_db, "last_message");
        if (! _infoLastMessage.equals(_existingLastMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "last_message(com.zenvavan.glocomgo.roomdb.ChatLastMessage).\n"
                  + " Expected:\n" + _infoLastMessage + "\n"
                  + " Found:\n" + _existingLastMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsPinnedMessage = new HashMap<String, TableInfo.Column>(9);
        _columnsPinnedMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsPinnedMessage.put("event_uid", new TableInfo.Column("event_uid", "TEXT", false, 0, null, 1));
        _columnsPinnedMessage.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        _columnsPinnedMessage.put("msg_uid", new TableInfo.Column("msg_uid", "TEXT", false, 0, null, 1));
        _columnsPinnedMessage.put("msg_type", new TableInfo.Column("msg_type", "TEXT", false, 0, null, 1));
        _columnsPinnedMessage.put("pin_content", new TableInfo.Column("pin_content", "TEXT", false, 0, null, 1));
        _columnsPinnedMessage.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
        _columnsPinnedMessage.put("event_timestamp", new TableInfo.Column("event_timestamp", "INTEGER", true, 0, null, 1));
        _columnsPinnedMessage.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPinnedMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPinnedMessage = new HashSet<TableInfo.Index>(2);
        _indicesPinnedMessage.add(new TableInfo.Index("index_pinned_message_event_uid", false, Arrays.asList("event_uid"), Arrays.asList("ASC")));
        _indicesPinnedMessage.add(new TableInfo.Index("index_pinned_message_session_id", true, Arrays.asList("session_id"), Arrays.asList("ASC")));
        final TableInfo _infoPinnedMessage = new TableInfo("pinned_message", _columnsPinnedMessage, _foreignKeysPinnedMessage, _indicesPinnedMessage);
        final TableInfo _existingPinnedMessage = TableInfo.read(_db, "pinned_message");
        if (! _infoPinnedMessage.equals(_existingPinnedMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "pinned_message(com.zenvavan.glocomgo.roomdb.ChatPinnedMessage).\n"
                  + " Expected:\n" + _infoPinnedMessage + "\n"
                  + " Found:\n" + _existingPinnedMessage);
        }
        // No index is expected: the index SQLite makes for a TEXT primary key is not one created
        // by CREATE INDEX, and TableInfo.read leaves such automatic indices out.
        final HashMap<String, TableInfo.Column> _columnsChatLastSeen = new HashMap<String, TableInfo.Column>(2);
        _columnsChatLastSeen.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 1, null, 1));
        _columnsChatLastSeen.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatLastSeen = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatLastSeen = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatLastSeen = new TableInfo("chat_last_seen", _columnsChatLastSeen, _foreignKeysChatLastSeen, _indicesChatLastSeen);
        final TableInfo _existingChatLastSeen = TableInfo.read(_db, "chat_last_seen");
        if (! _infoChatLastSeen.equals(_existingChatLastSeen)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_last_seen(com.zenvavan.glocomgo.roomdb.ChatLastCarbonSeen).\n"
                  + " Expected:\n" + _infoChatLastSeen + "\n"
                  + " Found:\n" + _existingChatLastSeen);
        }
        final HashMap<String, TableInfo.Column> _columnsParticipant = new HashMap<String, TableInfo.Column>(4);
        _columnsParticipant.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsParticipant.put("chat_id", new TableInfo.Column("chat_id", "INTEGER", true, 0, null, 1));
        _columnsParticipant.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        _columnsParticipant.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysParticipant = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesParticipant = new HashSet<TableInfo.Index>(3);
        _indicesParticipant.add(new TableInfo.Index("index_participant_session_id", false, Arrays.asList("session_id"), Arrays.asList("ASC")));
        _indicesParticipant.add(new TableInfo.Index("index_participant_chat_id", false, Arrays.asList("chat_id"), Arrays.asList("ASC")));
        // A multi-column index lists its columns and orders in key order, so this only matches an
        // index declared on (session_id, user_id) in that order.
        _indicesParticipant.add(new TableInfo.Index("index_participant_session_id_user_id", true, Arrays.asList("session_id", "user_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoParticipant = new TableInfo("participant", _columnsParticipant, _foreignKeysParticipant, _indicesParticipant);
        final TableInfo _existingParticipant = TableInfo.read(_db, "participant");
        if (! _infoParticipant.equals(_existingParticipant)) {
          return new RoomOpenHelper.ValidationResult(false, "participant(com.zenvavan.glocomgo.roomdb.ChatParticipant).\n"
                  + " Expected:\n" + _infoParticipant + "\n"
                  + " Found:\n" + _existingParticipant);
        }
        final HashMap<String, TableInfo.Column> _columnsFetchJob = new HashMap<String, TableInfo.Column>(5);
        _columnsFetchJob.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        _columnsFetchJob.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, 1));
        _columnsFetchJob.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, 1));
        _columnsFetchJob.put("from_msg_uid", new TableInfo.Column("from_msg_uid", "TEXT", false, 0, null, 1));
        _columnsFetchJob.put("to_msg_uid", new TableInfo.Column("to_msg_uid", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFetchJob = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFetchJob = new HashSet<TableInfo.Index>(2);
        _indicesFetchJob.add(new TableInfo.Index("index_fetch_job_session_id", false, Arrays.asList("session_id"), Arrays.asList("ASC")));
        _indicesFetchJob.add(new TableInfo.Index("index_fetch_job_direction", false, Arrays.asList("direction"), Arrays.asList("ASC")));
        final TableInfo _infoFetchJob = new TableInfo("fetch_job", _columnsFetchJob, _foreignKeysFetchJob, _indicesFetchJob);
        final TableInfo _existingFetchJob = TableInfo.read(_db, "fetch_job");
        if (! _infoFetchJob.equals(_existingFetchJob)) {
          return new RoomOpenHelper.ValidationResult(false, "fetch_job(com.zenvavan.glocomgo.roomdb.ChatFetchJob).\n"
                  + " Expected:\n" + _infoFetchJob + "\n"
                  + " Found:\n" + _existingFetchJob);
        }
        final HashMap<String, TableInfo.Column> _columnsVoicemail = new HashMap<String, TableInfo.Column>(9);
        _columnsVoicemail.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsVoicemail.put("fromExtension", new TableInfo.Column("fromExtension", "TEXT", false, 0, null, 1));
        _columnsVoicemail.put("from_name", new TableInfo.Column("from_name", "TEXT", false, 0, null, 1));
        _columnsVoicemail.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsVoicemail.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0, null, 1));
        _columnsVoicemail.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsVoicemail.put("folder", new TableInfo.Column("folder", "INTEGER", true, 0, null, 1));
        _columnsVoicemail.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0, null, 1));
        _columnsVoicemail.put("last_synced", new TableInfo.Column("last_synced", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVoicemail = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVoicemail = new HashSet<TableInfo.Index>(1);
        // The voicemail index is compared as the pair (fromExtension, timestamp) in that order,
        // with ASC for both.
        _indicesVoicemail.add(new TableInfo.Index("index_voicemail_fromExtension_timestamp", true, Arrays.asList("fromExtension", "timestamp"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoVoicemail = new TableInfo("voicemail", _columnsVoicemail, _foreignKeysVoicemail, _indicesVoicemail);
        final TableInfo _existingVoicemail = TableInfo.read(_db, "voicemail");
        if (! _infoVoicemail.equals(_existingVoicemail)) {
          return new RoomOpenHelper.ValidationResult(false, "voicemail(com.zenvavan.glocomgo.roomdb.Voicemail).\n"
                  + " Expected:\n" + _infoVoicemail + "\n"
                  + " Found:\n" + _existingVoicemail);
        }
        final HashMap<String, TableInfo.Column> _columnsRecent = new HashMap<String, TableInfo.Column>(11);
        _columnsRecent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsRecent.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsRecent.put("number", new TableInfo.Column("number", "TEXT", false, 0, null, 1));
        _columnsRecent.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsRecent.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsRecent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsRecent.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, 1));
        _columnsRecent.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsRecent.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
        _columnsRecent.put("group_criteria", new TableInfo.Column("group_criteria", "TEXT", false, 0, null, 1));
        _columnsRecent.put("emails", new TableInfo.Column("emails", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecent = new HashSet<TableInfo.Index>(5);
        _indicesRecent.add(new TableInfo.Index("index_recent_name", false, Arrays.asList("name"), Arrays.asList("ASC")));
        _indicesRecent.add(new TableInfo.Index("index_recent_number", false, Arrays.asList("number"), Arrays.asList("ASC")));
        _indicesRecent.add(new TableInfo.Index("index_recent_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        _indicesRecent.add(new TableInfo.Index("index_recent_group_criteria", false, Arrays.asList("group_criteria"), Arrays.asList("ASC")));
        _indicesRecent.add(new TableInfo.Index("index_recent_uuid", true, Arrays.asList("uuid"), Arrays.asList("ASC")));
        final TableInfo _infoRecent = new TableInfo("recent", _columnsRecent, _foreignKeysRecent, _indicesRecent);
        final TableInfo _existingRecent = TableInfo.read(_db, "recent");
        if (! _infoRecent.equals(_existingRecent)) {
          return new RoomOpenHelper.ValidationResult(false, "recent(com.zenvavan.glocomgo.roomdb.Recent).\n"
                  + " Expected:\n" + _infoRecent + "\n"
                  + " Found:\n" + _existingRecent);
        }
        // The two columns are both NOT NULL and both part of the key, so neither has position 0.
        final HashMap<String, TableInfo.Column> _columnsDuplicateMessageTable = new HashMap<String, TableInfo.Column>(2);
        _columnsDuplicateMessageTable.put("duplicate_key", new TableInfo.Column("duplicate_key", "TEXT", true, 1, null, 1));
        // Primary key positions 1 and 2 give the order of the composite key, duplicate_key first
        // and message_id second, as in PRIMARY KEY(`duplicate_key`, `message_id`); swapping them
        // fails validation.
        _columnsDuplicateMessageTable.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 2, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDuplicateMessageTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDuplicateMessageTable = new HashSet<TableInfo.Index>(2);
        _indicesDuplicateMessageTable.add(new TableInfo.Index("index_duplicate_message_table_duplicate_key", false, Arrays.asList("duplicate_key"), Arrays.asList("ASC")));
        _indicesDuplicateMessageTable.add(new TableInfo.Index("index_duplicate_message_table_message_id", false, Arrays.asList("message_id"), Arrays.asList("ASC")));
        final TableInfo _infoDuplicateMessageTable = new TableInfo("duplicate_message_table", _columnsDuplicateMessageTable, _foreignKeysDuplicateMessageTable, _indicesDuplicateMessageTable);
        final TableInfo _existingDuplicateMessageTable = TableInfo.read(_db, "duplicate_message_table");
        if (! _infoDuplicateMessageTable.equals(_existingDuplicateMessageTable)) {
          return new RoomOpenHelper.ValidationResult(false, "duplicate_message_table(com.zenvavan.glocomgo.roomdb.DuplicateMessage).\n"
                  + " Expected:\n" + _infoDuplicateMessageTable + "\n"
                  + " Found:\n" + _existingDuplicateMessageTable);
        }
        final HashMap<String, TableInfo.Column> _columnsSmsConversation = new HashMap<String, TableInfo.Column>(10);
        _columnsSmsConversation.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        // number is NOT NULL here, matching its declaration, while contact_id and last_message_id
        // are nullable INTEGER columns.
        _columnsSmsConversation.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
        _columnsSmsConversation.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", false, 0, null, 1));
        _columnsSmsConversation.put("extension_user_id", new TableInfo.Column("extension_user_id", "TEXT", false, 0, null, 1));
        _columnsSmsConversation.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsSmsConversation.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
        _columnsSmsConversation.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0, null, 1));
        _columnsSmsConversation.put("last_message_id", new TableInfo.Column("last_message_id", "INTEGER", false, 0, null, 1));
        _columnsSmsConversation.put("draft_message", new TableInfo.Column("draft_message", "TEXT", false, 0, null, 1));
        _columnsSmsConversation.put("draft_mms_files", new TableInfo.Column("draft_mms_files", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSmsConversation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSmsConversation = new HashSet<TableInfo.Index>(3);
        _indicesSmsConversation.add(new TableInfo.Index("index_sms_conversation_number", true, Arrays.asList("number"), Arrays.asList("ASC")));
        _indicesSmsConversation.add(new TableInfo.Index("index_sms_conversation_name", false, Arrays.asList("name"), Arrays.asList("ASC")));
        _indicesSmsConversation.add(new TableInfo.Index("index_sms_conversation_last_message_id", false, Arrays.asList("last_message_id"), Arrays.asList("ASC")));
        final TableInfo _infoSmsConversation = new TableInfo("sms_conversation", _columnsSmsConversation, _foreignKeysSmsConversation, _indicesSmsConversation);
        final TableInfo _existingSmsConversation = TableInfo.read(_db, "sms_conversation");
        if (! _infoSmsConversation.equals(_existingSmsConversation)) {
          return new RoomOpenHelper.ValidationResult(false, "sms_conversation(com.zenvavan.glocomgo.roomdb.SmsConversation).\n"
                  + " Expected:\n" + _infoSmsConversation + "\n"
                  + " Found:\n" + _existingSmsConversation);
        }
        final HashMap<String, TableInfo.Column> _columnsSmsMessage = new HashMap<String, TableInfo.Column>(9);
        _columnsSmsMessage.put("server_id", new TableInfo.Column("server_id", "INTEGER", false, 0, null, 1));
        _columnsSmsMessage.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
        _columnsSmsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsSmsMessage.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, 1));
        _columnsSmsMessage.put("sent_timestamp", new TableInfo.Column("sent_timestamp", "INTEGER", true, 0, null, 1));
        _columnsSmsMessage.put("delivery_timestamp", new TableInfo.Column("delivery_timestamp", "INTEGER", false, 0, null, 1));
        _columnsSmsMessage.put("read", new TableInfo.Column("read", "INTEGER", true, 0, null, 1));
        _columnsSmsMessage.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        // Only _id has primary key position 1; server_id, though unique, is checked through its
        // index and not as a key.
        _columnsSmsMessage.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSmsMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSmsMessage = new HashSet<TableInfo.Index>(5);
        _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_server_id", true, Arrays.asList("server_id"), Arrays.asList("ASC")));
        _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_number", false, Arrays.asList("number"), Arrays.asList("ASC")));
        _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_sent_timestamp", false, Arrays.asList("sent_timestamp"), Arrays.asList("ASC")));
        _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesSmsMessage.add(new TableInfo.Index("index_sms_message_read", false, Arrays.asList("read"), Arrays.asList("ASC")));
        final TableInfo _infoSmsMessage = new TableInfo("sms_message", _columnsSmsMessage, _foreignKeysSmsMessage, _indicesSmsMessage);
        final TableInfo _existingSmsMessage = TableInfo.read(_db, "sms_message");
        if (! _infoSmsMessage.equals(_existingSmsMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "sms_message(com.zenvavan.glocomgo.roomdb.SmsMessage).\n"
                  + " Expected:\n" + _infoSmsMessage + "\n"
                  + " Found:\n" + _existingSmsMessage);
        }
        // The FTS check takes only the column names, number and message; types and NOT NULL are
        // not compared for this table.
        final HashSet<String> _columnsSmsMessageFts = new HashSet<String>(3);
        _columnsSmsMessageFts.add("number");
        _columnsSmsMessageFts.add("message");
        // The create statement is passed so that the FTS options, here content=`sms_message`, can
        // be parsed from it and compared with those read from the live table's stored SQL.
        final FtsTableInfo _infoSmsMessageFts = new FtsTableInfo("sms_message_fts", _columnsSmsMessageFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `sms_message_fts` USING FTS4(`number` TEXT NOT NULL, `message` TEXT NOT NULL, content=`sms_message`)");
        // FtsTableInfo.read reads the live virtual table's columns and stored create statement for
        // the same comparison.
        final FtsTableInfo _existingSmsMessageFts = FtsTableInfo.read(_db, "sms_message_fts");
        if (! _infoSmsMessageFts.equals(_existingSmsMessageFts)) {
          return new RoomOpenHelper.ValidationResult(false, "sms_message_fts(com.zenvavan.glocomgo.roomdb.SmsMessageFts).\n"
                  + " Expected:\n" + _infoSmsMessageFts + "\n"
                  + " Found:\n" + _existingSmsMessageFts);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupChatIcon = new HashMap<String, TableInfo.Column>(4);
        _columnsGroupChatIcon.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 0, null, 1));
        _columnsGroupChatIcon.put("is_dirty", new TableInfo.Column("is_dirty", "INTEGER", true, 0, null, 1));
        _columnsGroupChatIcon.put("reload_participants", new TableInfo.Column("reload_participants", "INTEGER", true, 0, null, 1));
        _columnsGroupChatIcon.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupChatIcon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupChatIcon = new HashSet<TableInfo.Index>(2);
        _indicesGroupChatIcon.add(new TableInfo.Index("index_group_chat_icon_session_id", true, Arrays.asList("session_id"), Arrays.asList("ASC")));
        _indicesGroupChatIcon.add(new TableInfo.Index("index_group_chat_icon_is_dirty", false, Arrays.asList("is_dirty"), Arrays.asList("ASC")));
        final TableInfo _infoGroupChatIcon = new TableInfo("group_chat_icon", _columnsGroupChatIcon, _foreignKeysGroupChatIcon, _indicesGroupChatIcon);
        final TableInfo _existingGroupChatIcon = TableInfo.read(_db, "group_chat_icon");
        if (! _infoGroupChatIcon.equals(_existingGroupChatIcon)) {
          return new RoomOpenHelper.ValidationResult(false, "group_chat_icon(com.zenvavan.glocomgo.roomdb.GroupChatIcon).\n"
                  + " Expected:\n" + _infoGroupChatIcon + "\n"
                  + " Found:\n" + _existingGroupChatIcon);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupChatIconParticipant = new HashMap<String, TableInfo.Column>(3);
        _columnsGroupChatIconParticipant.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 0, null, 1));
        _columnsGroupChatIconParticipant.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsGroupChatIconParticipant.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        // A set of one foreign key; onValidateSchema would fail if the live table had none or a
        // second one.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupChatIconParticipant = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the referenced table, the delete action, the update action, the
        // local columns and the referenced columns; a live key that differs only in its action
        // still fails the comparison.
        _foreignKeysGroupChatIconParticipant.add(new TableInfo.ForeignKey("group_chat_icon", "CASCADE", "NO ACTION", Arrays.asList("session_id"), Arrays.asList("session_id")));
        final HashSet<TableInfo.Index> _indicesGroupChatIconParticipant = new HashSet<TableInfo.Index>(2);
        _indicesGroupChatIconParticipant.add(new TableInfo.Index("index_group_chat_icon_participant_session_id", false, Arrays.asList("session_id"), Arrays.asList("ASC")));
        _indicesGroupChatIconParticipant.add(new TableInfo.Index("index_group_chat_icon_participant_user_id", false, Arrays.asList("user_id"), Arrays.asList("ASC")));
        final TableInfo _infoGroupChatIconParticipant = new TableInfo("group_chat_icon_participant", _columnsGroupChatIconParticipant, _foreignKeysGroupChatIconParticipant, _indicesGroupChatIconParticipant);
        final TableInfo _existingGroupChatIconParticipant = TableInfo.read(_db, "group_chat_icon_participant");
        if (! _infoGroupChatIconParticipant.equals(_existingGroupChatIconParticipant)) {
          return new RoomOpenHelper.ValidationResult(false, "group_chat_icon_participant(com.zenvavan.glocomgo.roomdb.GroupChatIconParticipant).\n"
                  + " Expected:\n" + _infoGroupChatIconParticipant + "\n"
                  + " Found:\n" + _existingGroupChatIconParticipant);
        }
        final HashMap<String, TableInfo.Column> _columnsCallbackPhoneNumber = new HashMap<String, TableInfo.Column>(5);
        _columnsCallbackPhoneNumber.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCallbackPhoneNumber.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0, null, 1));
        _columnsCallbackPhoneNumber.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, 1));
        _columnsCallbackPhoneNumber.put("country_flag_res", new TableInfo.Column("country_flag_res", "INTEGER", true, 0, null, 1));
        _columnsCallbackPhoneNumber.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallbackPhoneNumber = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallbackPhoneNumber = new HashSet<TableInfo.Index>(1);
        _indicesCallbackPhoneNumber.add(new TableInfo.Index("index_callback_phone_number_phone_number", true, Arrays.asList("phone_number"), Arrays.asList("ASC")));
        final TableInfo _infoCallbackPhoneNumber = new TableInfo("callback_phone_number", _columnsCallbackPhoneNumber, _foreignKeysCallbackPhoneNumber, _indicesCallbackPhoneNumber);
        final TableInfo _existingCallbackPhoneNumber = TableInfo.read(_db, "callback_phone_number");
        if (! _infoCallbackPhoneNumber.equals(_existingCallbackPhoneNumber)) {
          return new RoomOpenHelper.ValidationResult(false, "callback_phone_number(com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber).\n"
                  + " Expected:\n" + _infoCallbackPhoneNumber + "\n"
                  + " Found:\n" + _existingCallbackPhoneNumber);
        }
        // Seventeen columns; the keyword-named columns where and when are keyed here by their
        // plain names, without the backticks needed in SQL.
        final HashMap<String, TableInfo.Column> _columnsAdvanceFeedback = new HashMap<String, TableInfo.Column>(17);
        _columnsAdvanceFeedback.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAdvanceFeedback.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsAdvanceFeedback.put("product", new TableInfo.Column("product", "INTEGER", true, 0, null, 1));
        _columnsAdvanceFeedback.put("what", new TableInfo.Column("what", "TEXT", true, 0, null, 1));
        _columnsAdvanceFeedback.put("where", new TableInfo.Column("where", "TEXT", true, 0, null, 1));
        _columnsAdvanceFeedback.put("attention", new TableInfo.Column("attention", "TEXT", true, 0, null, 1));
        _columnsAdvanceFeedback.put("when", new TableInfo.Column("when", "TEXT", true, 0, null, 1));
        _columnsAdvanceFeedback.put("benefit", new TableInfo.Column("benefit", "TEXT", true, 0, null, 1));
        _columnsAdvanceFeedback.put("file_image1", new TableInfo.Column("file_image1", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("file_image2", new TableInfo.Column("file_image2", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("file_image3", new TableInfo.Column("file_image3", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("file_video", new TableInfo.Column("file_video", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("content_image1", new TableInfo.Column("content_image1", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("content_image2", new TableInfo.Column("content_image2", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("content_image3", new TableInfo.Column("content_image3", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("content_video", new TableInfo.Column("content_video", "TEXT", false, 0, null, 1));
        _columnsAdvanceFeedback.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdvanceFeedback = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdvanceFeedback = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdvanceFeedback = new TableInfo("advance_feedback", _columnsAdvanceFeedback, _foreignKeysAdvanceFeedback, _indicesAdvanceFeedback);
        final TableInfo _existingAdvanceFeedback = TableInfo.read(_db, "advance_feedback");
        if (! _infoAdvanceFeedback.equals(_existingAdvanceFeedback)) {
          return new RoomOpenHelper.ValidationResult(false, "advance_feedback(com.zenvavan.glocomgo.ui.settings.feedbackform.AdvanceFeedback).\n"
                  + " Expected:\n" + _infoAdvanceFeedback + "\n"
                  + " Found:\n" + _existingAdvanceFeedback);
        }
        final HashMap<String, TableInfo.Column> _columnsMmsSlide = new HashMap<String, TableInfo.Column>(10);
        _columnsMmsSlide.put("msg_id", new TableInfo.Column("msg_id", "INTEGER", true, 0, null, 1));
        _columnsMmsSlide.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsMmsSlide.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
        _columnsMmsSlide.put("file_transfer_status", new TableInfo.Column("file_transfer_status", "INTEGER", true, 0, null, 1));
        _columnsMmsSlide.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, 1));
        _columnsMmsSlide.put("local_file_path", new TableInfo.Column("local_file_path", "TEXT", true, 0, null, 1));
        _columnsMmsSlide.put("content_type", new TableInfo.Column("content_type", "TEXT", true, 0, null, 1));
        _columnsMmsSlide.put("file_name", new TableInfo.Column("file_name", "TEXT", true, 0, null, 1));
        _columnsMmsSlide.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 0, null, 1));
        _columnsMmsSlide.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMmsSlide = new HashSet<TableInfo.ForeignKey>(1);
        // msg_id references sms_message._id with delete action CASCADE and update action NO
        // ACTION, matching the FOREIGN KEY clause in createAllTables.
        _foreignKeysMmsSlide.add(new TableInfo.ForeignKey("sms_message", "CASCADE", "NO ACTION", Arrays.asList("msg_id"), Arrays.asList("_id")));
        // An empty index set is expected because no CREATE INDEX is declared for mms_slide.
        final HashSet<TableInfo.Index> _indicesMmsSlide = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMmsSlide = new TableInfo("mms_slide", _columnsMmsSlide, _foreignKeysMmsSlide, _indicesMmsSlide);
        final TableInfo _existingMmsSlide = TableInfo.read(_db, "mms_slide");
        if (! _infoMmsSlide.equals(_existingMmsSlide)) {
          return new RoomOpenHelper.ValidationResult(false, "mms_slide(com.zenvavan.glocomgo.roomdb.MmsSlide).\n"
                  + " Expected:\n" + _infoMmsSlide + "\n"
                  + " Found:\n" + _existingMmsSlide);
        }
        // The two central_phonebook tables are described under SolsaBex variable names; the
        // validation messages below carry the solsabex entity class names.
        final HashMap<String, TableInfo.Column> _columnsSolsaBexContact = new HashMap<String, TableInfo.Column>(5);
        _columnsSolsaBexContact.put("contactId", new TableInfo.Column("contactId", "INTEGER", true, 1, null, 1));
        _columnsSolsaBexContact.put("contact_type", new TableInfo.Column("contact_type", "INTEGER", true, 0, null, 1));
        _columnsSolsaBexContact.put("full_name", new TableInfo.Column("full_name", "TEXT", false, 0, null, 1));
        _columnsSolsaBexContact.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsSolsaBexContact.put("company", new TableInfo.Column("company", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSolsaBexContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSolsaBexContact = new HashSet<TableInfo.Index>(1);
        _indicesSolsaBexContact.add(new TableInfo.Index("index_central_phonebook_contacts_full_name", false, Arrays.asList("full_name"), Arrays.asList("ASC")));
        final TableInfo _infoSolsaBexContact = new TableInfo("central_phonebook_contacts", _columnsSolsaBexContact, _foreignKeysSolsaBexContact, _indicesSolsaBexContact);
        final TableInfo _existingSolsaBexContact = TableInfo.read(_db, "central_phonebook_contacts");
        if (! _infoSolsaBexContact.equals(_existingSolsaBexContact)) {
          return new RoomOpenHelper.ValidationResult(false, "central_phonebook_contacts(com.zenvavan.glocomgo.roomdb.solsabex.SolsaBexContact).\n"
                  + " Expected:\n" + _infoSolsaBexContact + "\n"
                  + " Found:\n" + _existingSolsaBexContact);
        }
        final HashMap<String, TableInfo.Column> _columnsSolsaBexContactNumber = new HashMap<String, TableInfo.Column>(4);
        _columnsSolsaBexContactNumber.put("cpbContactId", new TableInfo.Column("cpbContactId", "INTEGER", true, 0, null, 1));
        _columnsSolsaBexContactNumber.put("number_type", new TableInfo.Column("number_type", "INTEGER", true, 0, null, 1));
        _columnsSolsaBexContactNumber.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
        _columnsSolsaBexContactNumber.put("numberId", new TableInfo.Column("numberId", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSolsaBexContactNumber = new HashSet<TableInfo.ForeignKey>(1);
        // cpbContactId points to central_phonebook_contacts.contactId with cascade on delete.
        _foreignKeysSolsaBexContactNumber.add(new TableInfo.ForeignKey("central_phonebook_contacts", "CASCADE", "NO ACTION", Arrays.asList("cpbContactId"), Arrays.asList("contactId")));
        final HashSet<TableInfo.Index> _indicesSolsaBexContactNumber = new HashSet<TableInfo.Index>(2);
        _indicesSolsaBexContactNumber.add(new TableInfo.Index("index_central_phonebook_contact_numbers_cpbContactId", false, Arrays.asList("cpbContactId"), Arrays.asList("ASC")));
        _indicesSolsaBexContactNumber.add(new TableInfo.Index("index_central_phonebook_contact_numbers_number", false, Arrays.asList("number"), Arrays.asList("ASC")));
        final TableInfo _infoSolsaBexContactNumber = new TableInfo("central_phonebook_contact_numbers", _columnsSolsaBexContactNumber, _foreignKeysSolsaBexContactNumber, _indicesSolsaBexContactNumber);
        final TableInfo _existingSolsaBexContactNumber = TableInfo.read(_db, "central_phonebook_contact_numbers");
        if (! _infoSolsaBexContactNumber.equals(_existingSolsaBexContactNumber)) {
          return new RoomOpenHelper.ValidationResult(false, "central_phonebook_contact_numbers(com.zenvavan.glocomgo.roomdb.solsabex.SolsaBexContactNumber).\n"
                  + " Expected:\n" + _infoSolsaBexContactNumber + "\n"
                  + " Found:\n" + _existingSolsaBexContactNumber);
        }
        final HashMap<String, TableInfo.Column> _columnsFavorites = new HashMap<String, TableInfo.Column>(3);
        _columnsFavorites.put("reference_id", new TableInfo.Column("reference_id", "TEXT", true, 0, null, 1));
        _columnsFavorites.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsFavorites.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavorites = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavorites = new HashSet<TableInfo.Index>(2);
        _indicesFavorites.add(new TableInfo.Index("index_favorites_type", false, Arrays.asList("type"), Arrays.asList("ASC")));
        // The unique flag on index_favorites_reference_id must stay true to match the CREATE
        // UNIQUE INDEX statement.
        _indicesFavorites.add(new TableInfo.Index("index_favorites_reference_id", true, Arrays.asList("reference_id"), Arrays.asList("ASC")));
        final TableInfo _infoFavorites = new TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites);
        final TableInfo _existingFavorites = TableInfo.read(_db, "favorites");
        if (! _infoFavorites.equals(_existingFavorites)) {
          return new RoomOpenHelper.ValidationResult(false, "favorites(com.zenvavan.glocomgo.roomdb.favorites.Favorite).\n"
                  + " Expected:\n" + _infoFavorites + "\n"
                  + " Found:\n" + _existingFavorites);
        }
        // ViewInfo compares the view name and its SQL as stored in sqlite_master, so this string
        // must equal the createAllTables statement character for character, including the doubled
        // space before WHERE; a whitespace change in one copy only fails validation.
        final ViewInfo _infoChatSessionsView = new ViewInfo("chat_sessions_view", "CREATE VIEW `chat_sessions_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, chat.marked_unread, chat.group_type, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
        final ViewInfo _existingChatSessionsView = ViewInfo.read(_db, "chat_sessions_view");
        if (! _infoChatSessionsView.equals(_existingChatSessionsView)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_sessions_view(com.zenvavan.glocomgo.roomdb.ChatWithRelations).\n"
                  + " Expected:\n" + _infoChatSessionsView + "\n"
                  + " Found:\n" + _existingChatSessionsView);
        }
        // The search view's full UNION text is compared the same way, so both SELECT halves and
        // the final ORDER BY must match createAllTables exactly.
        final ViewInfo _infoChatSessionsSearchView = new ViewInfo("chat_sessions_search_view", "CREATE VIEW `chat_sessions_search_view` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user UNION SELECT NULL AS _id, NULL AS session_id, e1.user_id AS remote, 'chat' AS type, NULL AS admin, NULL AS group_name, 0 AS is_muted, 0 AS unread, NULL AS last_msg_id, NULL AS last_delivered_msg_id, 0 AS group_active, 0 AS participant_count, 0 AS typing_timestamp, 0 AS pinned_timestamp, 0 AS marked_unread, e1.name AS e_name, e1.extension AS e_extension, e1.avatar AS e_avatar, e1.archived AS e_archived, NULL AS lm_uid, NULL AS lm_body, NULL AS lm_is_outgoing, NULL AS lm_status, NULL AS lm_timestamp, NULL AS lm_from_user, NULL AS lm_message_info, NULL AS lm_type, NULL AS lm_deleted, NULL AS lme_name FROM extensions e1 LEFT JOIN chat c1 ON e1.user_id = c1.remote WHERE c1._id IS NULL AND e1.archived = 0 ORDER BY chat.pinned_timestamp DESC, lm.timestamp DESC, chat._id DESC");
        final ViewInfo _existingChatSessionsSearchView = ViewInfo.read(_db, "chat_sessions_search_view");
        if (! _infoChatSessionsSearchView.equals(_existingChatSessionsSearchView)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_sessions_search_view(com.zenvavan.glocomgo.roomdb.ChatWithRelationsForSearch).\n"
                  + " Expected:\n" + _infoChatSessionsSearchView + "\n"
                  + " Found:\n" + _existingChatSessionsSearchView);
        }
        final ViewInfo _infoChatForShortcuts = new ViewInfo("chat_for_shortcuts", "CREATE VIEW `chat_for_shortcuts` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.group_name, e.name AS e_name, lm.timestamp AS lm_timestamp FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user  WHERE lm.uid IS NOT NULL ORDER BY lm.timestamp DESC");
        final ViewInfo _existingChatForShortcuts = ViewInfo.read(_db, "chat_for_shortcuts");
        if (! _infoChatForShortcuts.equals(_existingChatForShortcuts)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_for_shortcuts(com.zenvavan.glocomgo.roomdb.ChatForShortcuts).\n"
                  + " Expected:\n" + _infoChatForShortcuts + "\n"
                  + " Found:\n" + _existingChatForShortcuts);
        }
        final ViewInfo _infoChatWithRelationsViewSentTimestampOrdering = new ViewInfo("chat_with_relations_view_sent_timestamp_ordering", "CREATE VIEW `chat_with_relations_view_sent_timestamp_ordering` AS SELECT chat._id, chat.session_id, chat.remote, chat.type, chat.admin, chat.group_name, chat.is_muted, chat.unread, chat.last_msg_id, chat.last_delivered_msg_id, chat.group_active, chat.participant_count, chat.typing_timestamp, chat.pinned_timestamp, chat.draft_message, chat.marked_unread, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.uid AS lm_uid, lm.body AS lm_body, lm.is_outgoing AS lm_is_outgoing, lm.status AS lm_status, lm.timestamp AS lm_timestamp, lm.from_user AS lm_from_user, lm.message_info AS lm_message_info, lm.type AS lm_type, lm.deleted AS lm_deleted, lme.name AS lme_name FROM chat LEFT JOIN last_message lm ON lm.uid = chat.last_msg_id LEFT JOIN extensions e ON e.user_id = chat.remote LEFT JOIN extensions lme ON lme.user_id = lm.from_user WHERE lm.uid IS NOT NULL ORDER BY lm.timestamp DESC, chat._id DESC");
        final ViewInfo _existingChatWithRelationsViewSentTimestampOrdering = ViewInfo.read(_db, "chat_with_relations_view_sent_timestamp_ordering");
        if (! _infoChatWithRelationsViewSentTimestampOrdering.equals(_existingChatWithRelationsViewSentTimestampOrdering)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_with_relations_view_sent_timestamp_ordering(com.zenvavan.glocomgo.roomdb.ChatWithRelationsWithSentTimestampOrdering).\n"
                  + " Expected:\n" + _infoChatWithRelationsViewSentTimestampOrdering + "\n"
                  + " Found:\n" + _existingChatWithRelationsViewSentTimestampOrdering);
        }
        final ViewInfo _infoSmsConversationWithLastMessage = new ViewInfo("sms_conversation_with_last_msg", "CREATE VIEW `sms_conversation_with_last_msg` AS SELECT sms_conversation._id, sms_conversation.number, sms_conversation.name, sms_conversation.avatar, sms_conversation.last_message_id, sms_conversation.contact_id, sms_conversation.extension_user_id, sms_conversation.unread_count, sms_conversation.draft_message, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived, lm.number AS lm_number, lm.server_id AS lm_server_id, lm.message AS lm_message, lm.delivery_timestamp AS lm_delivery_timestamp, lm.sent_timestamp AS lm_sent_timestamp, lm.status AS lm_status, lm.type AS lm_type FROM sms_conversation  LEFT JOIN extensions e ON e.user_id = sms_conversation.extension_user_id  LEFT JOIN sms_message lm ON lm._id = sms_conversation.last_message_id  WHERE last_message_id IS NOT NULL  ORDER BY lm.sent_timestamp DESC, sms_conversation._id DESC");
        final ViewInfo _existingSmsConversationWithLastMessage = ViewInfo.read(_db, "sms_conversation_with_last_msg");
        if (! _infoSmsConversationWithLastMessage.equals(_existingSmsConversationWithLastMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "sms_conversation_with_last_msg(com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage).\n"
                  + " Expected:\n" + _infoSmsConversationWithLastMessage + "\n"
                  + " Found:\n" + _existingSmsConversationWithLastMessage);
        }
        // The sms_mms_slide_view text, with its msg and s aliases, has to match the
        // createAllTables copy word for word.
        final ViewInfo _infoSmsWithSlide = new ViewInfo("sms_mms_slide_view", "CREATE VIEW `sms_mms_slide_view` AS SELECT msg._id, msg.server_id, msg.number, msg.status, msg.message, msg.sent_timestamp, msg.delivery_timestamp, msg.read, msg.type, s.id AS s_id, s.type AS s_type, s.content AS s_content, s.file_transfer_status AS s_file_transfer_status, s.is_deleted AS s_is_deleted, s.local_file_path AS s_local_file_path, s.content_type AS s_content_type, s.file_name AS s_file_name, s.file_size AS s_file_size FROM sms_message msg LEFT JOIN mms_slide s ON msg._id = s.msg_id ORDER BY msg.sent_timestamp ASC, s.id ASC");
        final ViewInfo _existingSmsWithSlide = ViewInfo.read(_db, "sms_mms_slide_view");
        if (! _infoSmsWithSlide.equals(_existingSmsWithSlide)) {
          return new RoomOpenHelper.ValidationResult(false, "sms_mms_slide_view(com.zenvavan.glocomgo.ui.sms.SmsMessageWithSlide).\n"
                  + " Expected:\n" + _infoSmsWithSlide + "\n"
                  + " Found:\n" + _existingSmsWithSlide);
        }
        // This view text uses unqualified column names; it still has to match the stored SQL
        // exactly.
        final ViewInfo _infoSolsaBexContactForDialerSearch = new ViewInfo("central_phone_book_contact_for_dialer_search", "CREATE VIEW `central_phone_book_contact_for_dialer_search` AS SELECT contactId, full_name, number, contact_type, email, number_type FROM central_phonebook_contacts LEFT JOIN central_phonebook_contact_numbers ON central_phonebook_contacts.contactId = central_phonebook_contact_numbers.cpbContactId WHERE number != ''");
        final ViewInfo _existingSolsaBexContactForDialerSearch = ViewInfo.read(_db, "central_phone_book_contact_for_dialer_search");
        if (! _infoSolsaBexContactForDialerSearch.equals(_existingSolsaBexContactForDialerSearch)) {
          return new RoomOpenHelper.ValidationResult(false, "central_phone_book_contact_for_dialer_search(com.zenvavan.glocomgo.roomdb.solsabex.SolsaBexContactForDialerSearch).\n"
                  + " Expected:\n" + _infoSolsaBexContactForDialerSearch + "\n"
                  + " Found:\n" + _existingSolsaBexContactForDialerSearch);
        }
        final ViewInfo _infoParticipantExtensionView = new ViewInfo("participant_extension_view", "CREATE VIEW `participant_extension_view` AS SELECT participant._id, participant.chat_id, participant.session_id, participant.user_id, e.name AS e_name, e.extension AS e_extension, e.avatar AS e_avatar, e.archived AS e_archived FROM participant LEFT JOIN extensions e ON e.user_id = participant.user_id ORDER BY e.name ASC");
        final ViewInfo _existingParticipantExtensionView = ViewInfo.read(_db, "participant_extension_view");
        if (! _infoParticipantExtensionView.equals(_existingParticipantExtensionView)) {
          return new RoomOpenHelper.ValidationResult(false, "participant_extension_view(com.zenvavan.glocomgo.roomdb.mention.ParticipantWithExtension).\n"
                  + " Expected:\n" + _infoParticipantExtensionView + "\n"
                  + " Found:\n" + _existingParticipantExtensionView);
        }
        // Reached only when every table, the FTS table and all eight views matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
  }

  /**
   * No auto-migrations are declared, so the spec map is ignored and an empty list returned; schema
   * upgrades depend on whatever the builder is configured with.
   */
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> _autoMigrationSpecs) {
    return Arrays.asList();
  }

  /**
   * Empty set: no AutoMigrationSpec classes are needed, so Room has none to demand from the
   * builder.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, taken from a static
   * method on the class that the matching getter instantiates. Room reads the map when the
   * database is initialized and checks it against the converters given to the builder.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Twenty entries, one per DAO field and getter; a new DAO needs an entry here as well as its
    // field and getter.
    _typeConvertersMap.put(ExtensionDao.class, ExtensionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChatRepository.class, ChatDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChatMessageDao.class, ChatMessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChatLastMessageDao.class, ChatLastMessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PinnedMessageDao.class, PinnedMessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChatLastSeenStore.class, ChatLastSeenDao.getRequiredConverters());
    _typeConvertersMap.put(ChatParticipantDao.class, ParticipantDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SessionDao.class, SessionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(GroupChatIconStore.class, ChatIconDao.getRequiredConverters());
    _typeConvertersMap.put(VoicemailDao.class, VoicemailDaoImpl.emptyList());
    _typeConvertersMap.put(RecentDao.class, RecentDao_Impl.requiredConverters());
    _typeConvertersMap.put(DuplicateDao.class, DuplicateDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SmsConversationDao.class, SmsConversationDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SmsMessageDao.class, SmsMessageDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(CallbackPhoneNumberDao.class, CallbackPhoneNumberDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SettingsDao.class, SettingsDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ChatExtensionDao.class, MmsSlideDao.getRelatedEntities());
    _typeConvertersMap.put(SolsaBexDao.class, SolsaBexDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AttachmentDao.class, AttachmentDaoImpl.getRequiredConverters());
    // Here too the fully qualified name picks the roomdb ExtensionDaoImpl, while the simple
    // ExtensionDaoImpl in the ExtensionDao entry is the imported app.chat class.
    _typeConvertersMap.put(ExtensionDao2.class, com.zenvavan.glocomgo.roomdb.ExtensionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
