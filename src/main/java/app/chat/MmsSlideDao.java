/*
 * Reads and writes mms_slide rows, each a FileMessage belonging to a message id, through Room's
 * low-level API instead of annotated queries. The constructor prepares one insertion adapter and
 * several reusable shared statements. Every write asserts it is not inside a suspending
 * transaction, acquires its statement, binds arguments, runs inside beginTransaction,
 * setTransactionSuccessful and endTransaction, and releases the statement in finally. Reads
 * acquire a pooled RoomSQLiteQuery, map each cursor row into a FileMessage by column index, then
 * close the cursor and release the query in finally. The update statements move
 * file_transfer_status between the values 0, 1, 2 and 3.
 */
package app.chat;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MmsSlideDao extends ChatExtensionDao {
    /**
     * Every statement and query is bound to this database, and it owns the transaction each write
     * opens.
     */
    private final RoomDatabase database;
    /**
     * Reused for every insert; it compiles the INSERT OR REPLACE once and binds one FileMessage
     * per execution.
     */
    private final EntityInsertionAdapter<FileMessage> slideInsertionAdapter;
    /**
     * Each SharedSQLiteStatement below holds one compiled UPDATE or DELETE that acquire() hands
     * out and release() returns. An acquire made while the statement is already out gets a fresh
     * statement instead of sharing it.
     */
    private final SharedSQLiteStatement markTransferringStatement;
    private final SharedSQLiteStatement updateContentStatement;
    private final SharedSQLiteStatement markFailedStatement;
    private final SharedSQLiteStatement resetStatusStatement;
    private final SharedSQLiteStatement clearAllStatement;
    private final SharedSQLiteStatement markDeletedStatement;
    private final SharedSQLiteStatement updateFileInfoStatement;

    /**
     * Only builds the adapter and statement holders; each SQL string is compiled on its first
     * acquire.
     */
    public MmsSlideDao(RoomDatabase database) {
        this.database = database;
        slideInsertionAdapter = new EntityInsertionAdapter<FileMessage>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, FileMessage slide) {
                // Binds ten positional parameters from FileMessage's getters, one per ? in
                // createQuery, in the order written here.
                statement.bindLong(1, slide.getMessageId());
                statement.bindLong(2, slide.getType());
                // String parameters get bindNull when the getter returns null, because bindString
                // rejects null.
                if (slide.getContent() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, slide.getContent());
                }
                statement.bindLong(4, slide.getSize());
                statement.bindLong(5, slide.getStatus());
                if (slide.getLocalFilePath() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, slide.getLocalFilePath());
                }
                if (slide.getContentType() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, slide.getContentType());
                }
                if (slide.getFileName() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, slide.getFileName());
                }
                statement.bindLong(9, slide.getTimestamp());
                statement.bindLong(10, slide.getProgress());
            }

            /** An id of 0 is stored as NULL so the row receives a generated id. */
            @Override
            public String createQuery() {
                // With REPLACE, inserting a row whose id already exists deletes the old row and
                // inserts the new one instead of failing.
                return "INSERT OR REPLACE INTO `mms_slide` (`msg_id`,`type`,`content`,`file_transfer_status`,`is_deleted`,`local_file_path`,`content_type`,`file_name`,`file_size`,`id`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // The four status statements write fixed values: 1 from markTransferring, 2 from
        // updateContent and updateFileInfo, 3 from markFailed and 0 from resetStatus.
        markTransferringStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE mms_slide SET file_transfer_status = 1 WHERE id = ?";
            }
        };
        updateContentStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE mms_slide SET content = ?, file_transfer_status = 2 WHERE id = ?";
            }
        };
        markFailedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE mms_slide SET file_transfer_status = 3 WHERE id = ?";
            }
        };
        resetStatusStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE mms_slide SET file_transfer_status = 0 WHERE id = ?";
            }
        };
        // No WHERE clause, so deleteAll empties mms_slide for every message.
        clearAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM mms_slide";
            }
        };
        markDeletedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE mms_slide SET is_deleted = 1 WHERE id = ?";
            }
        };
        updateFileInfoStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE mms_slide SET file_transfer_status = 2, local_file_path = ?, content_type = ?, file_name = ?, file_size = ? WHERE id = ?";
            }
        };
    }

    /**
     * Always an immutable empty list; adding to it throws UnsupportedOperationException.
     */
    public static List<Class<?>> getRelatedEntities(){
        return Collections.emptyList();
    }

    @Override
    public int countByChat(int msgId) {
        // The 1 is the number of bound arguments, which Room uses to size the pooled query.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM mms_slide WHERE msg_id = ? AND type = 2", 1);
        query.bindLong(1, msgId);
        // Room's guard that throws while a suspending transaction is in progress, since this
        // blocking call would not join it.
        database.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory first, and null means there is no
        // cancellation signal.
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            // Closing the cursor and releasing the query run even if reading throws, returning the
            // query to Room's pool.
            cursor.close();
            query.release();
        }
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = clearAllStatement.acquire();
        // Runs the DELETE in its own transaction; if executeUpdateDelete throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back.
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Released after endTransaction so the statement goes back for reuse whether or not
            // the delete succeeded.
            clearAllStatement.release(statement);
        }
    }

    /** Retrieve file transfer information for a specific message (by msg_id) */
    @Override
    public List<FileMessage> getAllByType(int msgId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM mms_slide WHERE msg_id = ? AND type = 2", 1);
        query.bindLong(1, msgId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        List<FileMessage> result;
        try {
            // Column positions are looked up once by name before the loop; a missing column throws
            // IllegalArgumentException instead of reading a wrong index.
            int msgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msg_id");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int contentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer_status");
            int deletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted");
            int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "local_file_path");
            int contentTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_type");
            int fileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_name");
            int fileSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_size");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // getCount presizes the list so adding every row needs no regrowth.
            result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int rowMsgId = cursor.getInt(msgIdIndex);
                int type = cursor.getInt(typeIndex);
                // Nullable text columns are checked with isNull so a NULL column becomes a null
                // field.
                String content = cursor.isNull(contentIndex) ? null : cursor.getString(contentIndex);
                int status = cursor.getInt(statusIndex);
                // is_deleted is passed on as an int, so a slide flagged by markDeleted arrives
                // with 1.
                int deleted = cursor.getInt(deletedIndex);
                String localFilePath = cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex);
                String contentType = cursor.isNull(contentTypeIndex) ? null : cursor.getString(contentTypeIndex);
                String fileName = cursor.isNull(fileNameIndex) ? null : cursor.getString(fileNameIndex);
                long fileSize = cursor.getLong(fileSizeIndex);
                FileMessage slide = new FileMessage(rowMsgId, type, content, status, deleted, localFilePath, contentType, fileName, fileSize);
                slide.setProgress(cursor.getInt(idIndex));
                result.add(slide);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return result;
    }

    @Override
    public List<FileMessage> getAllByChatId(int msgId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM mms_slide WHERE msg_id = ?", 1);
        query.bindLong(1, msgId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        List<FileMessage> result;
        try {
            int msgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msg_id");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int contentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer_status");
            int deletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted");
            int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "local_file_path");
            int contentTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_type");
            int fileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_name");
            int fileSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_size");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int rowMsgId = cursor.getInt(msgIdIndex);
                int type = cursor.getInt(typeIndex);
                String content = cursor.isNull(contentIndex) ? null : cursor.getString(contentIndex);
                int status = cursor.getInt(statusIndex);
                int deleted = cursor.getInt(deletedIndex);
                String localFilePath = cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex);
                String contentType = cursor.isNull(contentTypeIndex) ? null : cursor.getString(contentTypeIndex);
                String fileName = cursor.isNull(fileNameIndex) ? null : cursor.getString(fileNameIndex);
                long fileSize = cursor.getLong(fileSizeIndex);
                FileMessage slide = new FileMessage(rowMsgId, type, content, status, deleted, localFilePath, contentType, fileName, fileSize);
                slide.setProgress(cursor.getInt(idIndex));
                result.add(slide);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return result;
    }

    /** Retrieve a single file transfer record by id */
    @Override
    public FileMessage getById(String id) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM mms_slide WHERE id = ?", 1);
        if (id == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, id);
        }
        database.assertNotSuspendingTransaction();
        // Stays null when no row matches, and is returned as null in that case.
        FileMessage slide = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int msgIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msg_id");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int contentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer_status");
            int deletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted");
            int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "local_file_path");
            int contentTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_type");
            int fileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_name");
            int fileSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_size");
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // Only the first row is read, since the query selects by id.
            if (cursor.moveToFirst()) {
                int msgId = cursor.getInt(msgIdIndex);
                int type = cursor.getInt(typeIndex);
                String content = cursor.isNull(contentIndex) ? null : cursor.getString(contentIndex);
                int status = cursor.getInt(statusIndex);
                int deleted = cursor.getInt(deletedIndex);
                String localFilePath = cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex);
                String contentType = cursor.isNull(contentTypeIndex) ? null : cursor.getString(contentTypeIndex);
                String fileName = cursor.isNull(fileNameIndex) ? null : cursor.getString(fileNameIndex);
                long fileSize = cursor.getLong(fileSizeIndex);
                slide = new FileMessage(msgId, type, content, status, deleted, localFilePath, contentType, fileName, fileSize);
                slide.setProgress(cursor.getInt(idIndex));
            }
        } finally {
            cursor.close();
            query.release();
        }
        return slide;
    }

    @Override
    public void insertSlide(FileMessage fileMessage) {
        // Wrapped in a transaction so the single insert either commits or rolls back on error.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            slideInsertionAdapter.insert(fileMessage);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(List<FileMessage> fileMessages) {
        // All rows go in one transaction, so if any insert throws, none commit. The returned ids
        // follow the input order, and an empty input gives an empty list.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        List<Long> ids;
        try {
            ids = slideInsertionAdapter.insertAndReturnIdsList(fileMessages);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ids;
    }

    @Override
    public void markDeleted(int id) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = markDeletedStatement.acquire();
        statement.bindLong(1, id);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            markDeletedStatement.release(statement);
        }
    }

    @Override
    public void updateFileInfo(int id, String localFilePath, String contentType, String fileName, long fileSize) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = updateFileInfoStatement.acquire();
        if (localFilePath == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, localFilePath);
        }
        if (contentType == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, contentType);
        }
        if (fileName == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, fileName);
        }
        statement.bindLong(4, fileSize);
        statement.bindLong(5, id);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateFileInfoStatement.release(statement);
        }
    }

    @Override
    public void markFailed(int id) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = markFailedStatement.acquire();
        statement.bindLong(1, id);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            markFailedStatement.release(statement);
        }
    }

    @Override
    public void updateContent(int id, String content) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = updateContentStatement.acquire();
        if (content == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, content);
        }
        statement.bindLong(2, id);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateContentStatement.release(statement);
        }
    }

    @Override
    public void markTransferring(int id) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = markTransferringStatement.acquire();
        statement.bindLong(1, id);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            markTransferringStatement.release(statement);
        }
    }

    /** Reset transfer status back to 0 */
    @Override
    public void resetStatus(int id) {
        // Unlike updateContent and updateFileInfo, this leaves content and the file columns
        // untouched.
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = resetStatusStatement.acquire();
        statement.bindLong(1, id);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            resetStatusStatement.release(statement);
        }
    }
}
