/*
 * Binds each paged chat into a row of icon, one-line name and checkbox. The selection lives only
 * in selectedIds, which the owner rewrites with setSelectedSessions or resetSelection. A tap only
 * reports the chat to the listener, so a checkbox changes only after the owner pushes the new
 * selection back.
 */
package app.share

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatWithRelations
import com.zenvavan.glocomgo.ui.widgets.ContactIconView

/**
 * The paged list of chats to share into. A tap toggles a chat; the rows of the chats selected
 * show checked.
 */
class SessionAdapter : PagedListAdapter<ChatWithRelations, SessionAdapter.SessionViewHolder>(DIFF_CALLBACK) {

    interface SessionAdapterListener {
        fun onSessionToggled(sr: ChatWithRelations)
    }

    private var listener: SessionAdapterListener? = null

    /**
     * Holds ids rather than objects, so a chat stays checked when paging hands over a new instance
     * of the same chat.
     */
    private val selectedIds = HashSet<Long>()

    fun setListener(listener: SessionAdapterListener?) {
        this.listener = listener
    }

    fun setSelectedSessions(sessions: List<ChatWithRelations>?) {
        selectedIds.clear()
        sessions?.forEach { selectedIds.add(it.id) }
        // Selection is not part of the paged items, so the diff cannot see it; all rows are
        // rebound to refresh their checkboxes.
        notifyDataSetChanged()
    }

    fun resetSelection() {
        selectedIds.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        val context = parent.context
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.layoutParams = SessionRows.matchWidth()
        val pad = SessionRows.dp(context, 8)
        row.setPadding(pad * 2, pad, pad * 2, pad)
        val icon = SessionRows.newIcon(context, 40)
        val name = SessionRows.newName(context)
        name.setPadding(pad * 2, 0, pad, 0)
        val check = CheckBox(context)
        // A non-clickable checkbox lets the tap reach the row's listener instead of toggling the
        // box out of step with selectedIds.
        check.isClickable = false
        row.addView(icon)
        // Zero width with weight 1 makes the name take all the room left between the icon and the
        // checkbox.
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        row.addView(check)
        return SessionViewHolder(row, icon, name, check)
    }

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        // A position whose page is not loaded yet yields null and is left unbound.
        val session = getItem(position) ?: return
        holder.name.text = SessionRows.displayName(session)
        SessionRows.bindIcon(holder.icon, session)
        holder.check.isChecked = selectedIds.contains(session.id)
        holder.itemView.setOnClickListener { listener?.onSessionToggled(session) }
    }

    class SessionViewHolder(
        row: LinearLayout,
        val icon: ContactIconView,
        val name: TextView,
        val check: CheckBox
    ) : RecyclerView.ViewHolder(row)

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ChatWithRelations>() {
            override fun areItemsTheSame(oldItem: ChatWithRelations, newItem: ChatWithRelations) =
                oldItem.id == newItem.id

            // Rows match by chat id; contents use equals, so any difference it reports rebinds the
            // row.
            override fun areContentsTheSame(oldItem: ChatWithRelations, newItem: ChatWithRelations) =
                oldItem == newItem
        }
    }
}
