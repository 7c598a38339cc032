/*
 * Holds a drawer row's fixed id, label and icon resource. The badge count is the only value that
 * can change after construction, and it starts at 0. DrawerAdapter reads all of these when it
 * binds the row.
 */
package app.drawer.model;

/**
 * One row of the navigation drawer: the id of the screen it opens, its label and icon, and the
 * unread count shown next to it (0 shows none).
 */
public class DrawerItem {
    private final int id;
    private final String label;
    private final int iconResId;
    private int badgeCount;

    public DrawerItem(int id, String label, int iconResId) {
        this.id = id;
        this.label = label;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
