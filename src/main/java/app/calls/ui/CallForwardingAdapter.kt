/*
 * Shows forwarding numbers in a RecyclerView and reports a tapped number to the listener given at
 * construction. Each row shows its number and, when clicked, marks its image as selected before
 * calling the listener.
 */
package app.calls.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.snetconnect.mobile6.R

class CallForwardingAdapter(
    val onItemClick: OnItemClickListener
) : RecyclerView.Adapter<CallForwardingAdapter.CallForwardingViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(number: String)
    }

    inner class CallForwardingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(number: String) {
            itemView.findViewById<TextView>(R.id.numberTextView)!!.text = number
            itemView.setOnClickListener {
                // Selection is set on the tapped row's view only; nothing in this adapter clears
                // it on other rows.
                itemView.findViewById<ImageView>(R.id.imageView)!!.isSelected = true
                onItemClick.onItemClick(number = number)
            }
        }
    }

    var numbers: List<String> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallForwardingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.call_forwarding_item, parent, false)
        return CallForwardingViewHolder(itemView = view)
    }

    override fun onBindViewHolder(holder: CallForwardingViewHolder, position: Int) {
        holder.bind(number = numbers[position])
    }

    override fun getItemCount(): Int = numbers.size
}
