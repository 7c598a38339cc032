/*
 * Renders ChatTitleItem rows, view type 3, as an icon, a bold title and an optional subtitle line.
 * createViewHolder inflates the title layout, and the holder caches its three views. bind fills
 * those views from the item. It shows the admin icon only when the admin level is not -1 and hides
 * the subtitle when it is null or empty.
 */
package app.chatinfo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

public class ChatTitleRenderer extends ViewRenderer<ChatTitleItem, ChatTitleRenderer.ChatTitleViewHolder> {

    @Override
    public void bind(ChatInfoItem item, ChatTitleViewHolder viewHolder, int position, ChatInfoAdapter.ItemClickListener listener) {
        ChatTitleItem titleItem = (ChatTitleItem)item;

        viewHolder.titleView.setText(titleItem.getTitle());
        // The bold typeface comes from the application singleton, so every title row shares one
        // Typeface object.
        viewHolder.titleView.setTypeface(App.getInstance().boldTypeface);

        // Any admin level other than -1 shows the admin icon and colours the subtitle with the
        // destructive colour; for example, level 0 still shows the icon.
        if (titleItem.getAdminLevel() != -1) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(R.drawable.ic_admin);
            viewHolder.infoView.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.destructiveColor));
        } else {
            viewHolder.icon.setVisibility(View.GONE);
        }

        // TextUtils.isEmpty treats both null and "" as empty, so the item's default empty subtitle
        // hides the line.
        if (!TextUtils.isEmpty(titleItem.getSubtitle())) {
            viewHolder.infoView.setText(titleItem.getSubtitle());
            viewHolder.infoView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.infoView.setVisibility(View.GONE);
        }
    }

    @Override
    public ChatTitleViewHolder createViewHolder(ViewGroup parent) {
        // With no parent the application context is used for inflation instead of the parent's
        // context.
        Context context = parent != null ? parent.getContext() : App.getInstance();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_chat_info_title, parent, false);
        return new ChatTitleViewHolder(view);
    }

    @Override
    public int getViewType() {
        return 3;
    }

    public static class ChatTitleViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView titleView;
        TextView infoView;

        public ChatTitleViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.chatInfoFragmentIconImageView);
            titleView = (TextView) view.findViewById(R.id.chatInfoFragmentTitleTextView);
            infoView = (TextView) view.findViewById(R.id.chatInfoFragmentInfoTextView);
        }
    }
}
