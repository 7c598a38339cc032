/*
 * Drives a RecyclerView of picked media attachments in which a null entry acts as the add tile.
 * addAttachment and removeAttachment both edit one backing list and keep at most one null, only
 * ever at index 0, then redraw every row. bind turns each entry into either the add tile or a
 * thumbnail with remove and video controls. Taps on the add tile or a thumbnail go to the
 * AttachmentListener given at construction, while the remove button edits the list inside the
 * adapter.
 */
package app.attachment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import app.binding.FeedbackAttachmentItemBinding
import app.mediapicker.MediaItem
import app.util.AppUtils
import com.zenvavan.glocomgo.utils.AppRequestManager
import com.bumptech.glide.Glide
import com.snetconnect.mobile6.R
import java.io.File

class AttachmentAdapter(private val listener: AttachmentListener) :
    RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {

    companion object {

    }

    /**
     * Receives the taps that the adapter does not handle itself; removal stays inside the adapter.
     */
    interface AttachmentListener {

        fun onAddClicked()

        fun onAttachmentClicked(attachment: MediaItem)

    }

    /**
     * Backing list for every row in display order, where row position equals list index and a null
     * element is the add tile.
     */
    private val attachments: MutableList<MediaItem?> = ArrayList()

    /**
     * A null is dropped when an add tile already exists, and otherwise goes to the front. Media is
     * appended, and on reaching five entries the head is removed: [null, a, b, c] plus d becomes
     * [a, b, c, d], so the add tile disappears, while [a, b, c, d] plus e drops a, the oldest.
     */
    fun addAttachment(attachment: MediaItem?) {
        if (attachment == null && attachments.contains(null)) {
            return
        }
        if (attachment == null) {
            attachments.add(0, attachment)
        } else {
            attachments.add(attachment)
            // At most four items are kept
            if (attachments.size == 5) {
                attachments.removeAt(0)
            }
        }

        // The whole list is refreshed because an insert or removal at index 0 shifts every
        // position.
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself rather than a copy, so it reflects later edits and may hold
     * the null add tile.
     */
    fun getAttachments(): List<MediaItem?> {
        return attachments
    }

    fun getListener(): AttachmentListener {
        return listener
    }

    fun setUtilsCallback(appRequestManager: AppRequestManager?) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val binding = FeedbackAttachmentItemBinding.inflate(LayoutInflater.from(parent.context),parent,false)
        return AttachmentViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        holder.bind(attachments[position])
    }

    /**
     * Removes one entry and puts the add tile back at the front if it is absent, so [a, b, c, d]
     * minus b becomes [null, a, c, d].
     */
    fun removeAttachment(attachment: MediaItem) {
        attachments.remove(attachment)

        if (!attachments.contains(null)) {
            attachments.add(0, null)
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return attachments.size
    }

    inner class AttachmentViewHolder(private val binding: FeedbackAttachmentItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Holders are reused across positions, so both branches set the visibility of the remove
         * and video views explicitly instead of relying on layout defaults.
         */
        fun bind(attachment: MediaItem?) {
            // A null item stands for the "add attachment" button
            if (attachment == null) {
                binding.attachmentImageButton.setImageResource(R.drawable.ic_add_small)
                binding.attachmentImageButton.setOnClickListener {
                    listener.onAddClicked()
                }
                binding.removeImageButton.visibility = View.GONE
                binding.videoImageButton.visibility = View.GONE
                binding.videoLengthTextView.visibility = View.GONE
                return
            }

            // The thumbnail is loaded with Glide from the local file at the URI's path, and
            // nothing is loaded when the URI has no path.
            val filePath = attachment.fileUri().path

            if (filePath != null) {
                val file = File(filePath)

                Glide.with(itemView.context).load(file)
                    .into(binding.attachmentImageButton)
            }

            binding.removeImageButton.visibility = View.VISIBLE
            // Remove calls the adapter's removeAttachment directly, which this inner class can
            // reach, and the listener is not told.
            binding.removeImageButton.setOnClickListener {
                removeAttachment(attachment)
            }
            binding.attachmentImageButton.setOnClickListener {
                listener.onAttachmentClicked(attachment)
            }

            // Only videos get the overlay and a length label, whose text comes from
            // AppUtils.formatDuration applied to the item's duration.
            if (attachment.isVideo()) {
                binding.videoImageButton.visibility = View.VISIBLE
                binding.videoLengthTextView.visibility = View.VISIBLE

                var durationSec = attachment.duration

                val dur = AppUtils.formatDuration(durationSec)

                binding.videoLengthTextView.text = dur
            } else {
                binding.videoImageButton.visibility = View.GONE
                binding.videoLengthTextView.visibility = View.GONE
            }
        }

    }

}
