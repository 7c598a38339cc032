/*
 * Binds CallItem rows into list_item_active_call views and forwards each row's tap, hold and
 * hangup clicks to a CallActionListener as call ids. setCalls replaces the whole list, and
 * removeCall removes one row with a targeted notification. The status-label colours are looked up
 * once, in the constructor.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

import app.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class CallListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so getItemCount is 0 before setCalls. After setCalls this field holds the
     * caller's own list, so removeCall also removes from that list.
     */
    private List<CallItem> items = new ArrayList<>();

    private LayoutInflater inflater;

    private CallActionListener listener;

    private int holdColor;
    private int activeColor;

    public CallListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Green marks an active call and red a held one. Both are resolved once here rather than
        // on every bind.
        activeColor = context.getResources().getColor(R.color.green_500);
        holdColor = context.getResources().getColor(R.color.red_500);
    }

    /**
     * Scans the whole list and keeps the last index whose id matches. If nothing matches, the list
     * is unchanged. Example: ids [4, 7, 9] and callId 7 give tmpPos 1, leaving [4, 9].
     * RecyclerView is then told about that single removal.
     */
    public void removeCall(int callId) {
        int tmpPos = -1;

        for (int i = 0; i < items.size(); i++) {
            CallItem ci = items.get(i);
            if (ci.getCallId() == callId) {
                tmpPos = i;
            }
        }

        if (tmpPos > -1) {
            items.remove(tmpPos);
            notifyItemRemoved(tmpPos);
        }
    }

    public void setCalls(List<CallItem> calls) {
        this.items = calls;
        // A full refresh, because the new list may differ from the old one anywhere.
        notifyDataSetChanged();
    }

    public void setListener(CallActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CallViewHolder callViewHolder = (CallViewHolder) holder;
        final CallItem callItem = items.get(position);

        callViewHolder.nameText.setText(callItem.getName());
        callViewHolder.numberText.setText(callItem.getNumber());

        // getName must be non-null here. The number line is hidden when it would repeat the name,
        // e.g. a caller known only by number.
        if (callItem.getName().equals(callItem.getNumber())) {
            callViewHolder.numberText.setVisibility(View.GONE);
        } else {
            callViewHolder.numberText.setVisibility(View.VISIBLE);
        }

        // The status label is visible only for held calls. The active text and colour are still
        // applied while the label is hidden.
        if (callItem.isOnHold()) {
            callViewHolder.statusText.setVisibility(View.VISIBLE);
            callViewHolder.statusText.setText(R.string.on_hold);
            callViewHolder.statusText.setTextColor(holdColor);
        }
        else {
            callViewHolder.statusText.setVisibility(View.GONE);
            callViewHolder.statusText.setText(R.string.active);
            callViewHolder.statusText.setTextColor(activeColor);
        }

        // An Integer avatar is treated as a resource id. Any other value goes to ImageLoader, with
        // the profile drawable as placeholder and a circle crop.
        if (callItem.getAvatar() instanceof Integer) {
            callViewHolder.avatarView.setImageResource((int) callItem.getAvatar());
        } else {
            ImageLoader.with(callViewHolder.avatarView)
                    .load(callItem.getAvatar())
                    .placeholder(R.drawable.ic_profile)
                    .transform(new CircleCrop())
                    .into(callViewHolder.avatarView);
        }

        // Each handler captures the position and callItem from this bind. The range check compares
        // that position with the list size at click time, and the id sent comes from the captured
        // item.
        callViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position > -1 && position < items.size()) {
                    if (listener != null && callItem != null) {
                        listener.onCallClicked(callItem.getCallId());
                    }
                }
            }
        });

        callViewHolder.holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position > -1 && position < items.size()) {
                    if (listener != null && callItem != null) {
                        // Sends the opposite of the row's current hold state as willHold.
                        listener.onHoldToggled(callItem.getCallId(), !callItem.isOnHold());
                    }
                }
            }
        });

        callViewHolder.hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position > -1 && position < items.size()) {
                    if (listener != null && callItem != null) {
                        listener.onCallHangup(callItem.getCallId());
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to parent here, because RecyclerView attaches the row itself.
        return new CallViewHolder(inflater.inflate(R.layout.list_item_active_call, parent, false));
    }

    /**
     * Looks up the row's child views once per holder, so binding does no findViewById calls.
     */
    public static class CallViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView numberText;
        TextView statusText;
        ImageView holdButton;
        View hangupButton;
        ImageView avatarView;

        public CallViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.list_item_active_call_name);
            numberText = itemView.findViewById(R.id.list_item_active_call_number);
            statusText = itemView.findViewById(R.id.list_item_active_call_status);
            hangupButton = itemView.findViewById(R.id.list_item_active_call_hangup);
            holdButton = itemView.findViewById(R.id.list_item_active_call_hold);
            avatarView = itemView.findViewById(R.id.list_item_active_call_avatar);
        }
    }

    /**
     * Implemented by ActiveCallsDialogFragment. Every callback receives the row's call id.
     */
    public interface CallActionListener {

        void onHoldToggled(int callId, boolean willHold);

        void onCallClicked(int callId);

        void onCallHangup(int callId);

    }

}
