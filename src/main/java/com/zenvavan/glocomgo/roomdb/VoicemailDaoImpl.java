/*
 * Stores and reads voicemail rows in a SQLite table through Room, as the concrete implementation
 * of the VoicemailDao interface. The constructor sets up reusable SQL statements against the given
 * RoomDatabase. Most write methods acquire one of these statements, bind their arguments in
 * placeholder order, run it inside a transaction and release it in a finally block, while the
 * id-list methods build their SQL on each call with one placeholder per id. Row reads copy the
 * nine columns of each result row onto a new Voicemail. The LiveData and paging reads observe the
 * voicemail table, so any committed write to it makes them query again.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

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

import app.chat.Voicemail;
import app.chat.VoicemailDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Column order in each INSERT and UPDATE matches the bind indexes in that statement's bind method,
 * and the readers look columns up by name, so adding a column means changing both places.
 */
public final class VoicemailDaoImpl implements VoicemailDao {
    /**
     * Supplies compiled statements, transactions and the invalidation tracker; the LiveData and
     * paging reads keep using it after their method has returned.
     */
    private final RoomDatabase database;

    /**
     * Used by insert; on a uniqueness conflict INSERT OR IGNORE skips the new row and leaves the
     * stored one unchanged instead of failing or replacing it.
     */
    private final EntityInsertionAdapter<Voicemail> insertIgnoreAdapter;

    /**
     * A SharedSQLiteStatement compiles its SQL on first use and hands the same statement to one
     * caller at a time; each acquire below is matched by a release in a finally block.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Updates folder, last_synced and from_name on rows matched by fromExtension and timestamp;
     * used by insertRaw.
     */
    private final SharedSQLiteStatement updateFolderStatement;

    /**
     * Sets seen to 1 on a single id; used by deleteById.
     */
    private final SharedSQLiteStatement markSeenStatement;

    /**
     * Like updateFolderStatement, but it also writes file_name and sets seen; used by
     * insertVoicemail.
     */
    private final SharedSQLiteStatement updateFileStatement;

    /**
     * Removes rows older than a cutoff; used by markDeleted.
     */
    private final SharedSQLiteStatement deleteOlderStatement;

    /**
     * Only defines SQL and binding; no statement is compiled or run until a method acquires it.
     */
    public VoicemailDaoImpl(RoomDatabase __db) {
        this.database = __db;
        new EntityInsertionAdapter<Voicemail>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `voicemail` (`id`,`fromExtension`,`from_name`,`duration`,`file_name`,`timestamp`,`folder`,`seen`,`last_synced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Voicemail value) {
                stmt.bindLong(1, value.getId());
                if (value.getFromExtension() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFromExtension());
                }
                if (value.getFromName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFromName());
                }
                stmt.bindLong(4, value.getDuration());
                if (value.getFileName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getFileName());
                }
                stmt.bindLong(6, value.getTimestamp());
                stmt.bindLong(7, value.getFolder());
                final int _tmp = value.isSeen() ? 1 : 0;
                stmt.bindLong(8, _tmp);
                stmt.bindLong(9, value.getDeletedAt());
            }
        };
        this.insertIgnoreAdapter = new EntityInsertionAdapter<Voicemail>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL in place of an id of 0; any other id, such as 7, is
                // stored as given.
                return "INSERT OR IGNORE INTO `voicemail` (`id`,`fromExtension`,`from_name`,`duration`,`file_name`,`timestamp`,`folder`,`seen`,`last_synced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Voicemail value) {
                // Bind indexes follow the column list in createQuery, from 1 for id to 9 for
                // last_synced.
                stmt.bindLong(1, value.getId());
                // Nullable text fields bind NULL explicitly, because Android's bindString rejects
                // a null value.
                if (value.getFromExtension() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFromExtension());
                }
                if (value.getFromName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFromName());
                }
                stmt.bindLong(4, value.getDuration());
                if (value.getFileName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getFileName());
                }
                stmt.bindLong(6, value.getTimestamp());
                stmt.bindLong(7, value.getFolder());
                // seen is stored as an integer, 1 for true and 0 for false; the readers turn any
                // nonzero value back into true.
                final int _tmp = value.isSeen() ? 1 : 0;
                stmt.bindLong(8, _tmp);
                // The last_synced column takes the entity's deletedAt value, and the readers copy
                // it back with setDeletedAt.
                stmt.bindLong(9, value.getDeletedAt());
            }
        };
        new EntityDeletionOrUpdateAdapter<Voicemail>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `voicemail` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Voicemail value) {
                stmt.bindLong(1, value.getId());
            }
        };
        new EntityDeletionOrUpdateAdapter<Voicemail>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `voicemail` SET `id` = ?,`fromExtension` = ?,`from_name` = ?,`duration` = ?,`file_name` = ?,`timestamp` = ?,`folder` = ?,`seen` = ?,`last_synced` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Voicemail value) {
                stmt.bindLong(1, value.getId());
                if (value.getFromExtension() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFromExtension());
                }
                if (value.getFromName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFromName());
                }
                stmt.bindLong(4, value.getDuration());
                if (value.getFileName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getFileName());
                }
                stmt.bindLong(6, value.getTimestamp());
                stmt.bindLong(7, value.getFolder());
                final int _tmp = value.isSeen() ? 1 : 0;
                stmt.bindLong(8, _tmp);
                stmt.bindLong(9, value.getDeletedAt());
                stmt.bindLong(10, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With no WHERE clause, each call empties the whole table.
                final String _query = "DELETE FROM voicemail";
                return _query;
            }
        };
        this.updateFolderStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholders in order: folder, last_synced, from_name, fromExtension, timestamp.
                // insertRaw binds in this order, not in its own parameter order.
                final String _query = "UPDATE voicemail SET folder = ?, last_synced = ?,from_name = ? WHERE fromExtension = ? AND timestamp = ?";
                return _query;
            }
        };
        this.markSeenStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // seen is the literal 1, so the id is the only argument.
                final String _query = "UPDATE voicemail SET seen = 1 WHERE id = ?";
                return _query;
            }
        };
        this.updateFileStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholders in order: folder, file_name, last_synced, from_name, fromExtension,
                // timestamp; seen is set to 1 on every matched row.
                final String _query = "UPDATE voicemail SET folder = ?, file_name = ?,last_synced = ?,from_name = ?,seen = 1 WHERE fromExtension = ? AND timestamp = ?";
                return _query;
            }
        };
        this.deleteOlderStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The comparison is strict, so a row whose last_synced equals the cutoff stays.
                final String _query = "DELETE FROM voicemail WHERE last_synced < ?";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM voicemail WHERE folder = ?";
                return _query;
            }
        };
    }

    @Override
    public void deleteAll() {
        // Room's check that this blocking call is not made inside a suspending coroutine
        // transaction.
        this.database.assertNotSuspendingTransaction();
        // acquire returns the cached statement, which must go back through release; the finally
        // block does that even when the delete throws.
        SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        // The write runs in a transaction so that, on commit, Room's invalidation tracker tells
        // the LiveData and paged readers of voicemail to query again.
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Without this mark, endTransaction rolls the delete back.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public void insertRaw(String client, long pos, int folder, long time, String from_name) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateFolderStatement.acquire();
        int _argIndex = 1;
        // Indexes follow updateFolderStatement's placeholders, so folder is bound first even
        // though client is the first parameter.
        _stmt.bindLong(_argIndex, folder);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, time);
        _argIndex = 3;
        if (from_name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, from_name);
        }
        _argIndex = 4;
        // A null client binds NULL, and fromExtension = NULL is never true in SQL, so the update
        // then touches no rows.
        if (client == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, client);
        }
        _argIndex = 5;
        // pos must equal the stored timestamp exactly; a row whose timestamp differs by even 1 is
        // not updated.
        _stmt.bindLong(_argIndex, pos);
        this.database.beginTransaction();
        try {
            // The affected-row count is discarded, so callers cannot tell whether any row matched.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateFolderStatement.release(_stmt);
        }
    }

    @Override
    public void archiveByIds(List<Long> ids) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Each matched id moves to folder 1 and has seen set to 1, so getPagedByFolder(1) lists
        // these rows afterwards.
        _stringBuilder.append("UPDATE voicemail SET folder = 1,seen = 1 WHERE id IN (");
        final int _inputSize = ids.size();
        // appendPlaceholders writes one question mark per id, comma-separated; for 3 ids the SQL
        // ends in IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // A fresh statement is compiled on each call because the placeholder count depends on
        // ids.size(), so it cannot be one of the cached shared statements.
        final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        // Ids are bound in list order from index 1, matching the placeholders appended above; a
        // duplicate id just matches the same row again.
        for (Long _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public DataSource.Factory<Integer, Voicemail> getPagedByFolder(int folder) {
        final String _sql = "SELECT * FROM voicemail WHERE folder = ? ORDER BY timestamp DESC ";
        // The query is bound once here and shared by every DataSource the factory creates, so the
        // folder value stays fixed for the life of the factory.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        query.bindLong(_argIndex, folder);
        return new DataSource.Factory<Integer, Voicemail>() {
            @Override
            public LimitOffsetDataSource<Voicemail> create() {
                // false means pages are not read inside a transaction. true registers an observer
                // on the voicemail table, so a write invalidates this source and the paging
                // library builds a new one from the factory.
                return new LimitOffsetDataSource<Voicemail>(database, query, false, true, "voicemail") {
                    @Override
                    protected List<Voicemail> convertRows(Cursor cursor) {
                        // Columns are looked up by name once per page, so the mapping does not
                        // depend on the column order of SELECT *; a missing column makes
                        // getColumnIndexOrThrow throw.
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                        final int _cursorIndexOfFromExtension = CursorUtil.getColumnIndexOrThrow(cursor, "fromExtension");
                        final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(cursor, "from_name");
                        final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
                        final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(cursor, "file_name");
                        final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                        final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(cursor, "folder");
                        final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(cursor, "seen");
                        final int _cursorIndexOfLastSynced = CursorUtil.getColumnIndexOrThrow(cursor, "last_synced");
                        // getCount sizes the list to the rows in this page.
                        final List<Voicemail> _result = new ArrayList<Voicemail>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            final Voicemail _item;
                            _item = new Voicemail();
                            final long _tmpId;
                            // id, duration, timestamp and folder are read without a null check; on
                            // Android's SQLite cursor, getLong and getInt return 0 for a NULL
                            // field.
                            _tmpId = cursor.getLong(_cursorIndexOfId);
                            _item.setId(_tmpId);
                            final String _tmpFromExtension;
                            // Nullable text columns are checked with isNull first, so a NULL stays
                            // null in the entity.
                            if (cursor.isNull(_cursorIndexOfFromExtension)) {
                                _tmpFromExtension = null;
                            } else {
                                _tmpFromExtension = cursor.getString(_cursorIndexOfFromExtension);
                            }
                            _item.setFromExtension(_tmpFromExtension);
                            final String _tmpFromName;
                            if (cursor.isNull(_cursorIndexOfFromName)) {
                                _tmpFromName = null;
                            } else {
                                _tmpFromName = cursor.getString(_cursorIndexOfFromName);
                            }
                            _item.setFromName(_tmpFromName);
                            final int _tmpDuration;
                            _tmpDuration = cursor.getInt(_cursorIndexOfDuration);
                            _item.setDuration(_tmpDuration);
                            final String _tmpFileName;
                            if (cursor.isNull(_cursorIndexOfFileName)) {
                                _tmpFileName = null;
                            } else {
                                _tmpFileName = cursor.getString(_cursorIndexOfFileName);
                            }
                            _item.setFileName(_tmpFileName);
                            final long _tmpTimestamp;
                            _tmpTimestamp = cursor.getLong(_cursorIndexOfTimestamp);
                            _item.setTimestamp(_tmpTimestamp);
                            final int _tmpFolder;
                            _tmpFolder = cursor.getInt(_cursorIndexOfFolder);
                            _item.setFolder(_tmpFolder);
                            final boolean _tmpSeen;
                            final int _tmp;
                            _tmp = cursor.getInt(_cursorIndexOfSeen);
                            _tmpSeen = _tmp != 0;
                            _item.setSeen(_tmpSeen);
                            final long _tmpLastSynced;
                            _tmpLastSynced = cursor.getLong(_cursorIndexOfLastSynced);
                            _item.setDeletedAt(_tmpLastSynced);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    public void deleteById(long id) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.markSeenStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markSeenStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<List<Voicemail>> getByFolderLive(int folder) {
        final String _sql = "SELECT * FROM voicemail WHERE folder = 0 ORDER BY timestamp DESC LIMIT ?";
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        query.bindLong(_argIndex, folder);
        // createLiveData runs the callable off the main thread when the LiveData becomes active,
        // and again after each committed change to voicemail; false means a run is not wrapped in
        // a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"voicemail"}, false, new Callable<List<Voicemail>>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public List<Voicemail> call() throws Exception {
                // Each run opens a new cursor, and the finally block closes it even when mapping
                // throws.
                final Cursor _cursor = DBUtil.query(database, query, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFromExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fromExtension");
                    final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_name");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
                    final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
                    final int _cursorIndexOfLastSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "last_synced");
                    final List<Voicemail> _result = new ArrayList<Voicemail>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Voicemail _item;
                        _item = new Voicemail();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpFromExtension;
                        if (_cursor.isNull(_cursorIndexOfFromExtension)) {
                            _tmpFromExtension = null;
                        } else {
                            _tmpFromExtension = _cursor.getString(_cursorIndexOfFromExtension);
                        }
                        _item.setFromExtension(_tmpFromExtension);
                        final String _tmpFromName;
                        if (_cursor.isNull(_cursorIndexOfFromName)) {
                            _tmpFromName = null;
                        } else {
                            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                        }
                        _item.setFromName(_tmpFromName);
                        final int _tmpDuration;
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        _item.setDuration(_tmpDuration);
                        final String _tmpFileName;
                        if (_cursor.isNull(_cursorIndexOfFileName)) {
                            _tmpFileName = null;
                        } else {
                            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        }
                        _item.setFileName(_tmpFileName);
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        _item.setTimestamp(_tmpTimestamp);
                        final int _tmpFolder;
                        _tmpFolder = _cursor.getInt(_cursorIndexOfFolder);
                        _item.setFolder(_tmpFolder);
                        final boolean _tmpSeen;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSeen);
                        _tmpSeen = _tmp != 0;
                        _item.setSeen(_tmpSeen);
                        final long _tmpLastSynced;
                        _tmpLastSynced = _cursor.getLong(_cursorIndexOfLastSynced);
                        _item.setDeletedAt(_tmpLastSynced);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public void insertVoicemail(String fromExtension, long timestamp, int folder, String fileName,
            long lastSynced, String fromName) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateFileStatement.acquire();
        int _argIndex = 1;
        // The order follows updateFileStatement's placeholders: folder, fileName, lastSynced and
        // fromName, then the two match keys.
        _stmt.bindLong(_argIndex, folder);
        _argIndex = 2;
        // A null fileName stores NULL in file_name, clearing any earlier value on the matched
        // rows.
        if (fileName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, fileName);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, lastSynced);
        _argIndex = 4;
        if (fromName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, fromName);
        }
        _argIndex = 5;
        if (fromExtension == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, fromExtension);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, timestamp);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.updateFileStatement.release(_stmt);
        }
    }

    @Override
    public long insert(Voicemail voicemail) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // insertAndReturnId acquires the adapter's statement, binds the entity through its
            // bind method and releases the statement itself.
            long _result = this.insertIgnoreAdapter.insertAndReturnId(voicemail);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public LiveData<Voicemail> getById(long id) {
        final String _sql = "SELECT * FROM voicemail WHERE id = ? ORDER BY timestamp DESC";
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        query.bindLong(_argIndex, id);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"voicemail"}, false, new Callable<Voicemail>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public Voicemail call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, query, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfFromExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fromExtension");
                    final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_name");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
                    final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
                    final int _cursorIndexOfLastSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "last_synced");
                    final Voicemail _result;
                    // Only the first row is mapped; any further rows are ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new Voicemail();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final String _tmpFromExtension;
                        if (_cursor.isNull(_cursorIndexOfFromExtension)) {
                            _tmpFromExtension = null;
                        } else {
                            _tmpFromExtension = _cursor.getString(_cursorIndexOfFromExtension);
                        }
                        _result.setFromExtension(_tmpFromExtension);
                        final String _tmpFromName;
                        if (_cursor.isNull(_cursorIndexOfFromName)) {
                            _tmpFromName = null;
                        } else {
                            _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                        }
                        _result.setFromName(_tmpFromName);
                        final int _tmpDuration;
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                        _result.setDuration(_tmpDuration);
                        final String _tmpFileName;
                        if (_cursor.isNull(_cursorIndexOfFileName)) {
                            _tmpFileName = null;
                        } else {
                            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                        }
                        _result.setFileName(_tmpFileName);
                        final long _tmpTimestamp;
                        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        _result.setTimestamp(_tmpTimestamp);
                        final int _tmpFolder;
                        _tmpFolder = _cursor.getInt(_cursorIndexOfFolder);
                        _result.setFolder(_tmpFolder);
                        final boolean _tmpSeen;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSeen);
                        _tmpSeen = _tmp != 0;
                        _result.setSeen(_tmpSeen);
                        final long _tmpLastSynced;
                        _tmpLastSynced = _cursor.getLong(_cursorIndexOfLastSynced);
                        _result.setDeletedAt(_tmpLastSynced);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public void markDeleted(long cutoff) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteOlderStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, cutoff);
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteOlderStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<Integer> getUnseenCount() {
        final String _sql = "SELECT COUNT(*) FROM voicemail WHERE folder = 0";
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 0);
        // The count is run again after each committed write to voicemail.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"voicemail"}, false, new Callable<Integer>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, query, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) returns one row even for an empty table, so the LiveData emits 0
                    // rather than null when folder 0 is empty.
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
        });
    }

    @Override
    public List<Voicemail> getByIds(List<Long> ids) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM voicemail WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // acquire takes the argument count so it can reuse a pooled query with enough bind slots;
        // for ids [4, 9] the SQL ends in IN (?,?) with 2 slots. The release in the finally block
        // returns the query to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0 + _inputSize);
        int _argIndex = 1;
        for (Long _item : ids) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        // Here the check runs after binding, but still before any database access.
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfFromExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "fromExtension");
            final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_name");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
            final int _cursorIndexOfSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "seen");
            final int _cursorIndexOfLastSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "last_synced");
            final List<Voicemail> _result = new ArrayList<Voicemail>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Voicemail _item_1;
                _item_1 = new Voicemail();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item_1.setId(_tmpId);
                final String _tmpFromExtension;
                if (_cursor.isNull(_cursorIndexOfFromExtension)) {
                    _tmpFromExtension = null;
                } else {
                    _tmpFromExtension = _cursor.getString(_cursorIndexOfFromExtension);
                }
                _item_1.setFromExtension(_tmpFromExtension);
                final String _tmpFromName;
                if (_cursor.isNull(_cursorIndexOfFromName)) {
                    _tmpFromName = null;
                } else {
                    _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                }
                _item_1.setFromName(_tmpFromName);
                final int _tmpDuration;
                _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                _item_1.setDuration(_tmpDuration);
                final String _tmpFileName;
                if (_cursor.isNull(_cursorIndexOfFileName)) {
                    _tmpFileName = null;
                } else {
                    _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
                }
                _item_1.setFileName(_tmpFileName);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item_1.setTimestamp(_tmpTimestamp);
                final int _tmpFolder;
                _tmpFolder = _cursor.getInt(_cursorIndexOfFolder);
                _item_1.setFolder(_tmpFolder);
                final boolean _tmpSeen;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfSeen);
                _tmpSeen = _tmp != 0;
                _item_1.setSeen(_tmpSeen);
                final long _tmpLastSynced;
                _tmpLastSynced = _cursor.getLong(_cursorIndexOfLastSynced);
                _item_1.setDeletedAt(_tmpLastSynced);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM voicemail WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
        int _argIndex = 1;
        for (Long _item : ids) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex ++;
        }
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the shared immutable empty list from Collections; any attempt to add to it throws
     * UnsupportedOperationException.
     */
    public static List<Class<?>> emptyList() {
        return Collections.emptyList();
    }
}
