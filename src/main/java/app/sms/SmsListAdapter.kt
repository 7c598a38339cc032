/*
 * Rows come from the shared chat session item layout, so each bind also hides that layout's muted,
 * pinned and shared-group icons. Paged conversations arrive through setConversations, which hands
 * them to the list differ. Every bind sets every view it touches, so recycled rows never keep a
 * previous conversation's text, badge or avatar. Taps and long presses go to the callback with the
 * row's context.
 */
package app.sms

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.chat.SmsConversationWithLastMessage
import com.snetconnect.mobile6.R
import com.zenvavan.glocomgo.ui.widgets.ContactIconView

/**
 * The SMS conversation list: one row per conversation with its avatar, name, last message and
 * unread count (the chat session row layout). A tap opens the conversation, a long press asks the
 * callback for the context menu.
 */
class SmsListAdapter(private val callback: Callback) :
    PagedListAdapter<SmsConversationWithLastMessage, SmsListAdapter.ConversationViewHolder>(DIFF_CALLBACK) {

    interface Callback {
        fun onSmsSelected(context: Context, sms: SmsConversationWithLastMessage)
        /**
         * Its result becomes the long-click result: true consumes the press, so no click follows
         * it.
         */
        fun showSmsDialog(context: Context, sms: SmsConversationWithLastMessage): Boolean
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SmsConversationWithLastMessage>() {
            override fun areItemsTheSame(oldItem: SmsConversationWithLastMessage, newItem: SmsConversationWithLastMessage): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: SmsConversationWithLastMessage, newItem: SmsConversationWithLastMessage): Boolean =
                oldItem == newItem
        }
    }

    fun setConversations(conversations: PagedList<SmsConversationWithLastMessage>) {
        // submitList compares the new list with the current one off the main thread and updates
        // only the changed rows.
        submitList(conversations)
    }

    class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ContactIconView = itemView.findViewById(R.id.avatarContactIconView)
        val nameView: TextView = itemView.findViewById(R.id.nameTextView)
        val lastMessageView: TextView = itemView.findViewById(R.id.lastMessageTextView)
        val unreadContainer: LinearLayout = itemView.findViewById(R.id.llUnread)
        val unreadCountView: TextView = itemView.findViewById(R.id.textview_chat_session_item_unread_count)
        val mutedIcon: ImageView = itemView.findViewById(R.id.imageview_chat_session_item_muted)
        val pinnedIcon: ImageView = itemView.findViewById(R.id.imageview_chat_session_item_pinned)
        val sharedGroupIcon: ImageView = itemView.findViewById(R.id.sharedGroupIconImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_chat_sesion, parent, false)
        return ConversationViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        // A position whose page is not loaded yet yields null and is left unbound.
        val sms = getItem(position) ?: return
        val context = holder.itemView.context

        holder.nameView.text = sms.getDisplayName()
        // An incoming last message (status -1) shows as is; an outgoing one gets the "You: " prefix.
        if (sms.lastMessageMessage == null) {
            // An empty text, rather than none, clears the previous conversation's message from a
            // recycled row.
            holder.lastMessageView.text = ""
        } else if (sms.lastMessageStatus == -1) {
            holder.lastMessageView.text = sms.lastMessageMessage
        } else {
            holder.lastMessageView.text = context.getString(R.string.you) + ": " + sms.lastMessageMessage
        }

        if (sms.extensionUserId != null) {
            // A conversation linked to an extension always takes the extension's avatar, even over
            // the contact's own avatar uri.
            holder.avatarView.setAvatarUrl(sms.remoteExtensionAvatar)
        } else if (sms.avatar != null) {
            holder.avatarView.setUri(sms.avatar)
        } else if (!TextUtils.isEmpty(sms.name)) {
            // A letter is shown only when there is a name; with neither avatar nor name the
            // generic avatar drawable is shown.
            holder.avatarView.setLetter(sms.getDisplayName())
        } else {
            holder.avatarView.setImageResource(R.drawable.ic_avatar)
        }

        // A count of zero or less hides the whole badge.
        if (sms.unreadCount > 0) {
            holder.unreadContainer.visibility = View.VISIBLE
            holder.unreadCountView.text = sms.unreadCount.toString()
        } else {
            holder.unreadContainer.visibility = View.GONE
        }
        holder.mutedIcon.visibility = View.GONE
        holder.pinnedIcon.visibility = View.GONE
        holder.sharedGroupIcon.visibility = View.GONE

        // Each bind captures its own conversation, so a recycled row reports the one it shows now.
        holder.itemView.setOnClickListener { v -> callback.onSmsSelected(v.context, sms) }
        holder.itemView.setOnLongClickListener { v -> callback.showSmsDialog(v.context, sms) }
    }
}
