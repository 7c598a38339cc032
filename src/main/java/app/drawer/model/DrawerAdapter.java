/*
 * Builds each drawer row in code as a horizontal LinearLayout. The row holds a label TextView,
 * which carries the item's icon as its left drawable, followed by a badge TextView. A new row gets
 * a RowHolder as its tag, and a recycled row is bound again through that holder, so its views are
 * created only once. Row ids come from DrawerItem.getId, and dp sizes become pixels through the
 * screen density.
 */
package app.drawer.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the navigation drawer's ListView: icon and label, and the badge count at the end when
 * it is above 0. The list is the caller's; notifyDataSetChanged shows its changes.
 */
public class DrawerAdapter extends BaseAdapter {
    private final Context context;
    private final List<DrawerItem> items;

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(16);
            // Example: at density 2.625, 16 dp rounds to 42 px, and 12 dp (31.5) rounds up to 32
            // px.
            row.setPadding(padding, dp(12), padding, dp(12));
            TextView label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setCompoundDrawablePadding(dp(24));
            // Width 0 with weight 1 lets the label take all the space the badge does not use,
            // which pushes the badge to the row's end.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView badge = new TextView(context);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new RowHolder(label, badge);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        DrawerItem item = getItem(position);
        holder.label.setText(item.getLabel());
        // Zero in the other three slots leaves no top, right or bottom drawable.
        holder.label.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        // Both branches set visibility because a recycled row may still show a badge from its
        // previous item. A count of 0 or below hides the badge.
        if (item.getBadgeCount() > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(String.valueOf(item.getBadgeCount()));
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        return convertView;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static final class RowHolder {
        final TextView label;
        final TextView badge;

        RowHolder(TextView label, TextView badge) {
            this.label = label;
            this.badge = badge;
        }
    }
}
