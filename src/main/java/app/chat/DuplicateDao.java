/*
 * Storage contract for duplicate groups, looked up either by message id or by message uid.
 */
package app.chat;

public abstract class DuplicateDao {
    public abstract void clear();

    public abstract long[] findMessageIds(long messageId);

    public abstract long[] findIdsByUid(String uid);

    public abstract void insert(Duplicate duplicate);

    public abstract void deleteByMessageId(long messageId);
}
