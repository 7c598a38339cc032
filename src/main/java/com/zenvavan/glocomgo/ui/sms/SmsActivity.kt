/*
 * Runs the screen for one SMS/MMS conversation, chosen by the number in the PHONE_NUMBER_ID extra:
 * a paged message list, a compose box with a length counter, an attachment strip, search and a
 * call button. onCreate builds the binding and an SmsSessionViewModel for that number, then
 * observeViewModel lets LiveData drive the screen; the first non-null conversation creates the
 * message adapter and starts observing message pages. Any picked attachment switches
 * model.messageType to MMS and an empty list switches it back to SMS, and sendMessage branches on
 * that type. The scrollButtonVisible flag links the scroll listener, the jump-to-bottom button and
 * the auto-scroll helpers. While started, the activity is registered on EventBus and cancels
 * new-message and failed-message events for its own number.
 */
package com.zenvavan.glocomgo.ui.sms

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.Profile
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.ChatSessionHeaderDecoration
import com.zenvavan.glocomgo.ui.main.MainActivity
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity
import com.zenvavan.glocomgo.ui.widgets.ChatShareView
import com.zenvavan.glocomgo.ui.widgets.MessageSearchView
import com.zenvavan.glocomgo.utils.ImageUtils
import com.snetconnect.mobile6.R
import app.contextmenu.ContextMenuDialogFragment
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import app.binding.SmsActivityBinding
import app.calls.CallbackDialogs
import app.drawer.DrawerActivity
import app.chat.FileMessage as MmsPart
import app.chat.PhoneNumber
import app.chat.SmsMessage
import events.StatusEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.notification.NotificationHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.paging.PagedList
import app.sms.ConversationWithExtension
import app.sms.SmsMessageAdapter
import app.sms.SmsMessageWithSlide
import app.sms.SmsPickedFile
import app.sms.SmsPickedFileAdapter
import app.sms.SmsSessionViewModel
import app.sms.SmsUploadDownloadManager
import app.util.AppLogger
import util.ConfirmationDialog
import util.Debouncer
import util.Event
import util.FileChooser
import app.util.FileInfoResolver
import app.util.PermissionUtils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements SmsMessageAdapter.MessageActionListener, so the adapter created in
 * onConversationChanged calls back into onMessageClick, onMessageSeen, onThumbnailClick and
 * onFileOpen.
 */
class SmsActivity : DrawerActivity(), SmsMessageAdapter.MessageActionListener {
    /**
     * Static helpers: accessors that hand private members to step classes outside this class, plus
     * the entry points that build or start this screen for a number.
     */
    companion object LAUNCHER {

        /** The screen's view binding, for the share-menu animation listener. */
        fun getBinding(activity: SmsActivity): SmsActivityBinding = activity.binding

        /** Accessors for the screen's coroutine steps (AddFileToList*, JumpToMessageCoroutine). */
        fun getLocalFileCopy(activity: SmsActivity, uri: Uri): Pair<Uri, File>? = activity.copyUriToLocalFile(uri)
        /**
         * Goes through addSelectedFile, so a copy passed in here is still checked against the
         * remaining MMS quota before it is attached.
         */
        fun addSelectedFileStatic(activity: SmsActivity, uri: Uri?, origUri: Uri?, mimeType: String?) = activity.addSelectedFile(uri, origUri, mimeType)
        fun getLayoutManager(activity: SmsActivity): LinearLayoutManager? = activity.layoutManager
        fun getMessageAdapter(activity: SmsActivity): SmsMessageAdapter? = activity.messageAdapter
        /**
         * This changes the shared scrollButtonVisible flag as well as the button, which in turn
         * gates the auto-scroll helpers.
         */
        fun setScrollButtonState(activity: SmsActivity, visible: Boolean) = activity.setScrollToBottomButton(visible)
        fun highlightMessageAt(activity: SmsActivity, position: Int, stored: SmsMessage) = activity.highlightMessage(position, stored)

        /**
         * Builds an intent carrying only the PHONE_NUMBER_ID extra that onCreate requires. Unlike
         * start, it does not insert the conversation and adds no FLAG_ACTIVITY_NEW_TASK.
         */
        fun createIntent(context: Context, number: String): Intent {
            val intent = Intent(context, SmsActivity::class.java)
            intent.putExtra("PHONE_NUMBER_ID", number)
            return intent
        }

        /**
         * The database insert runs on the disk IO executor, and the activity is started only after
         * the insert has returned.
         */
        fun start(ctx: Context, smsConversation: PhoneNumber) {
            App.getInstance().executors.diskIO().execute { saveAndOpenConversation(smsConversation, ctx) }
        }

        /**
         * Runs on the disk IO thread, so the Room insert stays off the main thread. It then hands
         * control to the main-thread executor, because starting an activity is UI work.
         */
        private fun saveAndOpenConversation(smsConversation: PhoneNumber, ctx: Context) {
            App.roomDb.meetingDao.insertConversation(smsConversation)

            // Open the stored conversation on the main thread
            App.getInstance().executors.mainThread().execute {
                openConversation(ctx, smsConversation)
            }
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets ctx be a non-activity context. Only the number string
         * travels in the intent, and onCreate reads it back with !!, so it must be present.
         */
        private fun openConversation(ctx: Context, smsConversation: PhoneNumber) {
            val intent = Intent(ctx, SmsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("PHONE_NUMBER_ID", smsConversation.number)
            ctx.startActivity(intent)
        }

        /**
         * Compose mode, kept on the view model. switchToMms and switchToSms flip it, the text
         * watcher skips the SMS counter in MMS mode, and sendMessage picks the send path from it.
         */
        enum class MessageType {
            SMS, MMS
        }
    }

    /**
     * Read from the intent in onCreate. It keys the view model, becomes the toolbar subtitle, is
     * the target for calls, and is matched against incoming EventBus events.
     */
    private var phoneNumber: String? = null
    private lateinit var model: SmsSessionViewModel
    private var messageAdapter: SmsMessageAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Created with 1000 ms in onCreate. Each onMessageSeen callback passes through it before
     * onDebounced checks the unread count.
     */
    private var debouncer: Debouncer? = null
    /**
     * Cached by setConversationTitle, so onCreateOptionsMenu can put the subtitle back when the
     * menu is rebuilt.
     */
    private var subtitle: String? = null
    private lateinit var filesRecyclerViewAdapter: SmsPickedFileAdapter
    private var messageSearchView: MessageSearchView? = null
    /**
     * Null until the view model's conversation LiveData emits. The send paths, the title, the
     * unread badge and the delete dialog all read it, and sendMessage refuses to send while it is
     * null.
     */
    var conversation: ConversationWithExtension? = null
        private set
    /**
     * Slide id remembered when a download must wait for the storage permission.
     * onRequestPermissionsResult with request code 107 enqueues the download once permission is
     * granted.
     */
    private var pendingDownloadFileId: Int? = null
    private lateinit var binding: SmsActivityBinding
    private lateinit var toolbar: Toolbar

    /**
     * Both request codes end in the same handlePickedFiles call in onActivityResult. They differ
     * only in which chooser was opened.
     */
    private val pickFileRequestCode = 1
    private val pickImageRequestCode = 2

    /**
     * Mirrors whether the jump-to-bottom button is shown. While it is true, scrollToLatestMessage
     * and scrollToBottomIfNeeded do nothing, so a user reading older messages is not pulled to the
     * bottom by new pages or layout changes.
     */
    private val scrollButtonVisible = AtomicBoolean(false)

    /**
     * True until the first non-empty page arrives. onMessagesChanged then jumps once straight to
     * the newest message; later pages only schedule a delayed scroll.
     */
    private var firstLoad = true

    /**
     * Recounts length and parts from the trimmed text on every edit. Example: if countText yields
     * length 170 over 2 messages, the counter reads "170 / 2"; with one message it shows only
     * "170".
     */
    private val messageTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Logic for chars and packages counter
            model.limits.countText(s.toString().trim())

            //Counter for SMS / MMS modes
            if (model.messageType == MessageType.MMS) {
                // In MMS mode the counter shows the remaining quota written by switchToMms, so the
                // watcher stops here and leaves that label alone.
                return
            }
            if (model.limits.numberOfMessages > 1) {
                binding.charCounterTextView.text = "${model.limits.length} / ${model.limits.numberOfMessages}"
            } else {
                binding.charCounterTextView.text = "${model.limits.length}"
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Dispatches on smsMessage.type. For type 1, a slide without a server file id only raises a
     * toast, and handling still continues into handleSmsClick. Type 0 goes to resendFailed. Any
     * other type is ignored.
     */
    override fun onMessageClick(context: Context, smsMessage: SmsMessageWithSlide) {
        AppLogger.d("SmsActivity", "onSmsClicked")
        if (smsMessage.type == 1) {
            if (smsMessage.getSlide() != null) {
                val fileInfo = smsMessage.getSlide()
                if (TextUtils.isEmpty(fileInfo?.id)) {
                    val noServerFileIdWarning = getString(R.string.no_server_file_id)
                    Toast.makeText(baseContext, noServerFileIdWarning, Toast.LENGTH_SHORT).show()
                }
            }
            handleSmsClick(smsMessage)
        } else if (smsMessage.type == 0) {
            resendFailed(smsMessage)
        }
    }

    /**
     * The message argument is unused. Every call just feeds the debouncer, which later runs the
     * unread check in onDebounced.
     */
    override fun onMessageSeen(msg: SmsMessageWithSlide) {
        debouncer?.debounce { onDebounced() }
    }

    /**
     * Treated exactly as a message click, but only once the message adapter exists.
     */
    override fun onThumbnailClick(context: Context, smsMessage: SmsMessageWithSlide) {
        AppLogger.d("SmsActivity", "onSmsRetryClicked: ")
        if (messageAdapter != null) onMessageClick(context, smsMessage)
    }

    /**
     * Shows a context menu headed by the message text, with one item that copies that text to the
     * clipboard and confirms with a toast.
     */
    override fun onFileOpen(context: Context, smsMessage: SmsMessageWithSlide) {
        AppLogger.d("SmsActivity", "onSmsLongClicked")
        val copyDialogFragment = ContextMenuDialogFragment()
        copyDialogFragment.setHeaderView(ContextMenuTitles.contextMenuTitle(context, smsMessage.message, R.drawable.ic_chat_message))
        copyDialogFragment.addItem(ContextMenuUtil.copyItem(context, smsMessage.message, context.getString(R.string.text_copied_to_clipboard)))
        copyDialogFragment.show(supportFragmentManager, "SmsActivity")
    }

    /**
     * Posting to the RecyclerView runs the scroll after pending layout. scrollToLatestMessage
     * still does nothing while the jump button is visible.
     */
    private fun scheduleScrollToBottom(delayMS: Long) {
        binding.recyclerView.postDelayed({ scrollToLatestMessage() }, delayMS)
    }

    /**
     * Uses model.getMessageCount() directly as the adapter position, then zeroes it so the jump
     * happens only once. A count of zero hides the button and goes to the newest message instead.
     * Example: with a count of 3 and 50 items, position 3 is scrolled 10 px from the top. If item
     * 49 is not completely visible 200 ms later, the button appears.
     */
    private fun scrollToFirstUnread() {
        val lm = layoutManager
        if(lm == null) return
        val adapter = messageAdapter ?: return

        if(model.getMessageCount() <= 0) {
            setScrollToBottomButton(false)
            scrollToLatestMessage()
            return
        }

        val scrollDelay = 200L
        val unreadPosition = model.getMessageCount()
        lm.scrollToPositionWithOffset(unreadPosition, 10)
        // Resetting the count here stops onMessagesChanged from repeating this jump on the next
        // page.
        model.setMessageCount(0)

        // Waits 200 ms so the scroll has been laid out before the visible range is measured.
        binding.recyclerView.postDelayed({
            if ((adapter.itemCount - 1) == (layoutManager?.findLastCompletelyVisibleItemPosition())) {
                setScrollToBottomButton(false)
            } else {
                setScrollToBottomButton(true)
            }
        }, scrollDelay)
    }

    /**
     * Both send paths read the number from conversation with !!, so nothing is sent before the
     * conversation has loaded.
     */
    private fun sendMessage() {
        if (conversation == null) {
            return
        }

        if (model.messageType == MessageType.SMS) {
            sendSms()
        } else sendMms()
    }

    /**
     * Runs on GlobalScope's default dispatcher, so the database calls stay off the main thread.
     * The steps run in order: the message row first, then its parts, the conversation's last
     * message, the upload request and the count refresh. Only after all of these is the draft
     * cleared on the main thread.
     */
    private fun sendMms(): Job = GlobalScope.launch {
        val text = readMessageText()

        // Store the message and keep its generated id
        val msg = SmsMessage(
                null,
                conversation?.smsConversation?.number!!,
                0,
                text,
                System.currentTimeMillis(),
                0L,
                type = 1
        )
        // insertMessage returns the new row id as a Long. It is narrowed to Int and kept on the
        // message, so the parts and uploadMmsFiles all use the same id.
        msg.conversationId = App.roomDb.logDao.insertMessage(msg).toInt()

        // One part per picked file, plus the text part
        val mmsParts = buildMmsParts(msg.conversationId, text)
        // Parts must be stored before uploadMmsFiles runs, because that call receives only the
        // message id.
        App.roomDb.callHistoryDao.insertAll(mmsParts)
        App.roomDb.meetingDao.updateLastMessage(msg, conversation?.smsConversation!!)

        model.uploadMmsFiles(msg.conversationId)

        model.refreshMessageCount()

        // Clear UI on UI thread
        withContext(Dispatchers.Main) { model.setDraftText("") }
    }

    /**
     * Called from the send click on the main thread. Empty trimmed text is ignored. Within the
     * limit, the message is stored and becomes the conversation's last message. The jump button is
     * hidden and the unread count used by scrollToFirstUnread is reset. PwEvents.SendSms is then
     * posted on EventBus, and the draft is cleared through the view model, whose observer empties
     * the box.
     */
    private fun sendSms() {
        val text = binding.editText.text.toString().trim()
        // Validate message
        if (text.isEmpty()) return

        if (model.limits.isWithinLimit) {
            val stored = createMessage(text)
            // The generated row id is put on the message before it is posted, so the SendSms event
            // carries the stored message's id.
            stored.conversationId = App.roomDb.logDao.insertMessage(stored).toInt()
            App.roomDb.meetingDao.updateLastMessage(stored, conversation?.smsConversation!!)

            val sendSms = PwEvents.SendSms(stored)
            setScrollToBottomButton(false)
            model.setMessageCount(0)
            EventBus.getDefault()
                    .post(sendSms)

            // Clear input
            model.setDraftText("")
            return
        }
        // Over the limit, nothing is stored and the typed text stays in the box. The toast passes
        // 4 as the format argument of the limit message.
        Toast.makeText(this, getString(R.string.max_number_of_sms, 4), Toast.LENGTH_SHORT)
                .show()
    }

    private fun setupClickListeners() {
        binding.sendButton.setOnClickListener { this.onSendClicked(it) }

        binding.scrollFab.setOnClickListener { this.onScrollFabClicked(it) }
    }

    private fun onSendClicked(view: View) {
        sendMessage()
    }

    /**
     * The scroll button first refreshes the unread state through refreshConversation instead of
     * only scrolling.
     */
    private fun onScrollFabClicked(view: View) {
        refreshConversation()
    }

    /**
     * The title becomes the display name. The phone number is set as subtitle unless both name and
     * contactId are null, in which case the method returns first. The subtitle is also cached for
     * onCreateOptionsMenu.
     */
    private fun setConversationTitle(title: String?) {
        if (title == null) return

        toolbar.title = title

        val name = conversation?.smsConversation?.name
        if (name == null) {
            conversation?.smsConversation?.contactId ?: return
        }
        toolbar.subtitle = phoneNumber
        this.subtitle = phoneNumber
    }

    /**
     * Horizontal strip of picked attachments. It starts empty and is filled by
     * onSelectedFilesChanged from the view model's list.
     */
    private fun setupFilesList() {
        val filesLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.mmsItemsRecyclerView.layoutManager = filesLayoutManager
        // Removing an item drops it from the view model, which switches back to SMS when the list
        // empties, and deletes the file at its localUri.
        filesRecyclerViewAdapter = SmsPickedFileAdapter(emptyList(), object : SmsPickedFileAdapter.OnFileRemoveClickListener {
            override fun onRemoveClick(smsPickedFile: SmsPickedFile) {
                model.removeAttachment(smsPickedFile)
                FileInfoResolver.deleteFile(baseContext, smsPickedFile.localUri)
            }
        })
        binding.mmsItemsRecyclerView.adapter = filesRecyclerViewAdapter
    }

    /**
     * Keeps its own scroll state and changes the jump button only while the list is dragging or
     * settling. Calls to onScrolled while the state is idle, such as those that follow layout,
     * leave the button alone.
     */
    private fun setupScrollListener() {
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // AtomicInteger, so each state change is a single compare-and-set against the expected
            // previous state.
            private val scrollState = AtomicInteger(RecyclerView.SCROLL_STATE_IDLE)
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Together with the when below, this copies each reported state into scrollState:
                // IDLE to DRAGGING or SETTLING here, DRAGGING to SETTLING in the branch, and
                // SETTLING or DRAGGING back to IDLE.
                compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (!scrollState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING -> compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState)
                    RecyclerView.SCROLL_STATE_SETTLING -> compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState)
                }
            }

            private fun compareAndSet(from: Int, to: Int) {
                scrollState.compareAndSet(from, to)
            }

            // Compares the last at least partly visible position with the final adapter index: at
            // the bottom the button hides, anywhere else it shows.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (scrollState.get() != RecyclerView.SCROLL_STATE_IDLE) {
                    val adapter = messageAdapter
                    // Uses findLastVisibleItemPosition, while scrollToFirstUnread and
                    // scrollToBottomIfNeeded use the completely-visible variant, so a half-shown
                    // last row counts as the bottom here.
                    if (adapter != null && (adapter.itemCount - 1) == layoutManager!!.findLastVisibleItemPosition()) {
                        setScrollToBottomButton(false)
                    } else {
                        setScrollToBottomButton(true)
                    }
                }
            }
        })
        // Auto scroll down when the list gets smaller
        binding.recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                // Fires only when the bottom edge moves up. The 100 ms delay in scheduleScrollDown
                // lets the new layout finish before the visible items are measured.
                scheduleScrollDown()
            }
        }
    }

    /**
     * Returns the trimmed text capped at 1000 characters. Example: 1200 typed characters are sent
     * as the first 1000, with a toast naming the limit.
     */
    private fun readMessageText(): String {
        var text = ""
        if (binding.editText.text.toString().length > 0) {
            text = binding.editText.text.toString().trim()
        }
        if (text.length > 1000) {
            // Cut message to maximum length
            val errorMsg = baseContext.getString(R.string.max_mms_text_count, 1000)
            // The toast is posted to the main thread because sendMms calls this from a background
            // coroutine.
            GlobalScope.launch(Dispatchers.Main) { Toast.makeText(baseContext, errorMsg, Toast.LENGTH_SHORT).show() }
            text = text.substring(0, 1000)
        }
        return text
    }

    private fun scheduleScrollDown() {
        binding.recyclerView.postDelayed({ scrollToBottomIfNeeded() }, 100L)
    }

    /**
     * Scrolls only when the adapter holds a non-empty list, the jump button is hidden, and the
     * last item is not yet completely visible.
     */
    private fun scrollToBottomIfNeeded() {
        val needed = messageAdapter != null &&
                !scrollButtonVisible.get() && messageAdapter!!.currentList != null &&
                messageAdapter!!.currentList!!.size > 0 &&
                layoutManager!!.findLastCompletelyVisibleItemPosition() != messageAdapter!!.itemCount - 1
        if (needed) {
            // 10000 px is a distance larger than the content normally scrolls. RecyclerView stops
            // at the end of its content, so this animates to the bottom.
            val maxIndex = 10000
            binding.recyclerView.smoothScrollBy(0, maxIndex)
            scrollButtonVisible.getAndSet(false)
            setScrollToBottomButton(false)
        }
    }

    /**
     * Works only if the row at position is already laid out. Otherwise findViewByPosition returns
     * null and nothing is highlighted.
     */
    private fun highlightMessage(position: Int, stored: SmsMessage) {
        val v = layoutManager!!.findViewByPosition(position)
        if (v == null) {
            return
        }
        val msgBubble = v.findViewById<View>(R.id.msgBubble)
        if (msgBubble == null) {
            return
        }

        // Chooses the bubble's final color from the message status: accent for -1, failure for 4,
        // primary surface otherwise.
        val backgroundId = when (stored.status) {
            -1 -> R.color.accentColor
            4 -> R.color.failureColor
            else -> R.color.primarySurfaceColor
        }
        val originalBackground = ContextCompat.getColor(this, R.color.secondarySurfaceColor)
        val finalBackground = ContextCompat.getColor(this, backgroundId)
        // Animates over 2.5 s from the secondary surface color to that final color, so the bubble
        // flashes and then settles on its normal tint.
        val colorAnim = ValueAnimator.ofObject(ArgbEvaluator(), originalBackground, finalBackground)
        colorAnim.duration = 2500
        colorAnim.addUpdateListener { animation -> updateBubbleTint(msgBubble, colorAnim, animation) }
        colorAnim.start()
    }

    /**
     * All observers follow this activity's lifecycle. The conversation observer is the one that
     * later adds the message-pages observer, so pages are observed only after a conversation
     * exists.
     */
    private fun observeViewModel() {
        // Observe conversation session
        model.conversation?.observe(this, Observer { y -> onConversationChanged(y) })
        model.searchResults.observe(this) { event -> onSearchResults(event) }

        model.searchCount.observe(this) { index -> onSearchIndexChanged(index) }
        model.attachments.observe(this) { list -> onSelectedFilesChanged(list) }
        model.draftTextLive.observe(this) { s -> onMessageTextChanged(s) }
    }

    /**
     * Called on every animation frame and applies the current interpolated color as the bubble's
     * background tint.
     */
    private fun updateBubbleTint(msgBubble: View, colorAnim: ValueAnimator, animation: ValueAnimator) {
        msgBubble.backgroundTintList = ColorStateList.valueOf(colorAnim.animatedValue as Int)
        msgBubble.refreshDrawableState()
        // An animated value of 0, which is fully transparent, removes the tint so the bubble's own
        // background shows.
        if (colorAnim.animatedValue == 0) msgBubble.backgroundTintList = null
    }

    /**
     * The attachment list decides the compose mode: any file forces MMS, and an empty list goes
     * back to SMS. A null list is ignored.
     */
    private fun onSelectedFilesChanged(files: List<SmsPickedFile>?) {
        if (files != null) {
            filesRecyclerViewAdapter.setFiles(files)
            if (!files.isEmpty()) switchToMms() else switchToSms()
        }
    }

    /**
     * Clears this conversation's pending notifications, keyed by number and userId. userId must
     * not be null here.
     */
    private fun updateNotificationInfo(y: ConversationWithExtension?) {
        NotificationHelper.getInstance(applicationContext)
                .clearSmsConversationAsync(
                        y?.smsConversation?.number,
                        y?.smsConversation?.userId!!
                )
    }

    /**
     * Writes draft text from the view model back into the box. Each write fires
     * messageTextWatcher, so the counter follows.
     */
    private fun onMessageTextChanged(s: String) {
        if (s.isEmpty()) binding.editText.text.clear() else binding.editText.setText(s)
    }

    /**
     * Hides or shows the call and delete items together with the compose bar while search is open.
     */
    private fun setMenuItemsVisible(menu: Menu, visible: Boolean) {
        menu.findItem(R.id.sms_call_contact).isVisible = visible
        menu.findItem(R.id.sms_delete_session).isVisible = visible
        setBottomBarVisible(visible)
    }

    /**
     * Only the first non-null emission sets the title and clears notifications. The same emission,
     * once, creates the message adapter, starts observing pages and adds the date header
     * decoration. Later emissions, including null, just replace conversation, so the title is not
     * refreshed.
     */
    private fun onConversationChanged(w: ConversationWithExtension?) {
        if (conversation == null && w != null) {
            conversation = w
            setConversationTitle(w.displayName)
            updateNotificationInfo(conversation)
            if (messageAdapter == null){
                messageAdapter = SmsMessageAdapter(w, this)
                // Pages are observed only from this point, so no page arrives before the adapter
                // exists.
                model.messagePages.observe(this) { h -> if (h != null) onMessagesChanged(h) }
                binding.recyclerView.adapter = messageAdapter
                val headerDecor = ChatSessionHeaderDecoration(
                        baseContext.resources.getDimensionPixelSize(R.dimen.recycler_section_header_height),
                        createSectionCallbacks(messageAdapter!!)
                )
                binding.recyclerView.addItemDecoration(headerDecor)
            }
        } else {
            conversation = w
        }
        // Reapplies the current button state so the unread badge reflects the new conversation's
        // unreadCount.
        setScrollToBottomButton(scrollButtonVisible.get())
    }

    /**
     * INVISIBLE keeps the compose bar's space in the layout, so the list does not resize while
     * search is open.
     */
    private fun setBottomBarVisible(visible: Boolean) {
        if (visible) binding.smsBox.visibility = View.VISIBLE else binding.smsBox.visibility = View.INVISIBLE
    }

    /**
     * After submitting the page, it decides how to scroll. With unread messages reported, and
     * getSearchedCount differing from getStoredCount, it jumps to the first unread once; the
     * searching flag guards the jump and the method returns. Otherwise a non-empty list goes to
     * the newest message at once on the first load. Later loads use a 200 ms delayed scroll, which
     * is skipped while the button is visible.
     */
    private fun onMessagesChanged(sessionList: PagedList<SmsMessageWithSlide>) {
        messageAdapter?.submitList(sessionList)
        if (model.getMessageCount() > 0) {
            if (model.getSearchedCount() != model.getStoredCount()) {
                if (!model.isSearching()) {
                    model.setSearching(true)
                    scrollToFirstUnread()
                }
                return
            }
        }
        if (sessionList.size > 0) {
            if(firstLoad) {
                firstLoad = false
                scrollToLatestMessage()
            } else {
                setScrollToBottomButton(scrollButtonVisible.get())
                scheduleScrollToBottom(200)
            }
        }
    }

    /**
     * Returns when the event's content was already handled. Otherwise it stores the matched ids
     * and selects the first match by posting index 0 when there is one. It then registers next and
     * previous handlers on the search view with the match count.
     */
    private fun onSearchResults(event: Event<List<Long>>?) {
        if (event == null) return
        val ids = event.getContentIfNotHandled() ?: return
        model.selectedIds = ids
        if (!ids.isEmpty()) {
            model.searchCount.postValue(0)
        }
        messageSearchView?.addPositionListener(ids.size, lifecycle, object : MessageSearchView.SearchPositionListener {
            // Steps forward from the current index, starting at 0 when none is set. No upper bound
            // is applied here; onSearchIndexChanged drops an index past the end.
            override fun next() {
                val current = model.searchCount.value
                val index = if (current == null) 0 else current + 1
                AppLogger.d("SmsActivity", "Next $index")
                model.searchCount.postValue(index)
            }

            // Steps back but never below 0. Example: from 2 it posts 1, and from 0 it posts 0
            // again.
            override fun previous() {
                val current = model.searchCount.value
                val index = if (current != null && current > 0) current - 1 else 0
                AppLogger.d("SmsActivity", "Previous $index")
                model.searchCount.postValue(index)
            }
        })
    }

    /**
     * The counter shows model.remainingQuota(0) divided by 1024 and truncated. Example: 307200
     * gives "300KB". The toast and the mode change happen only when coming from SMS, and the strip
     * is made visible only if it was GONE.
     */
    @SuppressLint("SetTextI18n")
    private fun switchToMms() {
        AppLogger.d("SmsActivity", "changeToMMS")
        AppLogger.d("SmsActivity", "reminder: " + model.remainingQuota(0) / 1024.0f + "KB")
        val quota = model.remainingQuota(0) / 1024.0f
        binding.charCounterTextView.text = "${quota.toInt()}KB"
        if (model.messageType != MessageType.MMS) {
            val convertSMStoMMS = getString(R.string.sms_converting_to_mms)
            Toast.makeText(this, convertSMStoMMS, Toast.LENGTH_SHORT).show()
            model.messageType = MessageType.MMS
        }
        if (binding.mmsItemsRecyclerView.visibility != View.GONE) return
        binding.mmsItemsRecyclerView.visibility = View.VISIBLE
    }

    /**
     * When leaving MMS, the SMS counter is rebuilt from the current limits. The text watcher would
     * otherwise keep showing the KB label until the next edit.
     */
    private fun switchToSms() {
        if (model.messageType != MessageType.SMS) {
            val convertMMStoSMS = getString(R.string.sms_converting_to_sms)

            Toast.makeText(this, convertMMStoSMS, Toast.LENGTH_SHORT).show()
            if (model.limits.numberOfMessages > 1) {
                binding.charCounterTextView.text = "${model.limits.length} / ${model.limits.numberOfMessages}"
            } else {
                binding.charCounterTextView.text = "${model.limits.length}"
            }
            model.messageType = MessageType.SMS
        }
        if (binding.mmsItemsRecyclerView.visibility != View.VISIBLE) return
        binding.mmsItemsRecyclerView.visibility = View.GONE
    }

    /**
     * Maps the search position to a message id in model.selectedIds and jumps to it. Null or
     * negative indexes are ignored, and an index past the end is swallowed by the catch.
     */
    private fun onSearchIndexChanged(index: Int?) {
        if (index == null || index < 0) return
        try {
            val messageID = (model.selectedIds.get(index) as Number).toLong()
            AppLogger.i("SmsActivity", "JUMP TO MESSAGE " + model.searchCount.value + " with message ID " + messageID)
            jumpToMessage(messageID)
        } catch (ignored: IndexOutOfBoundsException) {
        }
    }

    /**
     * Copies the content behind a Uri into a local file named after the source's display name. It
     * returns a FileProvider Uri for that file together with the File. The result is null when the
     * name is empty, when the path or stream cannot be opened, or when copying fails. The whole
     * content is read into memory before being written.
     */
    private fun copyUriToLocalFile(uri: Uri): Pair<Uri, File>? {
        val name = FileInfoResolver.getFileName(contentResolver, uri)
        if (TextUtils.isEmpty(name)) {
            return null
        }
        val localFile: File
        val input: InputStream?
        try {
            val pathToFile = FileInfoResolver.getLocalFilePath(baseContext, name)
            localFile = File(pathToFile)

            input = contentResolver.openInputStream(uri)
        } catch (ex: Exception) {
            AppLogger.e("SmsActivity", "Saving file to local storage failed")
            ex.printStackTrace()
            return null
        }
        // Create target stream and stream out the data from one to other
        try {
            // use closes both streams on every path. A null input stream throws into the catch
            // below, which returns null.
            input.use {
                FileOutputStream(localFile).use { output ->
                    if (input == null) throw Exception()
                    val bytes = input.readBytes()
                    output.write(bytes)
                }
            }
            // The authority is packageName + ".provider". If no FileProvider matches that
            // authority, getUriForFile throws and the method returns null.
            val localUri = FileProvider.getUriForFile(baseContext, baseContext.packageName + ".provider", localFile)
            return Pair(localUri, localFile)
        } catch (ex: Exception) {
            AppLogger.e("SmsActivity", "Saving file to local storage failed")
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Updates scrollButtonVisible and the button together. Shown with no unread messages: a down
     * arrow in focus color. Shown with unread messages: no icon, accent color and the count
     * overlaid. Hidden: both views GONE.
     */
    private fun setScrollToBottomButton(visible: Boolean) {
        scrollButtonVisible.set(visible)
        if (visible) {
            binding.unreadCountTextView.visibility = View.GONE
            binding.scrollFab.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_baseline_keyboard_arrow_down_24))
            binding.scrollFab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.focusColor))
            binding.scrollFab.visibility = View.VISIBLE
            // The badge needs an unread count above zero. Example: 5 unread shows "5" in place of
            // the arrow.
            if(conversation?.smsConversation?.unreadCount != null && conversation?.smsConversation?.unreadCount!! > 0) {
                binding.unreadCountTextView.text = conversation?.smsConversation?.unreadCount.toString()
                binding.scrollFab.setImageDrawable(null)
                binding.scrollFab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColor))
                binding.unreadCountTextView.visibility = View.VISIBLE
            } else {
                binding.unreadCountTextView.visibility = View.GONE
            }
        } else {
            binding.scrollFab.visibility = View.GONE
            binding.unreadCountTextView.visibility = View.GONE
        }
    }

    /**
     * Builds one part per picked file, holding its local Uri, MIME type, name and size, then a
     * text part when the box is not empty. The kind argument is 2 for file parts and 1 for the
     * text part; all parts share msgId.
     */
    private fun buildMmsParts(msgId: Int, text: String): List<MmsPart> {
        val parts: MutableList<MmsPart> = ArrayList()
        // One part per picked file
        val pickedFiles = model.attachments.value
        if (pickedFiles != null) for (file in pickedFiles) {
            val part = MmsPart(
                    msgId,
                    2,
                    "",
                    0,
                    0,
                    file.localUri.toString(),
                    file.mimeType!!,
                    file.fileName!!,
                    file.fileSize
            )
            parts.add(part)
        }
        val text1 = binding.editText.text
        if (text1.length > 0) {
            // The text part carries the already capped text from readMessageText, and -1 as its
            // size.
            val part = MmsPart(msgId, 1, text, 0, 0, "", "", "", -1L)
            parts.add(part)
        }

        return parts
    }

    /**
     * Builds an unsaved message for the current number, with null as its first field and the
     * current time. sendSms assigns the row id after the insert.
     */
    private fun createMessage(text: String): SmsMessage {
        return SmsMessage(
                null,
                conversation?.smsConversation?.number!!,
                0,
                text,
                System.currentTimeMillis(),
                0L
        )
    }

    /**
     * Disables sending and typing when the profile has no SMS number. Nothing here re-enables
     * them, so the state holds for this activity instance.
     */
    private fun updateSendEnabled() {
        // Disable input if phone number is empty
        val smsNumber: CharSequence = App.getInstance().profile.filedSmsNumber
        if (smsNumber.isEmpty()) {
            binding.sendButton.isEnabled = false
            binding.editText.isEnabled = false
        }
    }

    /**
     * Checks are made in order. A file already saved locally is opened. A slide with transfer
     * status 1 has that transfer cancelled. Otherwise the slide is downloaded, after the
     * write-storage permission is requested if it is missing.
     */
    private fun handleFileAction(smsMessage: SmsMessageWithSlide) {
        // Try to open existing one
        if (!TextUtils.isEmpty(smsMessage.slideLocalFilePath)) {
            openFile(smsMessage)
            return
        }
        // Stop a running download
        if (smsMessage.slideFileTransferStatus == 1) {
            SmsUploadDownloadManager.cancelMms(smsMessage.slideId.toString())
            return
        }
        // The slide id is remembered before the request, so onRequestPermissionsResult can start
        // the download with code 107 once the permission is granted.
        if (!PermissionUtils.hasPermission(baseContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pendingDownloadFileId = smsMessage.slideId
            val rationale = getString(R.string.rationale_external_storage_, getString(R.string.app_name))
            // Ask for permission before writing file to external storage
            FileChooser.requestPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    107, rationale
            )
        } else {
            SmsUploadDownloadManager.enqueueMmsDownload(smsMessage.slideId!!)
        }
    }

    /**
     * Handles the single Uri returned by a chooser. Non-GIF images are copied and compressed on IO
     * before addSelectedFile checks the quota, so the compressed size is what counts. Other files
     * are checked against the quota from the source size first, then copied. Both paths return to
     * the main thread to attach.
     */
    private fun handlePickedFiles(data: Intent?) {
        if (data == null) return
        val selectedFiles = model.attachments.value
        // Caps attachments at 10. Example: with 10 already picked, the next pick is refused with a
        // toast before anything is copied.
        if ((selectedFiles?.size ?: 0) >= 10) {
            Toast.makeText(this, R.string.sms_selected_number_of_files_limit_reached, Toast.LENGTH_LONG).show()
            return
        }
        if (data.data != null) {
            val uri = data.data!!
            FileInfoResolver.persistUriPermission(data, uri, this)
            val mimeType = contentResolver.getType(uri)
            var localUri: Uri? = null
            // Any MIME type containing "image" matches here, but GIFs take the plain copy path and
            // are not compressed.
            if (mimeType != null && mimeType.contains("image") && !mimeType.contains("gif")) {
                // Images are copied locally and compressed before being attached
                GlobalScope.launch(Dispatchers.IO) {
                    val localCopy = copyUriToLocalFile(uri)
                    localUri = localCopy?.first
                    ImageUtils.compressImage(baseContext, localCopy?.first, localCopy?.second?.absolutePath)
                    withContext(Dispatchers.Main) { addSelectedFile(localUri, uri, mimeType) }
                }
            } else {
                // A negative remaining quota means the file does not fit, so it is rejected before
                // any copy is made.
                if (model.remainingQuota(FileInfoResolver.getFileSize(contentResolver, uri)) < 0L) {
                    Toast.makeText(baseContext, R.string.sms_file_too_large, Toast.LENGTH_SHORT).show()
                    return
                }
                GlobalScope.launch(Dispatchers.IO) {
                    localUri = copyUriToLocalFile(uri)?.first
                    withContext(Dispatchers.Main) { addSelectedFile(localUri, uri, mimeType) }
                }
            }
        } else {
            Toast.makeText(baseContext, R.string.sms_file_add_fail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the main thread after the copy. Name and size are read from the local copy. A
     * negative remaining quota deletes the copy and warns, and a null uri means copying failed.
     * handlePickedFiles always passes the picked source as origUri, which must not be null.
     */
    private fun addSelectedFile(uri: Uri?, origUri: Uri?, mimeType: String?) {
        // Validate chosen file or image
        if (uri != null) {
            val fileName = FileInfoResolver.getFileName(contentResolver, uri)
            val fileSize = FileInfoResolver.getFileSize(contentResolver, uri)
            val remainingSpace = model.remainingQuota(fileSize)
            AppLogger.d("SmsActivity", "uri: $uri")
            AppLogger.d("SmsActivity", "path: " + uri.path)
            AppLogger.d("SmsActivity", "mime: $mimeType")
            AppLogger.d("SmsActivity", "name: $fileName")
            AppLogger.d("SmsActivity", "size: $fileSize")
            AppLogger.d("SmsActivity", "remainingSpace: $remainingSpace")
            // When file does not fit to remaining space
            if (remainingSpace < 0) {
                val fileTooBigWarning = getString(R.string.sms_file_too_large)
                Toast.makeText(baseContext, fileTooBigWarning, Toast.LENGTH_SHORT).show()
                // We will not use this file, so delete immediately
                FileInfoResolver.deleteFile(baseContext, uri)
                return
            }
            // Adding to the view model updates the attachments LiveData, which refreshes the strip
            // and switches to MMS through onSelectedFilesChanged.
            model.addAttachment(
                    SmsPickedFile(uri, origUri!!, mimeType, fileName, fileSize)
            )
        } else {
            Toast.makeText(baseContext, R.string.sms_file_add_fail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Date separator callback bound to the message adapter, used by the header decoration created
     * in onConversationChanged.
     */
    private fun createSectionCallbacks(adapter: SmsMessageAdapter): ChatSessionHeaderDecoration.SectionCallback {
        return SmsDateSeparatorCallback(adapter)
    }

    /**
     * Replaces the call menu item with an ImageButton, so the item handles both a tap (startCall)
     * and a long press (callback dialog) through the button's own listeners.
     */
    private fun setupCallButton(menu: Menu?) {
        if (menu == null) return
        val callItem = menu.findItem(R.id.sms_call_contact)
        val context = baseContext
        if (context != null && callItem != null) {
            val callBtn = ImageButton(context)
            callBtn.setImageResource(R.drawable.sht_ic_phone_blue)
            callBtn.setBackgroundColor(Color.TRANSPARENT)
            callBtn.setOnClickListener { v -> onCallButtonClick(v) }
            callBtn.setOnLongClickListener { v -> onCallButtonLongClick(v) }
            callItem.actionView = callBtn
        }
    }

    private fun onCallButtonClick(view: View) {
        startCall()
    }

    /**
     * Without a number, it returns false so the long press is not consumed. Otherwise it shows the
     * callback dialog for the number and consumes the press.
     */
    private fun onCallButtonLongClick(view: View): Boolean {
        if (phoneNumber == null) return false
        val callbackDialog = CallbackDialogs.createCallbackDialog(this, phoneNumber!!, "")
        val alertDialog = callbackDialog.create()
        alertDialog.show()
        return true
    }

    /**
     * Must run before setConversationTitle or onCreateOptionsMenu touch toolbar, which is
     * lateinit. Zero insets and zero elevation keep the bar flush, and elevation is set only on
     * API 21 and up.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.activity_module_toolbar)
        toolbar.subtitle = null
        toolbar.setContentInsetsAbsolute(0, 0)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supportActionBar!!.elevation = 0f
        }
    }

    /**
     * Loads the message and a count of messages since its timestamp on IO. Back on the main
     * thread, it uses that count directly as the list position, scrolls it to the top and
     * highlights it. A missing message or a negative count ends the coroutine.
     */
    private fun jumpToMessage(messageID: Long) {
        lifecycleScope.launch(Dispatchers.Main) {
            val message = withContext(Dispatchers.IO) { App.roomDb.logDao.findById(messageID.toInt()) } ?: return@launch
            // Example: if the count for the message's number from its timestamp is 7, position 7
            // is brought to the top and highlighted.
            val position = withContext(Dispatchers.IO) { App.roomDb.logDao.countSinceTimestamp(message.number, message.sentTimestamp) }
            if (position < 0) return@launch
            layoutManager?.scrollToPositionWithOffset(position, 0)
            highlightMessage(position, message)
        }
    }

    /**
     * Closes the share menu, refuses with a toast when there is no network, and otherwise starts
     * the outgoing call screen for phoneNumber.
     */
    private fun startCall() {
        binding.shareView.closeMenu()
        if (!App.getInstance().isNetworkAvailable()) {
            val cantMakeCall = getString(R.string.cant_make_call_without_network)
            Toast.makeText(baseContext, cantMakeCall, Toast.LENGTH_SHORT).show()
            return
        }
        val i = OngoingCallActivity.createMakeCallIntent(baseContext, phoneNumber, "", false, false)
        startActivity(i)
    }

    /**
     * Branches on the message status. -1 goes to file handling, and 0 or 1 cancels the running SMS
     * work. 4 stamps the current time and queues the upload again, and 2 or 3 opens the local
     * file. Any other value also goes to file handling.
     */
    private fun handleSmsClick(smsMessage: SmsMessageWithSlide) {
        if (smsMessage.status == -1) {
            handleFileAction(smsMessage)
            return
        }

        if (smsMessage.status == 0 || smsMessage.status == 1) {
            SmsUploadDownloadManager.cancelSms(smsMessage.smsId.toString())
            return
        }
        // The timestamp is updated before the upload is queued, so the resent message carries the
        // new time.
        if (smsMessage.status == 4) {
            // Send the message again
            val i = System.currentTimeMillis()
            App.roomDb.logDao.updateTimestamp(smsMessage.smsId, i)
            SmsUploadDownloadManager.enqueueSmsUpload(smsMessage.smsId)
            return
        }
        if (smsMessage.status == 2 || smsMessage.status == 3) {
            openFile(smsMessage)
            return
        }
        handleFileAction(smsMessage)
    }

    /**
     * Marks messages read only when the cached conversation reports unread messages, which avoids
     * a write for already read conversations.
     */
    private fun onDebounced() {
        if (conversation?.smsConversation == null) return
        if (conversation!!.smsConversation!!.unreadCount > 0) {
            // Mark read all unread messages
            model.markMessagesRead()
        }
    }

    /**
     * Opens the slide's local path with ACTION_VIEW and its content type, granting the viewer read
     * permission.
     */
    private fun openFile(smsMessage: SmsMessageWithSlide) {
        if (TextUtils.isEmpty(smsMessage.slideLocalFilePath)) return
        val intent = Intent("android.intent.action.VIEW")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(Uri.parse(smsMessage.slideLocalFilePath), smsMessage.slideContentType)
        val packageManager = packageManager
        // Checks for a default-category handler first. Without one the user gets a toast, and a
        // failed launch is only logged.
        val viewers: List<ResolveInfo> = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val hasViewer = viewers.size > 0
        if (hasViewer) {
            try {
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) { Toast.makeText(baseContext, R.string.no_apps_can_open, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Same re-stamp and enqueue steps as status 4 in handleSmsClick, but run on the IO dispatcher.
     */
    private fun resendFailed(smsMessage: SmsMessageWithSlide): Job = GlobalScope.launch(Dispatchers.IO) {
        App.roomDb.logDao.updateTimestamp(smsMessage.smsId, System.currentTimeMillis())
        SmsUploadDownloadManager.enqueueSmsUpload(smsMessage.smsId)
    }

    /**
     * Runs when the jump button is tapped. With unread messages, the unread count is refreshed in
     * the background and the list then scrolls to the first unread. Otherwise the button is hidden
     * and the list goes to the newest message.
     */
    private fun refreshConversation() {
        if (conversation != null && conversation?.smsConversation != null) {
            if (conversation!!.smsConversation!!.unreadCount > 0) {
                App.getInstance().executors.background().execute { refreshInBackground(this) }
            } else {
                setScrollToBottomButton(false)
                scrollToLatestMessage()
            }
        }
    }

    /**
     * Runs on the background executor. Posting through the RecyclerView runs the scroll on the
     * main thread, only after refreshMessageCount has returned.
     */
    private fun refreshInBackground(activity: SmsActivity) {
        activity.model.refreshMessageCount()
        activity.binding.recyclerView.post { scrollAfterRefresh(activity) }
    }

    private fun scrollAfterRefresh(activity: SmsActivity) {
        activity.scrollToFirstUnread()
    }

    /**
     * Jumps without animation to the last adapter position, but only when the list is non-empty
     * and the jump button is hidden. Example: 25 items give position 24.
     */
    private fun scrollToLatestMessage() {
        val adapter = messageAdapter ?: return
        val sessionList = adapter.currentList
        val itemsCount = sessionList?.size ?: return
        if (itemsCount > 0) {
            if (adapter.itemCount > 0
                    && !scrollButtonVisible.get()) {
                val targetPosition = adapter.itemCount - 1
                if (targetPosition < 0) return
                layoutManager?.scrollToPosition(targetPosition)
                scrollButtonVisible.getAndSet(false)
            }
        }
    }

    /**
     * Cancelled choosers are ignored, and both request codes lead to the same handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == pickFileRequestCode) {
            handlePickedFiles(data)
        } else if (requestCode == pickImageRequestCode) {
            handlePickedFiles(data)
        }
    }

    /**
     * Order matters: the binding and layout manager come first, then the view model is built from
     * the PHONE_NUMBER_ID extra, which must be present. Only then is the text watcher added,
     * because it reads model. The inherited drawer is hidden and locked closed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SmsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        drawerFrame = findViewById(R.id.activity_modules_main_drawer); drawerFrame.setVisibility(View.GONE)
        drawerList = findViewById(R.id.activity_modules_drawer_menu)
        drawerLayout = findViewById(R.id.activity_sms_drawer_layout)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        setNotificationArea(findViewById(R.id.notif_wrapper))
        layoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = layoutManager
        debouncer = Debouncer(1000L)
        phoneNumber = intent.getStringExtra("PHONE_NUMBER_ID")

        val factory = SmsSessionViewModel.createFactory(this.application, phoneNumber!!)
        model = ViewModelProvider(this, factory).get(SmsSessionViewModel::class.java)

        // Setup UI text changes listener
        binding.editText.addTextChangedListener(messageTextWatcher)
        // Setting empty text fires the watcher once, so the counter starts at the empty-text
        // count.
        binding.editText.setText("")
        binding.shareView.hideCameraOption()

        setupToolbar()

        // Disable input if there is no SMS number
        updateSendEnabled()

        // Click listeners for send and scroll buttons
        setupClickListeners()

        // Add scroll listener to decide for button visibility
        setupScrollListener()

        observeViewModel()

        setupShareMenu()

        // Create adapter for attachments
        setupFilesList()

        // Runs after setupShareMenu, so the share view can be hidden when the profile has MMS off.
        checkMmsEnabled()
    }

    /**
     * Gallery and files open choosers whose results return through onActivityResult with the
     * request codes above. The camera and toggle hooks are empty.
     */
    private fun setupShareMenu() {
        binding.shareView.setOnClickListener(object : ChatShareView.MenuListener {
            override fun onGalleryClick() {
                val mimeTypes = Profile.getAllowedMimeTypes()
                FileChooser.pickImage(this@SmsActivity, pickImageRequestCode, mimeTypes)
            }

            override fun onCameraClick() {
            }

            override fun onFilesClick() {
                FileChooser.pickFile(this@SmsActivity, pickFileRequestCode, allowMultiple = false)
            }

            override fun onMenuToggle() {
            }
        })
        // ShareViewAnimationListener receives a 300 ms fade of the main layout to 0.2 alpha and a
        // 300 ms fade back to 1.
        val fadeOut = ObjectAnimator.ofFloat(binding.constraintLayout, "alpha", 0.2f)
        fadeOut.duration = 300
        val fadeIn = ObjectAnimator.ofFloat(binding.constraintLayout, "alpha", 1f)
        fadeIn.duration = 300
        binding.shareView.setOnShareMenuOpenListener(ShareViewAnimationListener(fadeOut, this, fadeIn))
        setupTouchListeners(binding.constraintLayout)
    }

    /**
     * Does nothing before a conversation has loaded. The dialog's result goes to
     * ShareCompleteCallback, which receives the conversation and this activity.
     */
    private fun showDeleteConfirmation(context: Context, smsConversation: PhoneNumber?) {
        if (smsConversation == null) return
        val dialog = ConfirmationDialog.newInstance(
                context.getString(R.string.sms_delete_conversation),
                context.getString(R.string.delete_sms_conversation_confirmation),
                context.getString(R.string.delete),
                context.getString(R.string.cancel),
                null
        )
        dialog.setCallback(ShareCompleteCallback(smsConversation, this))
        dialog.show(supportFragmentManager, "SmsActivity")
    }

    // Any touch outside the share menu closes it
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListeners(constraintLayout: ViewGroup) {
        // Walks the layout tree recursively and gives each nested ViewGroup and each leaf a touch
        // listener. The listener closes the share menu and consumes the touch only if the menu was
        // open, so a tap that closes the menu does nothing else.
        for (i in 0 until constraintLayout.childCount) {
            if (constraintLayout.getChildAt(i) is ViewGroup && constraintLayout.getChildAt(i) !is RecyclerView) {
                constraintLayout.getChildAt(i).setOnTouchListener { _, _ ->
                    val menuOpen = binding.shareView.isMenuOpen()
                    binding.shareView.closeMenu()
                    menuOpen
                }
                //Call for his childs
                setupTouchListeners(
                        constraintLayout.getChildAt(i) as ViewGroup
                )
            } else {
                if (constraintLayout.getChildAt(i) is RecyclerView) {
                    val rv = constraintLayout.getChildAt(i) as RecyclerView
                    // RecyclerViews also get an item touch interceptor, which sees the touch
                    // before their rows do, with the same close-and-consume rule.
                    rv.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                            val result = binding.shareView.isMenuOpen()
                            binding.shareView.closeMenu()
                            return result
                        }

                        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
                    })
                }
                constraintLayout.getChildAt(i).setOnTouchListener { _, _ ->
                    val menuOpen = binding.shareView.isMenuOpen()
                    binding.shareView.closeMenu()
                    menuOpen
                }
            }
        }
    }

    /**
     * When the profile has MMS off, the guideline moves to begin at 0 and the share view is
     * hidden, so attachments cannot be picked.
     */
    fun checkMmsEnabled() {
        val isMMSEnabled = App.getInstance()
                .profile.isMms
        AppLogger.d("SmsActivity", "isMMSEnabled: $isMMSEnabled")
        if (!isMMSEnabled) {
            findViewById<androidx.constraintlayout.widget.Guideline>(R.id.smsActivitySmsBoxBottomGuideline).setGuidelineBegin(0)
            binding.shareView.setVisibility(View.GONE)
        }
    }

    /**
     * Also runs after invalidateOptionsMenu in onPause, so each rebuild restores the cached
     * subtitle and attaches new search listeners. Queries highlight text in the adapter and start
     * a search in the view model, whose results reach onSearchResults.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sms_session, menu)
        if (subtitle != null) {
            toolbar.subtitle = subtitle
        }
        val search = menu.findItem(R.id.sms_search)
        // The search item's actionView must be a MessageSearchView for this cast to succeed.
        val searchView = search?.actionView as MessageSearchView
        messageSearchView = searchView
        searchView.addSearchListener(lifecycle, object : MessageSearchView.SearchButtonListener {
            override fun onQueryChanged(queryText: String) {
                AppLogger.d("SmsActivity", "On search got query: $queryText")
                messageAdapter?.setHighlightText(queryText)
                model.performSearch(queryText)
            }

            override fun onSearchDetached() {
                // On search close
                messageAdapter?.setHighlightText(null)
            }
        })
        val item = menu.findItem(R.id.sms_search)
        // While search is expanded, the call and delete items, the compose bar and the share view
        // are hidden. Collapsing shows them again.
        item?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                binding.shareView.closeMenu()
                setMenuItemsVisible(menu, false)
                binding.shareView.setVisibility(View.GONE)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                binding.shareView.setVisibility(View.VISIBLE)
                setMenuItemsVisible(menu, true)
                return true
            }
        })
        setupCallButton(menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Registers only when not already registered, so repeated starts never register twice.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault()
                    .register(this)
        }
    }

    /**
     * Clears search and restores the compose bar, then rebuilds the menu, so the screen comes back
     * unsearched.
     */
    override fun onPause() {
        super.onPause()
        messageSearchView?.clearSearch()
        setBottomBarVisible(true)
        invalidateOptionsMenu()
    }

    /**
     * After unregistering, the event cancellations below stop until the next onStart. The trimmed
     * draft is saved on every stop.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        // Store the current draft
        model.saveDraft(binding.editText.text.toString().trim())
    }

    /**
     * Priority 1 runs this subscriber before default-priority ones. Cancelling delivery hides
     * failures for this screen's number from them. EventBus allows cancelEventDelivery only in
     * posting-thread subscribers, which is the default mode here.
     */
    @Subscribe(priority = 1)
    fun onEvent(notify: PwEvents.FailedSmsMessageNotify?){
        if (notify == null) return
        if (notify.message != null
                && phoneNumber != null
                && phoneNumber == notify.message.number) {
            EventBus.getDefault()
                    .cancelEventDelivery(notify)
        }
    }

    /**
     * Same filtering for new messages in the open conversation: later subscribers do not receive
     * them.
     */
    @Subscribe(priority = 1)
    fun onEvent(event: PwEvents.NewSmsMessageNotify) {
        if (event.conversation.number == phoneNumber) {
            EventBus.getDefault()
                    .cancelEventDelivery(event)
        }
    }

    /**
     * Delete closes the share menu and asks for confirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.sms_delete_session) {
            binding.shareView.closeMenu()
            showDeleteConfirmation(baseContext, conversation?.smsConversation)
            return true
        } else if (id == android.R.id.home) {
            // When this activity is the root of its task, for example when start opened it in a
            // new task, home first opens the main screen so the user is not left without one.
            if (isTaskRoot) startActivity(MainActivity.createLaunchIntent(this))
            if (!isFinishing) finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Delivered on the main thread, and updates the progress of the row matching the event key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(progressEvent: StatusEvent) {
        messageAdapter?.updateProgressById(progressEvent.key)
    }

    /**
     * 107 resumes the download held in pendingDownloadFileId, and 105 and 106 open the image or
     * file chooser. Each acts only when the first result is granted; an empty or denied result
     * does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            107 -> if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDownloadFileId != null) {
                    SmsUploadDownloadManager.enqueueMmsDownload(pendingDownloadFileId!!)
                }
            }
            105 -> if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val mimeTypes = Profile.getAllowedMimeTypes()
                FileChooser.pickImage(this, pickImageRequestCode, mimeTypes)
            }
            106 -> if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileChooser.pickFile(this, pickFileRequestCode, allowMultiple = false)
            }
        }
    }
}
