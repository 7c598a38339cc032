/*
 * Renders chat-info rows of view type 11 from an inflated view binding and sends taps anywhere on
 * the row to the adapter's click listener. The holder keeps the binding so that bind can reach its
 * root view. The listener is set again on every bind, so a reused row reports its current item and
 * position rather than those of its previous item.
 */
package app.chatinfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chatinfo.ChatInfoAdapter.ItemClickListener
import app.binding.InstantMeetingInfoItemBinding

@Suppress("UNUSED_PARAMETER")
class DividerDelegate : ViewRenderer<DividerItem, DividerDelegate.DividerViewHolder>()
{
    override fun getViewType(): Int = 11

    public override fun createViewHolder(parent: ViewGroup?) : DividerViewHolder
    {
        val binding = InstantMeetingInfoItemBinding.inflate(LayoutInflater.from(parent?.context), parent, false)
        return DividerViewHolder(binding)
    }

    public override fun bind(item: ChatInfoItem, holder: DividerViewHolder, position: Int, listener: ItemClickListener?)
    {
        holder.binding.root.setOnClickListener { onClickItem(listener, item, position, it) }
    }

    private fun onClickItem(listener: ItemClickListener?, item: ChatInfoItem, position: Int, it: View?)
    {
        listener?.onItemClick(item, position);
    }

    class DividerViewHolder(val binding: InstantMeetingInfoItemBinding) : RecyclerView.ViewHolder(binding.root)
}
