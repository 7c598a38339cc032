/*
 * Displays participants in a RecyclerView as rows with an avatar, a name and a remove button.
 * setItems swaps in a whole new list and redraws every row. A remove click looks up the row's
 * participant in the current list, reports its index to ParticipantClickListener and then notifies
 * the adapter that the row was removed.
 */
package meeting

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.CreateMeetingParticipantItemBinding
import app.meeting.RequestParticipant

class ParticipantsAdapter(val listener: ParticipantClickListener) : RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder>() {

    private var items: List<RequestParticipant> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<RequestParticipant>) {
        items = list
        // Every change, whatever its size, is handled by a full refresh rather than by per-item
        // updates.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val binding = CreateMeetingParticipantItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ParticipantViewHolder(binding)
    }

    override fun onViewRecycled(holder: ParticipantViewHolder) {
        super.onViewRecycled(holder)
        // refreshAvatar runs on each recycled holder before it is bound to another participant.
        holder.binding.participantIconView.refreshAvatar()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Declared inner so each holder can read items and call notifyItemRemoved on the enclosing
     * adapter.
     */
    inner class ParticipantViewHolder(val binding: CreateMeetingParticipantItemBinding) : RecyclerView.ViewHolder(binding.root) {

        private var boundExtension: RequestParticipant? = null

        init {
            binding.removeButton.setOnClickListener(this::onItemClick)
        }

        fun bind(extension: RequestParticipant) {
            boundExtension = extension
            binding.participantIconView.setAvatarUrl(extension.avatarFileName)
            binding.nameTextView.text = extension.name
        }

        private fun onItemClick(view: View) {
            // indexOf compares with equals and returns the first match, so the position comes from
            // the current list; when two entries are equal, the earlier one is reported.
            val position = items.indexOf(boundExtension)
            listener.onParticipantRemove(position)
            notifyItemRemoved(position)
        }
    }

    interface ParticipantClickListener {
        fun onParticipantRemove(position: Int)
    }
}
