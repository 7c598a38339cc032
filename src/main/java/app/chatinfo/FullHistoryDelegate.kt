/*
 * Renders the chat-info row of view type 12, whose info button opens a dialog with a title and an
 * explanatory message. All setup happens once in createViewHolder: the label gets the app's bold
 * typeface and the button gets its listener. As a result, bind has nothing to update per item. The
 * dialog uses the parent view group's context, and its OK button only dismisses it.
 */
package app.chatinfo

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.chatinfo.ChatInfoAdapter.ItemClickListener
import app.binding.FullHistoryInfoItemBinding
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R

@Suppress("UNUSED_PARAMETER")
class FullHistoryDelegate : ViewRenderer<FullHistoryItem, FullHistoryDelegate.FullHistoryViewHolder>()
{

    public override fun bind(item: ChatInfoItem, holder: FullHistoryViewHolder, position: Int, listener: ItemClickListener?)
    {

    }

    public override fun createViewHolder(parent: ViewGroup?) : FullHistoryViewHolder
    {
        val binding = FullHistoryInfoItemBinding.inflate(LayoutInflater.from(parent?.context), parent, false)

        binding.label.typeface = App.getInstance().boldTypeface
        binding.infoButton.setOnClickListener { showFullHistoryDialog(parent, it) }
        return FullHistoryViewHolder(binding)
    }

    override fun getViewType(): Int = 12

    class FullHistoryViewHolder(binding: FullHistoryInfoItemBinding) : RecyclerView.ViewHolder(binding.root)

    private fun showFullHistoryDialog(parent: ViewGroup?, textView: View)
    {
        /**
         * Nothing is shown when the parent is null, because the dialog needs its context to build.
         */
        parent?.let { dla ->
            AlertDialog.Builder(dla.getContext(), R.style.AlertDialog)
                    .setTitle(R.string.full_history_visible)
                    .setMessage(R.string.full_history_visible_detail)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok) { a, b -> dismissDialog(a, b) }

                    .create()
                    .show()
        }

    }

    /**
     * Ignores which button was pressed and simply closes the dialog.
     */
    private fun dismissDialog(a: DialogInterface, b: Int)
    {
        a.dismiss()
    }
}
