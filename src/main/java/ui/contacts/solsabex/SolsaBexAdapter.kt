/*
 * Shows a paged list of contact rows in two layouts. Rows whose number type is PHANTOM, and rows
 * not yet loaded, use the title layout with name, company and a divider; every other row uses the
 * number layout with type label, number, optional check mark and phone icon. getItemViewType picks
 * the layout, onCreateViewHolder inflates it and onBindViewHolder fills it, passing title rows the
 * contact id of the row above so the divider can mark where one contact ends. Clicks leave through
 * ContactClickListener, and the two constructor flags decide, for the adapter's whole lifetime,
 * which listeners and controls each row gets.
 */
package ui.contacts.solsabex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.contacts2.ContactMapper
import app.contacts4.ContactInfo
import androidx.paging.PagedListAdapter
import solsabex.SolsaBexContactNumber
import solsabex.SolsaBexContactWithNumber
import com.snetconnect.mobile6.R

class SolsaBexAdapter(
    val contactClickListener: ContactClickListener,
    val isSelectionMode: Boolean,
    val isShowCheckboxes: Boolean
) : PagedListAdapter<SolsaBexContactWithNumber,
        RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    /**
     * Entries currently selected. A number row's check mark is on when this list contains that row
     * after mapping by ContactMapper, compared by ContactInfo's own equality. Replacing the list
     * rebinds every row, because any row's check state may have changed.
     */
    var items: List<ContactInfo> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Title rows need the contact id of the row above. At position 0, or when that row is not
     * loaded, they get null and leave the divider as it is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleViewHolder -> holder.bind(
                if (position > 0) getItem(
                    position - 1
                )?.contact?.contactId else null, getItem(position))
            is NumberViewHolder -> holder.bind(getItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // View type 0 is the title layout; any other value, here only 1, gets the number layout.
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(
                    R.layout.list_item_central_phonebook_contact_title,
                    parent, false)
                TitleViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(
                    R.layout.list_item_central_phonebook_contact_number, parent, false)
                NumberViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A row that is not loaded yet counts as a title row. For example, numberType PHANTOM
        // gives 0 and any other type gives 1.
        val item = getItem(position) ?: return 0
        if (item.contactNumber.numberType != SolsaBexContactNumber.NumberType.PHANTOM) {
            return 1
        }
        return 0
    }

    /**
     * Receives row actions; which of these fire depends on isSelectionMode, as set up in the two
     * view holders.
     */
    interface ContactClickListener {
        fun onContactClicked(contactId: Long)
        fun onNumberSelected(item: ContactInfo): Boolean
        fun onContactLongClicked(item: SolsaBexContactWithNumber): Boolean
        fun onPhoneIconClicked(item: SolsaBexContactWithNumber)
        fun onContactDetailsClicked(contactId: Long)
    }

    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val divider: View = itemView.findViewById(R.id.solsaBexAdapterViewDivider)

        private val nameView: TextView = itemView.findViewById(R.id.solsaBexAdapterTextViewName)
        private val companyView: TextView = itemView.findViewById(R.id.solsaBexAdapterTextViewCompany)

        fun bind(previousContactId: Long?, item: SolsaBexContactWithNumber?) {
            if (item == null) {
                return
            }
            bindContactInfo(item)
            updateDivider(previousContactId, item)
        }

        private fun bindContactInfo(item: SolsaBexContactWithNumber) {
            nameView.text = item.contact.fullName.toString()
            companyView.text = item.contact.company

            // In selection mode title rows get no click listener, so tapping them does nothing.
            if (!isSelectionMode) {
                itemView.setOnClickListener { v -> onItemClick(item, v) }
            }
        }

        private fun onItemClick(item: SolsaBexContactWithNumber, v: View) {
            contactClickListener.onContactDetailsClicked(item.contact.contactId)
        }

        /**
         * The divider shows when the row above belongs to another contact. For example, previous
         * id 7 and this id 9 gives VISIBLE, while 9 and 9 gives GONE. A null previous id returns
         * early and keeps whatever visibility the recycled view last had.
         */
        private fun updateDivider(previousContactId: Long?, item: SolsaBexContactWithNumber) {
            //TODO: Check if we can use it in a different way
            if (previousContactId == null) {
                return
            }
            if (previousContactId != item.contact.contactId) {
                divider.visibility = View.VISIBLE
            } else {
                divider.visibility = View.GONE
            }
        }
    }

    inner class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val typeView: TextView = itemView.findViewById(R.id.solsaBexAdapterTextViewType)
        private val numberView: TextView = itemView.findViewById(R.id.solsaBexAdapterTextViewNumber)
        private val checkView: View = itemView.findViewById(R.id.solsaBexAdapterViewCheck)
        private val phoneIcon: ImageView = itemView.findViewById<ImageView>(R.id.solsaBexAdapterImageViewPhone)

        fun bind(item: SolsaBexContactWithNumber?) {
            if (item == null) {
                return
            }
            bindContact(item)
        }

        private fun bindContact(item: SolsaBexContactWithNumber) {
            val numberType = item.contactNumber.numberType
            typeView.text = numberType.getLabel(itemView.context)
            numberView.text = item.contactNumber.number

            // Without checkboxes the mark is hidden. With checkboxes, the selected state is worked
            // out again from items on every bind.
            if (!isShowCheckboxes) {
                checkView.visibility = View.GONE
            } else {
                checkView.visibility = View.VISIBLE
                checkView.isSelected = items.contains(ContactMapper.toAndroidContactDetail(
                    item, itemView.context))
            }

            // Outside selection mode, a tap opens the contact, and a tap or a long press on the
            // phone icon reports the row. In selection mode the icon is hidden and a tap passes
            // the mapped entry to onNumberSelected.
            if (!isSelectionMode) {
                phoneIcon.visibility = View.VISIBLE
                itemView.setOnClickListener { v -> onContactClick(item, v) }
                phoneIcon.setOnClickListener { v -> onPhoneIconClick(item, v) }
                phoneIcon.setOnLongClickListener { v -> onContactLongClick(item, v) }
            } else {
                phoneIcon.visibility = View.GONE
                itemView.setOnClickListener { v -> onSelectionClick(item, v) }
            }
        }

        private fun onSelectionClick(item: SolsaBexContactWithNumber, v: View) {
            contactClickListener.onNumberSelected(ContactMapper.toAndroidContactDetail(
                item, itemView.context))
        }

        private fun onPhoneIconClick(item: SolsaBexContactWithNumber, v: View) {
            contactClickListener.onPhoneIconClicked(item)
        }

        private fun onContactLongClick(item: SolsaBexContactWithNumber, v: View): Boolean {
            contactClickListener.onContactLongClicked(item)
            // Returns true so the long press is consumed and the icon does not also treat it as a
            // click.
            return true
        }

        private fun onContactClick(item: SolsaBexContactWithNumber, v: View) {
            contactClickListener.onContactClicked(item.contact.contactId)
        }
    }

    companion object {
        /**
         * Rows count as the same item when their contact ids match, so two number rows of one
         * contact compare as the same item. Contents also compare email, name, company, contact
         * type, number and number type.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<SolsaBexContactWithNumber> =
            object : DiffUtil.ItemCallback<SolsaBexContactWithNumber>() {
                override fun areItemsTheSame(oldItem: SolsaBexContactWithNumber,
                                             newItem: SolsaBexContactWithNumber): Boolean {
                    return oldItem.contact.contactId == newItem.contact.contactId
                }

                override fun areContentsTheSame(oldItem: SolsaBexContactWithNumber,
                                                newItem: SolsaBexContactWithNumber): Boolean {
                    return oldItem.contact.contactId == newItem.contact.contactId &&
                        oldItem.contact.email == newItem.contact.email &&
                        oldItem.contact.fullName == newItem.contact.fullName &&
                        oldItem.contact.company == newItem.contact.company &&
                        oldItem.contact.contactType == newItem.contact.contactType &&
                        oldItem.contactNumber.number == newItem.contactNumber.number &&
                        oldItem.contactNumber.numberType == newItem.contactNumber.numberType
                }
            }
    }
}
