/*
 * Builds and binds a settings row that pairs a title with a SwitchCompat. createViewHolder
 * assembles the row in code and wraps it in a SwitchViewHolder, and bind copies the SwitchItem's
 * title, enabled and pinned state onto it whenever the RecyclerView shows the row. Clicks never
 * reach the switch itself; the whole row forwards them to ChatInfoAdapter.ItemClickListener with
 * the item and its position.
 */
package app.chatinfo;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binds SwitchItem rows, view type 2: the item's title with a switch showing its enabled state
 * (the chat's mute setting). A tap on the row goes to the listener, which toggles the setting and
 * rebinds the row. In an inactive group (pinned false) the row is disabled.
 */
public class SwitchRenderer extends ViewRenderer<SwitchItem, SwitchRenderer.SwitchViewHolder> {
    @Override
    public void bind(final ChatInfoItem item, SwitchViewHolder viewHolder, final int position, final ChatInfoAdapter.ItemClickListener listener) {
        // The cast assumes the item is a SwitchItem; any other ChatInfoItem throws
        // ClassCastException here.
        SwitchItem switchItem = (SwitchItem) item;
        viewHolder.title.setText(switchItem.getTitle());
        viewHolder.toggle.setChecked(switchItem.isEnabled());
        // Row, title and switch are enabled or disabled together, so the whole row draws disabled
        // when isPinned() is false.
        viewHolder.layout.setEnabled(switchItem.isPinned());
        viewHolder.title.setEnabled(switchItem.isPinned());
        viewHolder.toggle.setEnabled(switchItem.isPinned());

        if (listener != null && switchItem.isPinned()) {
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        } else {
            // Clearing matters because holders are recycled: a holder last bound to a pinned row
            // would otherwise keep forwarding taps for a row that is now disabled.
            viewHolder.layout.setOnClickListener(null);
        }
    }

    @Override
    public SwitchViewHolder createViewHolder(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp turned into pixels for this screen, e.g. 32 px at a density of 2.0, used on all
        // four sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(parent.getContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Width 0 with weight 1 lets the title take all the space the switch leaves, which pushes
        // the switch to the right end.
        layout.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        SwitchCompat toggle = new SwitchCompat(parent.getContext());
        // The row takes the tap; the switch only shows the state.
        toggle.setClickable(false);
        toggle.setFocusable(false);
        layout.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new SwitchViewHolder(layout, title, toggle);
    }

    @Override
    public int getViewType() {
        return 2;
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        TextView title;
        SwitchCompat toggle;

        public SwitchViewHolder(LinearLayout layout, TextView title, SwitchCompat toggle) {
            super(layout);
            this.layout = layout;
            this.title = title;
            this.toggle = toggle;
        }
    }
}
