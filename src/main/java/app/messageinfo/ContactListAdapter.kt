/*
 * Shows a fixed list of ExtensionWithTimestamp entries in a RecyclerView, one row per entry.
 * onCreateViewHolder inflates the row layout, and the holder looks up its three views once.
 * onBindViewHolder then passes the entry at that position to bind, which fills in the avatar, the
 * name and the formatted time.
 */
package app.messageinfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.TimeFormatter
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.snetconnect.mobile6.R

class ContactListAdapter(private val list: List<ExtensionWithTimestamp>) : RecyclerView.Adapter<ContactListAdapter.ContactViewHolder>() {

    /**
     * Keeps the view lookups, so rebinding a recycled row makes no new findViewById calls.
     */
    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val messageInfoAvatarImageView = itemView.findViewById<ContactIconView>(R.id.messageInfoAvatarContactIconView)
        private val messageInfoNameTextView = itemView.findViewById<TextView>(R.id.messageInfoNameTextView)
        private val messageInfoTimestampTextView = itemView.findViewById<TextView>(R.id.messageInfoTimestampTextView)

        fun bind(ewt: ExtensionWithTimestamp) {
            messageInfoAvatarImageView.also {
                it.setLetter(ewt.extension.name)
                it.setAvatarUrl(ewt.extension.avatar)
            }
            messageInfoNameTextView.text = ewt.extension.name
            // Formats with the row's own context, so the adapter keeps no context of its own.
            messageInfoTimestampTextView.text = TimeFormatter.format(ewt.timestamp, itemView.context)
        }
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.item_message_info_contact, parent, false)
        return ContactViewHolder(viewItem)
    }

    /**
     * The count follows the list given at construction; the adapter has no method to replace that
     * list.
     */
    override fun getItemCount() = list.size
}
