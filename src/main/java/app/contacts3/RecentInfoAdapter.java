/*
 * Lists the individual calls of one recents entry, one row per Recent, each with a direction icon,
 * a date and a line giving the direction and the duration. setItems stores the caller's list
 * itself rather than a copy and redraws every row, so later changes to that list show only after
 * another notify.
 */
package app.contacts3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

import app.chat.Recent;
import app.util.TimeFormatter;
import app.util.TimeFormatter2;

import java.util.ArrayList;
import java.util.List;

public class RecentInfoAdapter extends RecyclerView.Adapter<RecentInfoAdapter.RecentInfoViewHolder> {
    private List<Recent> items = new ArrayList<>();

    @Override
    public RecentInfoAdapter.RecentInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_recent_info, parent, false);
        return new RecentInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecentInfoAdapter.RecentInfoViewHolder holder, int position) {
        Recent item = items.get(position);
        // Null entries are skipped, so the recycled row keeps whatever it showed before.
        if (item != null) {
            holder.bind(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<Recent> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    class RecentInfoViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView dateView;
        private TextView durationView;

        public RecentInfoViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageview_list_item_recent_info);
            dateView = itemView.findViewById(R.id.textview_list_item_recent_info_date);
            durationView = itemView.findViewById(R.id.textview_list_item_recent_info_duration);
        }

        private void setIcon(Recent recent) {
            int resource = recent.getDirectionIcon();
            // A result of -1 sets no image, so the view keeps the icon it already had.
            if (resource != -1) {
                icon.setImageResource(resource);
            }
        }

        public void bind(Recent recent) {
            setIcon(recent);
            // Shows the day, the abbreviated month, then 24-hour hours and minutes.
            dateView.setText(TimeFormatter.format(recent.getDate(), "dd MMM, HH:mm"));
            durationView.setText(formatSubtitle(recent));
        }

        /**
         * Joins the direction text and the formatted duration with a comma and a space.
         */
        private String formatSubtitle(Recent recent) {
            return recent.getDirectionText(itemView.getContext()) +
                ", " +
                TimeFormatter2.format(recent.getDuration());
        }
    }
}
