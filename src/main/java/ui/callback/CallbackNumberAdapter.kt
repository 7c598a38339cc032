/*
 * Shows a list of callback phone numbers as rows with a label, a number and a country flag, and in
 * edit mode shows edit, delete and drag controls on each row. Assigning items or toggling editMode
 * rebinds every row. The holder wires each row's controls to the two listener interfaces, passing
 * the row's CallbackPhoneNumber or, for the drag handle, the holder itself. Drag reordering
 * reaches the data through moveItem, which the host calls with adapter positions.
 */
package ui.callback

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.EditPhoneNumberItemBinding
import app.util.Logger
import com.snetconnect.mobile6.R
import java.util.Collections

class CallbackNumberAdapter(
    private val dragListener: OnStartDragListener2,
    private val clickListener: CallbackNumberClickListener
) :
    RecyclerView.Adapter<CallbackNumberAdapter.CallbackNumberViewHolder>() {
    /**
     * Replacing the list rebinds all rows at once; moveItem later reorders entries of this same
     * list in place.
     */
    var items: List<CallbackPhoneNumber> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Shared by every row: true shows the edit, delete and drag controls, false hides them with
     * GONE so they take no space.
     */
    var editMode = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: CallbackNumberViewHolder, position: Int) {
        holder.bind(items[position], editMode, dragListener, clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallbackNumberViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = EditPhoneNumberItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CallbackNumberViewHolder(binding)
    }

    /**
     * Swaps the two entries and animates the move, so a drag reported one step at a time is
     * applied one swap at a time; for example, dragging from 2 to 3 swaps those two rows.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        Logger.log(CallbackNumberAdapter::class.java.simpleName, "fromPosition: $fromPosition, toPosition: $toPosition")
        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun getItemCount(): Int = items.size

    class CallbackNumberViewHolder(private val binding: EditPhoneNumberItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private fun setControlsVisible(isVisible: Boolean) {
            if (isVisible) {
                binding.editImageView.visibility = View.VISIBLE
                binding.deleteImageView.visibility = View.VISIBLE
                binding.dragImageView.visibility = View.VISIBLE
            } else {
                binding.editImageView.visibility = View.GONE
                binding.deleteImageView.visibility = View.GONE
                binding.dragImageView.visibility = View.GONE
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        fun bind(
            callbackPhoneNumber: CallbackPhoneNumber,
            editMode: Boolean,
            dragListener: OnStartDragListener2?,
            clickListener: CallbackNumberClickListener?
        ) {
            binding.phoneLabelTextView.text = callbackPhoneNumber.label
            binding.phoneNumberTextView.text = callbackPhoneNumber.phoneNumber
            // A flag resource of 0 means no flag is known, so a question-mark drawable is shown
            // instead.
            if (callbackPhoneNumber.countryFlagRes == 0) {
                binding.countryImageView.setImageResource(R.drawable.ic_question_mark)
            } else {
                binding.countryImageView.setImageResource(callbackPhoneNumber.countryFlagRes)
            }
            setControlsVisible(editMode)

            // Listeners are set again on every bind because holders are recycled; each lambda
            // captures the number bound now, so a click reports the row's current entry.
            binding.editImageView.setOnClickListener { clickListener?.onCall(callbackPhoneNumber) }
            binding.deleteImageView.setOnClickListener { clickListener?.onRemove(callbackPhoneNumber) }
            // A press on the handle hands this holder to the drag listener at ACTION_DOWN;
            // returning true consumes every touch event on the handle.
            binding.dragImageView.setOnTouchListener { v, event ->
                when (event?.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        dragListener?.onStartDrag2(this)
                    }
                }
                true
            }
        }
    }

    /**
     * Receives the holder whose drag handle was pressed.
     */
    interface OnStartDragListener2 {
        fun onStartDrag2(holder: RecyclerView.ViewHolder)
    }

    /**
     * Row actions: onCall fires from the edit icon and onRemove from the delete icon, each with
     * the row's number.
     */
    interface CallbackNumberClickListener {
        fun onCall(callbackPhoneNumber: CallbackPhoneNumber)
        fun onRemove(callbackPhoneNumber: CallbackPhoneNumber)
    }
}
