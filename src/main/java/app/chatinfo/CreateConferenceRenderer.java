/*
 * Builds and binds the create-conference row, view type 9, for ChatInfoAdapter. createViewHolder
 * inflates the row layout, and the holder keeps the inner LinearLayout found by id. bind attaches
 * the click handler to that layout, and the handler reports the item and its position to the
 * adapter's listener.
 */
package app.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

public class CreateConferenceRenderer extends ViewRenderer<CreateConferenceItem, CreateConferenceRenderer.CreateConferenceViewHolder> {
    @Override
    public void bind(final ChatInfoItem item, CreateConferenceViewHolder viewHolder, final int position, final ChatInfoAdapter.ItemClickListener listener) {

        // No listener means no click handler, so the row stays inert.
        if (listener != null) {
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    @Override
    public CreateConferenceViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_info_create_conf, parent, false);

        return new CreateConferenceViewHolder(view);
    }

    @Override
    public int getViewType() {
        // Must match CreateConferenceItem.getItemType.
        return 9;
    }

    public class CreateConferenceViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;

        public CreateConferenceViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.layout_chat_info_conf);
        }

    }
}
