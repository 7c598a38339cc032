/*
 * Drives the chat info RecyclerView by handing each row to a ViewRenderer chosen by the row item's
 * type. The constructor registers twelve renderers into a SparseArray keyed by view type.
 * getItemViewType reports an item's own type, onCreateViewHolder asks the matching renderer for a
 * holder, and onBindViewHolder passes the item, holder, position and the one shared click listener
 * to that renderer's bind. Creation and binding therefore look up the same renderer for a row.
 */
package app.chatinfo;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChatInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ItemClickListener listener;
    /**
     * Renderers keyed by view type; registerRenderer keeps at most one renderer per type.
     */
    private final SparseArray<ViewRenderer> renderers = new SparseArray<>();
    private CopyOnWriteArrayList<ChatInfoItem> items;

    /**
     * Order of registration does not matter because lookups go by type, but two renderers
     * reporting the same type make the constructor throw.
     */
    public ChatInfoAdapter(CopyOnWriteArrayList<ChatInfoItem> items, ItemClickListener listener) {

        registerRenderer(new TitleRenderer());
        registerRenderer(new SwitchRenderer());
        registerRenderer(new ChatTitleRenderer());
        registerRenderer(new ParticipantRenderer());
        registerRenderer(new AddParticipantRenderer());
        registerRenderer(new ShowAllParticipantsRenderer());
        registerRenderer(new DeleteRenderer());
        registerRenderer(new LeaveRenderer());
        registerRenderer(new CreateConferenceRenderer());
        registerRenderer(new AssignButtonDelegate());
        registerRenderer(new FullHistoryDelegate());
        registerRenderer(new DividerDelegate());

        this.items = items;
        this.listener = listener;
    }

    private ChatInfoItem getItem(int position) {
        // A null list reads as empty; an out-of-range position throws from the list itself.
        return this.items == null ? null : this.items.get(position);
    }

    public void registerRenderer(ViewRenderer viewRenderer) {
        int viewType = viewRenderer.getViewType();
        if (renderers.get(viewType) != null)
            throw new RuntimeException("ViewRenderer already exist with this type: " + viewType);

        renderers.put(viewType, viewRenderer);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatInfoItem item = this.getItem(position);
        return item != null ? item.getItemType() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatInfoItem item = this.getItem(position);
        // Looks the renderer up by the item's type rather than by the holder, relying on
        // RecyclerView passing a holder that was created for that same type.
        final ViewRenderer renderer = renderers.get(item.getItemType());
        if(renderer == null)
            throw new RuntimeException("Not supported View Holder: " + holder);

        renderer.bind(item, holder, position, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewRenderer renderer = renderers.get(viewType);
        if(renderer == null) {
            throw new RuntimeException("Not supported Item View Type: " + viewType);
        }

        return renderer.createViewHolder(parent);
    }

    public interface ItemClickListener {
        void onItemClick(ChatInfoItem item, int pos);
    }
}
