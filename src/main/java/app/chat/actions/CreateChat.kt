/*
 * Declares the chat-starting steps. startPickContacts launches the contact picker from a fragment
 * with a request code and the picker's options. handlePickContactsResult takes the returned Intent
 * and acts on it with the app, connection status and event bus it is given. openChat opens an
 * existing chat by its numeric id.
 */
package app.chat.actions

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.notification.ConnectionStatus
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.main.PickContactsActivity
import org.greenrobot.eventbus.EventBus

/**
 * Starts chats: picks contacts, opens a chat, and starts a direct or group chat from the picker's
 * result.
 */
interface CreateChat {
    fun handlePickContactsResult(
        context: Context,
        data: Intent,
        app: App,
        connectionStatus: ConnectionStatus,
        eventBus: EventBus
    )

    fun startPickContacts(
        fragment: Fragment,
        requestCode: Int,
        createSharedGroup: Boolean,
        allowFullHistory: Boolean,
        chatLaunchIntentScreen: PickContactsActivity.ChatLaunchScreen
    )

    fun openChat(context: Context, chatId: Long)
}
