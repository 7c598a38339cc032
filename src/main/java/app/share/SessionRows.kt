/*
 * Stateless helpers that both session adapters use to build and fill their rows, so the picked
 * strip and the list show a chat with the same name and icon.
 */
package app.share

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.chat.ChatWithRelations
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.zenvavan.glocomgo.utils.GroupChatIconUtils
import com.snetconnect.mobile6.R

/**
 * Row views and texts shared by the share screen's session lists, built in code.
 */
internal object SessionRows {

    fun displayName(session: ChatWithRelations): String =
        if (session.type == "group_chat") {
            // A group without a name shows the app's localized word for group.
            session.groupName ?: App.getInstance().getString(R.string.group)
        } else {
            // Takes the first non-null of extension name, display number and remote address; when
            // all are null the name is empty.
            session.remoteExtensionName ?: session.remoteExtensionNumberDisplay ?: session.remote ?: ""
        }

    /**
     * toInt truncates: 4 dp on a 2.625-density screen is 10.5 px and becomes 10.
     */
    fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    fun newIcon(context: Context, sizeDp: Int): ContactIconView {
        val icon = ContactIconView(context, null)
        icon.layoutParams = LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))
        return icon
    }

    fun bindIcon(icon: ContactIconView, session: ChatWithRelations) {
        if (session.type == "group_chat") {
            // Groups get a generated image looked up by their session id; no letter is set for
            // them.
            icon.setGroupImage(GroupChatIconUtils.getIconUri(icon.context, session.sessionId))
        } else {
            // The letter comes from the same name as the row text, and an avatar url is passed as
            // well when the chat has one.
            icon.setLetter(displayName(session))
            if (session.remoteExtensionAvatar != null) icon.setAvatarUrl(session.remoteExtensionAvatar)
        }
    }

    fun newName(context: Context): TextView {
        val name = TextView(context)
        name.gravity = Gravity.CENTER_VERTICAL
        name.maxLines = 1
        return name
    }

    fun matchWidth(): ViewGroup.LayoutParams =
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
