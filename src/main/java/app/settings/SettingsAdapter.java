/*
 * Backs a settings list view with SettingsItem rows. Each row shows the item's title, description
 * and icon in list_item_settings. A ViewHolder kept in the row's tag keeps recycled rows from
 * looking up their views again.
 */
package app.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.snetconnect.mobile6.R;

import model.SettingsItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<SettingsItem> items = new ArrayList<>();

    public SettingsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public SettingsItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Linear scan that returns the first item with the id, or null when none has it.
     */
    public SettingsItem findItemById(int id){
        for (SettingsItem item : items){
            if(item.getId() == id){
                return item;
            }
        }
        return null;
    }

    /**
     * Stores the caller's list itself rather than a copy and refreshes the view. Changes the
     * caller makes to that list later show up on the next refresh.
     */
    public void setItems(List<SettingsItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the item's own id, not its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is created only for a newly inflated row; recycled rows reuse the one stored in
        // their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_settings, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.title.setText(getItem(position).getTitle());
        holder.description.setText(getItem(position).getDescription());
        holder.icon.setImageResource(getItem(position).getIconRes());

        return convertView;
    }

    /**
     * Caches the three child views so binding a recycled row skips findViewById.
     */
    static class ViewHolder {
        public TextView title;
        public TextView description;
        public ImageView icon;

        public ViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.list_item_settings_title);
            this.description = (TextView) view.findViewById(R.id.list_item_settings_description);
            this.icon = (ImageView) view.findViewById(R.id.list_item_settings_icon);
        }
    }
}
