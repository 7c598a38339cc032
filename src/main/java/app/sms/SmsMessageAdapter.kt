/*
 * Turns a paged list of messages with attached slides into chat rows in a RecyclerView.
 * getItemViewType picks a text, file or thumbnail layout from the message's direction and slide
 * fields, and onCreateViewHolder inflates the matching holder. onBindViewHolder goes through
 * bindMessage, which first styles the bubble, margins, avatar and status icon by comparing the
 * item with its neighbours, and then lets the holder's own bind fill in the content. File and
 * thumbnail holders read transfer progress from SmsUploadDownloadManager and can queue downloads.
 * updateProgressById later sends a "progress" payload that refreshes only the progress ring, and
 * every user action goes to the single MessageActionListener passed in at construction.
 */
package app.sms

import android.Manifest
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.image.RoundedCornerTransformation
import androidx.paging.PagedListAdapter
import androidx.paging.PagedList
import app.text.TextSizes
import app.util.AppUtils
import app.util.FileInfoResolver
import app.util.ImageLoader
import app.util.Logger
import util.AccountMode
import app.util.PermissionUtils
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ApiClient
import com.zenvavan.glocomgo.ui.widgets.CircleProgressBar
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.zenvavan.glocomgo.ui.widgets.LimitedWidthImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.snetconnect.mobile6.R

class SmsMessageAdapter(
    private val contactSource: ConversationWithExtension?,
    private val onClickListener: MessageActionListener
) : PagedListAdapter<SmsMessageWithSlide, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Search text that text bubbles highlight. It is changed only through setHighlightText, which
     * rebinds every row.
     */
    private var highlightText: String? = null
    /**
     * True only while the two-argument onBindViewHolder runs. updateProgressById checks it so that
     * no change notification is posted in the middle of a bind, which RecyclerView rejects while
     * it is computing a layout.
     */
    private var binding = false

    /**
     * Callbacks for the rows. The adapter calls them from bubble clicks, context-menu requests,
     * the retry button and when a message becomes seen.
     */
    interface MessageActionListener {
        fun onMessageSeen(sms: SmsMessageWithSlide)
        fun onThumbnailClick(context: Context, sms: SmsMessageWithSlide)
        fun onFileOpen(context: Context, sms: SmsMessageWithSlide)
        fun onMessageClick(context: Context, sms: SmsMessageWithSlide)
    }

    companion object {
        private const val TAG = "SmsMessageAdapter"

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SmsMessageWithSlide>() {
            // Two rows are the same item only when both serverId and number match, so equal
            // serverIds in different conversations stay distinct.
            override fun areItemsTheSame(oldItem: SmsMessageWithSlide, newItem: SmsMessageWithSlide): Boolean =
                oldItem.serverId == newItem.serverId && oldItem.number == newItem.number

            // Only these six fields trigger a rebind. A change to any other field, such as
            // draftText or type, leaves the row as it was drawn.
            override fun areContentsTheSame(oldItem: SmsMessageWithSlide, newItem: SmsMessageWithSlide): Boolean =
                oldItem.status == newItem.status
                        && oldItem.message == newItem.message
                        && oldItem.sentTimestamp == newItem.sentTimestamp
                        && oldItem.deliveryTimestamp == newItem.deliveryTimestamp
                        && oldItem.slideFileTransferStatus == newItem.slideFileTransferStatus
                        && oldItem.slideContent == newItem.slideContent
        }
    }

    /**
     * Base holder shared by all message layouts. The views looked up as nullable are missing from
     * some layouts, so every use goes through a safe call. rootLayout casts rootView, which is
     * itemView itself at construction because rows are inflated unattached, so each item layout
     * must have a LinearLayout root.
     */
    open class MessageViewHolder(itemView: View, private val actionListener: MessageActionListener?) : RecyclerView.ViewHolder(itemView) {
        val rootLayout = itemView.rootView as LinearLayout
        val bubbleText: TextView? = itemView.findViewById<TextView>(R.id.bubbleTextView)
        val timeText: TextView = itemView.findViewById(R.id.timeTextView)
        val msgBubble: View = itemView.findViewById(R.id.msgBubble)
        val avatarView: ContactIconView? = itemView.findViewById(R.id.avatarImageView)
        val fromText: TextView? = itemView.findViewById(R.id.fromTextView)
        val statusImage: ImageView? = itemView.findViewById(R.id.statusImageView)
        val retryButton: FloatingActionButton? = itemView.findViewById(R.id.fab_retry_failed)

        /**
         * The base bind only wires the retry button, using the listener passed to bind rather than
         * the one given to the constructor.
         */
        open fun bind(sms: SmsMessageWithSlide, contactSource: ConversationWithExtension?, highlightText: String?, actionListener: MessageActionListener?) {
            retryButton?.setOnClickListener { v -> onRetryClicked(actionListener, sms, v) }
        }

        private fun onRetryClicked(actionListener: MessageActionListener?, sms: SmsMessageWithSlide, view: View?) {
            // Retry is reported as a thumbnail click, with the context taken from the clicked
            // view.
            actionListener?.onThumbnailClick(view!!.context, sms)
        }
    }

    class TextMessageViewHolder(itemView: View, onClickListener: MessageActionListener) : MessageViewHolder(itemView, onClickListener) {

        /**
         * Fills a text bubble with either the message body or a deleted-content notice, then
         * applies the highlight and the time.
         */
        override fun bind(sms: SmsMessageWithSlide, contactSource: ConversationWithExtension?, highlightText: String?, actionListener: MessageActionListener?) {
            super.bind(sms, contactSource, highlightText, actionListener)

            val message: String
            // For a deleted slide, a file slide (type 1, slideType 2) shows the file-deleted
            // notice and anything else shows the message-deleted notice, both in italics.
            if (sms.slideIsDeleted == 1) {
                if (sms.type == 1 && sms.slideType == 2) {
                    message = itemView.context.getString(R.string.chat_file_deleted)
                } else {
                    message = itemView.context.getString(R.string.chat_message_deleted)
                }
                bubbleText?.setTypeface(null, Typeface.ITALIC)
            } else {
                // The typeface is reset explicitly because holders are recycled, so an italic
                // style from an earlier deleted row would otherwise carry over.
                bubbleText?.setTypeface(null, Typeface.NORMAL)
                message = AccountMode.format(sms.message).toString()
            }
            bubbleText?.text = message

            TextSizes.setSp(15, bubbleText)

            // Highlighting runs after the text is set because it works on the bubble's current
            // text.
            if (highlightText != null) {
                AppUtils.highlightMatches(bubbleText, highlightText, true)
            }
            timeText.text = sms.draftUrl
        }

    }

    /**
     * Holder for file attachments. It passes a null listener to the base class, but bind still
     * receives the adapter's listener.
     */
    open class FileMessageViewHolder(itemView: View) : MessageViewHolder(itemView, null) {
        val progressView: CircleProgressBar = itemView.findViewById(R.id.circleProgressBar)
        val fileSizeText: TextView = itemView.findViewById(R.id.fileSizeTextView)

        /**
         * The item is invalidated so that the ring redraws with the new centre icon.
         */
        private fun setProgressIcon(resId: Int) {
            progressView.setInnerDrawable(resId)
            itemView.invalidate()
        }

        /**
         * Status 0 shows a processing label and status 4 clears the field. Statuses 1 to 3 format
         * slideFileSize, which must then be non-null. Any other status, including -1, leaves the
         * field unchanged.
         */
        private fun bindFileSize(sms: SmsMessageWithSlide) {
            if (sms.status == 0) {
                fileSizeText.text = App.getInstance().getBaseContext().getString(R.string.processing_)
            } else if (sms.status == 4) {
                fileSizeText.text = ""
            } else if (sms.status == 1 || sms.status == 2 || sms.status == 3) {
                fileSizeText.text = FileInfoResolver.formatSize(sms.slideFileSize!!.toDouble())
            }
        }

        override fun bind(sms: SmsMessageWithSlide, contactSource: ConversationWithExtension?, highlightText: String?, actionListener: MessageActionListener?) {
            super.bind(sms, contactSource, highlightText, actionListener)

            val isOutgoingAndPushed: Boolean = sms.status == 2 || sms.status == 3
            // The name and size come from the row's slide columns first and fall back to the slide
            // object, whose size must then be present.
            val hasName = !TextUtils.isEmpty(sms.slideFileName)
            if (hasName) {
                bubbleText?.text = sms.slideFileName
                bindFileSize(sms)
            } else if (sms.getSlide() != null) {
                bubbleText?.text = sms.getSlide()?.name
                fileSizeText.text = FileInfoResolver.formatSize(sms.getSlide()?.size!!.toDouble())
            }

            // Because && binds tighter than ||, this branch matches either slideType 1 with status
            // 1, or status 0 with any slideType. For example, slideType 2 with status 0 lands
            // here.
            if (sms.slideType == 1 && sms.status == 1 || sms.status == 0) {

                setProgressIcon(R.drawable.ic_close_black_24dp)
                setProgress(SmsUploadDownloadManager.getStatus(sms.slideId.toString()))
            } else if (sms.slideType == 2 && sms.status != 4 && sms.slideFileTransferStatus == 1) {
                setProgressIcon(R.drawable.ic_close_black_24dp)
                setProgress(SmsUploadDownloadManager.getStatus(sms.slideId.toString()))

            } else if (sms.status == 4) {
                setProgressIcon(R.drawable.ic_refresh_black_24dp)
            } else if (!TextUtils.isEmpty(sms.slideLocalFilePath)) {
                setProgressIcon(R.drawable.ic_file_black_24dp)
            } else {
                // The local path is already known to be empty here, so this matches outgoing
                // messages with status 2 or 3 and incoming ones with status -1.
                if (sms.status != -1 && isOutgoingAndPushed && TextUtils.isEmpty(sms.slideLocalFilePath)
                    || sms.status == -1 && TextUtils.isEmpty(sms.slideLocalFilePath)
                ) {
                    // A transfer status of 1 means a transfer is running, so a cancel icon is
                    // shown instead of the download icon.
                    if (sms.slideFileTransferStatus != 1) {
                        setProgressIcon(R.drawable.ic_file_download_black_24dp)
                        val userHasReadStoragePermission = PermissionUtils.hasPermission(itemView.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        // Incoming files are downloaded automatically on Wi-Fi
                        if (sms.status == -1 && userHasReadStoragePermission && !sms.hasMedia() && sms.getSlide() != null) {
                            // Automatic download also needs a positive slide size and an active
                            // Wi-Fi connection. It is queued by slideId, which must be non-null.
                            if (sms.getSlide()?.size!! > 0 && App.getInstance().isWifiConnected()) {
                                if (sms.status != 4) {
                                    SmsUploadDownloadManager.enqueueMmsDownload(sms.slideId!!)
                                }
                            }
                        }
                    } else {
                        setProgressIcon(R.drawable.ic_close_black_24dp)
                    }
                } else {
                    // Reached, for example, by status 1, slideType 2, transfer status 0 and no
                    // local path. Every earlier test fails and the outgoing-pushed test is false,
                    // so the ring loses its centre icon.
                    progressView.resetInnerDrawable()
                }
            }
        }

        /**
         * Also called on its own by the "progress" payload path, without a full bind.
         */
        fun setProgress(progress: Int) {
            progressView.setProgress(progress.toFloat())
        }
    }

    /**
     * File holder that also shows an image preview. It loads a local file, a remote thumbnail or
     * both, and can queue downloads of images and videos.
     */
    class ThumbnailMessageViewHolder(itemView: View) : FileMessageViewHolder(itemView) {
        val thumbnailView: LimitedWidthImageView = itemView.findViewById(R.id.thumbnailImageView)
        private val playButton: ImageButton = itemView.findViewById(R.id.playControlimageButton)

        /**
         * If any cause is an HTTP 410, the slide row for this slideId is marked deleted.
         */
        private fun createGlideListener(sms: SmsMessageWithSlide): RequestListener<Drawable> {
            // Both callbacks return false, so Glide still delivers the result or the error
            // drawable to the target in the normal way.
            return object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    e?.causes?.forEach { cause ->
                        if (cause is HttpException) {
                            // 410: the file is gone from the server
                            if (cause.statusCode == 410) {
                                App.roomDb.callHistoryDao.markDeleted(sms.slideId!!)
                            }
                        }
                    }
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            }
        }

        override fun bind(sms: SmsMessageWithSlide, contactSource: ConversationWithExtension?, highlightText: String?, actionListener: MessageActionListener?) {
            super.bind(sms, contactSource, highlightText, actionListener)

            // With only a remote slide, the view is sized from the slide's scaled thumbnail
            // dimensions.
            if (sms.getSlide() != null && TextUtils.isEmpty(sms.slideLocalFilePath)) {
                val dim = sms.getSlide()!!.scaledThumbDimensions
                Logger.debug(TAG, "FSS: width " + dim[0] + ", height: " + dim[1])
                thumbnailView.setImageDimensions(dim[0], dim[1])
            }

            val localFileUri = if (!TextUtils.isEmpty(sms.slideLocalFilePath)) Uri.parse(sms.slideLocalFilePath) else null
            // Dimensions read from a local file override those, but only when both are positive. A
            // failed or zero read keeps the earlier size.
            if (!TextUtils.isEmpty(sms.slideLocalFilePath)) {
                val dim = FileInfoResolver.getImageDimensions(localFileUri)
                if (dim != null && dim[0] > 0 && dim[1] > 0) {
                    Logger.debug(TAG, "Local: width " + dim[0] + ", height: " + dim[1])
                    thumbnailView.setImageDimensions(dim[0], dim[1])
                }
            }

            // The play button shows only for a video with a local file whose transfer status is
            // neither 0 nor 1.
            if (sms.isVideo() && localFileUri != null) {
                if (sms.slideFileTransferStatus == 1) {
                    playButton.visibility = View.GONE
                } else if (sms.slideFileTransferStatus == 0) {
                    playButton.visibility = View.GONE
                } else {
                    playButton.visibility = View.VISIBLE
                }
            } else {
                playButton.visibility = View.GONE
            }

            // There are four cases. A local file plus a slide loads the file with the remote
            // thumbnail as a preview, and a local file alone loads just the file. A slide alone
            // loads the remote thumbnail with rounded corners. With neither, nothing is loaded.
            if (localFileUri != null) {
                if (sms.getSlide() != null) {
                    progressView.visibility = View.GONE
                    fileSizeText.visibility = View.GONE
                    // The token is sent as an Authorization header through LazyHeaders. GlideUrl's
                    // cache key is the URL string, so headers do not split the cache.
                    val glideUrl = GlideUrl(ApiClient.getInstance().fileUrl(sms.getSlide()?.thumbnail), LazyHeaders.Builder().addHeader("Authorization", ApiClient.getInstance().authHeader()).build()
                    )
                    // The remote thumbnail request runs alongside the local load and is shown
                    // until the local image is ready. Its listener still marks the slide deleted
                    // on a 410.
                    ImageLoader.with(thumbnailView.context)
                        .load(localFileUri)
                        .thumbnail(ImageLoader.with(thumbnailView.context).load(glideUrl).listener(createGlideListener(sms))
                        )
                        .into(thumbnailView)
                } else {
                    progressView.visibility = View.VISIBLE
                    fileSizeText.visibility = View.VISIBLE
                    ImageLoader.with(thumbnailView.context).load(localFileUri).into(thumbnailView)
                }
            } else {
                if (sms.getSlide() != null) {
                    progressView.visibility = View.VISIBLE
                    fileSizeText.visibility = View.VISIBLE
                    val glideUrl = GlideUrl(ApiClient.getInstance().fileUrl(sms.getSlide()?.thumbnail), LazyHeaders.Builder().addHeader("Authorization", ApiClient.getInstance().authHeader()).build()
                    )
                    ImageLoader.with(thumbnailView.context)
                        .load(glideUrl)
                        .listener(createGlideListener(sms)).apply(RequestOptions.bitmapTransform(RoundedCornerTransformation(thumbnailView.context, 15)))
                        .into(thumbnailView)

                    // Unlike the check in FileMessageViewHolder, this auto-download applies to any
                    // non-failed status as long as the slide is an image or video, the size is
                    // positive and Wi-Fi is connected.
                    val userHasReadStoragePermission = PermissionUtils.hasPermission(itemView.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    if (userHasReadStoragePermission && (sms.isImage() || sms.isVideo())) {
                        if (sms.getSlide()?.size!! > 0 && App.getInstance().isWifiConnected()) {
                            if (sms.status != 4) {
                                SmsUploadDownloadManager.enqueueMmsDownload(sms.slideId!!)
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * The bubble is styled before the holder fills in its content. The holder checks are ordered
     * so that ThumbnailMessageViewHolder is tested before its parent FileMessageViewHolder.
     * BlankViewHolder never reaches here.
     */
    private fun bindMessage(holder: MessageViewHolder, sms: SmsMessageWithSlide, position: Int) {
        bindBubble(holder, sms, position)

        if (holder is TextMessageViewHolder) {
            holder.bind(sms, contactSource, highlightText, onClickListener)
        } else if (holder is ThumbnailMessageViewHolder) {
            holder.bind(sms, contactSource, highlightText, onClickListener)
        } else if (holder is FileMessageViewHolder) {
            holder.bind(sms, contactSource, highlightText, onClickListener)
        }

        // By precedence this fires for an unread incoming message, or for the last position
        // whatever its status.
        if (sms.status == -1 && !sms.isRead || position == itemCount - 1) {
            onClickListener.onMessageSeen(sms)
        }

        // Each bind replaces the click listener, so a recycled holder always reports the message
        // it currently shows.
        holder.msgBubble.setOnClickListener { view -> onBubbleClick(holder, sms, view) }

        if (sms.type == 0 || sms.type == 1 && sms.slideType == 1) {
            // A long press adds no menu items. It asks the listener to open the file and vibrates.
            holder.msgBubble.setOnCreateContextMenuListener { menu, view, contextMenuInfo -> onBubbleContextMenu(holder, sms, menu, view, contextMenuInfo) }
        }
    }

    private fun onBubbleClick(holder: MessageViewHolder, sms: SmsMessageWithSlide, view: View?) {
        onClickListener.onMessageClick(holder.itemView.context, sms)
    }

    private fun onBubbleContextMenu(holder: MessageViewHolder, sms: SmsMessageWithSlide, menu: ContextMenu?, view: View?, contextMenuInfo: ContextMenu.ContextMenuInfo?) {
        onClickListener.onFileOpen(holder.itemView.context, sms)
        AppUtils.vibrate2(holder.itemView.context)
    }

    /**
     * Picks the avatar source in order: the extension avatar when an extension name exists, then
     * the conversation avatar URI, then a letter when a name exists, and finally the default icon.
     */
    private fun bindAvatar(avatarImageView: ContactIconView?, contactSource: ConversationWithExtension?) {
        if (contactSource == null || avatarImageView == null) {
            return
        }

        if (contactSource.smsConversation?.extensionName != null) {
            avatarImageView.setAvatarUrl(contactSource.extension?.avatar)
        } else if (contactSource.smsConversation?.avatar != null) {
            avatarImageView.setUri(contactSource.smsConversation?.avatar)
        } else if (!TextUtils.isEmpty(contactSource.smsConversation?.name)) {
            avatarImageView.setLetter(contactSource.letter)
        } else {
            avatarImageView.setImageResource(R.drawable.ic_avatar)
        }
    }

    /**
     * A type 0 message shows retry only when it has failed (status 4). A failed type 1 message
     * hides retry when the next row is a non-type-0 part with the same smsId. For example, failed
     * parts at positions 5 and 6 with smsId 42 show retry only at 6. Other types leave the button
     * alone.
     */
    private fun updateRetryVisibility(holder: MessageViewHolder, sms: SmsMessageWithSlide, position: Int) {
        val retryButton = holder.retryButton
        if (sms.type == 0) {
            if (sms.status == 4 && retryButton != null) {
                retryButton.visibility = View.VISIBLE
            } else retryButton?.visibility = View.INVISIBLE
        } else if (sms.type == 1) {
            if (sms.status == 4) {
                if (position + 1 < itemCount) {
                    val nextMessage = getItem(position + 1)
                    if (nextMessage?.type != 0 && sms.smsId == nextMessage?.smsId) {
                        retryButton?.visibility = View.INVISIBLE
                        return
                    }
                }
                retryButton?.visibility = View.VISIBLE
            } else retryButton?.visibility = View.INVISIBLE
        }
    }

    // Status -1 marks an incoming message; every other status is outgoing
    private fun bindBubble(holder: MessageViewHolder, sms: SmsMessageWithSlide, position: Int) {
        holder.timeText.text = sms.draftUrl

        // A message joins the previous row's group when both have the same direction and equal
        // draftText. It then gets the sequence bubble and no avatar. Position 0 always starts a
        // group.
        var showAvatar = true
        val previousItem = if (position > 0) getItem(position - 1) else null
        if (previousItem != null) {
            if (sms.status != -1) {
                if (previousItem.status != -1 && previousItem.draftText == sms.draftText) {
                    holder.msgBubble.setBackgroundResource(R.drawable.chat_outgoing_message_bubble_seq)
                    showAvatar = false
                } else {
                    holder.msgBubble.setBackgroundResource(R.drawable.chat_outgoing_message_bubble)
                }
            } else {
                if (previousItem.status == -1 && previousItem.draftText == sms.draftText) {
                    holder.msgBubble.setBackgroundResource(R.drawable.chat_incoming_message_bubble_seq)
                    showAvatar = false
                } else {
                    holder.msgBubble.setBackgroundResource(R.drawable.chat_incoming_message_bubble)
                }
            }
        } else {
            if (sms.status != -1) {
                holder.msgBubble.setBackgroundResource(R.drawable.chat_outgoing_message_bubble)
            } else {
                holder.msgBubble.setBackgroundResource(R.drawable.chat_incoming_message_bubble)
            }
        }

        // Group starts get a 10dp top margin and grouped rows get 2dp. updateSpacing runs
        // afterwards so its 20dp can override either value.
        val params = holder.rootLayout.layoutParams as RecyclerView.LayoutParams

        if (showAvatar) {
            // Only incoming rows touch the avatar. INVISIBLE keeps its space, so grouped bubbles
            // stay aligned with the first one.
            if (sms.status == -1) {
                holder.avatarView?.visibility = View.VISIBLE
            }
            params.setMargins(0, AppUtils.dpToPx(10), 0, 0)
        } else {
            if (sms.status == -1) {
                holder.avatarView?.visibility = View.INVISIBLE
            }
            params.setMargins(0, AppUtils.dpToPx(2), 0, 0)
        }

        holder.itemView.layoutParams = params

        updateSpacing(holder, sms, position)

        // Outgoing rows get a status icon. Incoming rows hide the sender label and load the avatar
        // only at the start of a group.
        if (sms.status != -1) {
            bindStatusIcon(holder, sms, position)
        } else {
            if (holder.avatarView != null) {
                holder.fromText?.visibility = View.GONE
                if (showAvatar) {
                    bindAvatar(holder.avatarView, contactSource)
                }
            }
        }
    }

    /**
     * Selects level 1 of a level-list background for a failed message and level 0 otherwise. It
     * must run after bindBubble sets the background resource, because it reads the current
     * background.
     */
    private fun applyBubbleLevel(drawable: Drawable?, sms: SmsMessageWithSlide) {
        if (drawable is LevelListDrawable) {
            if (sms.status == 4) {
                drawable.level = 1
            } else {
                drawable.level = 0
            }
        }
    }

    /**
     * Statuses 0 and 1 use a 10dp icon height and all others use 14dp. Retry visibility is updated
     * before the icon is chosen.
     */
    private fun bindStatusIcon(holder: MessageViewHolder, sms: SmsMessageWithSlide, position: Int) {
        applyBubbleLevel(holder.msgBubble.background, sms)

        if (sms.status == 0 || sms.status == 1) {
            holder.statusImage?.layoutParams?.height = AppUtils.dpToPx(10)
        } else holder.statusImage?.layoutParams?.height = AppUtils.dpToPx(14)

        updateRetryVisibility(holder, sms, position)

        // Status 0 shows a clock, 1 and 2 a grey tick, and 3 an accent-coloured tick. Any other
        // status, such as 4, gets a transparent image.
        when (sms.status) {
            0 -> {
                holder.statusImage?.setImageResource(R.drawable.ic_clock_mini)
            }

            1, 2 -> {
                holder.statusImage?.setImageResource(R.drawable.ic_tick)
                holder.statusImage?.apply {
                    setColorFilter(ContextCompat.getColor(context, R.color.grey_500))
                }
            }

            3 -> {
                holder.statusImage?.apply {
                    setImageResource(R.drawable.ic_tick)
                    setColorFilter(ContextCompat.getColor(context, R.color.accentColor))
                }
            }

            else -> {
                holder.statusImage?.setImageResource(R.drawable.ic_transparent)
            }
        }
    }

    /**
     * Adds a 20dp gap between rows in the same direction when their type changes, or when both are
     * type 1 but belong to different smsIds. Rows in different directions keep the margin set by
     * bindBubble.
     */
    private fun updateSpacing(holder: MessageViewHolder, sms: SmsMessageWithSlide, position: Int) {
        val isOutgoing = sms.status != -1
        if (position - 1 < 0) return
        val prevItem = getItem(position - 1) ?: return
        val isPrevOutgoing = prevItem.status != -1

        if (isOutgoing == isPrevOutgoing) {
            if (sms.type != prevItem.type) {
                val params = holder.rootLayout.layoutParams as RecyclerView.LayoutParams
                params.setMargins(0, AppUtils.dpToPx(20), 0, 0)
                holder.itemView.layoutParams = params
            } else if (sms.type == 1 && prevItem.type == 1 && sms.smsId != prevItem.smsId) {
                val params = holder.rootLayout.layoutParams as RecyclerView.LayoutParams
                params.setMargins(0, AppUtils.dpToPx(20), 0, 0)
                holder.itemView.layoutParams = params
            }
        }
    }

    /**
     * An out-of-range position returns null instead of throwing. Callers treat null as "no item",
     * and getItemViewType maps it to the blank view type.
     */
    public override fun getItem(position: Int): SmsMessageWithSlide? {
        var item: SmsMessageWithSlide? = null
        try {
            item = super.getItem(position)
        } catch (ex: IndexOutOfBoundsException) {
        }
        return item
    }

    /**
     * Finds the first row whose slideId matches the numeric id and sends it a "progress" payload.
     * A non-numeric id throws from toInt. Placeholder rows are null and are skipped.
     */
    fun updateProgressById(id: String?) {
        if (id == null) {
            return
        }

        val slideId = id.toInt()

        val list: PagedList<SmsMessageWithSlide>? = currentList
        var pos = -1
        if (list != null) {
            val size: Int = list.size
            for (i in 0 until size) {
                val smsItem = list[i]
                val msgSlideId: Int? = smsItem?.slideId
                if (smsItem != null && msgSlideId != null && slideId == msgSlideId) {
                    pos = i
                    break
                }
            }
        }

        if (pos != -1 && getItem(pos) != null && !binding) {
            notifyItemChanged(pos, "progress")
        }
    }

    /**
     * The highlight applies to every text row, so the whole list is rebound.
     */
    fun setHighlightText(text: String?) {
        highlightText = text
        notifyDataSetChanged()
    }

    // View types: 2/3 outgoing/incoming text, 4/5 outgoing/incoming file,
    // 6/7 outgoing/incoming file with thumbnail, -1 blank
    override fun getItemViewType(position: Int): Int {
        // A missing item maps to -1, which onCreateViewHolder turns into a blank row.
        val sms = getItem(position) ?: return -1

        val isOut = sms.status != -1

        // A deleted file slide uses the text layout so that the deleted notice can be shown.
        if (sms.type == 1 && sms.slideType == 2 && sms.slideIsDeleted == 1) {
            return if (isOut) 2 else 3
        }

        // A file slide with media gets a thumbnail layout and one without gets a plain file
        // layout. Everything else is text.
        if (sms.type == 1 && sms.slideType == 2) {
            return if (sms.hasMedia()) {
                if (isOut) 6 else 7
            } else {
                if (isOut) 4 else 5
            }
        }

        return if (isOut) 2 else 3
    }

    /**
     * The binding flag brackets the whole bind so that updateProgressById stays quiet until it
     * finishes.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sms = getItem(position) ?: return

        binding = true

        if (holder is MessageViewHolder) {
            bindMessage(holder, sms, position)
        }
        binding = false
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        Logger.debug(TAG, "onBindViewHolder with payloads")
        // The base implementation calls the two-argument bind, so a full bind has already happened
        // before the branches below run.
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val sms = getItem(position) ?: return
            // Only the first payload is checked. A "progress" payload on a file holder just
            // re-reads the transfer status into the ring.
            if (holder is FileMessageViewHolder && "progress" == payloads[0]) {
                holder.setProgress(SmsUploadDownloadManager.getStatus(sms.slideId.toString()))
            } else {
                onBindViewHolder(holder, position)
            }
        }
    }

    /**
     * Used for rows whose item is null.
     */
    class BlankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    /**
     * Maps each view type to its layout and holder. Only text holders get the listener in their
     * constructor, and any unknown type falls back to the blank row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val result: RecyclerView.ViewHolder
        when (viewType) {
            6 -> {
                result = ThumbnailMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_outgoing_file_with_thumbnail, parent, false))
            }

            7 -> {
                result = ThumbnailMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_incoming_file_with_thumbnail, parent, false))
            }

            4 -> {
                result = FileMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_outgoing_file, parent, false))
            }

            5 -> {
                result = FileMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_incoming_file, parent, false))
            }

            2 -> {
                result = TextMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_outgoing_message, parent, false), onClickListener)
            }

            3 -> {
                result = TextMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_incoming_message, parent, false), onClickListener)
            }

            else -> {
                result = BlankViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_blank, parent, false))
            }
        }
        return result
    }
}
