/*
 * Binds each ContextMenuItem into the compact extension row, title as label and subtitle as
 * number, with a check indicator that follows the item's selected state.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.snetconnect.mobile6.R;

import java.util.List;

import app.contextmenu.ContextMenuItem;
import app.contextmenu.adapter.ContextMenuAdapterBase;

/**
 * An extension's numbers to pick from: label and number on each row, with the check mark of the
 * numbers already picked (the picker flips that mark itself on a tap).
 */
public class NumberListAdapter extends ContextMenuAdapterBase {

    private final LayoutInflater inflater;

    public NumberListAdapter(Context context, List<ContextMenuItem> items) {
        this.inflater = LayoutInflater.from(context);
        setItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its earlier state, so the indicator, its selection and the icon are
        // all set on every call.
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_extension_compact, parent, false);
        ContextMenuItem item = (ContextMenuItem) getItem(position);
        TextView label = row.findViewById(R.id.list_item_extension_name);
        TextView number = row.findViewById(R.id.list_item_extension_ext);
        View checked = row.findViewById(R.id.list_item_extension_checked_indicator);
        label.setText(item.getTitle());
        number.setText(item.getSubtitle());
        checked.setVisibility(View.VISIBLE);
        // The pick shows through the indicator's selected state, not its visibility; the indicator
        // stays visible on every row.
        checked.setSelected(item.isSelected());
        // The layout's contact icon is hidden on every row of this list.
        row.findViewById(R.id.list_item_extension_contact_icon).setVisibility(View.GONE);
        return row;
    }
}
