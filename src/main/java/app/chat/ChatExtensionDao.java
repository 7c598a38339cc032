/*
 * Declares an abstract store for FileMessage records: a count and lookups by an integer key, a
 * lookup by String id, single and bulk inserts, a delete-all, and per-row updates of status,
 * content and file details; every behaviour comes from a subclass.
 */
package app.chat;

import java.util.List;

/**
 * Data access for FileMessage rows grouped by an integer key. Subclasses supply every query.
 */
public abstract class ChatExtensionDao {

    public abstract int countByChat(int msgId);

    public abstract void deleteAll();

    public abstract List<FileMessage> getAllByType(int msgId);

    public abstract List<FileMessage> getAllByChatId(int msgId);

    public abstract FileMessage getById(String id);

    public abstract void insertSlide(FileMessage fileMessage);

    /**
     * Returns a List of Long values for the given list; how they map to the inserted rows is set
     * by the subclass.
     */
    public abstract List<Long> insertAll(List<FileMessage> fileMessages);

    public abstract void markDeleted(int id);

    /**
     * Writes four file-detail values together for the row with this int id, while getById looks
     * rows up by a String id.
     */
    public abstract void updateFileInfo(int id, String localFilePath, String contentType, String fileName, long fileSize);

    public abstract void markFailed(int id);

    public abstract void updateContent(int id, String content);

    public abstract void markTransferring(int id);

    public abstract void resetStatus(int id);
}
