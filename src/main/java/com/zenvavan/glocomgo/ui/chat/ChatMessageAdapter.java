/*
 * Shows a paged chat history in a RecyclerView, with one row layout each for text, file, thumbnail
 * media, voice and event messages. getItemViewType maps each item to a numeric type from its
 * message type, deleted flag and sender. onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder fills the row through the holder's own bind method. bindBubble then picks
 * bubble shapes, spacing and avatar by comparing the row with the item before it. Progress and
 * playback updates arrive as "progress" or "player_state" payloads, which updateItemPayload routes
 * to the row whose uid matches. Long-press menus are built from a permission mask in the shared
 * ChatViewModel and read the ChatDisplay given to setChat.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.widgets.CircleProgressBar;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.snetconnect.mobile6.R;

import androidx.paging.PagedListAdapter;
import app.audio.VoiceMessageAudioTrack;
import app.contextmenu.ContextMenuDialogFragment;
import app.contextmenu.ContextMenuTitles;
import app.contextmenu.ContextMenuUtil;
import kotlin.Unit;
import app.messageinfo.MoreInfoBottomSheet;
import app.chat.ChatDisplay;
import app.chat.ChatMessage;
import app.chat.ChatMessageAndExtension;
import app.chat.Extension;
import chat.message.MessageType;
import chat.message.MessageTypeKt;
import app.util.AppUtils;
import app.util.FileInfoResolver;
import util.ItemChangePayload;
import app.util.Logger;
import app.voice.VoiceMessagePlaybackState;
import app.voice.WaveformLoader2;
import voicemessage.VoiceFileViewHolder;

import java.util.AbstractList;
import java.util.List;
import java.util.Objects;

import com.google.gson.JsonObject;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

/**
 * Holds the state that every holder reads during binding: the shared view model, the listeners,
 * the chat passed to setChat and the latest voice playback state.
 */
public class ChatMessageAdapter extends PagedListAdapter<ChatMessageAndExtension, RecyclerView.ViewHolder> {
    private static final String TAG = "b3";

    /**
     * Handed to each voice holder when onCreateViewHolder builds it.
     */
    private WaveformLoader2 audioManager;
    private ChatViewModel viewModel;
    /**
     * Set only by the first constructor. When it is non-null, incoming rows take this contact's
     * avatar and name and hide the sender label, as in a one-to-one chat.
     */
    private Extension contact;
    private MessageActionListener listener;
    private AudioPlayerListener playerListener;
    /**
     * Null until setChat is called. The menus read chat.type from it, so it needs to be set before
     * any menu opens.
     */
    private ChatDisplay chat;
    /**
     * True only while onBindViewHolder runs. updateItemPayload checks it and skips
     * notifyItemChanged so that no change is requested during a bind.
     */
    private boolean isBinding;
    /**
     * The last state that reached the main thread through onPlayerStateUpdate. It is passed to
     * voice holders on a full bind and on every "player_state" payload.
     */
    private VoiceMessagePlaybackState playerState;

    /**
     * Base holder for bubble rows. It looks up the views that all bubble layouts may have; a given
     * layout may lack some of them, which is why statusIcon, retryButton and avatarView are
     * null-checked.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        protected MessageActionListener listener;
        protected ChatViewModel viewModel;
        LinearLayout rootLayout;
        ContactIconView avatarView;
        ImageView statusIcon;
        TextView fromText;
        TextView timeText;
        protected View bubbleView;
        FloatingActionButton retryButton;
        protected View replyLayout;
        TextView replyTitleText;
        TextView replyContentText;
        ImageView replyThumbnail;

        public MessageViewHolder(View itemView, MessageActionListener listener, ChatViewModel viewModel) {
            super(itemView);
            this.listener = listener;
            this.viewModel = viewModel;
            // The item is freshly inflated with attachToRoot false and has no parent yet, so
            // getRootView returns the item view itself. The cast needs each bubble layout's root
            // to be a LinearLayout, and bindBubble later reads its layout params.
            rootLayout = (LinearLayout) itemView.getRootView();
            avatarView = itemView.findViewById(R.id.avatarImageView);
            TextView bubbleTextView = (TextView) itemView.findViewById(R.id.bubbleTextView);
            statusIcon = (ImageView) itemView.findViewById(R.id.statusImageView);
            fromText = (TextView) itemView.findViewById(R.id.fromTextView);
            timeText = (TextView) itemView.findViewById(R.id.timeTextView);
            bubbleView = itemView.findViewById(R.id.msgBubble);
            retryButton = itemView.findViewById(R.id.fab_retry_failed);
            replyLayout = itemView.findViewById(R.id.replyConstraintLayout);
            replyTitleText = itemView.findViewById(R.id.replyTitleTextView);
            replyContentText = itemView.findViewById(R.id.replyContentTextView);
            replyThumbnail = itemView.findViewById(R.id.replyThumbnailImageView);
            // Starts hidden. bindStatusIcon makes it visible only for messages sent by the current
            // user.
            if (statusIcon != null) {
                statusIcon.setVisibility(View.GONE);
            }
            if (retryButton != null) {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // getAdapterPosition gives NO_POSITION while an update is pending, so
                            // the check keeps -1 from ever reaching onRetry.
                            int pos = getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION) listener.onRetry(pos);
                        }
                    }
                });
            }
            // The avatar tap reports only the adapter position, through onItemClick.
            if (avatarView != null) {
                avatarView.setOnClickListener(v -> onAvatarClick(listener, v));
            }
        }

        private void onAvatarClick(MessageActionListener listener, View v) {
            if (listener != null) {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) listener.onItemClick(pos);
            }
        }

        /**
         * Forwards a tap to onReply only when the quoted message is loaded and is neither dirty
         * nor deleted. In any other case the tap does nothing.
         */
        private void onReplyClick(ChatMessageAndExtension cme, View v) {
            ChatMessage chatMsg = cme.replyMsg;
            if (chatMsg != null && !chatMsg.isDirty && !chatMsg.deleted) {
                listener.onReply(chatMsg);
            }
        }

        /**
         * Switches the bubble between its plain and reply backgrounds and fills the quoted header.
         * The click listener set by an earlier bind is cleared first because holders are recycled;
         * without that, a row with no reply could still open the previous message's reply. The
         * main-thread check only logs and does not stop the bind.
         */
        protected void bindReply(ChatMessageAndExtension cme) {
            Logger.debug(TAG, "renderReplyUpperBubbleLayout: " + cme);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Logger.debug(TAG, "Method should be executed from main thread");
            }
            Logger.debug(TAG, "cme.msg.replyMessageId: " + cme.message.replyMessageId);
            if (replyLayout.hasOnClickListeners()) {
                replyLayout.setOnClickListener(null);
            }
            // With no reply id, or when the message itself is deleted, the quote area is hidden
            // and the plain outgoing or incoming bubble is used.
            if (TextUtils.isEmpty(cme.message.replyMessageId) || cme.message.deleted) {
                replyLayout.setVisibility(View.GONE);
                if (cme.message.isOutgoing) {
                    bubbleView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.chat_outgoing_message_bubble));
                } else {
                    bubbleView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.chat_incoming_message_bubble));
                }
            } else {
                replyLayout.setVisibility(View.VISIBLE);
                if (cme.message.isOutgoing) {
                    bubbleView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.chat_outgoing_reply_message_bubble));
                } else {
                    bubbleView.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.chat_incoming_reply_message_bubble));
                }

                // A replyMessageId of "-1" gets the unknown title and unavailable text, and the
                // method returns before a click listener is attached, so tapping that quote does
                // nothing.
                if (cme.message.replyMessageId.equals("-1")) {
                    replyTitleText.setText(replyTitleText.getContext().getString(R.string.unknown));
                    replyContentText.setText(replyContentText.getContext().getString(R.string.message_unavailable));
                    replyContentText.setTypeface(null, Typeface.ITALIC);
                    return;
                }
                replyLayout.setOnClickListener(v -> onReplyClick(cme, v));

                // reply image
                if (cme.replyMsg != null) {
                    if (cme.replyMsg.isImage() || cme.replyMsg.isVideo()) {
                        listener.loadReplyImage(cme.replyMsg, replyThumbnail);
                    } else {
                        replyThumbnail.setVisibility(View.GONE);
                    }
                }

                // The title falls back to the unknown string when the quoted message is missing or
                // its sender name is empty.
                if (cme.replyMsg != null) {
                    String senderName = cme.replyMsg.getSenderName();
                    if (!TextUtils.isEmpty(senderName)) {
                        replyTitleText.setText(senderName);
                    } else {
                        replyTitleText.setText(R.string.unknown);
                    }
                } else {
                    replyTitleText.setText(R.string.unknown);
                }
                // The preview text is set in italic in every case, whether it comes from the
                // quoted message or the unavailable placeholder.
                if (cme.replyMsg != null) {
                    String previewText = cme.replyMsg.getPreviewText(replyTitleText.getContext());
                    if (!TextUtils.isEmpty(previewText)) {
                        replyContentText.setText(previewText);
                    } else {
                        replyContentText.setText(R.string.message_unavailable);
                    }
                    replyContentText.setTypeface(null, Typeface.ITALIC);
                } else {
                    replyContentText.setText(R.string.message_unavailable);
                    replyContentText.setTypeface(null, Typeface.ITALIC);
                }
            }
        }
    }

    /**
     * Row for plain text, and also for deleted messages of any type, since getItemViewType sends
     * them here. Each holder keeps its own menu fragment and adds items to it each time a menu is
     * opened.
     */
    public static class TextMessageViewHolder extends MessageViewHolder {
        TextView bubbleText;
        ContextMenuDialogFragment menuHelper = new ContextMenuDialogFragment();

        public TextMessageViewHolder(View itemView, MessageActionListener listener, ChatViewModel viewModel) {
            super(itemView, listener, viewModel);
            bubbleText = (TextView) itemView.findViewById(R.id.bubbleTextView);
        }

        /**
         * Builds the long-press menu as a dialog fragment. Each entry is gated by a flag taken
         * from the permission mask. When ownerId has no value yet, every flag stays true, so all
         * entries that pass their other checks are shown. The menu is displayed only if at least
         * one item was added.
         */
        private void showTextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay) {
            boolean deleteMessagesBucket = true;
            boolean replyBucket = true;
            boolean pinMessageBucket = true;
            boolean messageOptionsBucket = true;
            boolean messageInfoBucket = true;
            // ownerId is read as a bitmask. isInMask tests one MessageType against it for each
            // entry.
            Long bucket = viewModel.ownerId.getValue();
            if (bucket != null) {
                deleteMessagesBucket = MessageTypeKt.isInMask(MessageType.DELETE_MESSAGES, bucket);
                replyBucket = MessageTypeKt.isInMask(MessageType.REPLY, bucket);
                pinMessageBucket = MessageTypeKt.isInMask(MessageType.PIN_MESSAGE, bucket);
                messageOptionsBucket = MessageTypeKt.isInMask(MessageType.TEXT_MESSAGE, bucket);
                messageInfoBucket = MessageTypeKt.isInMask(MessageType.MESSAGE_INFO, bucket);
            }

            // An inactive group chat loses the pin entry, whatever the mask allows.
            if (chatDisplay.chat.type.equals("group_chat")) {
                if (!chatDisplay.chat.groupActive) {
                    pinMessageBucket = false;
                }
            }

            menuHelper.setHeaderView(ContextMenuTitles.INSTANCE.contextMenuTitle(v.getContext(), cme.message.getDisplayBody().toString(), R.drawable.ic_chat_message));
            // The reply entry is added only for sent, non-deleted, non-event messages. It hands
            // the message and the sender's name (null without fromExt) to listener.onResend.
            if (replyBucket && cme.message.isSent() && !cme.message.deleted && !cme.message.type.equals("event")) {
                menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.replyItem(v.getContext(), () -> {
                    listener.onResend(cme.message, cme.fromExt != null ? cme.fromExt.getName() : null);
                    return null;
                }));
            }

            // The copy entries are added with no mask check. Copy-by-selecting passes the display
            // body to the holder's own listener.
            menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.copyItem(v.getContext(), cme.message.getDisplayBody().toString(), v.getContext().getString(R.string.copied)));
            menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.copyBySelectingItem(v.getContext(), () -> {
                this.listener.onCopyText(cme.message.getDisplayBody().toString());
                return Unit.INSTANCE;
            }));
            if (messageOptionsBucket) {
                menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.forwardTextItem(v.getContext(), cme.message.getDisplayBody().toString()));
            }

            if (pinMessageBucket) {
                // Pinning needs both a sessionId and a uid on the message, and is never offered
                // for deleted messages.
                if (cme.message != null && !TextUtils.isEmpty(cme.message.sessionId) && !TextUtils.isEmpty(cme.message.uid) && !cme.message.deleted) {
                    menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.pinMessageItem(v.getContext(), cme, listener));
                }
            }

            // The message-info entry appears only in group chats; it builds its sheet through
            // listener.createMenuModel.
            if ("group_chat".equals(chatDisplay.chat.type) && messageInfoBucket) {
                menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.infoItem(v.getContext(), cme, () ->
                         this.listener.createMenuModel(cme)));
            }

            // Delete is offered in a one-to-one "chat" or in an active group. Both callbacks only
            // return Unit.
            if (deleteMessagesBucket && chatDisplay.chat != null) {
                if (Objects.equals(chatDisplay.chat.type, "chat") || chatDisplay.chat.groupActive) {
                    menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.deleteMessageItem(v.getContext(), cme, () -> Unit.INSTANCE, () -> Unit.INSTANCE));
                }
            }
            if (menuHelper.getItemCount() > 0) {
                showMenu(v.getContext());
            }

        }

        /**
         * Returning false leaves the long press unconsumed, so Android goes on to the view's
         * context-menu listener, which is what opens the menu.
         */
        private void bindLongClick() {
            bubbleView.setOnLongClickListener(v -> false);
        }

        /**
         * Deleted messages get no menu. Otherwise the device vibrates before the menu is built.
         */
        private void onCreateTextMenu(ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (cme.message.deleted) return;
            Context context = itemView.getContext();
            AppUtils.vibrate2(context);
            showTextMenu(menu, v, menuInfo, cme, listener, chatDisplay);
        }

        private void bindContextMenuTextBubble(TextMessageViewHolder holder, ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay) {
            holder.bubbleView.setOnCreateContextMenuListener((menu, v, menuInfo) -> onCreateTextMenu(cme, listener, chatDisplay, menu, v, menuInfo));
        }

        /**
         * Long-pressing the quoted header opens the same menu as the bubble.
         */
        private void bindContextMenuReplyLayout(ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay) {
            this.replyLayout.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                if (cme.message.deleted) return;
                Context context = itemView.getContext();
                AppUtils.vibrate2(context);
                showTextMenu(menu, v, menuInfo, cme, listener, chatDisplay);
            });
        }

        /**
         * A long press on a link adds a copy-link entry to this holder's menu fragment and returns
         * true to consume the event; it does not show the menu itself.
         */
        private boolean onTextLongCopy(View view, String text) {
            menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.copyLinkItem(view.getContext(), text, view.getContext().getString(R.string.text_copied_to_clipboard)));
            return true;
        }

        /**
         * The context is cast to AppCompatActivity to get its fragment manager, so the item views
         * must carry that activity as their context and not a wrapper.
         */
        private void showMenu(Context v) {
            if (v != null) {
                FragmentManager fm = ((AppCompatActivity) v).getSupportFragmentManager();
                menuHelper.show(fm, "MessageRecyclerAdapter");
            }
        }


        /**
         * Sets the body text, style, quote header and all listeners. Everything is bound again on
         * each call because the holder is reused for other messages. A deleted message shows a
         * placeholder: the file-deleted string for a "file" with a body, and the message-deleted
         * string otherwise.
         */
        public void bindText(ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay) {
            CharSequence body = null;

            if (cme.message.deleted) {
                if ("file".equals(cme.message.type) && !TextUtils.isEmpty(cme.message.body))
                    body = App.getInstance().getString(R.string.chat_file_deleted);
                else
                    body = App.getInstance().getString(R.string.chat_message_deleted);

                // Deleted styling dims the text to alpha 0.6 and size 14. The normal branch resets
                // typeface, colour and size but not alpha; onViewRecycled puts alpha back to 1.
                bubbleText.setTypeface(null, Typeface.ITALIC);
                bubbleText.setTextColor(itemView.getContext().getResources().getColor(R.color.primaryColor));
                bubbleText.setAlpha(0.60f);
                bubbleText.setTextSize(14f);
            } else {
                bubbleText.setTypeface(null, Typeface.NORMAL);
                bubbleText.setTextColor(ContextCompat.getColor(bubbleText.getContext(), R.color.primaryColor));
                bubbleText.setTextSize(16f);
                body = cme.message.getDisplayBody();
            }
            bindReply(cme);
            bubbleText.setText(body);
            bindContextMenuTextBubble(this, cme, listener, chatDisplay);
            bindContextMenuReplyLayout(cme, listener, chatDisplay);
            // Makes links in the bubble tappable, and sends a long press on a link to
            // onTextLongCopy.
            BetterLinkMovementMethod.linkify(15, this.bubbleText).setOnLinkLongClickListener((view, text) -> onTextLongCopy(view, text));
            bindLongClick();
        }
    }

    /**
     * Row for plain file attachments. A CircleProgressBar shows transfer progress and an inner
     * icon that changes with status.
     */
    public static class FileMessageViewHolder extends MessageViewHolder {
        TextView bubbleText;
        CircleProgressBar progressBar;
        TextView fileSizeText;
        ContextMenuDialogFragment menuHelper = new ContextMenuDialogFragment();

        public FileMessageViewHolder(View itemView, MessageActionListener listener, ChatViewModel viewModel) {
            super(itemView, listener, viewModel);
            bubbleText = (TextView) itemView.findViewById(R.id.bubbleTextView);
            progressBar = (CircleProgressBar) itemView.findViewById(R.id.circleProgressBar);
            fileSizeText = (TextView) itemView.findViewById(R.id.fileSizeTextView);
        }

        /**
         * Works like the text menu, but the header shows an icon and title for image, video or
         * other file instead of the body. Forward and pin are also held back for "scheduled" and
         * "failed" messages.
         */
        private void showFileMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay) {
            Context context = v.getContext();
            boolean deleteMessagesBucket = true;
            boolean replyBucket = true;
            boolean pinMessageBuck = true;
            boolean fileOptionsBuck = true;
            boolean messageInfoBuck = true;

            Long bucket = viewModel.ownerId.getValue();
            if (bucket != null) {
                deleteMessagesBucket = MessageTypeKt.isInMask(MessageType.DELETE_MESSAGES, bucket);
                replyBucket = MessageTypeKt.isInMask(MessageType.REPLY, bucket);
                pinMessageBuck = MessageTypeKt.isInMask(MessageType.PIN_MESSAGE, bucket);
                fileOptionsBuck = MessageTypeKt.isInMask(MessageType.FILE_MESSAGE, bucket);
                messageInfoBuck = MessageTypeKt.isInMask(MessageType.MESSAGE_INFO, bucket);
            }

            int fileIcon;
            String title;
            if (cme.message.isImage()) {
                fileIcon = R.drawable.ic_gallery_pick;
                title = context.getString(R.string.image);
            } else if (cme.message.isVideo()) {
                fileIcon = R.drawable.ic_video_chat;
                title = context.getString(R.string.video);
            } else {
                fileIcon = R.drawable.ic_folder_closed;
                title = context.getString(R.string.file);
            }

            menuHelper.setHeaderView(ContextMenuTitles.INSTANCE.contextMenuTitle(context, title, fileIcon));
            if (replyBucket && cme.message.isSent() && !cme.message.deleted && !cme.message.type.equals("event")) {
                menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.replyItem(v.getContext(), () -> {
                    listener.onResend(cme.message, cme.fromExt != null ? cme.fromExt.getName() : null);
                    return null;
                }));
            }
            // Forwarding is allowed only for files that are not deleted, not scheduled and not
            // failed.
            if (fileOptionsBuck && cme.message != null &&
                    !cme.message.deleted
                    && !Objects.equals(cme.message.status, "scheduled")
                    && !Objects.equals(cme.message.status, "failed")) {
                menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.forwardMessageItem(v.getContext(), cme.message));
            }

            if (pinMessageBuck) {
                if (cme.message != null && !TextUtils.isEmpty(cme.message.sessionId) && !TextUtils.isEmpty(cme.message.uid)
                        && !cme.message.deleted && !Objects.equals(cme.message.status, "scheduled")
                        && !Objects.equals(cme.message.status, "failed")) {
                    menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.pinMessageItem(v.getContext(), cme, listener));
                }
            }

            if ("group_chat".equals(chatDisplay.chat.type)) {
                if (messageInfoBuck) {
                    menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.infoItem(v.getContext(), cme, () ->
                             this.listener.createMenuModel(cme)));
                }
            }

            if (deleteMessagesBucket && chatDisplay.chat != null) {
                if (Objects.equals(chatDisplay.chat.type, "chat") || chatDisplay.chat.groupActive) {
                    menuHelper.addItemSorted(ContextMenuUtil.INSTANCE.deleteMessageItem(v.getContext(), cme, () -> Unit.INSTANCE, () -> Unit.INSTANCE));
                }
            }
            if (menuHelper.getItemCount() > 0) {
                showMenu(v.getContext());
            }
        }

        /**
         * Messages still "sending" or already deleted get no menu from the bubble.
         */
        private void onCreateFileMenu(ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay, ContextMenu menu, View v,
                                      ContextMenu.ContextMenuInfo menuInfo) {
            if (Objects.equals(cme.message.status, "sending")) return;
            if (cme.message.deleted) return;
            Context context = itemView.getContext();
            AppUtils.vibrate2(context);
            showFileMenu(menu, v, menuInfo, cme, listener, chatDisplay);
        }

        /**
         * Applies the same checks as the bubble handler, for long presses on the quoted header.
         */
        private void onCreateFileMenuAlt(ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay, ContextMenu menu, View v,
                                         ContextMenu.ContextMenuInfo menuInfo) {
            if (Objects.equals(cme.message.status, "sending")) return;
            if (cme.message.deleted) return;
            Context context = itemView.getContext();
            AppUtils.vibrate2(context);
            showFileMenu(menu, v, menuInfo, cme, listener, chatDisplay);
        }

        private void bindContextMenuFileBubble(FileMessageViewHolder holder, ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay) {
            holder.bubbleView.setOnCreateContextMenuListener((menu, v, menuInfo) -> onCreateFileMenu(cme, listener, chatDisplay, menu, v, menuInfo));
        }

        private void bindContextMenuFileBubbleAlt(FileMessageViewHolder holder, ChatMessageAndExtension cme, MessageActionListener
                                                          listener, ChatDisplay chatDisplay) {
            holder.replyLayout.setOnCreateContextMenuListener((menu, v, menuInfo) -> onCreateFileMenuAlt(cme, listener, chatDisplay, menu, v, menuInfo));
        }

        private void showMenu(Context v) {
            if (v != null) {
                FragmentManager fm = ((AppCompatActivity) v).getSupportFragmentManager();
                menuHelper.show(fm, "MessageRecyclerAdapter");
            }
        }

        /**
         * Called only when localFileInfo is present. "scheduled" shows the processing text,
         * "failed" clears the size, and "sending" shows the formatted local size. Any other status
         * leaves the previous text as it was.
         */
        private void updateFileSize(ChatMessageAndExtension cme) {
            if (cme.message.status.equals("scheduled")) {
                fileSizeText.setText(fileSizeText.getContext().getString(R.string.processing_));
            } else if (cme.message.status.equals("failed")) {
                fileSizeText.setText("");
            } else {
                if (cme.message.status.equals("sending")) {
                    fileSizeText.setText(FileInfoResolver.formatFileSize(cme.message.localFileInfo.getFileSize()));
                }
            }
        }

        /**
         * Fills in the file name and size, the quote header, the status icon and the menus. The
         * name and size come from localFileInfo first, then from uploadResponse; with neither,
         * both keep whatever the recycled holder showed.
         */
        public void bindFile(ChatMessageAndExtension cme, MessageActionListener listener, ChatDisplay chatDisplay) {

            // True for "sent", "delivered" and "seen", the statuses after upload.
            boolean isFileOut = "sent".equals(cme.message.status) || "delivered".equals(cme.message.status) || "seen".equals(cme.message.status);

            if (cme.message.localFileInfo != null) {
                if (bubbleText != null) bubbleText.setText(cme.message.localFileInfo.getFileName());
                updateFileSize(cme);
            } else if (cme.message.uploadResponse != null) {
                if (bubbleText != null) bubbleText.setText(cme.message.uploadResponse.getName());
                fileSizeText.setText(FileInfoResolver.formatFileSize(cme.message.uploadResponse.getSize()));
            }

            bindReply(cme);

            // The branches are checked in order, and the first match sets the icon. Sending or
            // scheduled files show a cancel icon plus the current progress from
            // ChatFileWorkerManager. Failed files show a refresh icon. A local path or an uploaded
            // local file shows the file icon.
            if ("sending".equals(cme.message.status) || "scheduled".equals(cme.message.status)) {
                setStatusIcon(R.drawable.ic_close_black_24dp);
                setProgress(ChatFileWorkerManager.getInstance().getProgress(cme.message.uid));
            } else if ("failed".equals(cme.message.status)) {
                setStatusIcon(R.drawable.ic_refresh_black_24dp);
            } else if (cme.message.localFilePath != null) {
                setStatusIcon(R.drawable.ic_file_black_24dp);
            } else if (cme.message.localFileInfo != null && isFileOut) {
                setStatusIcon(R.drawable.ic_file_black_24dp);
            } else if (cme.message.isOutgoing && isFileOut && cme.message.localFileInfo == null || !cme.message.isOutgoing) {
                if (cme.message.fileTransferStatus == 1) {
                    setStatusIcon(R.drawable.ic_close_black_24dp);
                    Logger.warn(TAG, cme.message.toString());
                } else {
                    setStatusIcon(R.drawable.ic_file_download_black_24dp);
                }
            } else {
                // Outgoing files that match none of the branches above get no inner icon.
                progressBar.resetInnerDrawable();
            }
            bindContextMenuFileBubble(this, cme, listener, chatDisplay);
            bindContextMenuFileBubbleAlt(this, cme, listener, chatDisplay);
        }

        /**
         * Changes only the progress bar's centre drawable, then invalidates the row so it redraws.
         */
        public void setStatusIcon(int resId) {
            progressBar.setInnerDrawable(resId);
            itemView.invalidate();
        }

        public void setProgress(int progress) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Event row. It is not a MessageViewHolder, so it gets no bubble, status icon or menus.
     */
    public static class EventMessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView eventTimeText;
        LinearLayout eventContainer;

        public EventMessageViewHolder(View itemView) {
            super(itemView);
            this.eventContainer = (LinearLayout) itemView.getRootView();
            messageText = (TextView) itemView.findViewById(R.id.textview_list_item_event_messsage);
            eventTimeText = (TextView) itemView.findViewById(R.id.textview_list_item_event_time);
        }

        /**
         * Parses messageInfo as JSON. If it holds a "chat_event_participant_kicked" event whose
         * participant is the current user's id, the line is drawn in white on the warning
         * background. Nothing here clears that style, so onViewRecycled restores the default
         * colour and background.
         */
        public void bindEventMessage(ChatMessageAndExtension chatMessageAndExtension) {
            if (chatMessageAndExtension != null && chatMessageAndExtension.message != null && chatMessageAndExtension.message.messageInfo != null) {
                JsonObject jo = App.getInstance().gson.fromJson(chatMessageAndExtension.message.messageInfo, JsonObject.class);
                if (jo.isJsonObject()) {
                    if (jo.has("event")) {
                        if (jo.has("participant")) {
                            String event = jo.get("event").getAsString();
                            String participant = jo.get("participant").getAsString();
                            if (event.equals("chat_event_participant_kicked")) {
                                if (Objects.equals(App.getInstance().profile.getUserId(), participant)) {
                                    messageText.setTextColor(Color.WHITE);
                                    messageText.setBackgroundResource(R.drawable.drawable_list_item_chat_messages_rv_decorator_bg_warning);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Callbacks from rows back to the screen that hosts the list. Positions passed to them are
     * adapter positions at the time of the tap.
     */
    public static interface MessageActionListener {
        void onReply(ChatMessage chatMsg);

        void loadReplyImage(ChatMessage chatMsg, ImageView thumbnail);

        void onResend(ChatMessage chatMsg, String senderName);

        void onItemClick(int position);

        void onMessageClick(ChatMessageAndExtension cme);

        void onRetry(int position);

        void onMessageAction();

        void onCopyText(String body);

        void onMessageBound(ChatMessageAndExtension cme);

        void onMessageInfo(ChatMessageAndExtension cme);

        MoreInfoBottomSheet createMenuModel(ChatMessageAndExtension cme);
    }

    /**
     * Passed to every voice holder so that rows can control one shared player.
     */
    public static interface AudioPlayerListener {
        void setPlayerView(VoiceMessageAudioTrack view);

        void stop();

        void pause();
    }

    /**
     * Two items count as the same row only when both messages exist and share rowId and deleted
     * flag. A message that becomes deleted is therefore handled as a removal plus an insertion, so
     * it can move to the text row type that getItemViewType gives deleted messages.
     */
    private static DiffUtil.ItemCallback<ChatMessageAndExtension> DIFF_CALLBACK = new DiffUtil.ItemCallback<ChatMessageAndExtension>() {
        @Override
        public boolean areItemsTheSame(ChatMessageAndExtension oldItem, ChatMessageAndExtension newItem) {
            return oldItem.message != null && newItem.message != null
                    && oldItem.message.rowId == newItem.message.rowId
                    && oldItem.message.deleted == newItem.message.deleted;
        }

        @Override
        public Object getChangePayload(ChatMessageAndExtension oldItem, ChatMessageAndExtension newItem) {
            return new ItemChangePayload<>(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull ChatMessageAndExtension oldItem, @NonNull ChatMessageAndExtension newItem) {
            return oldItem.message != null && newItem.message != null
                    && Objects.equals(oldItem.message.sentTimestamp, newItem.message.sentTimestamp)
                    && Objects.equals(oldItem.message.sessionId, newItem.message.sessionId)
                    && Objects.equals(oldItem.message.status, newItem.message.status)
                    && Objects.equals(oldItem.message.body, newItem.message.body)
                    && Objects.equals(oldItem.message.fileTransferStatus, newItem.message.fileTransferStatus)
                    && Objects.equals(oldItem.message.localFilePath, newItem.message.localFilePath)
                    && Objects.equals(oldItem.message.replyMessageId, newItem.message.replyMessageId)
                    && Objects.equals(oldItem.replyMsg, newItem.replyMsg);
        }
    };

    public ChatMessageAdapter(Extension contact, Context context, MessageActionListener listener, AudioPlayerListener playerListener, WaveformLoader2 mediaManager) {
        super(DIFF_CALLBACK);
        this.contact = contact;
        initDependencies(context, listener, playerListener, mediaManager);
    }

    public ChatMessageAdapter(Context context, MessageActionListener listener, AudioPlayerListener playerListener, WaveformLoader2 mediaManager) {
        super(DIFF_CALLBACK);
        initDependencies(context, listener, playerListener, mediaManager);
    }

    /**
     * The context is cast to FragmentActivity to get the activity-scoped ChatViewModel, so both
     * constructors need an activity context. Holders share this model to read the permission mask.
     */
    private void initDependencies(Context context, MessageActionListener listener, AudioPlayerListener playerListener, WaveformLoader2 mediaManager) {
        this.viewModel = new ViewModelProvider((FragmentActivity) context).get(ChatViewModel.class);
        this.listener = listener;
        this.playerListener = playerListener;
        audioManager = mediaManager;
    }

    /**
     * Must run on the main thread, which is why postPlayerState is used. The row is found by
     * matching the track's message id to message uids.
     */
    private void updatePlayerState(VoiceMessagePlaybackState state) {
        playerState = state;
        updateItemPayload("player_state", state.getVoiceMessageAudioTrack().getMessageId());
    }

    /**
     * Picks the bubble background, sender label, avatar and top margin by comparing the row with
     * the item at position - 1. Example: an incoming message from user X after another incoming
     * message from X with the same parsedDate continues the run, so it gets the _seq background, a
     * hidden label, an invisible avatar and a 2dp top margin instead of 10dp.
     */
    private void bindBubble(MessageViewHolder holder, ChatMessageAndExtension current, int position) {
        holder.timeText.setText(current.message.parsedTime);
        ChatMessageAndExtension previous = null;
        // The first position has no previous item, and neither does a position whose previous page
        // is not loaded, since itemAt returns null for it.
        if (position > 0) previous = itemAt(position - 1);

        // false when the message continues a run of messages from the same sender
        boolean multiline = true;
        if (previous == null) {
            // Counts as outgoing if the message is flagged outgoing or was sent from the current
            // user's id.
            if (current.message.isOutgoing || (!current.message.isOutgoing && Objects.equals(App.getInstance().profile.getUserId(), current.message.from)))
                holder.bubbleView.setBackgroundResource(R.drawable.chat_outgoing_message_bubble);
            else holder.bubbleView.setBackgroundResource(R.drawable.chat_incoming_message_bubble);
        } else {
            if (!current.message.isOutgoing && !Objects.equals(App.getInstance().profile.getUserId(), current.message.from)) {
                // For incoming messages, a new run starts when the previous item is outgoing, has
                // another sender or another parsedDate, or is an event while this one is not.
                if (previous.message.isOutgoing || !Objects.equals(previous.message.from, current.message.from) || !Objects.equals(previous.message.parsedDate, current.message.parsedDate) || current.message == null || previous.message.type.equals("event") && !current.message.type.equals("event")) {
                    if (!TextUtils.isEmpty(current.message.replyMessageId)) {
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_incoming_reply_message_bubble);
                    } else {
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_incoming_message_bubble);
                    }
                } else {
                    multiline = false;
                    if (!TextUtils.isEmpty(current.message.replyMessageId)) {
                        holder.replyLayout.setBackgroundResource(R.drawable.shape_reply_incoming_upper_seq);
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_incoming_reply_message_bubble);
                    } else {
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_incoming_message_bubble_seq);
                    }
                }
            } else {
                // For own messages, a run continues only when the previous item is flagged
                // outgoing and has the same parsedDate.
                if (previous.message.isOutgoing && Objects.equals(previous.message.parsedDate, current.message.parsedDate)) {
                    multiline = false;
                    if (!TextUtils.isEmpty(current.message.replyMessageId)) {
                        holder.replyLayout.setBackgroundResource(R.drawable.shape_reply_outgoing_upper_seq);
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_outgoing_reply_message_bubble);
                    } else {
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_outgoing_message_bubble_seq);
                    }
                } else {
                    if (!TextUtils.isEmpty(current.message.replyMessageId)) {
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_outgoing_reply_message_bubble);
                    } else {
                        holder.bubbleView.setBackgroundResource(R.drawable.chat_outgoing_message_bubble);
                    }
                }
            }
        }
        // The cast needs the item's params to be RecyclerView.LayoutParams, which holds once the
        // RecyclerView has laid the row out.
        RecyclerView.LayoutParams rootParams = (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();
        if (multiline) {
            if (!current.message.isOutgoing && !Objects.equals(App.getInstance().profile.getUserId(), current.message.from)) {
                holder.fromText.setVisibility(View.VISIBLE);
                holder.avatarView.setVisibility(View.VISIBLE);
            }
            rootParams.setMargins(0, AppUtils.dpToPx(10), 0, 0);
        } else {
            if (!current.message.isOutgoing && !Objects.equals(App.getInstance().profile.getUserId(), current.message.from)) {
                holder.fromText.setVisibility(View.GONE);
                // INVISIBLE, not GONE, so continuation bubbles keep the avatar's width and stay
                // aligned with the first bubble of the run.
                holder.avatarView.setVisibility(View.INVISIBLE);
            }
            rootParams.setMargins(0, AppUtils.dpToPx(2), 0, 0);
        }
        holder.itemView.setLayoutParams(rootParams);
        // The level is set only after the background has been chosen above, because each
        // setBackgroundResource call sets a new drawable.
        if (current.message.deleted) {
            updateBubbleLevel(holder.bubbleView.getBackground(), current.message);
        }

        // Own messages get status icons. Other messages get an avatar and a name, and only the
        // first bubble of a run sets them.
        if (current.message.isOutgoing || Objects.equals(App.getInstance().profile.getUserId(), current.message.from)) {
            bindStatusIcon(holder, current);
        } else {
            // When a contact is set, the sender label stays hidden and its avatar is used. Without
            // a contact, the name comes from fromExt, prefixed with the deleted-extension string
            // if the extension is archived; otherwise the raw from value is shown.
            if (contact != null && holder.avatarView != null) {
                holder.fromText.setVisibility(View.GONE);
                if (multiline) {
                    holder.avatarView.setAvatarUrl(contact.getAvatar());
                    holder.avatarView.setLetter(contact.getName());
                }
            } else if (current.message.from != null && holder.avatarView != null) {
                if (multiline) {
                    holder.fromText.setVisibility(View.VISIBLE);
                    if (current.fromExt != null) {
                        holder.avatarView.setAvatarUrl(current.fromExt.getAvatar());
                        holder.avatarView.setLetter(current.fromExt.getName());
                        String name = current.fromExt.getName();
                        if (current.fromExt.isArchived()) {
                            name = App.getInstance().getString(R.string.extension_deleted) + " " + current.fromExt.getName();
                        }
                        holder.fromText.setText(name);
                    } else {
                        holder.avatarView.setLetter(current.message.from);
                        holder.fromText.setText(current.message.from);
                    }
                }
            }
        }
    }

    /**
     * Has an effect only on LevelListDrawable backgrounds. Deleted wins over failed: a failed
     * message that is then deleted gets level 2, a failed one level 1, and any other message level
     * 0.
     */
    private void updateBubbleLevel(Drawable view, ChatMessage message) {
        if (view instanceof LevelListDrawable) {
            LevelListDrawable lld = (LevelListDrawable) view;
            if (message.deleted) {
                lld.setLevel(2);
            } else if ("failed".equals(message.status)) {
                lld.setLevel(1);
            } else {
                lld.setLevel(0);
            }
        }
    }

    /**
     * Sets the bubble level, then for non-deleted messages shows the status icon, sizes it,
     * toggles the retry button and picks a tick or clock by status. Deleted messages return right
     * after the level is set, so they keep the icon and retry state from the holder's last use
     * unless onViewRecycled reset them.
     */
    private void bindStatusIcon(MessageViewHolder holder, ChatMessageAndExtension current) {
        updateBubbleLevel(holder.bubbleView.getBackground(), current.message);
        if (current.message.deleted)
            return;

        if (holder.statusIcon != null) {
            holder.statusIcon.setVisibility(View.VISIBLE);
        }

        // Example: a "sending" message gets a 10dp clock icon, and a "seen" one a 14dp double tick
        // tinted with the accent colour.
        if (current.message.status.equals("sending") || current.message.status.equals("scheduled")) {
            holder.statusIcon.getLayoutParams().height = AppUtils.dpToPx(10);
        } else {
            holder.statusIcon.getLayoutParams().height = AppUtils.dpToPx(14);
        }

        // The retry button shows only for "failed" messages. INVISIBLE keeps its space, so bubble
        // width does not jump between statuses.
        if (holder.retryButton != null) {
            if (current.message.status.equals("failed")) {
                holder.retryButton.setVisibility(View.VISIBLE);
            } else {
                holder.retryButton.setVisibility(View.INVISIBLE);
            }
        }

        switch (current.message.status) {
            case "delivered":
                holder.statusIcon.setImageResource(R.drawable.ic_double_tick);
                holder.statusIcon.setColorFilter(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.secondaryColor));
                break;
            case "seen":
                holder.statusIcon.setImageResource(R.drawable.ic_double_tick);
                holder.statusIcon.setColorFilter(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.accentColor));
                break;
            case "sent":
                holder.statusIcon.setImageResource(R.drawable.ic_tick);
                holder.statusIcon.setColorFilter(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.secondaryColor));
                break;
            case "sending":
            case "scheduled":
                holder.statusIcon.setImageResource(R.drawable.ic_clock_mini);
                holder.statusIcon.setColorFilter(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.secondaryColor));
                holder.statusIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                break;
            default:
                // Any status not listed gets a transparent icon, which keeps the slot's space.
                holder.statusIcon.setImageResource(R.drawable.ic_transparent);
                break;
        }
    }


    /**
     * Maps the numeric types from getItemViewType to layouts: 1 event; 2/3 text out/in; 4/5 file
     * out/in; 6/7 thumbnail media out/in; 8/9 voice out/in. Any other value, such as the -1 given
     * for a missing item, inflates the placeholder layout as a text holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case 1:
                vh = new EventMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_message, parent, false));
                break;
            case 2:
                vh = new TextMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_outgoing_message, parent, false), listener, viewModel);
                break;
            case 3:
                vh = new TextMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_incoming_message, parent, false), listener, viewModel);
                break;
            case 4:
                vh = new FileMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_outgoing_file, parent, false), listener, viewModel);
                break;
            case 5:
                vh = new FileMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_incoming_file, parent, false), listener, viewModel);
                break;
            case 6:
                vh = new MediaMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_outgoing_file_with_thumbnail, parent, false), listener, viewModel);
                break;
            case 7:
                vh = new MediaMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_incoming_file_with_thumbnail, parent, false), listener, viewModel);
                break;
            case 8:
                vh = new VoiceFileViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_outgoing_audio_file, parent, false), listener, playerListener, audioManager, viewModel);
                break;
            case 9:
                vh = new VoiceFileViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_incoming_audio_file, parent, false), listener, playerListener, audioManager, viewModel);
                break;

            default:
                vh = new TextMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_placeholder, parent, false), listener, viewModel);
        }
        return vh;
    }

    /**
     * Shared by all event rows. When the time is hidden it is faded in from alpha 0; otherwise it
     * is faded out and set to GONE when the fade ends. setListener(null) on the fade-in clears the
     * listener left by an earlier fade-out, which would otherwise set the text GONE at the end of
     * the fade-in.
     */
    private View.OnClickListener timeToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final TextView timeText = (TextView) v.findViewById(R.id.textview_list_item_event_time);
            if (timeText != null) {
                if (timeText.getVisibility() == View.GONE) {
                    timeText.setAlpha(0);
                    timeText.setVisibility(View.VISIBLE);
                    timeText.animate().alpha(1.0f).setListener(null);
                } else {
                    timeText.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            timeText.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    };

    /**
     * Full bind. The holder's own bind runs first, then bindBubble. Both set the bubble
     * background, so bindBubble's choice is the one that stays. The holder checks run in order, so
     * a holder is bound by the first class it matches. listener.onMessageAction is called on every
     * bind, even when the item is still null.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        isBinding = true;
        ChatMessageAndExtension cme = itemAt(position);
        listener.onMessageAction();
        if (cme != null && cme.message != null) {
            if (holder instanceof MessageViewHolder) {
                if (holder instanceof TextMessageViewHolder) {
                    ((TextMessageViewHolder) holder).bindText(cme, listener, chat);
                } else if (holder instanceof MediaMessageViewHolder) {
                    ((MediaMessageViewHolder) holder).bindMedia(cme, chat);
                } else if (holder instanceof FileMessageViewHolder) {
                    ((FileMessageViewHolder) holder).bindFile(cme, listener, chat);
                } else if (holder instanceof VoiceFileViewHolder) {
                    ((VoiceFileViewHolder) holder).bind(cme, chat, playerState);
                }
                MessageViewHolder holder1 = (MessageViewHolder) holder;
                // The tap listener is set again on each bind so that it captures this row's item
                // and not the one the holder last showed.
                holder1.bubbleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onMessageClick(cme);
                        }
                    }
                });

                bindBubble((MessageViewHolder) holder, cme, position);
            } else if (holder instanceof EventMessageViewHolder) {
                String extName = null;
                if (cme.fromExt != null) {
                    extName = cme.fromExt.getName();
                }

                String eventText = ChatMessage.getEventText(cme.message.messageInfo, extName);
                ((EventMessageViewHolder) holder).messageText.setText(eventText);
                ((EventMessageViewHolder) holder).eventTimeText.setText(cme.message.parsedTime);
                ((EventMessageViewHolder) holder).eventContainer.setOnClickListener(timeToggleListener);
                ((EventMessageViewHolder) holder).bindEventMessage(cme);
            }

            // Outgoing or already seen messages are reported through onMessageBound only when
            // bound at the last position. Every other message is reported on each bind. Example:
            // an incoming "delivered" message at position 3 of 10 is reported, while an outgoing
            // one at position 3 is not.
            if (cme.message.isOutgoing || cme.message.status.equals("seen")) {
                if (position == (getItemCount() - 1) && listener != null) {
                    listener.onMessageBound(cme);
                }
            } else {
                if (listener != null) {
                    listener.onMessageBound(cme);
                }
            }
        }
        isBinding = false;
    }

    /**
     * Only the first payload is inspected. A "progress" payload updates the bar alone until the
     * progress reaches 100, and then a full rebind swaps in the final icon. "player_state" is
     * passed to voice holders. Every other payload, including DiffUtil's ItemChangePayload, leads
     * to a full bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty())
            onBindViewHolder(holder, position);
        else {
            ChatMessageAndExtension cme = itemAt(position);

            if (cme == null || cme.message == null) return;
            int progress = ChatFileWorkerManager.getInstance().getProgress(cme.message.uid);
            if (holder instanceof FileMessageViewHolder && "progress".equals(payloads.get(0))) {
                if (progress == 100) {
                    onBindViewHolder(holder, position);
                } else
                    ((FileMessageViewHolder) holder).setProgress(progress);
            } else if (holder instanceof VoiceFileViewHolder && "progress".equals(payloads.get(0))) {
                if (progress == 100) {
                    onBindViewHolder(holder, position);
                } else
                    ((VoiceFileViewHolder) holder).setDownloadProgress(progress);
            } else if (holder instanceof VoiceFileViewHolder && "player_state".equals(payloads.get(0))) {
                ((VoiceFileViewHolder) holder).onPlaybackStateChanged(playerState);
            } else onBindViewHolder(holder, position);
        }
    }

    /**
     * Entry point for transfer updates: refreshes the file or voice row whose message uid matches,
     * without a full rebind.
     */
    public void onProgressUpdate(String uid) {
        updateItemPayload("progress", uid);
    }

    /**
     * Can be called from any thread. The state is handed to the main-thread executor before it is
     * stored and the row is notified.
     */
    public void onPlayerStateUpdate(VoiceMessagePlaybackState state) {
        postPlayerState(state);
    }

    /**
     * Finds the row by indexOf with a probe item that has only its message uid set, so the lookup
     * depends on ChatMessageAndExtension.equals. It returns quietly when the uid is empty, the
     * list is missing, no row matches, the matching item is not loaded, or a bind is running.
     */
    private void updateItemPayload(Object payload, String uid) {
        if (TextUtils.isEmpty(uid)) return;
        ChatMessageAndExtension dummy = new ChatMessageAndExtension();
        ChatMessage dummyMsg = new ChatMessage();
        dummyMsg.uid = uid;
        dummy.message = dummyMsg;

        AbstractList<ChatMessageAndExtension> currentList = getCurrentList();
        if (currentList == null || currentList.indexOf(dummy) == -1 || itemAt(currentList.indexOf(dummy)) == null || isBinding)
            return;

        notifyItemChanged(currentList.indexOf(dummy), payload);
    }

    private void postPlayerState(VoiceMessagePlaybackState state) {
        App.getInstance().getExecutors().mainThread().execute(() -> {
            updatePlayerState(state);
        });
    }

    /**
     * The ChatDisplay here is passed to every holder bind and read by the menus.
     */
    public void setChat(ChatDisplay chat) {
        this.chat = chat;
    }

    /**
     * Deleted messages always get text types, 2 for own and 3 for others, whatever their type. Own
     * files use 6 for images and videos and 4 otherwise; other users' files use 7 when
     * hasUploadedFile is true and 5 otherwise. Example: another user's "file" with an uploaded
     * file gives 7, the incoming thumbnail layout.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessageAndExtension item = itemAt(position);
        if (item != null && item.message != null) {
            if (item.message.deleted) {
                if (item.message.isOutgoing || (!item.message.isOutgoing && Objects.equals(App.getInstance().profile.getUserId(), item.message.from)))
                    return 2;
                else return 3;
            }
            switch (item.message.type) {
                case "file":
                    if (item.message.isOutgoing || (!item.message.isOutgoing && Objects.equals(App.getInstance().profile.getUserId(), item.message.from))) {
                        if (item.message.isImage() || item.message.isVideo()) {
                            return 6;
                        }
                        return 4;
                    } else {
                        if (item.message.hasUploadedFile()) {
                            return 7;
                        }
                        return 5;
                    }
                case "event":
                    return 1;
                case "voice":
                    if (item.message.isOutgoing || (!item.message.isOutgoing && Objects.equals(App.getInstance().profile.getUserId(), item.message.from))) {
                        return 8;
                    } else {
                        return 9;
                    }
            }
            // Any other type falls back to text rows. A missing item gives -1, which
            // onCreateViewHolder turns into the placeholder layout.
            if (item.message.isOutgoing || (!item.message.isOutgoing && Objects.equals(App.getInstance().profile.getUserId(), item.message.from))) {
                return 2;
            } else {
                return 3;
            }
        }
        return -1;
    }

    /**
     * Returns null instead of throwing for positions out of range, and the paged list gives null
     * for placeholders whose page is not loaded. Every caller checks for null.
     */
    public ChatMessageAndExtension itemAt(int position) {
        try {
            return super.getItem(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Undoes styling that binds change but do not always restore: the kicked-participant highlight
     * on event rows, and the dimmed alpha, status icon and tick on text rows. It also clears the
     * reply thumbnail so a reused holder does not show the last message's image. Exceptions from
     * refreshing the avatar are ignored so recycling goes on.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ChatMessageAdapter.EventMessageViewHolder) {
            ChatMessageAdapter.EventMessageViewHolder viewHolder = (ChatMessageAdapter.EventMessageViewHolder) holder;
            viewHolder.messageText.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.secondaryVariantColor));
            viewHolder.messageText.setBackgroundResource(R.drawable.drawable_list_item_chat_messages_rv_decorator_bg);
        }

        if (holder instanceof ChatMessageAdapter.TextMessageViewHolder) {
            ChatMessageAdapter.TextMessageViewHolder textViewHolder = (ChatMessageAdapter.TextMessageViewHolder) holder;
            if (textViewHolder != null) {
                if (textViewHolder.bubbleText != null) {
                    textViewHolder.bubbleText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.primaryColor));
                    textViewHolder.bubbleText.setAlpha(1);
                    textViewHolder.bubbleText.setTextSize(16f);
                }
                if (textViewHolder.statusIcon != null) {
                    textViewHolder.statusIcon.setVisibility(View.GONE);
                    textViewHolder.statusIcon.setImageResource(android.R.color.transparent);
                }
            }
        }
        if (holder instanceof MessageViewHolder) {
            if (((MessageViewHolder) holder).avatarView != null) {
                try {
                    ((MessageViewHolder) holder).avatarView.refreshAvatar();
                } catch (Exception e) {
                }
            }
            if (((MessageViewHolder) holder).replyThumbnail != null) {
                try {
                    ((MessageViewHolder) holder).replyThumbnail.setImageDrawable(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
