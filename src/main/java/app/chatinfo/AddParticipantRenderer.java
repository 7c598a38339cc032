/*
 * Builds and binds the add-participant row in the chat info list. ChatInfoAdapter picks this
 * renderer by view type 5 and calls createViewHolder to inflate the row layout. It then calls bind
 * on each display, which attaches the click handler. The row carries no data of its own, so a
 * click only reports the item and its position to the listener.
 */
package app.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

public class AddParticipantRenderer extends ViewRenderer<AddParticipantItem,AddParticipantRenderer.AddParticipantViewHolder> {
    @Override
    public void bind(final ChatInfoItem item, AddParticipantViewHolder viewHolder, final int position, final ChatInfoAdapter.ItemClickListener listener) {
        // With a null listener no click handler is set, so tapping the row does nothing.
        if (listener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    @Override
    public AddParticipantViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_info_add_participant, parent, false);

        return new AddParticipantViewHolder(view);
    }

    @Override
    public int getViewType() {
        // Must equal AddParticipantItem.getItemType so the adapter pairs item and renderer.
        return 5;
    }

    public class AddParticipantViewHolder extends RecyclerView.ViewHolder {
        public AddParticipantViewHolder(View view) {
            super(view);

            LinearLayout linearLayout = (LinearLayout) view;
        }
    }
}
