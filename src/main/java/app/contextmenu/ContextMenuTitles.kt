/*
 * Inflates and fills the custom header views for call options, SMS threads, chats and recent
 * entries. Each method inflates its own layout without a parent and sets the text views. It then
 * picks what the ContactIconView shows from the data given, falling back to a letter or the
 * default avatar drawable. The methods share no state, so they may be called in any order.
 */
package app.contextmenu

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat.ChatWithRelations
import app.chat.ConversationItem
import app.chat.SmsConversationWithLastMessage
import app.util.TimeFormatter
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.zenvavan.glocomgo.utils.GroupChatIconUtils
import com.snetconnect.mobile6.R

object ContextMenuTitles {
    fun callOptionView(context: Context, text: String, description: String): View {
        val root: View = LayoutInflater.from(context).inflate(R.layout.list_item_call_option, null)
        val tv1 = root.findViewById<TextView>(R.id.titleTextView)
        // Only the title is made bold; the description keeps the layout's typeface.
        tv1.setTypeface(null, Typeface.BOLD)
        val tv2 = root.findViewById<TextView>(R.id.descriptionTextView)
        tv1.text = text
        tv2.text = description
        return root
    }

    fun smsTitleView(context: Context, sms: SmsConversationWithLastMessage): View {
        val root: View =
            LayoutInflater.from(context).inflate(R.layout.chat_long_click_dialog_title, null)
        val tv1 = root.findViewById<TextView>(R.id.context_menu_name_text_view)
        val tv2 = root.findViewById<TextView>(R.id.context_menu_subtitle_text_view)
        val icon = root.findViewById<ContactIconView>(R.id.context_menu_contact_icon)
        tv1.text = sms.getDisplayName()
        // A status of -1 shows the message unchanged. Any other status puts the localized you
        // string, a colon and a space before it.
        if (sms.lastMessageStatus == -1) {
            tv2.text = sms.lastMessageMessage
        } else {
            val you: String = context.getString(R.string.you)
            tv2.text = "$you: " + sms.lastMessageMessage
        }
        // Avatar precedence is as follows. The remote extension avatar URL is used when an
        // extension user id exists, then the stored avatar URI. Next comes the display name's
        // letter when name is non-empty, and otherwise the default drawable.
        if (sms.extensionUserId != null) {
            icon.setAvatarUrl(sms.remoteExtensionAvatar)
        } else if (sms.avatar != null) {
            icon.setUri(sms.avatar)
        } else if (!TextUtils.isEmpty(sms.name)) {
            icon.setLetter(sms.getDisplayName())
        } else {
            icon.setImageResource(R.drawable.ic_avatar)
        }
        return root
    }

    fun contextMenuTitle(context: Context, text: String, iconId: Int): View {
        val root: View =
            LayoutInflater.from(context).inflate(R.layout.context_menu_chat_title, null)
        val image = root.findViewById<ImageView>(R.id.imageview_context_menu_chat_title)
        val textView = root.findViewById<TextView>(R.id.textview_context_menu_chat_title)
        // An iconId of -1 hides the image. Any other value is used as a drawable resource.
        if (iconId == -1) {
            image.visibility = View.GONE
        } else {
            image.setImageResource(iconId)
        }
        textView.text = text
        return root
    }

    fun recentTitleView(context: Context, recent: ConversationItem): View {
        val root: View =
            LayoutInflater.from(context).inflate(R.layout.context_menu_custom_title, null)
        val dirView = root.findViewById<ImageView>(R.id.context_menu_direciton_image_view)
        val timeTextView = root.findViewById<TextView>(R.id.context_menu_time_text_view)
        val nameTextView = root.findViewById<TextView>(R.id.context_menu_name_text_view)
        val avatarView = root.findViewById<ContactIconView>(R.id.context_menu_contact_icon)
        nameTextView.text = recent.displayName
        timeTextView.text = TimeFormatter.format(recent.date)
        dirView.setImageResource(recent.directionIcon)
        // The letter is always set. For a non-zero type with no avatar and a non-empty name, no
        // other icon call follows.
        avatarView.setLetter(recent.displayName)
        // Type 0 looks up an avatar URL in the app contacts cache by the entry's number. Other
        // types use the entry's own avatar URI or, when the name is empty, the default drawable.
        if (recent.type == 0) {
            avatarView.setAvatarUrl(App.instance.contactsCache.findByNumber(recent.number))
        } else {
            if (recent.avatar != null) {
                avatarView.setUri(recent.avatar)
            } else if (recent.name.length == 0) {
                avatarView.setImageResource(R.drawable.ic_avatar)
            }
        }
        return root
    }

    fun chatTitleView(context: Context, cr: ChatWithRelations): View {
        // label starts empty, so a type other than "group_chat" or "chat" shows an empty name.
        // letter stays null except in a chat with a named extension.
        var label: String? = ""
        var letter: String? = null
        val root: View =
            LayoutInflater.from(context).inflate(R.layout.chat_long_click_dialog_title, null)
        val nameTextView = root.findViewById<TextView>(R.id.context_menu_name_text_view)
        val previewTextView = root.findViewById<TextView>(R.id.context_menu_subtitle_text_view)
        val icon = root.findViewById<View>(R.id.context_menu_contact_icon) as ContactIconView
        if (cr.type == "group_chat") {
            // A group without a name falls back to the generic group string. The icon comes from
            // GroupChatIconUtils by session id.
            label = if (cr.groupName == null) App.instance.getString(R.string.group) else cr.groupName
            icon.setGroupImage(GroupChatIconUtils.getIconUri(context, cr.sessionId))
        } else if (cr.type == "chat") {
            if (cr.remoteExtensionName != null) {
                // A deleted extension shows the extension-deleted text, a space, then the name,
                // while the letter still uses the bare name.
                label = if (cr.extensionDeleted) App.instance.getString(R.string.extension_deleted) + " " + cr.remoteExtensionName else cr.remoteExtensionName
                letter = cr.remoteExtensionName
            } else if (cr.remoteExtensionNumberDisplay != null) {
                label = cr.remoteExtensionNumberDisplay
            } else {
                label = App.instance.getString(R.string.unknown)
            }
            when (cr.remoteExtensionAvatar != null) {
                true -> icon.setAvatarUrl(cr.remoteExtensionAvatar)
                false -> {
                    icon.refreshAvatar()
                }
            }
        }
        nameTextView.text = label
        previewTextView.text = cr.previewText
        // When no extension name set letter, the label is used instead, so group chats and
        // number-only chats take their letter from the shown label.
        icon.setLetter(letter ?: label)
        return root
    }

    fun createTitleView(
        context: Context, title: String, subtitle: String, avatarUrl: String?
    ): View {
        val root: View =
            LayoutInflater.from(context).inflate(R.layout.chat_long_click_dialog_title, null)
        val nameTextView = root.findViewById<TextView>(R.id.context_menu_name_text_view)
        val previewTextView = root.findViewById<TextView>(R.id.context_menu_subtitle_text_view)
        val icon = root.findViewById<View>(R.id.context_menu_contact_icon) as ContactIconView
        nameTextView.text = title
        previewTextView.text = subtitle
        // With no avatar URL the icon is refreshed instead. The title letter is set in both cases.
        when (avatarUrl != null) {
            true -> icon.setAvatarUrl(avatarUrl)
            false -> icon.refreshAvatar()
        }
        icon.setLetter(title)
        return root
    }
}
