/*
 * Declares the two call-history actions, a context menu and an info screen, along with the
 * callback and exception they use.
 */
package app.recent

import android.content.Context
import androidx.fragment.app.Fragment
import app.chat.Extension
import app.chat.Recent
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import com.zenvavan.glocomgo.pw.model.Conference
import java.util.concurrent.ConcurrentHashMap

interface RecentCallHandler {

    /**
     * Thrown by RecentCallActions.showInfo when a dynamic entry arrives without a conference map.
     */
    class ConferenceStateException(message: String) : Exception(message)

    fun showContextMenu(
        context: Context,
        fragment: Fragment,
        recentCall: Recent,
        hideSendMessage: Boolean,
        extensionsMap: ConcurrentHashMap<String, Extension>,
        contextMenuUtilTitle: ContextMenuTitles,
        contextMenuUtilOption: ContextMenuUtil,
        position: Int,
        editAndCallCallback: EditAndCallCallback
    )

    fun showInfo(
        context: Context,
        isDynamic: Boolean,
        number: String,
        emails: MutableList<String>,
        activeConferences: Map<String, Conference>?
    )

    /**
     * Handed to the edit-and-call menu item built in showContextMenu.
     */
    interface EditAndCallCallback {
        fun onNumberSelected(number: String)
    }
}
