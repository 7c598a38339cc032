/*
 * Lists caller ID choices and tracks the selected one, which starts from the CALLER_ID_NUMBER
 * preference. Callers build the list with the insert methods: the profile entry goes at index 0,
 * an optional anonymous entry is kept at index 1, and other numbers are added at the end. Tapping
 * a row stores its number as the selection, tells the listener and redraws every row, so only rows
 * with a matching number show as checked.
 */
package app.calls.ui

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.CallerIdItemBinding
import app.settings.PhoneNumber
import app.util.Logger
import com.snetconnect.mobile6.R

class CallerIdAdapter(
    val clickListener: CallerIdClickListener,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val profileName: String,
    private val profileExtension: String
) : RecyclerView.Adapter<CallerIdAdapter.CallerIdViewHolder>() {

    private val items: MutableList<PhoneNumber> = mutableListOf<PhoneNumber>()
    var selectedNumber: String? = prefs.getString("CALLER_ID_NUMBER", "")

    interface CallerIdClickListener {
        fun onNumberSelected(number: String)
    }

    inner class CallerIdViewHolder(private val binding: CallerIdItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PhoneNumber) {
            binding.labelTextView.text = item.label
            binding.numberTextView.text = item.phoneNumber
            // The checked state compares number strings, so rows sharing the selected number all
            // show checked.
            binding.checkboxImageView.isSelected = item.phoneNumber == selectedNumber
            itemView.setOnClickListener { handleItemClick(item, it) }
        }

        private fun handleItemClick(item: PhoneNumber, view: View) {
            selectedNumber = item.phoneNumber
            clickListener.onNumberSelected(item.phoneNumber)
            // A full refresh is needed because the previously checked row must also be redrawn
            // unchecked.
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallerIdViewHolder {
        val binding = CallerIdItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CallerIdViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CallerIdViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun insertProfileNumber() {
        // The number is the profile extension. The label is the profile name, then the
        // default_lowercase string in parentheses, then a trailing space.
        items.add(0, PhoneNumber(profileExtension, "$profileName (${context.getString(R.string.default_lowercase)}) "))
        notifyItemInserted(0)
    }

    fun insertOtherNumbers(otherNumbers: List<PhoneNumber>) {
        Logger.log(TAG, "insertOtherNumbers")
        val lastItemIndex = items.size
        items.addAll(otherNumbers)
        // With 2 existing items and 3 new ones, lastItemIndex is 2, so rows 2 to 4 are reported as
        // inserted.
        notifyItemRangeInserted(lastItemIndex, otherNumbers.size)
    }

    fun removeAnonymous() {
        Logger.log(TAG, "removeAnonymous")
        // The anonymous entry is only looked for at index 1, right after the profile entry; the
        // size check keeps that index in range.
        if (items.size > 1) {
            val anonymous = context.getString(R.string.anonymous)
            if (items[1].phoneNumber == anonymous) {
                items.removeAt(1)
                notifyItemRemoved(1)
            }
        }
    }

    fun insertAnonymous() {
        Logger.log(TAG, "insertAnonymous")
        val anonymous = context.getString(R.string.anonymous)
        // Returning early here keeps repeated calls from adding a second anonymous row. Insertion
        // at index 1 expects the profile entry to already be at index 0.
        if (items.size > 1 && items[1].phoneNumber == anonymous) return

        val phoneNumber = PhoneNumber(anonymous, context.getString(R.string.block_caller_ID))
        items.add(1, phoneNumber)
        notifyItemInserted(1)
    }

    companion object {
        private const val TAG = "CallerIdAdapter"
    }
}
