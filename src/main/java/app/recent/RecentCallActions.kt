/*
 * Implements RecentCallHandler for call-history entries. showContextMenu builds a
 * ContextMenuDialogFragment with a header and action items chosen from the entry's number, the
 * extension map and flags, then shows it through the fragment's parent fragment manager. showInfo
 * packs the number, any emails and a conference flag into an Intent and starts RecentInfoActivity.
 */
package app.recent

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.chat.Extension
import app.chat.Recent
import app.contextmenu.ContextMenuDialogFragment
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import app.util.AppUtils
import com.zenvavan.glocomgo.pw.model.Conference
import com.zenvavan.glocomgo.ui.phone.recent.RecentInfoActivity
import com.snetconnect.mobile6.R
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class RecentCallActions : RecentCallHandler {

    override fun showContextMenu(
        context: Context,
        fragment: Fragment,
        recentCall: Recent,
        hideSendMessage: Boolean,
        extensionsMap: ConcurrentHashMap<String, Extension>,
        contextMenuUtilTitle: ContextMenuTitles,
        contextMenuUtilOption: ContextMenuUtil,
        position: Int,
        editAndCallCallback: RecentCallHandler.EditAndCallCallback
    ) {
        // Conference entries and entries without a valid number get no menu.
        if (recentCall.isConference() || !recentCall.hasValidNumber()) {
            return
        }

        val contextMenuFragment = ContextMenuDialogFragment()
        // The cast requires recentCall to also be an app.chat.ConversationItem; otherwise
        // ClassCastException is thrown before anything is shown.
        contextMenuFragment.setHeaderView(
            contextMenuUtilTitle.recentTitleView(
                context,
                recentCall as app.chat.ConversationItem
            )
        )

        // Items are added in this order: add to contacts only for regular numbers, send message
        // only when not hidden and the number is a key of extensionsMap, then edit-and-call and
        // copy for every entry that gets this far.
        if (AppUtils.isRegularNumber(recentCall)) {
            contextMenuFragment.addItem(
                contextMenuUtilOption.addToContactsItem(
                    fragment,
                    recentCall,
                    position
                )
            )
        }
        if (!hideSendMessage && extensionsMap.containsKey(recentCall.number)) {
            contextMenuFragment.addItem(
                contextMenuUtilOption.sendMessageItem(
                    context,
                    recentCall.number
                )
            )
        }

        contextMenuFragment.addItem(
            contextMenuUtilOption.editAndCallRecentItem(
                fragment,
                recentCall,
                editAndCallCallback
            )
        )

        contextMenuFragment.addItem(
            contextMenuUtilOption.copyItem(
                context,
                recentCall.number,
                context.getString(R.string.number_copied_to_clipboard)
            )
        )

        contextMenuFragment.show(fragment.parentFragmentManager, "Recent Call Action")
    }

    override fun showInfo(
        context: Context,
        isDynamic: Boolean,
        number: String,
        emails: MutableList<String>,
        activeConferences: Map<String, Conference>?
    ) {
        val intent = Intent(context, RecentInfoActivity::class.java).apply {
            putExtra("EXTRA_RECENT_NUMBER", number)

            // A copied ArrayList is used because putStringArrayListExtra takes that type, and with
            // no emails the extra is left out.
            if (emails.isNotEmpty()) {
                val emailSet = ArrayList<String>()
                emailSet.addAll(emails)
                putStringArrayListExtra("EXTRA_EMAILS", emailSet)
            }

            // The let block returns Unit even when the number is missing, so the elvis throw fires
            // only when activeConferences is null, and then no activity starts. A present key sets
            // the active flag, and a missing key leaves it unset.
            if (isDynamic) {
                activeConferences?.let {
                    if (it.containsKey(number)) {
                        putExtra("EXTRA_ACTIVE_CONFERENCE", true)
                    }
                } ?: throw
                RecentCallHandler.ConferenceStateException("Trying to show conference, activeDynamicConference can't be null")
            }
        }
        context.startActivity(intent)
    }
}
