/*
 * Base for row renderers: getViewType keys registration in ChatInfoAdapter, createViewHolder
 * builds the holder, and bind fills it for each position.
 */
package app.chatinfo;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewRenderer <Item extends ChatInfoItem, VH extends RecyclerView.ViewHolder> {

    public abstract void bind(ChatInfoItem item, VH viewHolder, int position, ChatInfoAdapter.ItemClickListener listener);

    public abstract VH createViewHolder(ViewGroup parent);

    public abstract int getViewType();
}
