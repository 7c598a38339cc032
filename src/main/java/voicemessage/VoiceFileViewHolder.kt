/*
 * Binds one voice-message row of a chat list, showing a play, pause, download, retry or progress
 * control, a waveform and a duration or elapsed time for the message. bind takes the message, its
 * chat and any current playback state, asks the waveform loader to draw the local file under this
 * holder's own UUID, and picks one of five view states from the message status and local file
 * data. Taps on the controls go to the file worker, the audio player listener or the waveform
 * loader, acting on the message stored by the latest bind. Later playback events arrive through
 * onPlaybackStateChanged, and a long press builds a permission-filtered context menu sheet.
 */
package voicemessage

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.view.ContextMenu
import android.view.ContextMenu.ContextMenuInfo
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.FileUploadResponse
import com.zenvavan.glocomgo.ui.chat.ChatFileWorkerManager
import com.zenvavan.glocomgo.ui.chat.ChatMessageAdapter
import com.zenvavan.glocomgo.ui.chat.ChatViewModel
import com.zenvavan.glocomgo.ui.widgets.CircleProgressBar
import com.masoudss.lib.WaveformSeekBar
import com.snetconnect.mobile6.R
import app.audio.VoiceMessageAudioTrack
import app.chat.ChatDisplay
import app.chat.ChatMessageAndExtension
import app.contextmenu.ContextMenuDialogFragment
import app.contextmenu.ContextMenuTitles
import app.contextmenu.ContextMenuUtil
import app.util.AppUtils
import app.util.Logger
import app.voice.VoiceMessagePlaybackState
import app.voice.VoiceMessagePlaybackState.PlaybackStatus
import app.voice.WaveformLoader2
import chat.message.MessageType
import chat.message.isInMask
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The holder is recycled across messages, so every per-message value lives in the mutable fields
 * below and is replaced on each bind call.
 */
class VoiceFileViewHolder(context: Context, itemView: View, adapterListener: ChatMessageAdapter.MessageActionListener,
				private val voicePlayer: ChatMessageAdapter.AudioPlayerListener?,
				private val voiceMessageUtils: WaveformLoader2, private val chatSessionViewModel: ChatViewModel
) : ChatMessageAdapter.MessageViewHolder(
        itemView, adapterListener, chatSessionViewModel) {

    /**
     * Codes passed to updateViewState; each one shows exactly one control. STATE_LOADING shows the
     * retry icon.
     */
    companion object {
        private const val TAG = "VoiceFileViewHolder"
        private const val STATE_LOADING = 0
        private const val STATE_NOT_DOWNLOADED = 1
        private const val STATE_STOPPED = 2
        private const val STATE_PLAYING = 3
        private const val STATE_DOWNLOADING = 4
    }

    private val progressBar = itemView.findViewById<CircleProgressBar>(R.id.circleProgressBar)
    private val playImageView = itemView.findViewById<ImageView>(R.id.voiceMessagePlayImageView)
    private val pauseImageView = itemView.findViewById<ImageView>(R.id.voiceMessagePauseImageView)
    private val downloadImageView = itemView.findViewById<ImageView>(R.id.voiceMessageDownloadImageView)
    private val retryImageView = itemView.findViewById<ImageView>(R.id.voiceMessageRetryImageView)
    private val durationTextView = itemView.findViewById<TextView>(R.id.voiceMessageDurationTextView)
    private val waveformSeekBar = itemView.findViewById<WaveformSeekBar>(R.id.voiceAudioSeekBar)

    /**
     * Random per-instance key that the waveform loader uses to tell this holder's waveform
     * requests apart, so a recycled holder can drop its earlier request in bind.
     */
    private val viewHolderUid: UUID
    /**
     * Set by bind and read by the click and menu handlers; null until the first bind.
     */
    private var currentItem: ChatMessageAndExtension? = null
    private var currentChat: ChatDisplay? = null
    /**
     * Last applied view state; null means none has been applied yet, so the first updateViewState
     * call always changes the views.
     */
    private var currentState: Int? = null
    /**
     * One menu sheet per holder, filled through addItemSorted each time the menu is populated.
     */
    private val menuSheet = ContextMenuDialogFragment()

    /**
     * Builds and shows the long-press menu, but only for a message that is neither still sending
     * nor deleted. Each menu entry has two gates: the permission flag read from the view model,
     * and conditions on the message or chat.
     */
    private fun populateContextMenu(cme: ChatMessageAndExtension,
                                    chatAndExtension: ChatDisplay,
                                    adapterListener: ChatMessageAdapter.MessageActionListener) {
        if ("sending" != cme.message.status && !cme.message.deleted) {
            AppUtils.vibrate2(itemView.context)
            var showDeleteItem = true
            var showReplyItem = true
            var showPinItem = true
            var showForward = true
            var showInfoItem = true

            // When this value is null, every flag stays true and all items are offered subject
            // only to their message conditions; otherwise each flag comes from isInMask for its
            // MessageType.
            val permissions = chatSessionViewModel.ownerId.value
            if (permissions != null) {
                showDeleteItem = MessageType.DELETE_MESSAGES.isInMask(permissions)
                showReplyItem = MessageType.REPLY.isInMask(permissions)
                showPinItem = MessageType.PIN_MESSAGE.isInMask(permissions)
                showForward = MessageType.VOICE_MESSAGE.isInMask(permissions)
                showInfoItem = MessageType.MESSAGE_INFO.isInMask(permissions)
            }

            val context = itemView.context
            menuSheet.setHeaderView(ContextMenuTitles.contextMenuTitle(
                context, context.getString(R.string.voice_message), R.drawable.ic_microphone))

            if (showReplyItem && cme.message.isSent &&
                (!cme.message.deleted &&
                        "event" != cme.message.type)) {
                    // The reply entry's action calls adapterListener.onResend with the message and
                    // the sender's name, which may be null.
                    menuSheet.addItemSorted(
                        ContextMenuUtil.replyItem(context) {
                            adapterListener.onResend(cme.message, cme.fromExt?.name); null
                        }
                    )
                }

            // Forwarding and pinning are both withheld for scheduled and failed messages; pinning
            // also needs a non-empty session id and uid.
            if (showForward && cme.message != null &&
                (!cme.message.deleted &&
                        (cme.message.status != "scheduled" &&
                            cme.message.status != "failed"))
            ) {
                menuSheet.addItemSorted(ContextMenuUtil.forwardMessageItem(context, cme.message))
            }

            if (showPinItem && cme.message != null &&
                !TextUtils.isEmpty(cme.message.sessionId) &&
                !TextUtils.isEmpty(cme.message.uid)) {
                    if (!cme.message.deleted &&
                        cme.message.status != "scheduled" &&
                        cme.message.status != "failed") {
                            menuSheet.addItemSorted(ContextMenuUtil.pinMessageItem(context, cme, adapterListener))
                        }
                }

            // The info entry is offered only in group chats, and its action asks the listener to
            // build the menu model for this message.
            if (chatAndExtension.chat != null &&
                "group_chat" == chatAndExtension.chat.type &&
                showInfoItem) {
                menuSheet.addItemSorted(
                    ContextMenuUtil.infoItem(context, cme) {
                        listener.createMenuModel(cme)
                    }
                )
            }

            // Deletion is allowed in one-to-one chats or in groups that are still active. Both
            // callbacks passed to the delete item stop the voice player before the row goes away.
            if (showDeleteItem &&
                chatAndExtension.chat != null &&
                (chatAndExtension.chat!!.type == "chat" ||
                        chatAndExtension.chat!!.groupActive)
            ) {
                menuSheet.addItemSorted(
                    ContextMenuUtil.deleteMessageItem(context,
                        cme, { voicePlayer?.stop() }) { voicePlayer?.stop() }
                )
            }

            // The item view's context must be an AppCompatActivity, otherwise this cast throws.
            // The sheet is shown only when at least one item passed its checks.
            val fragmentManager = (itemView.context as AppCompatActivity).supportFragmentManager
            if (menuSheet.itemCount > 0) {
                menuSheet.show(fragmentManager, TAG)
            }
        }
    }

    /**
     * Turns a millisecond string into minutes and seconds through integer division, so "65432"
     * becomes 65 seconds. Null, empty or non-numeric input yields an empty string, the last after
     * its exception is printed.
     */
    private fun formatDurationString(duration: String?): String {
        var result = ""
        if (duration != null) {
            if (duration.isEmpty()) {
                return result
            }
            try {
                result = AppUtils.formatMinutesSeconds((duration.toInt() / 1000))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * Drops the fraction and any leftover milliseconds, so 12999.7f shows as 12 seconds.
     */
    private fun formatProgressTime(progressMs: Float): String {
        return AppUtils.formatMinutesSeconds((progressMs.toInt() / 1000))
    }

    /**
     * Passes null instead of a File when the path is missing or nothing exists there. The seek bar
     * goes in a WeakReference so the loader does not keep the view alive.
     */
    private fun bindAudioFile(cme: ChatMessageAndExtension) {
        val filePath = if (cme.message.localFilePath != null) {
            val file = File(cme.message.localFilePath)
            if (file.exists()) {
                file
            } else {
                null
            }
        } else {
            null
        }
        voiceMessageUtils.setAudioWave(WeakReference(waveformSeekBar),
            filePath, viewHolderUid)
    }

    /**
     * Parses the message body as a FileUploadResponse and caches it on the message, so later calls
     * skip the Gson parse.
     */
    private fun resolveDuration(cme: ChatMessageAndExtension): String? {
        if (cme.message.uploadResponse == null) {
            cme.message.uploadResponse = App.getInstance().gson
				.fromJson(cme.message.body, FileUploadResponse::class.java)
        }
        var duration: String? = null
        // The upload response's duration wins; the local file's metadata is read only when that is
        // absent. Either way, the result is an empty string rather than null when neither source
        // has a value.
        if (cme.message.uploadResponse != null && cme.message.uploadResponse.duration != null) {
            duration = cme.message.uploadResponse.duration
        } else if (cme.message.localFilePath != null) {
            val mmr = MediaMetadataRetriever()
            val uri = Uri.parse("file://" + cme.message.localFilePath)
            mmr.setDataSource(itemView.context, uri)
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        }
        if (duration == null) {
            duration = ""
        }
        return duration
    }

    /**
     * Each handler gets this holder explicitly. bubbleView and replyLayout come from the base
     * holder, and long-pressing either one opens the same menu.
     */
    private fun setClickListeners(context: Context) {
        progressBar!!.setOnClickListener { v: View -> onCancelClick(this, v) }
        playImageView!!.setOnClickListener { v: View -> onPlayClick(this, context, v) }
        pauseImageView!!.setOnClickListener { v: View -> onPauseClick(this, v) }
        downloadImageView!!.setOnClickListener { v: View -> onDownloadClick(this, v) }
        retryImageView!!.setOnClickListener { v: View -> onRetryClick(this, v) }
		bubbleView!!.setOnCreateContextMenuListener {
				menu: ContextMenu?, v: View?, menuInfo: ContextMenuInfo? ->
            onItemContextMenu(
                this,
                menu, v, menuInfo
            )
        }
		replyLayout!!.setOnCreateContextMenuListener {
				menu: ContextMenu?, v: View?, menuInfo: ContextMenuInfo? ->
            onBubbleContextMenu(
                this,
                menu, v, menuInfo
            )
        }
    }

    /**
     * Hands the current message back to the worker for another upload; the retry icon is shown for
     * the failed state.
     */
    private fun onRetryClick(holder: VoiceFileViewHolder, view: View) {
        if (holder.currentItem != null) {
            ChatFileWorkerManager.getInstance().upload(holder.currentItem!!.message)
        }
    }

    /**
     * Fires the same menu builder as onBubbleContextMenu; the platform ContextMenu arguments are
     * not used, as the sheet replaces them.
     */
    private fun onItemContextMenu(holder: VoiceFileViewHolder, menu: ContextMenu?, v: View?,
                          menuInfo: ContextMenuInfo?) {
        if (holder.currentChat != null || holder.currentItem != null) {
            holder.populateContextMenu(holder.currentItem!!, holder.currentChat!!, holder.listener)
        }
    }

    private fun onBubbleContextMenu(holder: VoiceFileViewHolder, menu: ContextMenu?, v: View?,
                          menuInfo: ContextMenuInfo?) {
        if (holder.currentChat != null || holder.currentItem != null) {
            holder.populateContextMenu(holder.currentItem!!, holder.currentChat!!, holder.listener)
        }
    }

    /**
     * The progress bar doubles as a cancel button (its inner drawable is set to a close icon in
     * init), cancelling the worker job keyed by the message uid.
     */
    private fun onCancelClick(holder: VoiceFileViewHolder, view: View) {
        if (holder.currentItem != null) {
            ChatFileWorkerManager.getInstance().cancel(holder.currentItem!!.message.uid)
        }
    }

    /**
     * The owner name falls back to the extension when the sender's name is null or empty.
     */
    private fun onPlayClick(holder: VoiceFileViewHolder, context: Context, view: View) {
        if (holder.currentItem != null) {
            var ownerName = holder.currentItem!!.fromExt.name
            if (ownerName.isNullOrEmpty()) {
                ownerName = holder.currentItem!!.fromExt.extension
            }
            val track = VoiceMessageAudioTrack(
                context,
                holder.currentItem!!.message.uid, ownerName,
                holder.currentItem!!.fromExt.userId,
                "file://" + holder.currentItem!!.message.localFilePath
            )

            // If the local file is gone, a toast tells the user and the message is handed to
            // saveChatMessage, and no playback starts.
            val file = holder.currentItem!!.message.localFilePath
            if (file == null || !File(file).exists()) {
                Toast.makeText(
                        context, R.string.voice_message_deleted,
                        Toast.LENGTH_SHORT
                ).show()
                holder.voiceMessageUtils.saveChatMessage(holder.currentItem!!.message)
                return
            }

            // Playback starts by giving the track to the player listener; a missing listener only
            // shows a failure toast.
            if (holder.voicePlayer != null) {
                holder.voicePlayer.setPlayerView(track)
            } else {
                Toast.makeText(context, R.string.voice_message_playback_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun onPauseClick(holder: VoiceFileViewHolder, view: View) {
        holder.voicePlayer?.pause()
    }

    private fun onDownloadClick(holder: VoiceFileViewHolder, view: View) {
        if (holder.currentItem != null) {
            ChatFileWorkerManager.getInstance().enqueueDownload(holder.currentItem!!.message.uid)
        }
    }

    private fun setDurationText(duration: String) {
        durationTextView!!.text = duration
    }

    /**
     * Returns early when the state is unchanged to avoid redundant visibility writes. Each branch
     * hides four controls and shows one.
     */
    private fun updateViewState(state: Int) {
        if (currentState == state) return
        currentState = state
        when (currentState) {
            STATE_LOADING -> {
                progressBar!!.visibility = View.GONE
                playImageView!!.visibility = View.GONE
                pauseImageView!!.visibility = View.GONE
                downloadImageView!!.visibility = View.GONE
                retryImageView!!.visibility = View.VISIBLE
            }
            STATE_NOT_DOWNLOADED -> {
                progressBar!!.visibility = View.GONE
                playImageView!!.visibility = View.GONE
                pauseImageView!!.visibility = View.GONE
                retryImageView!!.visibility = View.GONE
                downloadImageView!!.visibility = View.VISIBLE
            }
            STATE_STOPPED -> {
                progressBar!!.visibility = View.GONE
                pauseImageView!!.visibility = View.GONE
                downloadImageView!!.visibility = View.GONE
                retryImageView!!.visibility = View.GONE
                playImageView!!.visibility = View.VISIBLE
            }
            STATE_PLAYING -> {
                progressBar!!.visibility = View.GONE
                playImageView!!.visibility = View.GONE
                retryImageView!!.visibility = View.GONE
                downloadImageView!!.visibility = View.GONE
                pauseImageView!!.visibility = View.VISIBLE
            }
            STATE_DOWNLOADING -> {
                playImageView!!.visibility = View.GONE
                pauseImageView!!.visibility = View.GONE
                downloadImageView!!.visibility = View.GONE
                retryImageView!!.visibility = View.GONE
                progressBar!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Clears this holder's earlier waveform request first, since the holder may have shown another
     * message whose waveform is still loading.
     */
    fun bind(cme: ChatMessageAndExtension, chatAndExtension: ChatDisplay,
             playbackState: VoiceMessagePlaybackState?) {
        Logger.log(TAG, "cme: $cme")
        voiceMessageUtils.unregisterWaveform(viewHolderUid)

        this.currentItem = cme
        this.currentChat = chatAndExtension

        bindReply(cme)

        // Only these three statuses count as sent for the download decisions below.
        val messageSent = cme.message.status == "sent" ||
                cme.message.status == "delivered" ||
                cme.message.status == "seen"

        bindAudioFile(cme)

        // The saved playback progress is restored only when the player's track belongs to this
        // message; otherwise the waveform resets and the full duration is shown.
        if (playbackState != null && playbackState.voiceMessageAudioTrack.messageId == cme.message.uid) {
            waveformSeekBar.progress = playbackState.progress
            setDurationText(formatProgressTime(playbackState.timeProgress))
        } else {
            waveformSeekBar.progress = 0f
            setDurationText(formatDurationString(resolveDuration(cme)))
        }

        // The value 4 is STATE_DOWNLOADING, so sending and scheduled messages show the progress
        // ring filled from the worker's current progress for this uid.
        if ("sending" == cme.message.status || "scheduled" == cme.message.status) {
            updateViewState(4)
            setDownloadProgress(ChatFileWorkerManager.getInstance().getProgress(cme.message.uid))
        } else if ("failed" == cme.message.status) {
            updateViewState(STATE_LOADING)
        } else {
            val message = cme.message
            // Without a local file the message is playable only when it was sent with local file info
            if (message.localFilePath == null &&
                    (message.localFileInfo == null || !messageSent)) {
                // For example, an incoming message with no local path goes here: if
                // fileTransferStatus is 1 it shows the progress ring, otherwise the download icon
                // and a download is queued right away. An outgoing message with no local path that
                // is not yet sent goes to STATE_LOADING instead.
                if (message.isOutgoing && messageSent && message.localFileInfo == null ||
                        !message.isOutgoing) {
                    if (message.fileTransferStatus == 1) {
                        updateViewState(STATE_DOWNLOADING)
                    } else {
                        updateViewState(STATE_NOT_DOWNLOADED)
                        ChatFileWorkerManager.getInstance().enqueueDownload(cme.message.uid)
                    }
                } else {
                    updateViewState(STATE_LOADING)
                }
            } else {
                updateViewState(STATE_STOPPED)
            }
        }
    }

    /**
     * Paused and stopped both show the play icon. After a pause at 0 the full duration is shown
     * again, otherwise the elapsed time. The waveform progress is applied in every case.
     */
    fun onPlaybackStateChanged(voiceMessagePlaybackState: VoiceMessagePlaybackState) {
        when (voiceMessagePlaybackState.state) {
            PlaybackStatus.PLAYING -> {
                updateViewState(STATE_PLAYING)
                setDurationText(formatProgressTime(voiceMessagePlaybackState.timeProgress))
            }
            PlaybackStatus.STOPPED -> {
                updateViewState(STATE_STOPPED)
                if (currentItem != null) {
                    setDurationText(formatDurationString(resolveDuration(currentItem!!)))
                }
            }
            PlaybackStatus.PAUSED -> {
                updateViewState(STATE_STOPPED)
                if (voiceMessagePlaybackState.timeProgress == 0f) {
                    if (currentItem != null) {
                        setDurationText(formatDurationString(resolveDuration(currentItem!!)))
                    }
                } else {
                    setDurationText(formatProgressTime(voiceMessagePlaybackState.timeProgress))
                }
            }
        }
        waveformSeekBar.progress = voiceMessagePlaybackState.progress
    }

    /**
     * Converts the integer progress from the worker to the float the ring expects.
     */
    fun setDownloadProgress(progress: Int) {
        progressBar!!.setProgress(progress.toFloat())
    }

    /**
     * Runs after the property initializers above, so the views are already found. The seek bar is
     * disabled so that its progress changes only from code, never from a user drag.
     */
    init {
        this.viewHolderUid = UUID.randomUUID()
        progressBar!!.setInnerDrawable(R.drawable.ic_close_black_24dp)
        waveformSeekBar.isEnabled = false
        setClickListeners(context)
    }
}
