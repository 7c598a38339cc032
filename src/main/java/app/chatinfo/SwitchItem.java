/*
 * Data for a toggle row with item type 2, holding a title, an on/off state that setEnabled can
 * flip, and a pinned flag fixed at construction.
 */
package app.chatinfo;

public class SwitchItem implements ChatInfoItem {

    private String title;
    private boolean enabled;
    private boolean pinned;

    public SwitchItem(String title, boolean enabled, boolean pinned) {
        this.title = title;
        this.enabled = enabled;
        this.pinned = pinned;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getItemType() {
        return 2;
    }
}
