/*
 * One context-menu entry: a title, an optional subtitle, an icon resource, a selected flag and a
 * click callback. Entries are ordered by priority, which lets
 * ContextMenuDialogFragment.addItemSorted keep its list sorted.
 */
package app.contextmenu;

import android.view.View;

public class ContextMenuItem implements Comparable {

    private int id;
    /**
     * Constructors without a priority leave 1. Lower values sort earlier.
     */
    private int priority = 1;
    private String title;
    private String subtitle;
    private ClickListener clickListener;
    /**
     * -1 means no icon, and nothing in this class changes it.
     */
    private int iconRes = -1;
    private boolean selected = false;

    public ContextMenuItem(int id, int priority, String title) {
        this.id = id;
        this.priority = priority;
        this.title = title;
    }

    public ContextMenuItem(String title) {
        this.title = title;
    }

    public ContextMenuItem(String title, ClickListener clickListener) {
        this.title = title;
        this.clickListener = clickListener;
    }

    public ContextMenuItem(String title, String subtitle, ClickListener clickListener) {
        this.title = title;
        this.subtitle = subtitle;
        this.clickListener = clickListener;
    }

    /**
     * Ordering uses priority alone, so equal priorities compare as 0 whatever the titles. Any
     * non-ContextMenuItem also compares as 0.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof ContextMenuItem) {
            ContextMenuItem other = (ContextMenuItem) o;
            return Integer.compare(this.getPriority(), other.getPriority());
        } else {
            return 0;
        }
    }

    public String getSubtitle() {
        return this.subtitle;

    }


    //Getters
    public int getPriority() {
        return this.priority;
    }

    public int getId() {
        return this.id;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Does nothing when no listener is set.
     */
    public void performClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }

    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;

    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;

    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    //Setters
    public void setTitle(String title) {
        this.title = title;
    }

    public static interface ClickListener {
        void onClick(View view);
    }
}
