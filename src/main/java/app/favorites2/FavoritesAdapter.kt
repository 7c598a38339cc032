/*
 * Keeps its own copy of the favorite items and binds each one to a compact row. The view holder
 * sets the name, a letter avatar and, when an avatar URL is present, the avatar image. setItems
 * swaps the contents and redraws every row. Each bound row reports its current item to the
 * OnItemClickListener when tapped.
 */
package app.favorites2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.snetconnect.mobile6.R

/**
 * The dashboard's row of favorites: avatar and name of each, a tap goes to the listener.
 */
class FavoritesAdapter(
    items: List<FavoriteItem>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>() {

    interface OnItemClickListener {
        fun onFavoriteClick(favorite: FavoriteItem)
    }

    /**
     * The list is copied, so later changes to the caller's list do not change what the adapter
     * shows until setItems is called.
     */
    private val items = ArrayList(items)

    fun setItems(newItems: List<FavoriteItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_favorite_compact, parent, false)
        return FavoriteViewHolder(view)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable lookups let the holder bind a layout that lacks either view; a missing view is
         * skipped.
         */
        private val avatarView: ContactIconView? = itemView.findViewById(R.id.list_item_favorite_avatar)
        private val nameView: TextView? = itemView.findViewById(R.id.list_item_favorite_name)

        fun bind(item: FavoriteItem, listener: OnItemClickListener) {
            nameView?.text = item.name
            avatarView?.setLetter(item.name)
            // No avatar URL keeps the letter avatar.
            if (!item.avatarUrl.isNullOrEmpty()) {
                avatarView?.setAvatarUrl(item.avatarUrl)
            }
            // The listener is set on every bind, so a recycled row reports the item it now shows
            // rather than its earlier one.
            itemView.setOnClickListener { listener.onFavoriteClick(item) }
        }
    }
}
