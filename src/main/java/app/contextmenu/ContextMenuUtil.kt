/*
 * Builds the entries of context menus for chats, messages, SMS conversations, group members,
 * recent calls and dialer search results. Each public factory makes a ContextMenuItem with a
 * localized title and attaches a click listener that calls a private handler. Some factories pick
 * the title from the item's current state, such as mute or unmute, pin or unpin, and read or
 * unread. Handlers do one of four things: start an activity through an intent, open a confirmation
 * AlertDialog, post an event to the default EventBus or an action object, or run a callback from
 * the caller. Many handlers first check App for network availability or for a pwService, and show
 * a toast instead when the check fails. The object keeps no state of its own; everything comes
 * from its arguments and the App singleton.
 */
package app.contextmenu

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.core.text.HtmlCompat
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.events.MessageIdsEvent
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.ChatActivity
import com.zenvavan.glocomgo.ui.chat.ChatMessageAdapter
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import com.zenvavan.glocomgo.ui.share.ShareActivity
import com.snetconnect.mobile6.R
import app.chat.ChatMessageAndExtension
import app.chat.ChatWithRelations
import app.chat.Recent
import app.chat.SmsConversationWithLastMessage
import app.chat.ChatMessage
import app.chat.actions2.AssignAdminAction
import app.chat.actions2.FetchMessageInfoAction
import app.calls.CallbackDialogs
import app.chatinfo.MemberItem
import app.contacts3.InsertContactUtil
import app.contacts3.RecentFragment
import app.messageinfo.MoreInfoBottomSheet
import app.recent.RecentCallHandler
import app.sendemail.SendEmailBottomSheet
import app.util.AppUtils
import app.util.Logger
import app.util.PermissionUtils
import dialer.search.DialerSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Stateless factory object. Every item's click listener gets the clicked View, but none of the
 * handlers read it.
 */
object ContextMenuUtil {
    /**
     * Builds an item that forwards a plain text string, as opposed to forwardMessageItem, which
     * forwards a whole ChatMessage with its file extras.
     */
    fun forwardTextItem(context: Context, message: String): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.forward)).apply {
            setClickListener { shareMessage(context, message, it) }
        }
    }

    /**
     * Uses ACTION_SEND with type text/plain so ShareActivity reads the payload from EXTRA_TEXT as
     * text. The forwarding toast appears as soon as the activity starts, not when the forward
     * completes.
     */
    private fun shareMessage(context: Context, message: String, v: View) {
        val sendIntent = Intent(context, ShareActivity::class.java)
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        sendIntent.putExtra("EXTRA_FORWARDING", true)
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        context.startActivity(sendIntent)
        Toast.makeText(context, context.getString(R.string.forwarding), Toast.LENGTH_SHORT).show()
    }

    /**
     * onInfoClick is called lazily. It runs only on click and only when online, and it must return
     * the sheet that will receive the fetched info.
     */
    fun infoItem(
        context: Context,
        cme: ChatMessageAndExtension,
        onInfoClick: () -> MoreInfoBottomSheet
    ): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.info)).apply {
            setClickListener { showMessageInfo(cme, context, onInfoClick, it) }
        }
    }

    private fun showMessageInfo(
        cme: ChatMessageAndExtension,
        context: Context,
        onInfoClick: () -> MoreInfoBottomSheet,
        v: View
    ) {
        // When offline, no sheet is created and no request is sent; only the toast appears.
        if (App.getInstance().isNetworkAvailable()) {
            // The sheet is created before the request is posted, so both result lambdas can
            // capture the same instance.
            val bottomSheet = onInfoClick.invoke()
            val sessionId = cme.message.sessionId
            val msgId = cme.message.uid
            // The request is keyed by the message's session id and uid. The first lambda handles
            // the data result and the second handles the error.
            val action = FetchMessageInfoAction(sessionId, msgId, {
                Logger.log("ContextMenuUtil", "bottomSheet: $bottomSheet")
                Logger.log("ContextMenuUtil", "updateSheetShowData: $it")
                // The result arrives asynchronously. If the sheet has been dismissed or is no
                // longer resumed, the result is dropped without updating it.
                if (bottomSheet.isResumed) {
                    Logger.log("ContextMenuUtil", "updateSheetShowData, Resumed")
                    bottomSheet.updateSheetShowData(it)
                }
            }, {
                Logger.log("ContextMenuUtil", "updateSheetShowError: $it")
                if (bottomSheet.isResumed) {
                    Logger.log("ContextMenuUtil", "updateSheetShowError, Resumed")
                    bottomSheet.updateSheetShowError(it)
                }
            })
            action.post()
        } else {
            Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The title reflects the state when the menu is built. A chat flagged markedAsUnread, or with
     * an unread count such as 3, shows "mark read"; otherwise it shows "mark unread". The callback
     * does the actual toggle, and this item only gates it on connectivity.
     */
    fun markUnreadItem(context: Context, cwr: ChatWithRelations, callback: () -> Void?): ContextMenuItem {
        val result = ContextMenuItem(context.getString(R.string.session_mark_unread))
        if (cwr.markedAsUnread || cwr.unread > 0) {
            result.title = context.getString(R.string.session_mark_read)
        }
        result.setClickListener { runIfConnected(context, callback, it) }
        return result
    }

    /**
     * The action runs only if a pwService exists and the network is available. If either check
     * fails, the "not connected to chat server" toast appears instead.
     */
    private fun runIfConnected(context: Context, action: () -> Void?, v: View) {
        val pwService = App.getInstance().pwService
        if (pwService != null && App.getInstance().isNetworkAvailable()) {
            action()
        } else {
            Toast.makeText(context, R.string.not_connected_to_chat_server, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * A null chat keeps the "mute" title. Only isMuted == 1 counts as muted, so any other value
     * shows "mute".
     */
    fun muteItem(context: Context, chat: ChatWithRelations?): ContextMenuItem {
        val result = ContextMenuItem(context.getString(R.string.mute))
        if (chat != null) {
            if (chat.isMuted == 1) {
                result.title = context.getString(R.string.unmute)
            }
        }
        result.setClickListener { toggleMute(context, chat, it) }
        return result
    }

    private fun toggleMute(context: Context, chat: ChatWithRelations?, v: View) {
        if (App.getInstance().isNetworkAvailable()) {
            // Connectivity is checked before the null check. A null chat therefore shows the toast
            // when offline and does nothing when online.
            if (chat == null) return
            val currentlyMuted = chat.isMuted == 1
            // The event asks for the opposite of the state read at click time. For example,
            // isMuted == 1 gives currentlyMuted true, so the event carries false (unmute).
            EventBus.getDefault().post(PwEvents.MuteChatSession(chat.sessionId, !currentlyMuted))
        } else {
            Toast.makeText(context, R.string.check_network_connection, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The item is titled "pin", but its handler only forwards the message to the listener.
     */
    fun pinMessageItem(
        context: Context,
        cme: ChatMessageAndExtension,
        listener: ChatMessageAdapter.MessageActionListener?
    ): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.pin)).apply {
            setClickListener { pinMessage(listener, cme, it) }
        }
    }

    private fun pinMessage(
        listener: ChatMessageAdapter.MessageActionListener?,
        cme: ChatMessageAndExtension,
        v: View
    ) {
        // With a null listener the click does nothing.
        listener?.onMessageInfo(cme)
    }

    /**
     * A pinnedTimestamp above zero is treated as pinned and switches the title to "unpin"; zero or
     * a negative value keeps "pin".
     */
    fun pinChatItem(
        context: Context,
        chat: ChatWithRelations,
        notifyPinSession: () -> Void?
    ): ContextMenuItem {
        val result = ContextMenuItem(context.getString(R.string.pin_chat_session))
        if (chat.pinnedTimestamp > 0) {
            result.title = context.getString(R.string.unpin_chat_session)
        }
        result.setClickListener { togglePinChat(context, notifyPinSession, chat, it) }
        return result
    }

    private fun togglePinChat(
        context: Context,
        notifyPinSession: () -> Void?,
        chat: ChatWithRelations,
        v: View
    ) {
        // This requires both a pwService and the network, the same gate as runIfConnected.
        // notifyPinSession runs before the event is posted, and whether to pin or unpin is decided
        // again from pinnedTimestamp at click time.
        if (App.getInstance().pwService != null && App.getInstance().isNetworkAvailable()) {
            notifyPinSession()
            if (chat.pinnedTimestamp > 0) {
                EventBus.getDefault().post(PwEvents.UnpinChatSession(chat.sessionId))
            } else {
                EventBus.getDefault().post(PwEvents.PinChatSession(chat.sessionId))
            }
        } else {
            Toast.makeText(context, R.string.not_connected_to_chat_server, Toast.LENGTH_SHORT)
                .show()
        }
    }

    fun forwardMessageItem(context: Context, msg: ChatMessage): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.forward)).apply {
            setClickListener { forwardMessage(context, msg, it) }
        }
    }

    /**
     * The message body travels as EXTRA_FILE. Unlike shareMessage, this intent sets no MIME type.
     */
    private fun forwardMessage(context: Context, msg: ChatMessage, v: View) {
        val intent = Intent(context, ShareActivity::class.java)
        intent.putExtra("EXTRA_FILE", msg.body)
        intent.putExtra("EXTRA_FORWARDING", true)
        // The optional extras are added only when non-null and non-empty. A receiver can therefore
        // treat a missing extra as "not present".
        if (msg.localFilePath?.isNotEmpty() == true) {
            intent.putExtra("EXTRA_LOCAL_FILE_PATH", msg.localFilePath)
        }
        if (msg.messageInfo?.isNotEmpty() == true) {
            intent.putExtra("EXTRA_MESSAGE_INFO", msg.messageInfo)
        }
        // Only the exact type string "voice" adds the voice flag.
        if ("voice" == msg.type) {
            intent.putExtra("EXTRA_IS_VOICE", true)
        }
        intent.action = Intent.ACTION_SEND
        context.startActivity(intent)
        Toast.makeText(context, context.getString(R.string.forwarding), Toast.LENGTH_SHORT).show()
    }

    /**
     * The READ_CONTACTS permission is checked at click time, not when the menu is built.
     */
    fun addToContactsItem(
        fragment: Fragment,
        recent: Recent,
        requestCode: Int
    ): ContextMenuItem {
        return ContextMenuItem(fragment.getString(R.string.add_to_contacts)).apply {
            setClickListener {
                val permissionGranted = PermissionUtils.hasPermission(
                    fragment.requireContext(),
                    Manifest.permission.READ_CONTACTS
                )
                if (permissionGranted) {
                    // The insert-contact screen reports back to the fragment under the caller's
                    // requestCode.
                    val intent = InsertContactUtil.createInsertIntent(recent.number)
                    try {
                        fragment.startActivityForResult(intent, requestCode)
                    } catch (e: ActivityNotFoundException) {
                        val context = fragment.requireContext()
                        Toast.makeText(
                            context,
                            R.string.no_app_for_action,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    val permissions = arrayOf(Manifest.permission.READ_CONTACTS)
                    // The permission request uses the fixed code 4123, not requestCode, so the
                    // fragment's permission callback must match 4123. The click is not retried
                    // after the user grants the permission.
                    fragment.requestPermissions(permissions, 4123)
                }
            }
        }
    }

    /**
     * The title is formatted with the member's name. The click opens a confirmation dialog rather
     * than assigning the admin right away.
     */
    fun assignAdminItem(context: Context, item: MemberItem, sessionId: String): ContextMenuItem {
        val result = ContextMenuItem(
            context.getString(R.string.assign_as_admin, item.name)
        )
        result.setClickListener { confirmAssignAdmin(item, context, sessionId, it) }
        return result
    }

    /**
     * The title is formatted with the member's name. The click leads to a yes/no confirmation
     * before any event is posted.
     */
    fun kickParticipantItem(
        context: Context,
        item: MemberItem,
        sessionId: String
    ): ContextMenuItem {
        val result = ContextMenuItem(
            context.getString(R.string.chat_participant_kick, item.name)
        )
        result.setClickListener { confirmKickParticipant(item, context, sessionId, it) }
        return result
    }

    /**
     * Builds an item that places a direct call to a group member's extension.
     */
    fun callParticipantItem(context: Context, item: MemberItem): ContextMenuItem {
        val result = ContextMenuItem(
            context.getString(R.string.chat_participant_call, item.name)
        )
        result.setClickListener { callParticipant(item, context, it) }
        return result
    }

    /**
     * Both name and extensionNumber must be non-null; otherwise the click does nothing. The two
     * false flags are passed through to createMakeCallIntent unchanged.
     */
    private fun callParticipant(item: MemberItem, context: Context, v: View) {
        if (item.name == null) {
            return
        }
        if (item.extensionNumber == null) {
            return
        }
        val number = item.extensionNumber
        val participantName = item.name
        context.startActivity(
            OngoingCallActivity.createMakeCallIntent(
                context,
                number,
                participantName,
                false,
                false
            )
        )
    }

    /**
     * Has no connectivity gate; the reply toggle runs on every click.
     */
    fun replyItem(context: Context, toggleReply: () -> Void?): ContextMenuItem {
        val result = ContextMenuItem(context.getString(R.string.reply))
        result.setClickListener { onReplyClicked(toggleReply, it) }
        return result
    }

    private fun onReplyClicked(toggleReply: () -> Void?, v: View) {
        Logger.log("ChatFragment", "Reply button clicked!")
        toggleReply.invoke()
    }

    /**
     * Builds an item that offers a callback call to the member instead of a direct call.
     */
    fun callUsingCallbackItem(context: Context, item: MemberItem): ContextMenuItem {
        val result = ContextMenuItem(context.getString(
            R.string.call_using_callback,
            item.name
        )
        )
        result.setClickListener { callUsingCallback(item, context, it) }
        return result
    }

    /**
     * Only extensionNumber is required here; a null name is passed through to the dialog builder.
     * This dialog comes from the androidx AlertDialog builder, while the other dialogs in this
     * object use android.app.AlertDialog.
     */
    private fun callUsingCallback(item: MemberItem, context: Context, v: View) {
        if (item.extensionNumber == null) {
            return
        }
        val number = item.extensionNumber
        val extensionName = item.name
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            CallbackDialogs.createCallbackDialog(context, number, extensionName)
        builder.create().show()
    }

    fun sendMessageItem(context: Context, number: String): ContextMenuItem {
        val result = ContextMenuItem(context.getString(R.string.send_message))
        result.setClickListener { sendMessage(number, context, it) }
        return result
    }

    /**
     * The number must match a known extension with a non-empty userId; otherwise the click does
     * nothing.
     */
    private fun sendMessage(number: String, context: Context, v: View) {
        val ext = App.getInstance().getExtensionByNumber(number) ?: return
        val userId = ext.userId
        if (TextUtils.isEmpty(userId)) {
            return
        }
        // The database lookup runs on the IO dispatcher, and the activity starts on Main.
        // GlobalScope means the coroutine is not cancelled with any screen.
        GlobalScope.launch(Dispatchers.IO) {
            val chatSession = App.roomDb.chatDao.getChatByRemote(userId)
            withContext(Dispatchers.Main) {
                // A stored chat that has a sessionId is opened by its row id. If there is no chat,
                // or its sessionId is null, a chat is started by the user id instead.
                if (chatSession != null && chatSession.sessionId != null) {
                    ChatActivity.startChat(context, chatSession.id)
                } else {
                    ChatActivity.startChatByName(context, userId)
                }
            }
        }
    }

    /**
     * Builds an item that opens a chat with a group member, with the member's name in the title.
     */
    fun chatWithItem(context: Context, item: MemberItem): ContextMenuItem {
        val result = ContextMenuItem(context.getString(
            R.string.chat_participant_chat_with,
            item.name
        )
        )
        result.setClickListener { chatWithParticipant(item, context, it) }
        return result
    }

    /**
     * Unlike sendMessage, this does not look up an existing chat first; it always starts the chat
     * by userId. A null userId makes the click do nothing.
     */
    private fun chatWithParticipant(item: MemberItem, context: Context, v: View) {
        if (item.userId == null) {
            return
        }
        ChatActivity.startChatByName(context, item.userId)
    }

    /**
     * Passes the handler through the ContextMenuItem constructor instead of setClickListener.
     */
    fun emailItem(
        context: Context,
        supportFragmentManager: FragmentManager,
        emailList: List<String>
    ): ContextMenuItem {
        return ContextMenuItem(
            context.getString(R.string.email_send),
            { sendEmail(emailList, supportFragmentManager, context, it) }
        )
    }

    private fun sendEmail(
        emailList: List<String>,
        supportFragmentManager: FragmentManager,
        context: Context,
        v: View
    ) {
        // With two or more addresses, a bottom sheet lets the user pick one. With exactly one,
        // that address is emailed directly. An empty list reaches first(), which throws
        // NoSuchElementException.
        if (emailList.size > 1) {
            val sendEmailBottomSheet = SendEmailBottomSheet.newInstance(emailList)
            sendEmailBottomSheet.show(supportFragmentManager, null)
        } else {
            // The phone book controller is initialized on every single-address click before it is
            // read. The !! throws if getPhoneBookController still returns null.
            App.getInstance().pjsipManager.also { it.initPhoneBookController() }.getPhoneBookController()!!.emailService.sendEmail(emailList.first(), context)
        }
    }

    fun dialerDetailsItem(
        context: Context,
        dialerSearchResult: DialerSearchResult
    ): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.view_details),
            { showDialerDetails(dialerSearchResult, context, it) })
    }

    /**
     * Chooses the details screen by result type, comparing the enum constants by identity.
     */
    private fun showDialerDetails(
        dialerSearchResult: DialerSearchResult,
        context: Context,
        v: View
    ) {
        val resultType = dialerSearchResult.type
        if (resultType === DialerSearchResult.ResultType.EXTENSION) {
            val extension = dialerSearchResult.extension
            if (extension != null) {
                // Extension results open the extension screen. A result whose extension is null
                // opens nothing.
                context.startActivity(
                    ExtensionInfoActivity.createExtensionIntent(
                        context,
                        extension
                    )
                )
            }
        } else if (resultType === DialerSearchResult.ResultType.LOCAL_PHONE_BOOK) {
            val contactInfo = dialerSearchResult.contactInfo
            if (contactInfo != null) {
                // Local and central phone book results share createContactIntent and differ only
                // in the boolean: true for local, false for central.
                context.startActivity(
                    ExtensionInfoActivity.createContactIntent(context, contactInfo, true)
                )
            }
        } else if (resultType === DialerSearchResult.ResultType.CENTRAL_PHONE_BOOK) {
            val contactInfo = dialerSearchResult.contactInfo
            if (contactInfo != null) {
                context.startActivity(
                    ExtensionInfoActivity.createContactIntent(context, contactInfo, false)
                )
            }
        }
    }

    fun viewParticipantItem(context: Context, item: MemberItem): ContextMenuItem {
        val result = ContextMenuItem(context.getString(
            R.string.chat_participant_view,
            item.name
        )
        )
        result.setClickListener { viewParticipant(item, context, it) }
        return result
    }

    /**
     * Needs both name and extensionNumber, and the number must resolve to a known extension
     * through App; if any step fails, nothing opens.
     */
    private fun viewParticipant(item: MemberItem, context: Context, v: View) {
        if (item.name == null) {
            return
        }
        if (item.extensionNumber == null) {
            return
        }
        val extension =
            App.getInstance().getExtensionByNumber(item.extensionNumber) ?: return
        context.startActivity(
            ExtensionInfoActivity.createExtensionIntent(
                context,
                extension
            )
        )
    }

    /**
     * Builds an item that copies the given text to the clipboard.
     */
    fun copyItem(context: Context, stringToCopy: String, toastMessage: String): ContextMenuItem {
        val copyItem = ContextMenuItem(context.getString(R.string.copy))
        copyItem.setClickListener { copyToClipboard(context, toastMessage, stringToCopy, it) }
        return copyItem
    }

    private fun copyToClipboard(
        context: Context,
        toastMessage: String,
        stringToCopy: String,
        v: View
    ) {
        // AppUtils takes the toast text before the text to copy, which is the reverse of this
        // method's parameter order.
        AppUtils.copyToClipboard(context, toastMessage, stringToCopy)
    }

    /**
     * Builds an item that runs the caller's lambda on click; the caller decides what to show for
     * selective copying.
     */
    fun copyBySelectingItem(context: Context, bottomSheet: () -> Unit): ContextMenuItem {
        val selectCopyItem = ContextMenuItem(context.getString(R.string.copy_by_selecting))
        selectCopyItem.setClickListener { copyBySelecting(bottomSheet, it) }
        return selectCopyItem
    }

    private fun copyBySelecting(bottomSheet: () -> Unit, v: View) {
        bottomSheet.invoke()
    }

    /**
     * Builds an item that copies a link; it behaves the same as copyItem but has a different
     * title.
     */
    fun copyLinkItem(context: Context, linkToCopy: String, toastLabel: String): ContextMenuItem {
        val linkItem = ContextMenuItem(context.getString(R.string.copy_link))
        linkItem.setClickListener { copyLink(context, toastLabel, linkToCopy, it) }
        return linkItem
    }

    private fun copyLink(context: Context, toastLabel: String, linkToCopy: String, v: View) {
        AppUtils.copyToClipboard(context, toastLabel, linkToCopy)
    }

    fun deleteChatItem(context: Context, chat: ChatWithRelations?): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.delete)).apply {
            setClickListener { confirmDeleteChat(chat, context, it) }
        }
    }

    /**
     * The dialog message depends on the chat type. "chat" names the remote extension, "group_chat"
     * uses a generic prompt, and any other type or a null chat gives an empty message. The equals
     * call on a nullable String returns false for null rather than throwing.
     */
    private fun confirmDeleteChat(chat: ChatWithRelations?, context: Context, v: View) {
        val message: String = if (chat?.type.equals("chat")) {
            context.getString(R.string.delete_chat_with, chat?.remoteExtensionName)
        } else if (chat?.type.equals("group_chat")) {
            context.getString(R.string.delete_chat_confirm)
        } else ""
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.delete_chat)
            .setMessage(message)
            .setPositiveButton(R.string.delete) { _: DialogInterface?, _: Int ->
                if (App.getInstance().isNetworkAvailable()) {
                    if (chat == null) return@setPositiveButton
                    EventBus.getDefault().post(PwEvents.DeleteChatSession(chat.sessionId))
                } else {
                    Toast.makeText(
                        context,
                        R.string.check_network_connection,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(
                R.string.cancel
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Builds an item that deletes an SMS conversation after the user confirms.
     */
    fun deleteSmsItem(
        context: Context,
        sms: SmsConversationWithLastMessage
    ): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.sms_delete_conversation)).apply {
            setClickListener { confirmDeleteSms(context, sms, it) }
        }
    }

    private fun confirmDeleteSms(
        context: Context,
        sms: SmsConversationWithLastMessage,
        v: View
    ) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.sms_delete_conversation)
            .setMessage(R.string.delete_sms_conversation_confirmation)
            .setPositiveButton(R.string.delete) { _: DialogInterface?, _: Int ->
                GlobalScope.launch(Dispatchers.IO) {
                    // The conversation is removed by its id, and its log entries are removed by
                    // the phone number.
                    App.roomDb.meetingDao.deleteConversation(sms.id)
                    App.roomDb.logDao.deleteByNumber(sms.number)
                }
            }
            .setNegativeButton(
                R.string.cancel
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * The two callbacks let the caller update its UI before the matching delete event is posted.
     */
    fun deleteMessageItem(
        context: Context,
        cme: ChatMessageAndExtension,
        onDeleteForMeClick: () -> Unit,
        onDeleteForEveryoneClick: () -> Unit
    ): ContextMenuItem {
        return ContextMenuItem(context.getString(R.string.delete)).apply {
            setClickListener {
                showDeleteMessageOptions(
                    cme,
                    context,
                    onDeleteForMeClick,
                    onDeleteForEveryoneClick,
                    it
                )
            }
        }
    }

    private fun showDeleteMessageOptions(
        cme: ChatMessageAndExtension,
        context: Context,
        onDeleteForMeClick: () -> Unit,
        onDeleteForEveryoneClick: () -> Unit,
        v: View
    ) {
        // Messages with status "failed" or "scheduled" skip the dialog entirely. Their single uid
        // is wrapped in a MessageIdsEvent and handed to ChatSyncManager.fetchMessagesAck with the
        // flag true.
        if (cme.message.status == "failed" || cme.message.status == "scheduled") {
            val messageIds = MessageIdsEvent()
            messageIds.sessionId = cme.message.sessionId
            messageIds.msgIds = listOf(cme.message.uid)
            ChatSyncManager.getInstance().fetchMessagesAck(messageIds, true)
        } else {
            val pwService = App.getInstance().pwService
            // All other messages require a pwService and the network before any dialog opens.
            if (pwService != null && App.getInstance().isNetworkAvailable()) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(R.string.delete_message)
                    .setPositiveButton(R.string.delete_for_myself) { _: DialogInterface?, _: Int ->
                        confirmDeleteForMyself(
                            context, cme.message.sessionId, cme.message.uid,
                            onDeleteForMeClick
                        )
                    }
                // Outgoing messages get three buttons: "delete for myself", cancel and "delete for
                // everyone". Incoming messages get only "delete for myself" and cancel.
                if (cme.message != null && cme.message.isOutgoing) {
                    builder.setNeutralButton(
                        R.string.cancel
                    ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        .setNegativeButton(R.string.delete_for_everyone) { dialog: DialogInterface?, _: Int ->
                            onDeleteForEveryoneClick.invoke()
                            // "Delete for everyone" has no second confirmation. The caller's
                            // callback runs first, then the event is posted with deleteForEveryone
                            // true.
                            deleteChatMessage(cme.message.sessionId, cme.message.uid, true)
                        }
                } else {
                    builder.setNegativeButton(
                        R.string.cancel
                    ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                }
                builder.create().show()
            } else {
                Toast.makeText(context, R.string.not_connected_to_chat_server, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * "Delete for myself" goes through this second confirmation dialog. On confirm, the callback
     * runs and then the event is posted with deleteForEveryone false.
     */
    private fun confirmDeleteForMyself(
        context: Context,
        sessionId: String,
        messageUid: String,
        onDeleteForMeClick: () -> Unit
    ) {
        AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.delete_for_myself)
            .setMessage(context.getString(R.string.delete_for_myself_confirmation))
            .setNegativeButton(
                R.string.cancel
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .setPositiveButton(R.string.delete) { dialog: DialogInterface?, _: Int ->
                onDeleteForMeClick.invoke()
                deleteChatMessage(sessionId, messageUid, false)
            }
            .show()
    }

    /**
     * Both delete paths end here. A single DeleteChatMessage event carries the session id, the
     * message uid and the scope flag.
     */
    private fun deleteChatMessage(
        sessionId: String,
        messageUid: String,
        deleteForEveryone: Boolean
    ) {
        val deleteEvent = PwEvents.DeleteChatMessage(
            sessionId,
            messageUid,
            deleteForEveryone
        )
        EventBus.getDefault().post(deleteEvent)
    }

    /**
     * Builds the "edit and call" item for RecentCallHandler callers; editAndCallItem is the same
     * for RecentFragment callers.
     */
    fun editAndCallRecentItem(
        fragment: Fragment,
        recent: Recent,
        callback: RecentCallHandler.EditAndCallCallback
    ): ContextMenuItem {
        return ContextMenuItem(fragment.getString(R.string.edit_and_call)).apply {
            setClickListener { invokeWithNumber(callback, recent, it) }
        }
    }

    private fun invokeWithNumber(
        callback: RecentCallHandler.EditAndCallCallback,
        recent: Recent,
        v: View
    ) {
        // Hands only the recent entry's number to the callback, which performs the editing and
        // calling.
        callback.onNumberSelected(recent.number)
    }

    private fun confirmAssignAdmin(
        item: MemberItem,
        context: Context,
        sessionId: String,
        v: View
    ) {
        // The dialog names "yourself" when the member is the current user and uses the member's
        // name otherwise.
        val participantName = if (item.isSelf) {
            context.getString(R.string.yourself)
        } else item.name
        // A member without a userId gets no dialog, because the action needs the userId.
        if (item.userId == null) {
            return
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.chat_admin)
            .setMessage(context.getString(R.string.assign_admin_confirmation, participantName))
            .setPositiveButton(R.string.assign) { _: DialogInterface?, _: Int ->
                val action = AssignAdminAction(sessionId, item.userId)
                action.post()
            }
            .setNegativeButton(
                R.string.cancel
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.create().show()
    }

    private fun confirmKickParticipant(
        item: MemberItem,
        context: Context,
        sessionId: String,
        v: View
    ) {
        // A member without a userId gets no dialog, because the kick event needs the userId.
        if (item.userId == null) {
            return
        }
        val confirmText = context.getString(
            R.string.kick_participant_confirm, item.name
        )
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.confirm)
            .setMessage(HtmlCompat.fromHtml(confirmText, 0))
            .setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                EventBus.getDefault().post(PwEvents.KickChatParticipant(item.userId, sessionId))
            }
            .setNegativeButton(
                R.string.no
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Same title and purpose as editAndCallRecentItem, but for RecentFragment's callback type, and
     * the parameters come in a different order.
     */
    fun editAndCallItem(
        callback: RecentFragment.OnNumberChosenCallback,
        fragment: Fragment,
        recent: Recent
    ): ContextMenuItem {
        return ContextMenuItem(fragment.getString(R.string.edit_and_call)).apply {
            setClickListener { editAndCallRecent(callback, recent, it) }
        }
    }

    private fun editAndCallRecent(
        callback: RecentFragment.OnNumberChosenCallback,
        recent: Recent,
        v: View
    ) {
        // Hands only the recent entry's number to the callback.
        callback.onNumberChosen(recent.number)
    }

}
