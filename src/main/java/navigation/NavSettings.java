package navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's navigation layout, kept as JSON under the NAV_SETTINGS preference: the primary items
 * are the bottom tabs (at most 5 are shown), the secondary items go to the drawer. current names
 * the screen now on top (not stored).
 */
public class NavSettings {
    private List<NavItem> primaryItems = new ArrayList<>();
    private List<NavItem> secondaryItems = new ArrayList<>();
    private transient String current = "";

    public List<NavItem> getPrimaryItems() {
        if (primaryItems == null) primaryItems = new ArrayList<>();
        return primaryItems;
    }

    public void setPrimaryItems(List<NavItem> items) {
        primaryItems = new ArrayList<>(items);
    }

    public List<NavItem> getSecondaryItems() {
        if (secondaryItems == null) secondaryItems = new ArrayList<>();
        return secondaryItems;
    }

    public void setSecondaryItems(List<NavItem> items) {
        secondaryItems = new ArrayList<>(items);
    }

    public String getCurrent() {
        return current == null ? "" : current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }
}
