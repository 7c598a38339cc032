/*
 * Shows picked files as rows built from view_file_share in a RecyclerView. setFiles swaps in a new
 * list and redraws everything. For each row, PickedFileViewHolder.bind uses the file's main MIME
 * type to choose between a Glide thumbnail of the remote URI and a generic file icon. A tap on the
 * remove icon only reports the file to OnFileRemoveClickListener; the adapter does not change its
 * own list, so the list shown changes only when setFiles is called again.
 */
package app.sms

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.snetconnect.mobile6.R

class SmsPickedFileAdapter(
        selectedFiles: List<SmsPickedFile>,
        private var fileRemoveClickListener: OnFileRemoveClickListener)
    : RecyclerView.Adapter<SmsPickedFileAdapter.PickedFileViewHolder>()  {

    /**
     * The list is held as given; later changes to it show only after a notify call such as the one
     * in setFiles.
     */
    private var files: List<SmsPickedFile> = selectedFiles

    /**
     * notifyDataSetChanged rebinds every row with no per-item change information, so removals are
     * not animated.
     */
    fun setFiles(selectedFiles: List<SmsPickedFile>){
        files = selectedFiles
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return files.size
    }
    override fun onBindViewHolder(holder: PickedFileViewHolder, position: Int) {
        holder.bind(files[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickedFileViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.view_file_share, parent,false)
        return PickedFileViewHolder(v)
    }
    /**
     * Declared inner so that bind can reach the adapter's fileRemoveClickListener.
     */
    inner class PickedFileViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val thumbnailImage: ImageView = view.findViewById(R.id.fileShareViewThumbnailImage)
        private val removeIcon: ImageView = view.findViewById(R.id.fileShareViewRemoveIcon)
        private val fileNameText: TextView = view.findViewById(R.id.fileShareViewFileName)

        private val thumbnailFile: ImageView = view.findViewById(R.id.fileShareViewThumbnailFile)
        private val videoButton: ImageView = view.findViewById(R.id.fileShareViewVideoButton)

        fun bind(smsPickedFile: SmsPickedFile) {

            // Both "image/…" and "video/…" get a real thumbnail; any other type, including a null
            // MIME type (main type ""), takes the generic icon branch.
            if (smsPickedFile.getMimeMainType() == "image" || smsPickedFile.getMimeMainType() == "video") {

                // Visibility is set explicitly in both branches because a recycled holder may
                // still show the views of the file it displayed before.
                thumbnailImage.visibility = View.VISIBLE
                thumbnailFile.visibility = View.GONE

                if (smsPickedFile.getMimeMainType() == "video") {
                    videoButton.visibility = View.VISIBLE
                } else {
                    videoButton.visibility = View.GONE
                }

                // The thumbnail is loaded from the remote uri, not localUri.
                Glide.with(thumbnailImage).load(smsPickedFile.uri).centerCrop().into(thumbnailImage)

            } else {
                videoButton.visibility = View.GONE
                thumbnailImage.visibility = View.GONE

                thumbnailFile.visibility = View.VISIBLE
                Glide.with(thumbnailFile)
                        .load(R.drawable.ic_selected_file)
                        .centerInside().into(thumbnailFile)
            }

            // When the name is null or empty, the text view is left untouched.
            if(!TextUtils.isEmpty(smsPickedFile.fileName)){
                fileNameText.setText(smsPickedFile.fileName)
            }

            // The listener is set again on every bind so that it captures the file now shown at
            // this position.
            removeIcon.setOnClickListener{
                fileRemoveClickListener.onRemoveClick(smsPickedFile)
            }
        }

    }


    /**
     * Callback through which the owner of the list learns which file the user wants removed.
     */
    interface OnFileRemoveClickListener{
        fun onRemoveClick(file: SmsPickedFile)
    }
}
