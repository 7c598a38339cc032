/*
 * Draws each context menu item in the platform's two-line list row, and reuses a recycled row when
 * the list offers one. Items come in through the base class's setItems at construction, and
 * getItem is cast back to ContextMenuItem for binding.
 */
package app.contextmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.contextmenu.ContextMenuItem;

/**
 * The default rows of a context menu: the item's title, with its subtitle under it when it has
 * one.
 */
public class ContextMenuAdapter extends ContextMenuAdapterBase {

    private final LayoutInflater inflater;

    public ContextMenuAdapter(Context context, List<ContextMenuItem> items) {
        this.inflater = LayoutInflater.from(context);
        setItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ContextMenuItem item = (ContextMenuItem) getItem(position);
        TextView title = row.findViewById(android.R.id.text1);
        TextView subtitle = row.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        boolean noSubtitle = item.getSubtitle() == null || item.getSubtitle().isEmpty();
        subtitle.setText(item.getSubtitle());
        // Visibility is set on every bind because a recycled row may still hold a previous item's
        // state. A null or empty subtitle hides the second line, so the title stands alone.
        subtitle.setVisibility(noSubtitle ? View.GONE : View.VISIBLE);
        return row;
    }
}
