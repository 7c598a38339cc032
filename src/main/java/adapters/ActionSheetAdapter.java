/*
 * Shows ContextMenuItems as single-choice rows, each built or reused in getView and given the
 * item's title and check state.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import app.contextmenu.ContextMenuItem;
import app.contextmenu.adapter.ContextMenuAdapterBase;

/**
 * The switch-device sheet: one choice row per item, checked when the item is selected.
 */
public class ActionSheetAdapter extends ContextMenuAdapterBase {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        ContextMenuItem item = (ContextMenuItem) getItem(position);
        // The platform single-choice row's root view is itself a CheckedTextView, so the row is
        // cast instead of searched.
        CheckedTextView text = (CheckedTextView) row;
        text.setText(item.getTitle());
        text.setChecked(item.isSelected());
        return row;
    }
}
