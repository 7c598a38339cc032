/*
 * Builds and binds the delete row, view type 8, for ChatInfoAdapter. The holder caches the row's
 * inner layout and title view. bind writes the DeleteItem name into the title. When a listener
 * exists, bind also makes the layout report the item and its position on click.
 */
package app.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

public class DeleteRenderer extends ViewRenderer<DeleteItem, DeleteRenderer.DeleteViewHolder> {
    @Override
    public void bind(final ChatInfoItem item, DeleteViewHolder viewHolder, final int position, final ChatInfoAdapter.ItemClickListener listener) {
        // The cast relies on the adapter routing only type-8 items here; any other item class
        // throws ClassCastException.
        DeleteItem deleteItem = (DeleteItem)item;
        viewHolder.title.setText(deleteItem.getName());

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
    public DeleteViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_info_delete, parent, false);

        return new DeleteViewHolder(view);
    }

    @Override
    public int getViewType() {
        // Must match DeleteItem.getItemType so delete items reach this renderer.
        return 8;
    }

    public class DeleteViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        TextView title;

        public DeleteViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.layout_chat_info_delete_item);
            title = (TextView) view.findViewById(R.id.textview_chat_info_delete_item_title);
        }
    }
}
