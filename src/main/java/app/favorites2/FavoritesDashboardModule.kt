/*
 * A dashboard module that inflates a favorites section into a host view group, shows the favorites
 * in a horizontal list and opens a detail screen when one is tapped. attach must run first. It
 * inflates the layout, looks up the views, wires the list, starts observing the view model's
 * favorites and binds the show-all link. Each emitted list replaces the adapter's items and
 * switches between the list and the empty-state text. A show-all tap is passed on to the supplied
 * callback.
 */
package app.favorites2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dashboard2.DashboardModule
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity
import com.snetconnect.mobile6.R

class FavoritesDashboardModule(
        private val viewModel: FavoritesDashboardModuleViewModel,
        private val lifecycleOwner: LifecycleOwner,
        private val fragment: Fragment,
        private val callback: OnShowAllClickListener
) : DashboardModule() {
    /**
     * These view references stay null until attach runs, so every safe-call on them does nothing
     * before then.
     */
    private var showAllTextView: TextView? = null
    private var favoritesRecyclerView: RecyclerView? = null
    private var noFavoritesTextView: TextView? = null
    /**
     * Created with no items; favorites arrive later through updateFavorites.
     */
    private val adapter = FavoritesAdapter(emptyList(), FavoriteClickListener())

    inner class FavoriteClickListener : FavoritesAdapter.OnItemClickListener {
        override fun onFavoriteClick(favorite: FavoriteItem) {
            if (favorite.type == FavoriteItem.FavoriteType.EXTENSION) {
                // A null lookup result ends the tap without opening anything, and requireContext
                // throws if the fragment is not attached.
                val ext = viewModel.getExtensionInfo(favorite) ?: return
                fragment.startActivity(ExtensionInfoActivity.createExtensionIntent(fragment.requireContext(), ext))
            } else {
                val ci = viewModel.getContactInfo(favorite) ?: return
                fragment.startActivity(ExtensionInfoActivity.createContactIntent(fragment.requireContext(), ci, true))
            }

        }
    }

    interface OnShowAllClickListener {
        fun onClick()
    }

    private fun bindShowAllClick() {
        showAllTextView?.setOnClickListener { view -> onShowAllClick(view) }
    }

    private fun onShowAllClick(view: View) {
        callback.onClick()
    }

    private fun observeFavorites() {
        observe(viewModel.favorites, lifecycleOwner, { this.updateFavorites(it) })
    }

    private fun updateFavorites(items: List<FavoriteItem>) {
        adapter.setItems(items)
        // An empty list shows the empty-state text and hides the list, and any non-empty list does
        // the reverse.
        noFavoritesTextView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        favoritesRecyclerView?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun setupRecyclerView() {
        favoritesRecyclerView?.let {
            it.layoutManager = LinearLayoutManager(fragment.requireContext(), LinearLayoutManager.HORIZONTAL, false)
            it.adapter = adapter
        }
    }

    override fun attach(context: Context, root: ViewGroup, fragment: Fragment) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true, inflate returns root itself, so the lookups below search
        // the whole host group.
        val view = inflater.inflate(R.layout.dashboard_module_favorites, root, true)
        showAllTextView = view.findViewById(R.id.favoritesDashboardModuleTextViewShowAll)
        favoritesRecyclerView = view.findViewById(R.id.favoritesDashboardModuleRecyclerViewFavorites)
        noFavoritesTextView = view.findViewById(R.id.favoritesDashboardModuleTextViewNoFavorites)
        // The views must be found before these calls, because each one works through the fields
        // set above.
        setupRecyclerView()
        observeFavorites()
        bindShowAllClick()
    }
}
