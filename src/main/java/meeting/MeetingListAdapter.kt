/*
 * A paged RecyclerView adapter that draws one row per MeetingItem and gets host contacts, the user
 * id and click handling from MeetingListInterface. DiffUtil treats rows as the same meeting by
 * meetingId and rebinds when any of seven shown fields differ. Paging can supply null
 * placeholders, which bind skips. The organizer name and avatar are set only when a host contact
 * is found, so onViewRecycled clears them for reuse.
 */
package meeting

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.paging.PagedListAdapter
import app.binding.MeetingItemBinding
import app.chat.Extension
import app.meeting.recurrence.MeetingItem

class MeetingListAdapter(
    val meetingListInterface: MeetingListInterface
) : PagedListAdapter<MeetingItem, MeetingListAdapter.ViewHolder>(DIFF_CALLBACK) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            MeetingItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))

    /**
     * Clears the in-progress label, the organizer name and the avatar so a reused row does not
     * show the previous meeting's state. bind sets the name and avatar only when a host contact
     * is found.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.binding.inProgressTextView.isGone = true
        holder.binding.nameTextView.text = ""
        holder.binding.contactIconView.refreshAvatar()
    }

    inner class ViewHolder(val binding: MeetingItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Read by the click listener registered once in init. It stays null until the first bind,
         * so clicks before then do nothing.
         */
        private var meeting: MeetingItem? = null
        init {
            binding.root.setOnClickListener {
                meeting?.let {
                    meetingListInterface.onMeetingClick(it)
                }
            }
        }

        fun bind(meeting: MeetingItem?) {
            if (meeting == null) {
                // A null placeholder leaves the views and the stored meeting as they were.
                return
            }
            this.meeting = meeting
            val context = binding.root.context
            binding.dateTextView.text = meeting.formatRelativeDate(context)
            binding.titleTextView.text = meeting.name
            binding.titleTextView.setTypeface(null, Typeface.BOLD)
            binding.timeTextView.text = meeting.formatTimeRange(context)

            // A null participantCount hides the count view instead of showing an empty label.
            meeting.participantCount?.let {
                binding.participantCountTextView.text = it.toString()
                binding.participantCountTextView.isVisible = true
            } ?: run {
                binding.participantCountTextView.isGone = true
            }

            // Only status 1 shows the in-progress label; every other value hides it.
            if (meeting.status == 1) {
                binding.inProgressTextView.isVisible = true
            } else {
                binding.inProgressTextView.isGone = true
            }

            // When no contact is found for the host extension, the name and avatar keep the values
            // onViewRecycled cleared.
            val hostContact = meetingListInterface.getContact(meeting.hostExtension)
            val userId = meetingListInterface.getUserId()
            if (hostContact != null) {
                binding.nameTextView.text = meeting.getOrganizerName(userId, hostContact, context)
                binding.contactIconView.setAvatarUrl(hostContact.avatar)
                binding.contactIconView.setLetter(hostContact.name)
            }
        }
    }

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<MeetingItem> =
            object : DiffUtil.ItemCallback<MeetingItem>() {
                override fun areItemsTheSame(oldItem: MeetingItem, newItem: MeetingItem): Boolean {
                    // Identity is the meetingId alone, so a renamed or rescheduled meeting stays
                    // the same row and is rebound, not re-inserted.
                    return oldItem.meetingId == newItem.meetingId
                }

                override fun areContentsTheSame(
                    oldItem: MeetingItem,
                    newItem: MeetingItem
                ): Boolean {
                    // All seven listed fields must match; a change in any field not listed here
                    // does not trigger a rebind.
                    return (oldItem.meetingId == newItem.meetingId &&
                            oldItem.name == newItem.name &&
                            oldItem.utcDateTime == newItem.utcDateTime &&
                            oldItem.duration == newItem.duration &&
                            oldItem.hostExtension == newItem.hostExtension &&
                            oldItem.status == newItem.status &&
                            oldItem.participantCount == newItem.participantCount)
                }
            }
    }

    interface MeetingListInterface {
        /**
         * hostExtension may be null, and the result may be null, which leaves the organizer views
         * blank.
         */
        fun getContact(hostExtension: String?): Extension?
        fun getUserId(): String
        fun onMeetingClick(item: MeetingItem)
    }
}
