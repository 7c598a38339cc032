/*
 * Fills a list of ContextMenuItems into the platform two-line row, title above and subtitle below;
 * the constructor stores the items through setItems of the base adapter, and getView reads them
 * back by position.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contextmenu.ContextMenuItem;
import app.contextmenu.adapter.ContextMenuAdapterBase;

import java.util.List;

/**
 * The call options sheet: one row per item with its title and, under it, its subtitle.
 */
public class ActionListAdapter extends ContextMenuAdapterBase {

    private final LayoutInflater inflater;

    public ActionListAdapter(Context context, List<ContextMenuItem> items) {
        this.inflater = LayoutInflater.from(context);
        setItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused untouched, so every text and visibility below must be set again
        // on each call.
        View row = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ContextMenuItem item = (ContextMenuItem) getItem(position);
        TextView title = row.findViewById(android.R.id.text1);
        TextView subtitle = row.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        subtitle.setText(item.getSubtitle());
        // A null or empty subtitle collapses the second line; any other value sets VISIBLE again,
        // which a recycled row needs.
        subtitle.setVisibility(item.getSubtitle() == null || item.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
        return row;
    }
}
