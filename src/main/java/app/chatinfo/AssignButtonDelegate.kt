/*
 * Renders a chat-info list row holding one text view and passes taps on it to the adapter's click
 * listener. createViewHolder inflates the layout and finds the text view once per holder. bind
 * then shows or hides that view from the item's visible flag each time the row is reused. View
 * type 10 matches the item type that AssignButtonItem reports.
 */
package app.chatinfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chatinfo.ChatInfoAdapter.ItemClickListener
import com.snetconnect.mobile6.R

@Suppress("UNUSED_PARAMETER")
class AssignButtonDelegate : ViewRenderer<AssignButtonItem, AssignButtonDelegate.AssignButtonViewHolder>()
{
    override fun getViewType() : Int = 10

    public override fun createViewHolder(parent: ViewGroup?) : AssignButtonViewHolder
    {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.list_item_chat_info_assign_button, parent, false)
        return AssignButtonViewHolder(view)
    }

    public override fun bind(item: ChatInfoItem, holder: AssignButtonViewHolder, position: Int, listener: ItemClickListener?)
    {
        // The cast assumes the adapter routes only AssignButtonItem here; any other ChatInfoItem
        // throws ClassCastException.
        if ((item as AssignButtonItem).visible)
        {
            holder.textView.visibility = View.VISIBLE
            holder.textView.setOnClickListener { onClickItem(listener, item, position, it) }
        }
        else
        {
            // A recycled holder may keep a listener from an earlier bind, but a GONE view cannot
            // be tapped.
            holder.textView.visibility = View.GONE
        }
    }

    private fun onClickItem(listener: ItemClickListener?, item: ChatInfoItem, position: Int, it: View?)
    {
        listener?.onItemClick(item, position);
    }

    class AssignButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val textView: TextView

        init
        {
            textView = itemView.findViewById(R.id.chatInfoFragmentAssignAdminTextView)
        }
    }
}
