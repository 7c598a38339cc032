/*
 * Shows voicemails as rows with the sender's avatar or initial and name. Each row's tap is
 * forwarded to the listener without any item data. Assigning a new list redraws the whole list.
 */
package app.calls.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.VoicemailItemBinding
import app.chat.Voicemail
import com.zenvavan.glocomgo.App

class VoicemailAdapter(val onClickListener: ItemClickListener) :
    RecyclerView.Adapter<VoicemailAdapter.VoicemailViewHolder>() {

    /**
     * Each assignment redraws all rows through notifyDataSetChanged; there are no per-item change
     * notifications.
     */
    var voicemails: List<Voicemail> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoicemailViewHolder {
        val binding = VoicemailItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VoicemailViewHolder(binding)
    }

    override fun onBindViewHolder(holder: VoicemailViewHolder, position: Int) {
        holder.bind(voicemails[position])
    }

    override fun getItemCount() = voicemails.size

    inner class VoicemailViewHolder(private val binding: VoicemailItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(voicemail: Voicemail) {
            // The avatar URL is looked up in the shared contacts cache by the sender's extension
            // on every bind; the icon view receives both this URL and the letter taken from
            // fromName.
            val avatar = App.getInstance().contactsCache.getAvatarUrl(voicemail.getFromExtension())

            // Set again on every bind because holders are recycled; the callback receives no
            // position or voicemail.
            itemView.setOnClickListener {
                onClickListener.onItemClick()
            }

            binding.voicemailContactIconView.setLetter(voicemail.fromName)
            binding.voicemailContactIconView.setAvatarUrl(avatar)
            binding.voicemailTextView.text = voicemail.fromName
        }
    }

    interface ItemClickListener {
        fun onItemClick()
    }
}
