/*
 * Feeds paged participant rows into a RecyclerView, with each row showing an extension name and
 * avatar, and reports row taps to an optional listener. The paging diff callback matches rows by
 * userId and rebinds a row only when its id, name, avatar or number changes. Each holder keeps the
 * item it last bound, so the click handler set once in init reads the current item at tap time.
 */
package ui.mention

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.paging.PagedListAdapter
import binding.ContactItemBinding
import app.participant.ParticipantWithExtension
import com.snetconnect.mobile6.R

class ContactListAdapter :
    PagedListAdapter<ParticipantWithExtension, ContactListAdapter.ContactViewHolder>(diffCallback) {

    /**
     * Optional; taps are ignored while it is null.
     */
    var clickListener: OnContactClickListener? = null

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        // getItem can return null for a placeholder row not yet loaded; bind then clears the name
        // and passes a null avatar.
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val binding = ContactItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ContactViewHolder(binding)
    }

    /**
     * Resets the avatar to the default drawable when a row is recycled, so the row does not keep
     * the last contact's image before its next bind.
     */
    override fun onViewRecycled(holder: ContactViewHolder) {
        super.onViewRecycled(holder)
        holder.showDefaultAvatar()
    }

    /**
     * Inner so that the click handler can reach the adapter's current clickListener.
     */
    inner class ContactViewHolder(private val binding: ContactItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var item: ParticipantWithExtension? = null

        /**
         * Set once per holder rather than on every bind; the bound item is read when the tap
         * happens.
         */
        init {
            itemView.setOnClickListener { onItemClick(this, this@ContactListAdapter, it) }
        }

        private fun onItemClick(holder: ContactViewHolder, adapter: ContactListAdapter, v: View) {
            // A holder still bound to a null placeholder does nothing on tap.
            holder.item?.let { item ->
                adapter.clickListener?.onContactClick(item.participantExtensionName, item.userId)
            }
        }

        fun bind(item: ParticipantWithExtension?) {
            this.item = item

            binding.nameTextView.text = item?.participantExtensionName
            binding.avatarIconView.setAvatarUrl(this.item?.participantExtensionAvatar)
        }

        fun showDefaultAvatar() {
            binding.avatarIconView.setImageResource(R.drawable.ic_avatar)
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<ParticipantWithExtension>() {
            override fun areItemsTheSame(
                oldItem: ParticipantWithExtension,
                newItem: ParticipantWithExtension
            ): Boolean = oldItem.userId == newItem.userId

            // Also compares participantExtensionNumber, which the row does not display, so a
            // change of number still triggers a rebind.
            override fun areContentsTheSame(
                oldItem: ParticipantWithExtension,
                newItem: ParticipantWithExtension
            ): Boolean = oldItem.userId == newItem.userId &&
                    oldItem.participantExtensionName == newItem.participantExtensionName &&
                    oldItem.participantExtensionAvatar == newItem.participantExtensionAvatar &&
                    oldItem.participantExtensionNumber == newItem.participantExtensionNumber
        }
    }

    interface OnContactClickListener {
        fun onContactClick(extensionName: String?, userId: String?)
    }
}
