/*
 * Feeds two tabs, seen and delivered, into a ViewPager, each backed by a ContactListFragment built
 * by the caller. Tab titles take their counts from those same fragments' lists, so labels and
 * contents come from one source. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page
 * reaches the resumed state.
 */
package app.messageinfo

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import com.snetconnect.mobile6.R
import app.util.Logger

class MessageInfoPagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager?,
    private val seenFragment: ContactListFragment,
    private val deliveredFragment: ContactListFragment
) : FragmentPagerAdapter(fragmentManager!!, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    companion object {
        /**
         * These page indices must agree with getCount returning 2.
         */
        const val INDEX_SEEN = 0
        const val INDEX_DELIVERED = 1
    }

    override fun getCount(): Int {
        Logger.log(PickContactsActivity.TAG, "getCount()")
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        Logger.log(PickContactsActivity.TAG, "getPageTitle()")
        var startString = context.getString(R.string.seen)
        var endString = context.getString(R.string.delivered)

        val seenList = seenFragment.list
        val deliveredList = deliveredFragment.list

        // A count is appended only when the list is non-empty. For example, three seen users give
        // the seen label followed by (3), while zero users leave the plain label.
        if (!seenList.isNullOrEmpty()) {
            startString = "$startString (${seenFragment.list.size})"
        }

        if (!deliveredList.isNullOrEmpty()) {
            endString = "$endString (${deliveredFragment.list.size})"
        }

        return when (position) {
            INDEX_SEEN -> startString
            INDEX_DELIVERED -> endString
            else -> ""
        }
    }

    override fun getItem(position: Int): Fragment {
        Logger.log(PickContactsActivity.TAG, "getItem()")

        // Each call returns the same two instances; any other position gets a new, empty fragment.
        val fragment = when (position) {
            INDEX_SEEN -> seenFragment
            INDEX_DELIVERED -> deliveredFragment
            else -> ContactListFragment(emptyList(), "")
        }

        return fragment
    }
}
