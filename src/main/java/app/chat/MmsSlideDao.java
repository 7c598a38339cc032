package app.chat;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO for the mms_slide table. Reads look up columns by name, so the column order of SELECT * does
 * not matter. Writes bind parameters by 1-based position, so each position must match its SQL
 * text.
 */
public final class MmsSlideDao extends ChatExtensionDao {
    private final RoomDatabase database;
    private final f5.h_2<FileMessage> slideInsertionAdapter;
    private final f5.m_2 markTransferringStatement;
    private final f5.m_2 updateContentStatement;
    private final f5.m_2 markFailedStatement;
    private final f5.m_2 resetStatusStatement;
    private final f5.m_2 clearAllStatement;
    private final f5.m_2 markDeletedStatement;
    private final f5.m_2 updateFileInfoStatement;

    public MmsSlideDao(RoomDatabase database) {
        this.database = database;
        // Bind positions 1 to 10 must follow the column list in the INSERT text in d(). Reordering
        // only one side shifts values into the wrong columns.
        slideInsertionAdapter = new f5.h_2<FileMessage>(database) {
            @Override
            public void g(j5.k_2 statement, FileMessage slide) {
                statement.O(1, slide.getMsgId());
                statement.O(2, slide.getType());
                // A null string gets an explicit NULL bind instead of a string bind. Columns 6 to
                // 8 use the same pattern.
                if (slide.getContent() == null) {
                    statement.r0(3);
                } else {
                    statement.r(3, slide.getContent());
                }
                statement.O(4, slide.getFileTransferStatus());
                statement.O(5, slide.getIsDeleted());
                if (slide.getLocalFilePath() == null) {
                    statement.r0(6);
                } else {
                    statement.r(6, slide.getLocalFilePath());
                }
                if (slide.getContentType() == null) {
                    statement.r0(7);
                } else {
                    statement.r(7, slide.getContentType());
                }
                if (slide.getFileName() == null) {
                    statement.r0(8);
                } else {
                    statement.r(8, slide.getFileName());
                }
                statement.O(9, slide.getFileSize());
                // id is bound last to line up with nullif(?, 0) at the end of the VALUES list.
                statement.O(10, slide.getId());
            }

            /** An id of 0 is stored as NULL so the row receives a generated id. */
            @Override
            public String d() {
                // OR REPLACE overwrites an existing row with the same id in full rather than
                // merging it. Every column therefore comes from the object passed in.
                return "INSERT OR REPLACE INTO `mms_slide` (`msg_id`,`type`,`content`,`file_transfer_status`,`is_deleted`,`local_file_path`,`content_type`,`file_name`,`file_size`,`id`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }
        };
        // This DAO writes these status values: 0 from resetStatus, 1 from markTransferring, 2 from
        // updateContent and updateFileInfo, 3 from markFailed. Anything reading
        // file_transfer_status must use the same numbers.
        markTransferringStatement = new f5.m_2(database) {
            @Override
            public String d() {
                return "UPDATE mms_slide SET file_transfer_status = 1 WHERE id = ?";
            }
        };
        updateContentStatement = new f5.m_2(database) {
            @Override
            public String d() {
                // Writing content and setting status 2 happen in one statement, so a row never has
                // one change without the other.
                return "UPDATE mms_slide SET content = ?, file_transfer_status = 2 WHERE id = ?";
            }
        };
        markFailedStatement = new f5.m_2(database) {
            @Override
            public String d() {
                return "UPDATE mms_slide SET file_transfer_status = 3 WHERE id = ?";
            }
        };
        resetStatusStatement = new f5.m_2(database) {
            @Override
            public String d() {
                return "UPDATE mms_slide SET file_transfer_status = 0 WHERE id = ?";
            }
        };
        clearAllStatement = new f5.m_2(database) {
            @Override
            public String d() {
                return "DELETE FROM mms_slide";
            }
        };
        markDeletedStatement = new f5.m_2(database) {
            @Override
            public String d() {
                return "UPDATE mms_slide SET is_deleted = 1 WHERE id = ?";
            }
        };
        updateFileInfoStatement = new f5.m_2(database) {
            @Override
            public String d() {
                // Parameters go in the order path, content type, file name, size, id.
                // updateFileInfo binds them in exactly this order.
                return "UPDATE mms_slide SET file_transfer_status = 2, local_file_path = ?, content_type = ?, file_name = ?, file_size = ? WHERE id = ?";
            }
        };
    }

    public static List<Class<?>> getRelatedEntities(){
        return Collections.emptyList();
    }

    @Override
    public int countByChat(int msgId) {
        // Counts only rows with type 2 for the given msg_id. Other types are excluded.
        f5.l_2 query = f5.l_2.l("SELECT COUNT(*) FROM mms_slide WHERE msg_id = ? AND type = 2", 1);
        query.O(1, msgId);
        database.d();
        Cursor cursor = i5.c_2.c(database, query, false, null);
        try {
            // Returns 0 when the cursor yields no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            query.I();
        }
    }

    @Override
    public void clearAll() {
        database.d();
        j5.k_2 statement = clearAllStatement.a();
        database.e();
        try {
            statement.v();
            database.E();
        } finally {
            // This finally block runs on both success and exception. The statement is always
            // passed back to its holder, even when the update throws.
            database.i();
            clearAllStatement.f(statement);
        }
    }

    /** Retrieve file transfer information for a specific message (by msg_id) */
    @Override
    public List<FileMessage> getAllByType(int msgId) {
        // Same type 2 restriction as countByChat. getAllByChatId returns every type.
        f5.l_2 query = f5.l_2.l("SELECT * FROM mms_slide WHERE msg_id = ? AND type = 2", 1);
        query.O(1, msgId);
        database.d();
        Cursor cursor = i5.c_2.c(database, query, false, null);
        List<FileMessage> result;
        try {
            int msgIdIndex = i5.b_2.e(cursor, "msg_id");
            int typeIndex = i5.b_2.e(cursor, "type");
            int contentIndex = i5.b_2.e(cursor, "content");
            int statusIndex = i5.b_2.e(cursor, "file_transfer_status");
            int deletedIndex = i5.b_2.e(cursor, "is_deleted");
            int localPathIndex = i5.b_2.e(cursor, "local_file_path");
            int contentTypeIndex = i5.b_2.e(cursor, "content_type");
            int fileNameIndex = i5.b_2.e(cursor, "file_name");
            int fileSizeIndex = i5.b_2.e(cursor, "file_size");
            int idIndex = i5.b_2.e(cursor, "id");
            // When nothing matches, the result is an empty list, never null.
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
                // The constructor takes no id, so the id is set afterwards from the row.
                slide.setId(cursor.getInt(idIndex));
                result.add(slide);
            }
        } finally {
            cursor.close();
            query.I();
        }
        return result;
    }

    @Override
    public List<FileMessage> getAllByChatId(int msgId) {
        // Unlike getAllByType, this has no type filter.
        f5.l_2 query = f5.l_2.l("SELECT * FROM mms_slide WHERE msg_id = ?", 1);
        query.O(1, msgId);
        database.d();
        Cursor cursor = i5.c_2.c(database, query, false, null);
        List<FileMessage> result;
        try {
            int msgIdIndex = i5.b_2.e(cursor, "msg_id");
            int typeIndex = i5.b_2.e(cursor, "type");
            int contentIndex = i5.b_2.e(cursor, "content");
            int statusIndex = i5.b_2.e(cursor, "file_transfer_status");
            int deletedIndex = i5.b_2.e(cursor, "is_deleted");
            int localPathIndex = i5.b_2.e(cursor, "local_file_path");
            int contentTypeIndex = i5.b_2.e(cursor, "content_type");
            int fileNameIndex = i5.b_2.e(cursor, "file_name");
            int fileSizeIndex = i5.b_2.e(cursor, "file_size");
            int idIndex = i5.b_2.e(cursor, "id");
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
                slide.setId(cursor.getInt(idIndex));
                result.add(slide);
            }
        } finally {
            cursor.close();
            query.I();
        }
        return result;
    }

    /** Retrieve a single file transfer record by id */
    @Override
    public FileMessage getById(String id) {
        f5.l_2 query = f5.l_2.l("SELECT * FROM mms_slide WHERE id = ?", 1);
        // A null id is bound as NULL. In SQL "id = NULL" is never true, so that lookup finds no
        // row and the method returns null.
        if (id == null) {
            query.r0(1);
        } else {
            query.r(1, id);
        }
        database.d();
        // Stays null when no row matches. Only the first row is read.
        FileMessage slide = null;
        Cursor cursor = i5.c_2.c(database, query, false, null);
        try {
            int msgIdIndex = i5.b_2.e(cursor, "msg_id");
            int typeIndex = i5.b_2.e(cursor, "type");
            int contentIndex = i5.b_2.e(cursor, "content");
            int statusIndex = i5.b_2.e(cursor, "file_transfer_status");
            int deletedIndex = i5.b_2.e(cursor, "is_deleted");
            int localPathIndex = i5.b_2.e(cursor, "local_file_path");
            int contentTypeIndex = i5.b_2.e(cursor, "content_type");
            int fileNameIndex = i5.b_2.e(cursor, "file_name");
            int fileSizeIndex = i5.b_2.e(cursor, "file_size");
            int idIndex = i5.b_2.e(cursor, "id");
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
                slide.setId(cursor.getInt(idIndex));
            }
        } finally {
            cursor.close();
            query.I();
        }
        return slide;
    }

    @Override
    public void insertSlide(FileMessage fileMessage) {
        database.d();
        database.e();
        try {
            slideInsertionAdapter.i(fileMessage);
            database.E();
        } finally {
            database.i();
        }
    }

    @Override
    public List<Long> insertAll(List<FileMessage> fileMessages) {
        database.d();
        database.e();
        List<Long> ids;
        try {
            ids = slideInsertionAdapter.k(fileMessages);
            database.E();
        } finally {
            database.i();
        }
        return ids;
    }

    @Override
    public void markDeleted(int id) {
        database.d();
        j5.k_2 statement = markDeletedStatement.a();
        statement.O(1, id);
        database.e();
        try {
            statement.v();
            database.E();
        } finally {
            database.i();
            markDeletedStatement.f(statement);
        }
    }

    /**
     * A null path, content type or file name is stored as NULL. The statement also sets status 2.
     */
    @Override
    public void updateFileInfo(int id, String localFilePath, String contentType, String fileName, long fileSize) {
        database.d();
        j5.k_2 statement = updateFileInfoStatement.a();
        if (localFilePath == null) {
            statement.r0(1);
        } else {
            statement.r(1, localFilePath);
        }
        if (contentType == null) {
            statement.r0(2);
        } else {
            statement.r(2, contentType);
        }
        if (fileName == null) {
            statement.r0(3);
        } else {
            statement.r(3, fileName);
        }
        // fileSize is bound as a long, so sizes above the int range are kept.
        statement.O(4, fileSize);
        statement.O(5, id);
        database.e();
        try {
            statement.v();
            database.E();
        } finally {
            database.i();
            updateFileInfoStatement.f(statement);
        }
    }

    @Override
    public void markFailed(int id) {
        database.d();
        j5.k_2 statement = markFailedStatement.a();
        statement.O(1, id);
        database.e();
        try {
            statement.v();
            database.E();
        } finally {
            database.i();
            markFailedStatement.f(statement);
        }
    }

    @Override
    public void updateContent(int id, String content) {
        database.d();
        j5.k_2 statement = updateContentStatement.a();
        if (content == null) {
            statement.r0(1);
        } else {
            statement.r(1, content);
        }
        statement.O(2, id);
        database.e();
        try {
            statement.v();
            database.E();
        } finally {
            database.i();
            updateContentStatement.f(statement);
        }
    }

    @Override
    public void markTransferring(int id) {
        database.d();
        j5.k_2 statement = markTransferringStatement.a();
        statement.O(1, id);
        database.e();
        try {
            statement.v();
            database.E();
        } finally {
            database.i();
            markTransferringStatement.f(statement);
        }
    }

    /** Reset transfer status back to 0 */
    @Override
    public void resetStatus(int id) {
        database.d();
        j5.k_2 statement = resetStatusStatement.a();
        statement.O(1, id);
        database.e();
        try {
            statement.v();
            database.E();
        } finally {
            database.i();
            resetStatusStatement.f(statement);
        }
    }
}
