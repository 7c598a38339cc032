/*
 * Holds the bottom-tab list, the drawer list and the name of the screen in front. Getters replace
 * a missing list with an empty one, and setters swap in a fresh copy of the caller's list. A
 * reader that holds or iterates a list keeps the snapshot it got, even if a setter replaces the
 * list meanwhile.
 */
package navigation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's navigation layout, kept as JSON under the NAV_SETTINGS preference: the primary items
 * are the bottom tabs (at most 5 are shown), the secondary items go to the drawer. current names
 * the screen now on top (not stored). The service changes the lists from its threads while screens read them, so
 * they are copy-on-write.
 */
public class NavSettings {
    private CopyOnWriteArrayList<NavItem> primaryItems = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<NavItem> secondaryItems = new CopyOnWriteArrayList<>();
    /**
     * getCurrent turns a null here into an empty string, so readers never see null.
     */
    private transient String current = "";

    public List<NavItem> getPrimaryItems() {
        if (primaryItems == null) primaryItems = new CopyOnWriteArrayList<>();
        return primaryItems;
    }

    public void setPrimaryItems(List<NavItem> items) {
        primaryItems = new CopyOnWriteArrayList<>(items);
    }

    public List<NavItem> getSecondaryItems() {
        if (secondaryItems == null) secondaryItems = new CopyOnWriteArrayList<>();
        return secondaryItems;
    }

    public void setSecondaryItems(List<NavItem> items) {
        secondaryItems = new CopyOnWriteArrayList<>(items);
    }

    public String getCurrent() {
        return current == null ? "" : current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }
}
