/*
 * Renders a chat participant row, view type 4, from a MemberItem as an avatar view plus a name.
 * createViewHolder inflates the participant layout, and the holder caches the layout, avatar and
 * name views. bind fills those views and wires a click handler on the layout that reports the item
 * and its position to the listener.
 */
package app.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

public class ParticipantRenderer extends ViewRenderer<MemberItem, ParticipantRenderer.ParticipantViewHolder> {
    @Override
    public void bind(final ChatInfoItem item, ParticipantViewHolder viewHolder, final int position, final ChatInfoAdapter.ItemClickListener listener) {
        // The adapter routes every item reporting type 4 here, and this cast expects each such
        // item to be a MemberItem.
        final MemberItem memberItem = (MemberItem) item;
        // The letter and name are set and the avatar refreshed on every bind. The avatar URL is
        // applied only afterwards and only when the item has one.
        viewHolder.avatar.setLetter(memberItem.getLetter());
        viewHolder.name.setText(memberItem.getName());
        viewHolder.avatar.refreshAvatar();

        if (memberItem.getAvatarUrl() != null)
            viewHolder.avatar.setAvatarUrl(memberItem.getAvatarUrl());

        // Without a listener no click handler is attached to the layout.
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
    public ParticipantViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_info_participant, parent, false);

        return new ParticipantViewHolder(view);
    }

    @Override
    public int getViewType() {
        // Pairs with items whose getItemType returns 4.
        return 4;
    }

    public class ParticipantViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        ContactIconView avatar;
        TextView name;

        public ParticipantViewHolder(View itemView) {
            super(itemView);

            this.layout = itemView.findViewById(R.id.layout_chat_info_participant);
            this.avatar = itemView.findViewById(R.id.contact_icon_view_chat_info_participant_avatar);
            this.name = itemView.findViewById(R.id.textview_chat_info_participant_name);
        }
    }
}
