/*
 * Holds both versions, so a bind with payloads can compare them field by field and update only
 * what differs.
 */
package util;

/**
 * The change payload of a list diff: the item as it was bound and as it is now.
 */
public class ItemChangePayload<T> {
    public final T oldItem;
    public final T newItem;

    public ItemChangePayload(T oldItem, T newItem) {
        this.oldItem = oldItem;
        this.newItem = newItem;
    }
}
