package app.chat;

import java.util.List;

/**
 * Data access for FileMessage rows grouped by an integer key. Subclasses supply every query.
 */
public abstract class ChatExtensionDao {

    public abstract int countByKey(int key);

    public abstract void deleteAll();

    public abstract List<FileMessage> getByKey(int key);

    public abstract List<FileMessage> getLatestByKey(int key);

    public abstract FileMessage getById(String id);

    public abstract void update(FileMessage extension);

    public abstract List<Long> insertAll(List<FileMessage> extensions);

    public abstract void deleteByKey(int key);

    public abstract void updateDetails(int key, String first, String second, String third, long timestamp);

    public abstract void clearByKey(int key);

    public abstract void updateValue(int key, String value);

    public abstract void resetByKey(int key);

    public abstract void refreshByKey(int key);
}
