/*
 * Shows the current selection as a horizontal strip of fixed-width columns, each an icon over a
 * one-line name, built in code through SessionRows. The owner pushes the whole selection with
 * setSessions after every change and learns of taps through the listener. The adapter itself never
 * changes its own list.
 */
package app.share

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatWithRelations
import com.zenvavan.glocomgo.ui.widgets.ContactIconView

/**
 * The chats picked so far, in a row above the list. A tap on one hands it back to the listener,
 * which removes it from the selection.
 */
class SelectedSessionAdapter : RecyclerView.Adapter<SelectedSessionAdapter.SelectedViewHolder>() {

    interface SelectedSessionAdapterListener {
        fun onSessionSelected(session: ChatWithRelations?)
    }

    private var listener: SelectedSessionAdapterListener? = null

    /**
     * Own copy of the selection, so later changes to the caller's list show only after the next
     * setSessions.
     */
    private val sessions = ArrayList<ChatWithRelations>()

    fun setListener(listener: SelectedSessionAdapterListener?) {
        this.listener = listener
    }

    fun setSessions(sessions: List<ChatWithRelations>?) {
        this.sessions.clear()
        // A null list leaves the strip empty; every call rebinds all columns, since no per-item
        // change is worked out.
        sessions?.let { this.sessions.addAll(it) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sessions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedViewHolder {
        val context = parent.context
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        val pad = SessionRows.dp(context, 4)
        column.setPadding(pad, pad, pad, pad)
        // Each column is 64 dp wide, so a long name is cut to the single line that newName allows.
        column.layoutParams = ViewGroup.LayoutParams(SessionRows.dp(context, 64), ViewGroup.LayoutParams.WRAP_CONTENT)
        val icon = SessionRows.newIcon(context, 40)
        val name = SessionRows.newName(context)
        name.gravity = Gravity.CENTER_HORIZONTAL
        column.addView(icon)
        column.addView(name)
        return SelectedViewHolder(column, icon, name)
    }

    override fun onBindViewHolder(holder: SelectedViewHolder, position: Int) {
        val session = sessions[position]
        holder.name.text = SessionRows.displayName(session)
        SessionRows.bindIcon(holder.icon, session)
        // The session is captured at bind time but the listener is read at tap time, so a listener
        // set later still gets taps.
        holder.itemView.setOnClickListener { listener?.onSessionSelected(session) }
    }

    class SelectedViewHolder(
        column: LinearLayout,
        val icon: ContactIconView,
        val name: TextView
    ) : RecyclerView.ViewHolder(column)
}
