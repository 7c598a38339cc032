/*
 * Holds the menu items and answers the adapter's count, item and id queries from that list, so
 * subclasses only supply getView.
 */
package app.contextmenu.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import app.contextmenu.ContextMenuItem;

/**
 * The rows of a ContextMenuDialogFragment: a list adapter over its ContextMenuItems; subclasses
 * draw the rows.
 */
public abstract class ContextMenuAdapterBase extends BaseAdapter {

    protected List<ContextMenuItem> items = new ArrayList<>();

    public void setItems(List<ContextMenuItem> items) {
        // A null list becomes an empty one, so getCount and getItem never run on null.
        // notifyDataSetChanged then redraws the rows.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
