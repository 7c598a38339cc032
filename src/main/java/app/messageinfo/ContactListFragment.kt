/*
 * Displays one list of contacts with timestamps, or a message when that list is empty. The list
 * and the empty text come in through the constructor. onViewCreated looks up both views, hands the
 * list to ContactListAdapter and then switches which of the two views is visible.
 */
package app.messageinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.snetconnect.mobile6.R

/**
 * With both defaults the fragment shows a blank empty message; MessageInfoPagerAdapter builds one
 * like this for positions outside its two tabs.
 */
class ContactListFragment(val list: List<ExtensionWithTimestamp> = emptyList(), val emptyString: String = "") : Fragment() {

    private lateinit var contactsRecyclerView: RecyclerView
    private lateinit var emptyTextView: TextView
    private lateinit var adapter: ContactListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contactsRecyclerView = view.findViewById(R.id.messageInfoContactsRecyclerView)
        emptyTextView = view.findViewById(R.id.messageInfoEmptyTextView)

        // The text is set even when the list has entries; it is only hidden then.
        emptyTextView.text = emptyString

        adapter = ContactListAdapter(list)

        contactsRecyclerView.adapter = adapter
        contactsRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Exactly one of the two views is shown: an empty list hides the RecyclerView and shows
        // emptyString, and any entry reverses that.
        if (list.isEmpty()) {
            emptyTextView.visibility = View.VISIBLE
            contactsRecyclerView.visibility = View.GONE
        } else {
            emptyTextView.visibility = View.GONE
            contactsRecyclerView.visibility = View.VISIBLE
        }
    }
}
