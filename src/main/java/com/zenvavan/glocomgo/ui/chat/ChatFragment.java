package com.zenvavan.glocomgo.ui.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import attachments.AttachmentAdapter;
import app.calls.CallbackDialogs;
import app.conference.DividerDecoration;
import androidx.core.graphics.ColorUtils;
import info.TextInfoBottomSheet;
import meeting.MeetingResult;
import ui.mention.ContactListAdapter;
import chat.message.MessageType;
import chat.message.MessageTypeKt;
import app.messageinfo.MoreInfoBottomSheet;
import app.chat.Chat;
import app.chat.ChatDisplay;
import app.chat.ChatMessage;
import app.chat.ChatMessageAndExtension;
import app.chat.ChatMessageDao;
import app.chat.ChatPinnedMessage;
import app.chat.Extension;
import androidx.paging.PagedList;
import app.participant.ParticipantWithExtension;
import app.audio.VoiceMessageAudioTrack;
import model.AudioTrack;
import app.audio.VoiceProgressEvent;
import app.util.AppUtils;
import util.ConfirmationDialog;
import app.util.DisplayHelper;
import app.util.FileInfoResolver;
import app.util.Logger;
import app.util.PermissionUtils;
import util.ScrollThrottler;
import util.TypingThrottler;
import util.VibrationHelper;
import app.voice.VoiceMessagePlaybackState;
import app.voice.VoiceRecorder;
import app.voice.WaveformLoader;
import app.voice.WaveformLoader2;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.AudioPlaybackService;
import com.zenvavan.glocomgo.ui.chat.media_preview.MediaPreviewActivity;
import com.zenvavan.glocomgo.ui.chat.mention.ComposeText;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.widgets.ChatShareView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.masoudss.lib.WaveformSeekBar;
import com.snetconnect.mobile6.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ChatMessageAdapter.MessageActionListener, ChatActivity.PermissionResultListener {

    /**
     * Also used as the value written to navSettings' current marker, so setChatNotification and
     * clearChatNotification compare against this exact string.
     */
    private static final String TAG = "ChatFragment";
    /**
     * Compared with chat.type to tell a one-to-one chat from a group; the adapter constructor,
     * share rules, menu and typing suppression all branch on it.
     */
    private static final String CHAT = "chat";
    private static final String GROUP_CHAT = "group_chat";
    /**
     * Request code matched in handlePermissionResult; a grant there re-clicks the record button so
     * recording starts without a second tap.
     */
    private static final int RECORD_AUDIO_PERM_REQUEST = 101;
    /**
     * Request code for the storage permission asked for before a download; on a grant,
     * handlePermissionResult enqueues the download for pendingDownloadPath.
     */
    private static final int WRITE_STORAGE_PERM_REQUEST = 107;
    /**
     * Preference key handed to PermissionUtils to remember that the audio permission was refused
     * with no rationale left, so onRecordClick can point to settings instead of asking again.
     */
    private static final String DONT_SHOW_ASK_AGAIN_RECORD_KEY = "don't ask again record audio";
    /**
     * sendText refuses a trimmed message longer than this with a toast; 10,000 characters pass,
     * and 10,001 are refused with nothing cleared.
     */
    private static final int MAX_CHAR_LIMIT = 10000;
    /**
     * sendMedia refuses the whole batch above this count, and updateFileCountText turns the
     * counter red above it, e.g. 11 attachments show "11/10" in the destructive colour.
     */
    private static final int MAX_ATTACHMENT_LIMIT = 10;

    // Which action button is shown next to the input field
    private static final int BUTTON_SEND = 1;
    private static final int BUTTON_RECORD = 2;
    private static final int BUTTON_STOP = 3;

    // What the input area shows
    private static final int INPUT_TEXT = 1;
    private static final int INPUT_RECORDING = 2;
    private static final int INPUT_PREVIEW = 3;

    private FrameLayout progressLayout;
    private RecyclerView messagesRecycler;
    private ChatMessageAdapter messagesAdapter;
    private ComposeText composeText;
    private ImageButton sendButton;
    private ImageButton recordVoiceMsgButton;
    private ImageButton stopRecordingButton;
    private View voiceMsgRecordInfo;
    private TextView voiceMsgRecordTimeText;
    private View voiceMsgRecordIndicator;
    private ChatShareView chatShareView;
    private TextView typingTextView;
    private TextView unreadCountTextView;
    private FloatingActionButton scrollToBottomButton;
    private ConstraintLayout pinLayout;
    private TextView pinnedMessageTextView;
    private TextView pinnedMessageInfoTextView;
    private ImageButton unpinButton;
    private ChatViewModel viewModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ScrollThrottler scrollThrottler;
    private TypingThrottler typingThrottler;
    /**
     * Holds the uid of the message whose download waits for the storage permission;
     * handlePermissionResult enqueues that uid once the permission is granted.
     */
    private String pendingDownloadPath;
    private LinearLayoutManager messagesLayoutManager;
    /**
     * True until the first non-empty page arrives in observeChatAndMessages, so that page jumps
     * straight to the bottom; later pages only scroll if the FAB is hidden.
     */
    private boolean firstLoad = true;
    private ConstraintLayout rootLayout;
    private View voiceMsgPreview;
    private ImageButton voiceMsgPreviewPlay;
    private ImageButton voiceMsgPreviewPause;
    private ImageButton voiceMsgPreviewDelete;
    private WaveformSeekBar voiceMsgWaveform;
    private TextView voiceMsgPreviewDuration;
    /**
     * Current bubble highlight animation; onMessageAction ends it before a new one starts or when
     * the adapter reports an action, so two highlights never tint at once.
     */
    public ValueAnimator highlightAnimator;
    private Guideline verticalGuideline;
    private MenuItem addParticipantItem;
    private ConstraintLayout replyLayout;
    private TextView replyTitleText;
    private TextView replyContentText;
    private ImageButton closeReplyButton;
    private ImageView replyThumbnail;
    private RecyclerView mediaPreviewRecycler;
    private ConstraintLayout messageInputLayout;
    private TextView mediaPreviewCounterText;
    private TextView mediaPickerClearAllText;
    private AttachmentAdapter mediaPreviewAdapter;
    private LinearLayout mentionContainer;
    private RecyclerView mentionRecycler;
    private ContactListAdapter mentionAdapter;
    /**
     * Null until setButtonState first runs; setButtonState uses the previous value to choose which
     * fade-out to pair with the fade-in.
     */
    private Integer buttonState;
    /**
     * Null until setInputState first runs; updateShareViewVisibility and the share menu treat null
     * as "not recording", while PlaybackListener reads it directly.
     */
    private Integer inputState;
    /**
     * Recomputed on every chat emission: true for a one-to-one chat whose extension is not
     * archived, or for an active group; it gates the share menu and input enablement.
     */
    private boolean shareEnabled = true;
    /**
     * Built in setupRecordIndicatorAnimation and restarted from its own end listener for as long
     * as viewModel.isCallActive() holds.
     */
    private AnimatorSet recordIndicatorAnimator;
    /**
     * The six fade sets are filled once by setupRecordAnimations and then composed by
     * setButtonState into buttonStateAnimator; setButtonState before that setup would play empty
     * sets.
     */
    private AnimatorSet sendFadeOut = new AnimatorSet();
    private AnimatorSet sendFadeIn = new AnimatorSet();
    private AnimatorSet recordFadeOut = new AnimatorSet();
    private AnimatorSet recordFadeIn = new AnimatorSet();
    private AnimatorSet stopFadeOut = new AnimatorSet();
    private AnimatorSet stopFadeIn = new AnimatorSet();
    private AnimatorSet buttonStateAnimator = new AnimatorSet();
    /**
     * The finished recording taken from viewModel.getMediaFile() when the recorder leaves the
     * recording state; non-null selects the preview input.
     */
    private File pendingVoiceFile = null;
    /**
     * Latest ChatDisplay from viewModel.sessionData; most handlers return early when it or its
     * chat is null, so actions before the first emission do nothing.
     */
    private ChatDisplay chatData;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private MediaCallback mediaCallback = new MediaCallback();
    /**
     * Drives 100 ms progress ticks while a voice track plays; it is replaced rather than reused,
     * because a cancelled java.util.Timer rejects new tasks.
     */
    private Timer progressTimer = new Timer();
    /**
     * Chat row id read from the "CHATID" argument in onCreate, -1 when absent; passed to the
     * view-model factory.
     */
    long chatId = -1L;
    /**
     * Mirrors whether the scroll-to-bottom FAB is shown; scrollToLatest and scheduleScrollCheck
     * skip auto-scrolling while it is true so a reader scrolled up is not pulled down.
     */
    private AtomicBoolean scrollFabVisible = new AtomicBoolean(false);
    private SwipeReplyListener swipeReplyListener = new SwipeReplyListener();
    /**
     * Created in onActivityCreated before observeChatAndMessages, because the message adapter
     * built there receives it.
     */
    private WaveformLoader2 waveformLoader;

    /**
     * Resolves every view of fragment_chat into fields; all later setup and handlers dereference
     * these without null checks, so onCreateView calls this first.
     */
    private void bindViews(View view) {
        rootLayout = (ConstraintLayout) view.findViewById(R.id.constraint_layout_fragment_chat);
        composeText = (ComposeText) view.findViewById(R.id.edittext_fragment_chat_message);
        sendButton = (ImageButton) view.findViewById(R.id.button_fragment_chat_send);
        recordVoiceMsgButton = (ImageButton) view.findViewById(R.id.button_fragment_chat_record_voice_msg);
        stopRecordingButton = (ImageButton) view.findViewById(R.id.button_fragment_chat_stop_recording_voice_msg);
        voiceMsgRecordInfo = view.findViewById(R.id.fragment_chat_voice_msg_record_info);
        voiceMsgRecordTimeText = (TextView) view.findViewById(R.id.fragment_chat_voice_msg_record_time_text_view);
        voiceMsgRecordIndicator = view.findViewById(R.id.fragment_chat_voice_msg_record_indicator_circle);
        chatShareView = (ChatShareView) view.findViewById(R.id.chat_share_view_fragment_chat);
        typingTextView = (TextView) view.findViewById(R.id.typing_text_view);
        typingTextView.setTypeface(null, Typeface.ITALIC);
        scrollToBottomButton = (FloatingActionButton) view.findViewById(R.id.fab_fragment_chat_scroll);
        unreadCountTextView = (TextView) view.findViewById(R.id.textview_fragment_chat_unread_count);
        messagesRecycler = (RecyclerView) view.findViewById(R.id.recyclerview_fragment_chat_messages);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_fragment_chat);
        pinLayout = (ConstraintLayout) view.findViewById(R.id.pin_layout_fragment_chat_messages);
        pinnedMessageTextView = (TextView) view.findViewById(R.id.textview_pinned_message_fragment_chat_message);
        pinnedMessageInfoTextView = (TextView) view.findViewById(R.id.textview_pinned_message_info_fragment_chat_message);
        unpinButton = (ImageButton) view.findViewById(R.id.imagebutton_unpin_message_fragment_chat_message);
        voiceMsgPreview = view.findViewById(R.id.fragment_chat_voice_msg_preview);
        voiceMsgPreviewPlay = (ImageButton) view.findViewById(R.id.fragment_chat_voice_msg_preview_play);
        voiceMsgPreviewPause = (ImageButton) view.findViewById(R.id.fragment_chat_voice_msg_preview_pause);
        voiceMsgPreviewDelete = (ImageButton) view.findViewById(R.id.fragment_chat_voice_msg_preview_delete);
        voiceMsgPreviewDuration = (TextView) view.findViewById(R.id.fragment_chat_voice_msg_preview_duration);
        voiceMsgWaveform = (WaveformSeekBar) view.findViewById(R.id.fragment_chat_voice_msg_preview_wave);
        // The preview waveform only displays progress set from code (seekPreview,
        // updatePreviewProgress); disabling it keeps the user from dragging it.
        voiceMsgWaveform.setEnabled(false);
        verticalGuideline = (Guideline) view.findViewById(R.id.guideline_vertical_fragment_chat);
        replyLayout = (ConstraintLayout) view.findViewById(R.id.replyConstraintLayout);
        replyTitleText = (TextView) view.findViewById(R.id.titleReplyFieldTextView);
        replyContentText = (TextView) view.findViewById(R.id.contentReplyFieldTextView);
        closeReplyButton = (ImageButton) view.findViewById(R.id.closeReplyImageButton);
        replyThumbnail = (ImageView) view.findViewById(R.id.thumbnailReplyImageView);
        messageInputLayout = (ConstraintLayout) view.findViewById(R.id.messageInputFieldConstraintLayout);
        mediaPreviewRecycler = (RecyclerView) view.findViewById(R.id.chatFragmentChatBoxRecyclerView);
        mediaPreviewCounterText = (TextView) view.findViewById(R.id.mediaPreviewCounterTextView);
        mediaPickerClearAllText = (TextView) view.findViewById(R.id.mediaPickerClearAllTextView);
        mentionRecycler = (RecyclerView) view.findViewById(R.id.chatFragmentMentionListRecyclerView);
        mentionContainer = (LinearLayout) view.findViewById(R.id.mentionContainerLinearLayout);
        progressLayout = (FrameLayout) view.findViewById(R.id.chat_fragment_progress);
    }

    private void pauseVoiceAction() {
        pauseVoicePlayback();
    }

    /**
     * Keeps the reply target in chatData.chat.lastError in memory at once and persists it through
     * updateReplyMessageId on the disk executor; passing null clears both. Without a loaded chat
     * nothing is stored.
     */
    private void updateReplyDraft(String sessionId, String replyMessageId) {
        if (chatData != null && chatData.chat != null) {
            chatData.chat.lastError = replyMessageId;
            App.getInstance().getExecutors().diskIO().execute(() -> updateReplyDraftStore(sessionId, replyMessageId));
        }
    }

    private void clearChatNotification() {
        // Clears the marker only if it still equals TAG, so a screen that has since set its own
        // marker is not overwritten.
        if (App.getInstance().navSettings != null && App.getInstance().navSettings.getCurrent().equals(TAG)) {
            App.getInstance().navSettings.setCurrent("");
        }
    }

    private void onPauseClick(View v) {
        pauseVoiceAction();
    }

    /**
     * Records the requested visibility in scrollFabVisible and restyles the FAB. When shown, it
     * has an arrow on the focus colour, unless the chat has unread messages, in which case the
     * icon is removed, the background becomes the accent colour and the count label appears over
     * it.
     */
    private void updateScrollFab(boolean fabVisible) {
        scrollFabVisible.set(fabVisible);
        if (fabVisible) {
            unreadCountTextView.setVisibility(View.GONE);
            scrollToBottomButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_keyboard_arrow_down_24));
            scrollToBottomButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.focusColor)));
            scrollToBottomButton.setVisibility(View.VISIBLE);
            if (chatData != null && chatData.chat != null) {
                if (chatData.chat.unreadCount > 0) {
                    // The empty-string concatenation turns the int count into label text, e.g. 3
                    // becomes "3".
                    unreadCountTextView.setText("" + chatData.chat.unreadCount);
                    scrollToBottomButton.setImageDrawable(null);
                    scrollToBottomButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.accentColor)));
                    unreadCountTextView.setVisibility(View.VISIBLE);
                } else {
                    unreadCountTextView.setVisibility(View.GONE);
                }
            }
        } else {
            scrollToBottomButton.setVisibility(View.GONE);
            unreadCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks this chat screen as the current navigation target while started; clearChatNotification
     * undoes it in onStop.
     */
    private void setChatNotification() {
        if (App.getInstance().navSettings != null) {
            App.getInstance().navSettings.setCurrent(TAG);
        }
    }

    private void pauseVoicePlayback() {
        if (mediaController != null) {
            // Pause is only sent while the controller reports STATE_PLAYING; any other state shows
            // the already-paused toast, and a missing controller shows the playback-failed toast.
            if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                mediaController.getTransportControls().pause();
            } else {
                Toast.makeText(requireContext(), R.string.media_playback_already_paused, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(requireContext(), R.string.voice_message_playback_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a playback state to the recording preview: the pause button shows while playing, the
     * play button otherwise, and the waveform and duration label follow the state's progress.
     */
    private void updatePreviewProgress(VoiceMessagePlaybackState state) {
        if (state.getState() == VoiceMessagePlaybackState.PlaybackStatus.PLAYING) {
            voiceMsgPreviewPlay.setVisibility(View.GONE);
            voiceMsgPreviewPause.setVisibility(View.VISIBLE);
        } else {
            voiceMsgPreviewPause.setVisibility(View.GONE);
            voiceMsgPreviewPlay.setVisibility(View.VISIBLE);
        }
        voiceMsgWaveform.setProgress(state.getProgress());
        // The cast binds before the division, so milliseconds become whole seconds, e.g. 15,500 ms
        // gives 15 and then formatMinutesSeconds text.
        voiceMsgPreviewDuration.setText(AppUtils.formatMinutesSeconds((int) state.getTimeProgress() / 1000));
    }

    /**
     * Pinning is a request posted on EventBus with the message's session and uid; the pin appears
     * once viewModel.fileInfo emits the pinned message.
     */
    private void pinMessage(ChatMessage message) {
        EventBus.getDefault().post(new PwEvents.PinChatMessage(message.sessionId, message.uid));
    }

    /**
     * Called from the progress TimerTask on the timer thread. It updates the shared state there
     * and posts only the view changes to the main thread. Example: position 15,000 ms of 60,000 ms
     * gives progress 25.0 and time 15,000.
     */
    private void seekPreview(float position, float duration) {
        float progress = percentOf(position, duration);
        viewModel.meetingHandler.setProgress(progress);
        viewModel.meetingHandler.setTimeProgress(position);
        // A draft track without a message id is the local recording preview; any other track
        // belongs to a message row in the adapter.
        if (viewModel.draft.getMessageId() == null) {
            App.getInstance().getExecutors().mainThread().execute(() -> updatePreviewSeek(progress, position));
        } else {
            App.getInstance().getExecutors().mainThread().execute(() -> updateAdapterPlayback(viewModel.meetingHandler));
        }
    }

    /**
     * Supplies the date-header decoration: an item starts a section when its parsedDate differs
     * from the previous item's, and the header text is that parsedDate.
     */
    private ChatSessionHeaderDecoration.SectionCallback createSectionHeaderCallback(final ChatMessageAdapter adapter) {
        return new ChatSessionHeaderDecoration.SectionCallback() {
            @Override
            public boolean isHeader(int position) {
                PagedList<ChatMessageAndExtension> dataList = adapter.getCurrentList();
                // The first position starts a section once a list is loaded, since there is no
                // earlier item to compare with.
                if (position == 0 && dataList != null) { // First item
                    return true;
                }
                if (adapter != null && dataList != null && position >= 0) {
                    ChatMessageAndExtension current = dataList.get(position);
                    if (current != null && current.message != null) {
                        // Placeholders not yet paged in come back null, and then no header is
                        // drawn for that position.
                        ChatMessageAndExtension previous = dataList.get(position - 1);
                        if (previous != null && previous.message != null) {
                            return !current.message.parsedDate.equals(previous.message.parsedDate);
                        }
                    }
                }
                return false;
            }

            @Override
            public String getHeaderText(int position) {
                ChatMessageAndExtension item = adapter.itemAt(position);
                // Returns an empty string for a placeholder or an item without a message.
                return (item != null && item.message != null) ? item.message.parsedDate : "";
            }
        };
    }

    /**
     * Builds the blinking record indicator and the six button fades once; setButtonState later
     * combines these prebuilt sets.
     */
    private void setupRecordAnimations() {
        setupRecordIndicatorAnimation();
        fadeInView(sendFadeIn, sendButton);
        fadeInView(recordFadeIn, recordVoiceMsgButton);
        fadeInView(stopFadeIn, stopRecordingButton);
        fadeOutView(sendFadeOut, sendButton);
        fadeOutView(recordFadeOut, recordVoiceMsgButton);
        fadeOutView(stopFadeOut, stopRecordingButton);
    }

    /**
     * Reacts to recorder state from viewModel.callEvents. While recording, it shows the stop
     * button and timer and keeps the screen on. After recording, it shows the preview when a media
     * file exists, or returns to text input with Send or Record depending on the typed text and
     * attachments.
     */
    private void onRecordStateChanged(VoiceRecorder.RecorderState state) {
        if (state == VoiceRecorder.RecorderState.RECORDING) {
            setButtonState(BUTTON_STOP);
            setInputState(INPUT_RECORDING);
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // The stored file decides the next input mode, so it is read before any state change.
            pendingVoiceFile = viewModel.getMediaFile();
            if (pendingVoiceFile == null) {
                if (TextUtils.isEmpty(composeText.getText().toString()) && viewModel.isAttachmentsEmpty()) {
                    setButtonState(BUTTON_RECORD);
                } else {
                    setButtonState(BUTTON_SEND);
                }
                setInputState(INPUT_TEXT);
            } else {
                setButtonState(BUTTON_SEND);
                setInputState(INPUT_PREVIEW);
            }
            // Cleared in every non-recording state, so the screen-on flag lasts only while
            // recording.
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Rebuilds viewModel.meetingHandler from a controller state and routes it. A track with no
     * message id drives the recording preview controls; any other track drives the message list. A
     * null state means no controller and is treated as stopped at zero.
     */
    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        if (state == null) {
            // cancel stops future ticks and purge drops the cancelled task from the queue; a null
            // state means there is no controller, so progress resets to zero.
            progressTimer.cancel();
            progressTimer.purge();
            viewModel.meetingHandler = new VoiceMessagePlaybackState(viewModel.draft, 0.0f, viewModel.uploadProgress, 0.0f, VoiceMessagePlaybackState.PlaybackStatus.STOPPED);
        } else if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            progressTimer.cancel();
            progressTimer.purge();
            // A fresh Timer is needed because the one just cancelled can no longer schedule tasks.
            progressTimer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Progress is measured against viewModel.uploadProgress, which MediaCallback
                    // fills from the track metadata.
                    seekPreview(mediaController.getPlaybackState().getPosition(), viewModel.uploadProgress);
                }
            };
            viewModel.meetingHandler = new VoiceMessagePlaybackState(viewModel.draft, 0.0f, viewModel.uploadProgress, 0.0f, VoiceMessagePlaybackState.PlaybackStatus.PLAYING);
            // The first tick comes after 100 ms and then every 100 ms, each posting the controller
            // position through seekPreview.
            progressTimer.scheduleAtFixedRate(timerTask, 100L, 100L);
        } else if (state.getState() == PlaybackStateCompat.STATE_NONE) {
            progressTimer.cancel();
            progressTimer.purge();
            // STATE_NONE keeps the duration the previous state object held; the paused branch
            // below takes it from viewModel.uploadProgress instead.
            viewModel.meetingHandler = new VoiceMessagePlaybackState(viewModel.draft,
                    percentOf(mediaController.getPlaybackState().getPosition(), viewModel.uploadProgress),
                    viewModel.meetingHandler.getDuration(),
                    mediaController.getPlaybackState().getPosition(),
                    VoiceMessagePlaybackState.PlaybackStatus.STOPPED);
        } else {
            progressTimer.cancel();
            progressTimer.purge();
            viewModel.meetingHandler = new VoiceMessagePlaybackState(viewModel.draft,
                    percentOf(mediaController.getPlaybackState().getPosition(), viewModel.uploadProgress),
                    viewModel.uploadProgress,
                    mediaController.getPlaybackState().getPosition(),
                    VoiceMessagePlaybackState.PlaybackStatus.PAUSED);
        }
        if (viewModel.draft.getMessageId() == null) {
            updatePreviewProgress(viewModel.meetingHandler);
        } else {
            updateAdapterPlayback(viewModel.meetingHandler);
        }
    }

    /**
     * Points the browser at AudioPlaybackService; onStart connects it and onStop disconnects it,
     * and MediaBrowserConnectionCallback creates mediaController once connected.
     */
    private void createMediaBrowser() {
        mediaBrowser = new MediaBrowserCompat(
                requireContext(),
                new ComponentName(requireContext(), AudioPlaybackService.class),
                new MediaBrowserConnectionCallback(),
                null
        );
    }

    /**
     * Hides the soft keyboard using the compose field's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(composeText.getWindowToken(), 0);
    }

    /**
     * Builds one blink as fade-out then fade-in; AnimatorSet.setDuration applies 1000 ms to each
     * child, so a blink lasts 2 s and restarts from the end listener while recording continues.
     */
    private void setupRecordIndicatorAnimation() {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(voiceMsgRecordIndicator, "alpha", 1.0f, 0.0f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(voiceMsgRecordIndicator, "alpha", 0.0f, 1.0f);
        recordIndicatorAnimator = new AnimatorSet();
        recordIndicatorAnimator.playSequentially(fadeOut, fadeIn);
        recordIndicatorAnimator.setDuration(1000L);
        recordIndicatorAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Keep blinking while the recording lasts
                if (viewModel.isCallActive()) {
                    recordIndicatorAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * Replaces the conference menu item's default view with an ImageButton. A tap hands chatData
     * to the activity's header handler; a long press in a non-group chat opens a callback dialog
     * for the extension. Nothing changes without a chat, the item or a context.
     */
    private void addConferenceAction(Menu menu) {
        if (menu == null) return;

        MenuItem item = menu.findItem(R.id.chat_create_conference);
        Context context = getContext();
        if (chatData != null && item != null && context != null) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(R.drawable.sht_ic_phone_blue);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnClickListener(v -> onConferenceClick(v));
            button.setOnLongClickListener(v -> onConferenceLongClick(context, v));
            item.setActionView(button);
        }
    }

    /**
     * Adds a 100 ms alpha 0-to-1 fade to the given set. The view becomes visible but unclickable
     * at the start and clickable at the end. A cancel jumps alpha to 1, so an interrupted fade-in
     * never leaves a half-visible button.
     */
    private void fadeInView(AnimatorSet animator, final View view) {
        animator.play(ObjectAnimator.ofFloat(view, "alpha", 0, 1));
        animator.setDuration(100);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setClickable(false);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setClickable(true);
                view.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Mirrors fadeInView: the view is unclickable during the 100 ms fade and becomes GONE at the
     * end or on cancel. Cancel forces alpha 0, so an interrupted fade-out still hides the button
     * and it no longer takes taps.
     */
    private void fadeOutView(AnimatorSet animator, final View view) {
        animator.play(ObjectAnimator.ofFloat(view, "alpha", 1, 0));
        animator.setDuration(100);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setClickable(true);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                view.setAlpha(0);
                view.setVisibility(View.GONE);
                view.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Group mention wiring. Query changes from the compose field go to viewModel.setSearchQuery.
     * messageSearchResults drive the suggestion list. contactSearchResults auto-insert a mention
     * when exactly one contact matches. Tapping a suggestion inserts it.
     */
    private void observeMentions() {
        Logger.log(TAG, "chatId: " + chatId + ", profileUserId: " + App.getInstance().profile.getUserId());
        mentionAdapter.setClickListener((name, userId) -> onMentionSelected(name, userId));
        viewModel.messageSearchResults.observe(getViewLifecycleOwner(), results -> onMentionsChanged(results));
        viewModel.contactSearchResults.observe(getViewLifecycleOwner(), list -> onMentionsResult(list));
        composeText.setMentionQueryChangedListener(query -> onMentionQueryChanged(query));
    }

    /**
     * Registers the two observers again, for use after openChatInfo removed them; observeBackStack
     * calls this when the info fragment leaves the back stack.
     */
    private void observeChatData() {
        viewModel.sessionData.observe(getViewLifecycleOwner(), new Observer<ChatDisplay>() {
            @Override
            public void onChanged(ChatDisplay chatDisplay) {
                // Only a group rename updates the title here, and it is compared against the
                // previous chatData before that field is replaced.
                if (chatData != null && chatData.chat != null && chatDisplay != null) {
                    Chat chat = chatDisplay.chat;
                    if (chat != null && chat.type.equals(GROUP_CHAT) &&
                            !Objects.equals(chatDisplay.chat.groupName, chatData.chat.groupName)) {
                        setChatTitle(chatDisplay.chat.groupName);
                    }
                }
                chatData = chatDisplay;
                updateScrollFab(scrollFabVisible.get());
            }
        });

        viewModel.messagePagesData.observe(getViewLifecycleOwner(), new Observer<PagedList<ChatMessageAndExtension>>() {
            @Override
            public void onChanged(PagedList<ChatMessageAndExtension> chatMessageAndExtensions) {
                if (messagesAdapter != null) {
                    messagesAdapter.submitList(chatMessageAndExtensions);
                    updateScrollFab(scrollFabVisible.get());
                    // An empty page keeps the list where it is; scrollToLatest does nothing anyway
                    // while the FAB is shown.
                    if (chatMessageAndExtensions.getLoadedCount() > 0) {
                        scrollToLatest();
                    }
                }
            }
        });
    }

    /**
     * Called per animation frame to tint the bubble with the current ARGB value; the tint is
     * removed entirely once the animated value equals Color.TRANSPARENT.
     */
    private void applyHighlightColor(View msgBubbleRef, ValueAnimator animation) {
        if (msgBubbleRef != null && getContext() != null) {
            msgBubbleRef.setBackgroundTintList(ColorStateList.valueOf((Integer) highlightAnimator.getAnimatedValue()));
            msgBubbleRef.refreshDrawableState();
            if (highlightAnimator.getAnimatedValue().equals(Color.TRANSPARENT)) {
                msgBubbleRef.setBackgroundTintList(null);
            }
        }
    }

    /**
     * Rebuilds the activity menu so onCreateOptionsMenu re-runs with the current chatData, e.g.
     * after the participant count changes.
     */
    private void refreshOptionsMenu() {
        AppCompatActivity chatActivity = (ChatActivity) getActivity();
        if (chatActivity != null) {
            chatActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Hides the reply strip, restores the gray input backgrounds and clears the stored reply id in
     * memory and in the database.
     */
    private void hideReplyLayout(String sessionId) {
        replyLayout.setVisibility(View.GONE);
        messageInputLayout.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_edittext_gray_bg));
        voiceMsgRecordInfo.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_edittext_gray_bg));
        updateReplyDraft(sessionId, null);
    }

    /**
     * Builds a new SendMessage event from the stored message and posts it; the message keeps its
     * uid.
     */
    private void resendMessage(ChatMessage message) {
        PwEvents.SendMessage event = message.toSendMessage();
        EventBus.getDefault().post(event);
    }

    /**
     * Closes the share menu and stops any voice playback before handing chatData to the activity's
     * header-click handling.
     */
    private void onConferenceClick(View btn) {
        chatShareView.closeMenu();
        ChatActivity activity = (ChatActivity) getActivity();
        if (activity != null) {
            stopPlayback();
            activity.handleChatHeaderClick(chatData);
        }
    }

    /**
     * Restores draft text from the arguments. A "mention" draft goes through formatWithLinks to
     * rebuild its spans; any other type is set as plain text. A null draft or unbound field does
     * nothing.
     */
    private void restoreDraft(String draftMessage, String draftMessageType) {
        if (draftMessage == null || composeText == null) {
            return;
        }
        if ("mention".equals(draftMessageType)) {
            CharSequence spannableMessage = App.getInstance().pjsipManager.getSipController().formatWithLinks(draftMessage);
            composeText.setText(spannableMessage);
        } else {
            composeText.setText(draftMessage);
        }
    }

    /**
     * Returns true, consuming the long press, only for non-group chats, after showing the callback
     * dialog with the extension number and display name.
     */
    private boolean onConferenceLongClick(Context context, View btn) {
        if (!GROUP_CHAT.equals(chatData.chat.type)) {
            String num = chatData.extension.getExtension();
            String displayName = chatData.getDisplayName();
            CallbackDialogs.INSTANCE.createCallbackDialog(context, num, displayName).create().show();
            return true;
        }
        return false;
    }

    /**
     * Shows the reply strip again for a stored reply id. When a feature mask is loaded and lacks
     * REPLY, it returns at once; a null mask does not block. The message lookup runs on the disk
     * executor because showReplyForMessage queries Room.
     */
    private void restoreReplyMessage() {
        Long featureMask = viewModel.ownerId.getValue();
        if (featureMask != null && !MessageTypeKt.isInMask(MessageType.REPLY, featureMask)) {
            return;
        }
        if (chatData != null && chatData.chat != null) {
            String replyMessageId = chatData.chat.lastError;
            Logger.log(TAG, "restoreReplyMessage()" + replyMessageId);
            if (!TextUtils.isEmpty(replyMessageId)) {
                App.getInstance().getExecutors().diskIO().execute(() -> showReplyForMessage(replyMessageId));
            }
        }
    }

    /**
     * Unboxes the Integer samples into an int array for the seek bar; each element must be
     * non-null, since unboxing null throws NullPointerException.
     */
    private void setWaveformSamples(Integer[] samples) {
        int[] array = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            array[i] = samples[i];
        }
        voiceMsgWaveform.setSampleFrom(array);
    }

    /**
     * Returns the recorded file's absolute path or null. A non-empty path also ends the recording
     * session through setRecording(false) and switches back to text input, which clears the
     * compose field.
     */
    private String takeRecordedFilePath() {
        File file = viewModel.getMediaFile();
        String path;
        if (file != null) {
            path = file.getAbsolutePath();
        } else {
            path = null;
        }
        if (!TextUtils.isEmpty(path)) {
            viewModel.setRecording(false);
            setInputState(INPUT_TEXT);
        }
        return path;
    }

    /**
     * Handles the meeting start result. With an intent, any accompanying message is sent as text
     * and then the activity starts. Without one, a failure toast appears. The progress overlay
     * shown by confirmStartMeeting is hidden in both cases; a null result leaves it.
     */
    private void onMeetingResult(MeetingResult result) {
        if (result == null) {
            return;
        }
        if (result.getIntent() != null) {
            if (result.getMessage() != null) {
                viewModel.sendTextMessage(result.getMessage(), requireContext());
            }
            startActivity(result.getIntent());
        } else {
            Toast.makeText(requireContext(), R.string.failed_to_start_meeting, Toast.LENGTH_LONG).show();
        }
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on the disk executor. It returns the stored reply id only if that message still exists
     * and is not deleted, so a vanished target sends as a plain message. Any stored id is cleared
     * here, whether or not it is kept.
     */
    private String getReplyDraftId() {
        String replyDraftId = null;
        if (chatData != null && chatData.chat != null) {
            String messageId = chatData.chat.lastError;
            if (messageId != null) {
                // Make sure the referenced message still exists
                ChatMessage prevMsg = App.roomDb.getPwEventDao().getByUid(messageId);
                if (prevMsg != null && !prevMsg.deleted) {
                    replyDraftId = messageId;
                }
                clearReplyDraft(chatData.chat.sessionId);
            }
        }
        return replyDraftId;
    }

    private void onMentionSelected(String name, String userId) {
        Logger.log(TAG, "displayName: " + name + ", userId: " + userId);
        composeText.insertMention(name, userId);
    }

    /**
     * Saves the compose text, trimmed, on stop. Text with mentions is saved via getMentionText
     * with type "mention", otherwise plain text as "text". The values go to the fragment arguments
     * for restoreDraft in onResume, and to the chat row through the DAO.
     */
    private void saveDraft() {
        if (chatData != null && chatData.chat != null) {
            String type = "text";
            String draft = "";
            if (composeText != null) {
                Editable mentionText;
                if (composeText.hasMentions()) {
                    mentionText = composeText.getMentionText();
                    type = "mention";
                } else {
                    mentionText = composeText.getText();
                }
                if (mentionText != null) {
                    draft = mentionText.toString();
                }
                draft = draft.trim();
            }
            Bundle args;
            // Without existing arguments, the values go into a Bundle that is not attached to the
            // fragment, so only the database copy keeps them.
            if (getArguments() != null) {
                args = getArguments();
            } else {
                args = new Bundle();
            }
            args.putString("CHAT_DRAFT_MESSAGE", draft);
            args.putString("CHAT_DRAFT_MESSAGE_TYPE", type);
            App.roomDb.getChatDao().saveDraft(chatData.chat.sessionId, draft, type);
        }
    }

    /**
     * Shows the mention list only when the search returned results, and resubmits and fully
     * refreshes the adapter either way.
     */
    private void onMentionsChanged(PagedList results) {
        if (results.isEmpty()) {
            mentionContainer.setVisibility(View.GONE);
        } else {
            mentionContainer.setVisibility(View.VISIBLE);
        }
        mentionAdapter.submitList(results);
        mentionAdapter.notifyDataSetChanged();
    }

    /**
     * FAB tap handler. With unread messages, the pending count is refreshed on the network
     * executor and the list jumps to the pending position. Otherwise the FAB is hidden first so
     * that scrollToLatest's FAB guard lets it run.
     */
    private void scrollToBottomOrLatest() {
        if (chatData != null && chatData.chat != null && chatData.chat.unreadCount > 0) {
            App.getInstance().getExecutors().networkIO().execute(() -> scrollAfterLoad());
            return;
        }
        updateScrollFab(false);
        scrollToLatest();
    }

    /**
     * Auto-completes only a single contact match; zero or several matches leave the text
     * unchanged.
     */
    private void onMentionsResult(List result) {
        if (result.size() == 1) {
            composeText.insertMention(((ParticipantWithExtension) result.get(0)).getParticipantExtensionName(),
                    ((ParticipantWithExtension) result.get(0)).getUserId());
        }
    }

    /**
     * Jumps to the last adapter position unless nothing is loaded or the FAB is showing, i.e. the
     * reader has scrolled away from the bottom.
     */
    private void scrollToLatest() {
        if (messagesAdapter == null ||
                messagesRecycler == null ||
                messagesAdapter.getCurrentList() == null ||
                messagesAdapter.getCurrentList().getLoadedCount() <= 0 ||
                messagesAdapter.getItemCount() <= 0 ||
                scrollFabVisible.get()) {
            return;
        }
        int bottomPosition = messagesAdapter.getItemCount() - 1;
        if (bottomPosition < 0) {
            return;
        }
        messagesLayoutManager.scrollToPosition(bottomPosition);
        scrollFabVisible.getAndSet(false);
    }

    private void onMentionQueryChanged(String query) {
        Logger.log(TAG, "setMentionQueryChangedListener(), query: " + query);
        viewModel.setSearchQuery(query);
    }

    /**
     * Retries scrollToLatest after the given delay, so the newly submitted page has been laid out
     * first.
     */
    private void scrollDelayed(long delay) {
        messagesRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToLatest();
            }
        }, delay);
    }

    /**
     * Runs on the main thread with the reply id already resolved. Pending attachments take the
     * media path, which also sends any typed text; otherwise a recorded voice file or the text is
     * sent.
     */
    private void sendPendingMedia(String replyDraftId) {
        if (viewModel != null && !viewModel.isAttachmentsEmpty()) {
            sendMedia(replyDraftId);
        } else {
            sendTextOrVoice(replyDraftId);
        }
    }

    /**
     * Jumps to the pinned message held in viewModel.fileInfo; the uid lookup runs on the network
     * executor because it queries Room.
     */
    private void scrollToPinnedMessage() {
        if (viewModel == null || viewModel.fileInfo == null || viewModel.fileInfo.getValue() == null) {
            return;
        }
        String pinnedUid = viewModel.fileInfo.getValue().msgUid;
        App.getInstance().getExecutors().networkIO().execute(() -> scrollToMessageByUid(pinnedUid));
    }

    /**
     * Resolves the reply id on the calling disk thread first, then continues on the main thread,
     * since sending touches views.
     */
    private void sendVoiceOrText() {
        String replyDraftId = getReplyDraftId();
        App.getInstance().getExecutors().mainThread().execute(() -> sendPendingMedia(replyDraftId));
    }

    /**
     * Finds the message's adapter position on the network executor: the DAO's countUpTo value for
     * its chatId and sentTimestamp serves as the position. It then scrolls on the main thread,
     * where a negative value shows a message-unavailable toast.
     */
    private void scrollToMessage(ChatMessage msg) {
        if (msg == null) return;
        if (messagesAdapter != null && messagesRecycler != null) {
            App.getInstance().getExecutors().networkIO().execute(() -> {
                int position = App.roomDb.getPwEventDao().countUpTo(msg.chatId, msg.sentTimestamp);
                App.getInstance().getExecutors().mainThread().execute(() -> scrollToIndex(position, msg));
            });
        }
    }

    /**
     * Send tap handler. It hops to the disk executor first, because getReplyDraftId reads Room.
     */
    private void onSendClick(View view) {
        App.getInstance().getExecutors().diskIO().execute(() -> sendVoiceOrText());
    }

    /**
     * Consumes viewModel.lastMessageId. A value of 0 or below means there is none, and the
     * list falls back to the bottom in the same clear-then-scroll order. Otherwise the position is
     * used once and reset to 0. The FAB is rechecked 200 ms later, after the jump has been laid
     * out.
     */
    private void scrollToPendingPosition() {
        if (messagesLayoutManager != null && messagesRecycler != null && messagesAdapter != null) {
            int position = viewModel.lastMessageId;
            if (position <= 0) {
                updateScrollFab(false);
                scrollToLatest();
                return;
            }
            messagesLayoutManager.scrollToPositionWithOffset(position, 10);
            viewModel.lastMessageId = 0;
            messagesRecycler.postDelayed(() -> updateScrollFabAfterScroll(), 200L);
        }
    }

    private void onScrollFabClick(View view) {
        scrollToBottomOrLatest();
    }

    /**
     * Sends a recorded file. An empty path or a FileProvider failure shows the voice-failed toast.
     * The file is sent only when FileInfoResolver accepts the content URI, with the raw path
     * alongside it.
     */
    private void sendVoiceFile(String path, String replyDraftId) {
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(requireContext(), R.string.sending_voice_msg_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri;
        try {
            // The authority is the package name plus ".provider". getUriForFile throws for a file
            // outside the provider's configured paths, which the catch turns into the failure
            // toast.
            uri = FileProvider.getUriForFile(App.getInstance(), App.getInstance().getPackageName() + ".provider", new File(path));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), R.string.sending_voice_msg_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (FileInfoResolver.isFileValid(getActivity(), uri)) {
            viewModel.sendVoiceFile(uri, replyDraftId, path);
        }
    }

    private void onUnpinClick(View view) {
        confirmUnpin();
    }

    /**
     * A pending recording wins over typed text: with a file path, only the voice file goes out.
     */
    private void sendTextOrVoice(String replyDraftId) {
        String filePath = takeRecordedFilePath();
        if (!TextUtils.isEmpty(filePath)) {
            sendVoiceFile(filePath, replyDraftId);
        } else {
            sendText(replyDraftId);
        }
    }

    private void onPinnedClick(View view) {
        scrollToPinnedMessage();
    }

    /**
     * Sends typed text. Mention text comes from getMentionText so mention markup is kept. Blank or
     * over-limit text is refused. A chat without a session id shows one of two toasts depending on
     * the connection.
     */
    private void sendText(String replyDraftId) {
        boolean isMention = composeText.hasMentions();
        Editable msgR;
        if (isMention) {
            msgR = composeText.getMentionText();
        } else {
            msgR = composeText.getText();
        }
        if (msgR == null) return;
        String msg = msgR.toString().trim();

        if (chatData != null && chatData.chat != null) {
            if (msg.isEmpty()) {
                return;
            }
            if (msg.length() > MAX_CHAR_LIMIT) {
                Toast.makeText(getContext(), R.string.max_number_of_characters_reached, Toast.LENGTH_LONG).show();
                return;
            }
            if (chatData.chat.sessionId == null) {
                // A live connection means the session is still being set up, so the text says so
                // rather than reporting a disconnect.
                if (App.getInstance().pwService != null &&
                        App.getInstance().connectionStatus.isConnected()) {
                    Toast.makeText(getContext(), R.string.chat_session_not_yet_created, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(getContext(), R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
                return;
            }

            // The id is a random lowercase UUID created here. The message is stored in the event
            // table and on the chat row before the send event is posted, so it appears in the list
            // at once.
            String messageId = UUID.randomUUID().toString().toLowerCase();
            ChatMessage message = viewModel.buildMessage(chatData, msg, messageId, replyDraftId, isMention);
            App.roomDb.getPwEventDao().insert(message);
            App.roomDb.getChatDao().saveForChat(message.toEntity(), chatData.chat);
            PwEvents.SendMessage event = message.toSendMessage();
            updateScrollFab(false);
            // Clears any pending scroll position and hides the FAB, so the next page submission
            // can follow the new message to the bottom.
            viewModel.lastMessageId = 0;
            EventBus.getDefault().post(event);
            typingThrottler.reset();
            composeText.setText("");
        }
    }

    /**
     * Called whenever the feature mask emits. It shows the add-participant item for a one-to-one
     * chat when CREATE_GROUP is allowed, and for a group when ADD_PARTICIPANTS_TO_GROUP is
     * allowed.
     */
    private void updateMenuItems(Menu menu, Long featureMask) {
        if (featureMask != null) {
            addParticipantItem = menu.findItem(R.id.chat_add_participant);
            updateAddParticipantVisibility(
                    MessageTypeKt.isInMask(MessageType.ADD_PARTICIPANTS_TO_GROUP, featureMask),
                    MessageTypeKt.isInMask(MessageType.CREATE_GROUP, featureMask),
                    viewModel.sessionData.getValue());
        }
    }

    /**
     * Sends every attachment, then clears the list and sends the typed text if any. Items marked
     * compressMedia go through sendMediaFile and the rest through sendFile. More than
     * MAX_ATTACHMENT_LIMIT aborts everything, text included, with a toast.
     */
    private void sendMedia(String replyDraftId) {
        List<LocalFileInfo> attachments = (List) viewModel.getAttachments().getValue();
        if (attachments != null) {
            if (attachments.size() > MAX_ATTACHMENT_LIMIT) {
                Toast.makeText(requireContext(), getString(R.string.max_limit_exceeded, MAX_ATTACHMENT_LIMIT), Toast.LENGTH_SHORT).show();
                return;
            }
            for (LocalFileInfo attachment : attachments) {
                if (attachment.compressMedia) {
                    viewModel.sendMediaFile(Uri.parse(attachment.fileUri), replyDraftId);
                    continue;
                }
                viewModel.sendFile(Uri.parse(attachment.fileUri), replyDraftId);
            }
            viewModel.clearAttachments();
        }
        if (!composeText.getText().toString().trim().isEmpty()) {
            sendText(replyDraftId);
        }
    }

    private static void dismissDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Asks the view model to start the meeting and shows the progress overlay until
     * onMeetingResult hides it.
     */
    private void confirmStartMeeting(DialogInterface dlg, int which) {
        viewModel.startMeeting();
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the pinned-message banner. Sender name and relative time are resolved on the network
     * executor, because the extension lookup queries Room. The text is then posted to the view,
     * after which the surrounding message range is requested.
     */
    private void showPinnedMessage(ChatPinnedMessage message) {
        App.getInstance().getExecutors().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                // The timestamp is divided by 1,000,000 to get milliseconds, e.g. 5,000,000,000
                // becomes 5,000 ms.
                long createdAtMillis = message.eventTimestamp / 1000000L;
                String from;
                // A pin by the current user reads "you"; an unknown extension gives an empty name.
                if (message.userId.equals(App.getInstance().profile.getUserId())) {
                    from = getString(R.string.you);
                } else {
                    Extension ext = App.roomDb.getExtensionsDao().getByUserId(message.userId);
                    from = ext == null ? "" : ext.getName();
                }
                String since = DateUtils.getRelativeTimeSpanString(createdAtMillis).toString();
                if (pinnedMessageTextView != null && pinnedMessageInfoTextView != null) {
                    pinnedMessageTextView.post(() -> {
                        String text = "";
                        // Voice pins show a fixed label. File pins are described from the JSON in
                        // pinContent. Any other type shows its display content.
                        if ("voice".equals(message.msgType)) {
                            text = requireContext().getString(R.string.voice_message);
                        } else if ("file".equals(message.msgType)) {
                            FileUploadResponse uploadResponse;
                            try {
                                // A parse failure falls back to a FileUploadResponse built from an
                                // empty string. The type switch runs only when a name and a type
                                // are present, so otherwise the banner text stays empty.
                                uploadResponse = App.getInstance().gson.fromJson(message.pinContent, FileUploadResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                                uploadResponse = new FileUploadResponse("");
                            }
                            if (uploadResponse != null && uploadResponse.getName() != null && uploadResponse.getType() != null) {
                                switch (uploadResponse.getType()) {
                                    case "gif":
                                        text = getString(R.string.gif_message);
                                        break;
                                    case "image":
                                        text = getString(R.string.photo_message);
                                        break;
                                    case "video":
                                        text = getString(R.string.video_message);
                                        break;
                                    default:
                                        text = getString(R.string.last_message_file, uploadResponse.getName());
                                        break;
                                }
                            }
                        } else {
                            text = message.getDisplayContent().toString();
                        }
                        pinnedMessageTextView.setText(text);
                        pinnedMessageInfoTextView.setText(getString(R.string.pinned_message_info, from, since));
                        pinLayout.setVisibility(View.VISIBLE);
                        // Asks for the messages around the pinned uid, so a later tap on the
                        // banner has rows to scroll to.
                        if (viewModel != null && chatData != null && chatData.chat != null) {
                            viewModel.requestMessagesRange(chatData.chat.id, chatData.chat.sessionId, message.msgUid);
                        }
                    });
                }
            }
        });
    }

    private void onReplyPreviewClick(ChatMessage reply, View view) {
        scrollToMessage(reply);
    }

    /**
     * Updates the toolbar only while this fragment is visible and its host is a ChatActivity.
     */
    private void setChatTitle(String title) {
        if (isVisible()) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null && activity instanceof ChatActivity) {
                ((ChatActivity) activity).setToolbarTitle(title);
            }
        }
    }

    /**
     * Shows the reply strip for a message and stores it as the reply draft. It switches the input
     * backgrounds to the reply shape, falls back to "unknown" and "unavailable" texts, loads a
     * thumbnail only for images and videos, and opens the keyboard on the compose field.
     */
    private void showReplyLayout(ChatMessage message, String senderName) {
        replyLayout.setVisibility(View.VISIBLE);
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.shape_reply_chat_bottom);
        voiceMsgRecordInfo.setBackground(drawable);
        messageInputLayout.setBackground(drawable);
        voiceMsgPreview.setBackground(drawable);
        // Tapping the strip scrolls the list to the quoted message and highlights it.
        replyLayout.setOnClickListener(view -> onReplyPreviewClick(message, view));
        updateReplyDraft(message.sessionId, message.uid);
        String preview = message.getPreviewText(requireContext());
        if (!TextUtils.isEmpty(senderName)) {
            replyTitleText.setText(senderName);
        } else {
            replyTitleText.setText(R.string.unknown);
        }
        if (!TextUtils.isEmpty(preview)) {
            replyContentText.setText(preview);
        } else {
            replyContentText.setText(R.string.message_unavailable);
        }
        if (!message.isImage() && !message.isVideo()) {
            replyThumbnail.setVisibility(View.GONE);
        } else {
            viewModel.loadImage(message, replyThumbnail);
        }
        composeText.requestFocus();
        ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(composeText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Walks the view tree recursively. Each child gets a touch listener that closes the share menu
     * and consumes the touch only if the menu was open, so the first tap outside just dismisses
     * it.
     */
    private void installTouchListeners(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            // Nested groups other than lists get the listener and are walked further;
            // RecyclerViews are not walked into.
            if ((viewGroup.getChildAt(i) instanceof ViewGroup) && !(viewGroup.getChildAt(i) instanceof RecyclerView)) {
                viewGroup.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean open = chatShareView.isMenuOpen();
                        chatShareView.closeMenu();
                        return open;
                    }
                });

                installTouchListeners((ViewGroup) viewGroup.getChildAt(i));

            } else {
                // A RecyclerView gets an item touch listener instead, because its rows take
                // touches before a plain touch listener on the list would.
                if (viewGroup.getChildAt(i) instanceof RecyclerView) {
                    ((RecyclerView) viewGroup.getChildAt(i)).addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                        @Override
                        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                            boolean open = chatShareView.isMenuOpen();
                            chatShareView.closeMenu();
                            return open;
                        }

                        @Override
                        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                        }

                        @Override
                        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                        }
                    });
                }
                viewGroup.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean open = chatShareView.isMenuOpen();
                        chatShareView.closeMenu();
                        return open;
                    }
                });
            }
        }
    }

    /**
     * Runs on the disk executor. It loads the message and shows the reply strip with the sender
     * name: the profile name for the user's own messages, or the extension name or null for
     * others. An unknown uid does nothing.
     */
    private void showReplyForMessage(String msgUid) {
        ChatMessage msg = App.roomDb.getPwEventDao().getByUid(msgUid);
        if (msg == null) {
            return;
        }
        if (App.getInstance().profile.getUserId().equals(msg.from)) {
            onResend(msg, App.getInstance().profile.getName());
        } else {
            Extension ext = App.roomDb.getExtensionsDao().getByUserId(msg.from);
            onResend(msg, ext == null ? null : ext.getName());
        }
    }

    /**
     * Restores the chat title and the chat observers when the back stack changes and the "info"
     * fragment is no longer present. openChatInfo removed those observers before adding that
     * fragment.
     */
    private void observeBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (chatData != null && isVisible() && fragmentManager.findFragmentByTag("info") == null) {
                    setChatTitle(chatData.getDisplayName());
                    observeChatData();
                }
            }
        });
    }

    /**
     * Runs on the network executor: refreshes the pending count, then posts the jump to the
     * pending position to the list's thread.
     */
    private void scrollAfterLoad() {
        viewModel.refreshPendingCount();
        if (messagesRecycler != null) {
            messagesRecycler.post(() -> scrollToPendingPosition());
        }
    }

    /**
     * Configures the share menu. The camera option is hidden when no camera exists or the camera
     * list can't be read. Gallery and files open only for one-to-one chats or active groups. While
     * the menu is open, the rest of the screen dims.
     */
    private void setupShareView() {
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (manager.getCameraIdList().length == 0) {
                chatShareView.hideCameraOption();
            }
        } catch (CameraAccessException e) {
            Logger.log(TAG, "Unable to check number of cameras");
            chatShareView.hideCameraOption();
        }

        chatShareView.setOnClickListener(new ChatShareView.MenuListener() {

            @Override
            public void onMenuToggle() {
                // The toggle still happens; the toast only explains that sharing is off while
                // recording or previewing.
                if (inputState != null && inputState.intValue() != INPUT_TEXT) {
                    Toast.makeText(requireContext(), R.string.voice_message_recording_file_sharing_disabled, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGalleryClick() {
                if (chatData != null && chatData.chat != null
                        && (Objects.equals(chatData.chat.type, CHAT) || chatData.chat.groupActive)) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof ChatActivity) {
                        ((ChatActivity) activity).openMediaPicker();
                    }
                }
            }

            @Override
            public void onCameraClick() {
                if (requireActivity() instanceof ChatActivity) {
                    ((ChatActivity) requireActivity()).openCamera();
                }
            }

            @Override
            public void onFilesClick() {
                if (chatData != null && chatData.chat != null
                        && (Objects.equals(chatData.chat.type, CHAT) || chatData.chat.groupActive)) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof ChatActivity) {
                        ((ChatActivity) activity).openFilePicker();
                    }
                }
            }
        });
        // Opening the menu fades the root layout to alpha 0.2 over 300 ms; closing it fades back
        // to 1.0.
        final ObjectAnimator alphaAnimatorClose = ObjectAnimator.ofFloat(rootLayout, "alpha", 0.2f);
        alphaAnimatorClose.setDuration(300);

        final ObjectAnimator alphaAnimatorOpen = ObjectAnimator.ofFloat(rootLayout, "alpha", 1.0f);
        alphaAnimatorOpen.setDuration(300);

        chatShareView.setOnShareMenuOpenListener(new ChatShareView.MenuOpenListener() {
            @Override
            public void onMenuOpened() {
                alphaAnimatorClose.start();
                chatShareView.bringToFront();
                // Clearing focus and toggling enabled off and on pulls the focus and cursor away
                // from the compose field while the menu is up.
                composeText.clearFocus();
                composeText.setEnabled(false);
                composeText.setEnabled(true);
            }

            @Override
            public void onMenuClosed() {
                alphaAnimatorOpen.start();
            }
        });

        installTouchListeners(rootLayout);
    }

    /**
     * Sets up the horizontal attachment strip. Removing a chip goes through the view model, so the
     * attachments LiveData re-emits and observeFilePreview redraws.
     */
    private void setupMediaPreview() {
        mediaPreviewAdapter = new AttachmentAdapter(new ArrayList<>(), attachment -> removeAttachment(attachment));
        mediaPreviewRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        mediaPreviewRecycler.setAdapter(mediaPreviewAdapter);
        mediaPickerClearAllText.setOnClickListener(v -> onMediaClearClick(v));
    }

    /**
     * Runs 300 ms after the jump. It rechecks the FAB against the new position and then highlights
     * the row, which is laid out by now.
     */
    private void highlightAfterJump(int position, ChatMessage msg) {
        updateScrollFabAfterScroll();
        highlightMessage(position, msg);
    }

    private void setupMentionList() {
        mentionAdapter = new ContactListAdapter();
        mentionRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        mentionRecycler.setAdapter(mentionAdapter);
        DividerDecoration decoration = new DividerDecoration(requireContext());
        mentionRecycler.addItemDecoration(decoration);
    }

    /**
     * Jumps to the row and waits 300 ms before highlighting, so findViewByPosition can see the
     * row.
     */
    private void scrollAndHighlight(int position, ChatMessage msg) {
        if (messagesLayoutManager != null && messagesAdapter != null) {
            messagesLayoutManager.scrollToPosition(position);
            messagesRecycler.postDelayed(() -> highlightAfterJump(position, msg), 300L);
        }
    }

    /**
     * Runs on the network executor. The uid is resolved to a message and its countUpTo position.
     * The scroll is handed to the UI thread only when the message exists, the position is not
     * negative and an activity is attached; otherwise nothing happens.
     */
    private void scrollToMessageByUid(String msgUid) {
        if (messagesAdapter != null && messagesRecycler != null) {
            ChatMessage msg = App.roomDb.getPwEventDao().getByUid(msgUid);
            int position = msg == null ? -1 : App.roomDb.getPwEventDao().countUpTo(msg.chatId, msg.sentTimestamp);
            Activity activity = (AppCompatActivity) getActivity();
            if (position >= 0 && activity != null && msg != null) {
                activity.runOnUiThread(() -> scrollAndHighlight(position, msg));
            }
        }
    }

    /**
     * Wires the reply close button once a chat is known, since the handler reads chatData's
     * session id.
     */
    private void setupReplyClose() {
        if (chatData != null && chatData.chat != null) {
            closeReplyButton.setOnClickListener(v -> onReplyCloseClick(v));
        }
    }

    private void highlightAfterScroll(int position, ChatMessage msg) {
        updateScrollFabAfterScroll();
        highlightMessage(position, msg);
    }

    /**
     * Removes the list and chat observers before adding ChatInfoFragment under the "info" tag on
     * the back stack; observeBackStack restores them when it is popped.
     */
    private void openChatInfo() {
        viewModel.messagePagesData.removeObservers(getViewLifecycleOwner());
        viewModel.sessionData.removeObservers(getViewLifecycleOwner());
        Bundle args = new Bundle();
        args.putLong("CHATID", chatData.chat.id);
        Fragment chatInfoFragment = new ChatInfoFragment();
        chatInfoFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, chatInfoFragment, "info");
        fragmentTransaction.addToBackStack("info");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * A negative position means the message could not be placed, so a toast shows instead of a
     * scroll.
     */
    private void scrollToIndex(int position, ChatMessage msg) {
        if (position < 0) {
            Toast.makeText(requireContext(), requireContext().getString(R.string.message_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        if (messagesLayoutManager != null && messagesAdapter != null && messagesRecycler != null) {
            messagesLayoutManager.scrollToPosition(position);
            messagesRecycler.postDelayed(() -> highlightAfterScroll(position, msg), 300L);
        }
    }

    private void showConfirmDialog(String title, String message, ConfirmationDialog.Callback callback) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(
                title,
                message,
                getString(R.string.yes),
                getString(R.string.cancel), null);
        dialog.setCallback(callback);
        dialog.show(fm, "fragment_confirm");
    }

    /**
     * Hides the FAB when the last item is completely visible and shows it otherwise, for jumps
     * made from code that onScrolled does not report.
     */
    private void updateScrollFabAfterScroll() {
        if (messagesAdapter != null && messagesAdapter.getItemCount() - 1 == messagesLayoutManager.findLastCompletelyVisibleItemPosition()) {
            updateScrollFab(false);
        } else {
            updateScrollFab(true);
        }
    }

    /**
     * Used after the keyboard shrinks the list. After 100 ms, if the FAB is hidden and the last
     * item is not fully visible, it smooth-scrolls down by 10,000 px to reach the bottom.
     */
    private void scheduleScrollCheck() {
        messagesRecycler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (messagesAdapter != null && messagesRecycler != null && !scrollFabVisible.get()
                        && messagesAdapter.getCurrentList() != null
                        && messagesAdapter.getCurrentList().getLoadedCount() > 0
                        && messagesLayoutManager.findLastCompletelyVisibleItemPosition() != messagesAdapter.getItemCount() - 1) {
                    messagesRecycler.smoothScrollBy(0, 10000);
                    scrollFabVisible.getAndSet(false);
                    updateScrollFab(false);
                }
            }
        }, 100L);
    }

    /**
     * Hands the track to the playback service. The AudioTrack travels as a parcelable under the
     * service's track key, and its URI is passed to playFromUri. Nothing happens without a
     * controller.
     */
    private void playVoiceMessage(VoiceMessageAudioTrack track) {
        if (mediaController != null) {
            AudioTrack trackData = track.getTrackInfo();
            Bundle bundle = new Bundle();
            bundle.putParcelable(AudioPlaybackService.Companion.getTrackKey(), trackData);
            mediaController.getTransportControls().playFromUri(Uri.parse(trackData.getUri()), bundle);
        }
    }

    /**
     * Posts a typing event for the chat's session; called through typingThrottler, so at most one
     * goes out per 5,000 ms window.
     */
    private void sendTypingEvent() {
        if (viewModel != null && chatData != null && chatData.chat != null) {
            PwEvents.SendTyping event = new PwEvents.SendTyping();
            event.setSessionId(chatData.chat.sessionId);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Start colour of a highlight: the accent colour with alpha 0x4D (77 of 255) for outgoing
     * messages. Incoming messages get 0x1A (26) in night mode and 0x99 (153) otherwise.
     */
    private int bubbleColorForMessage(ChatMessage message) {
        Boolean isNightMode = AppUtils.isNightMode(requireContext());
        if (!message.isOutgoing) {
            if (isNightMode) {
                return ColorUtils.setAlphaComponent(ContextCompat.getColor(requireContext(), R.color.accentColor), 0x1A);
            }
            return ColorUtils.setAlphaComponent(ContextCompat.getColor(requireContext(), R.color.accentColor), 0x99);
        }
        return ColorUtils.setAlphaComponent(ContextCompat.getColor(requireContext(), R.color.accentColor), 0x4D);
    }

    /**
     * Briefly tints the bubble of a laid-out row. A row that is off screen or has no msgBubble is
     * skipped. Any running highlight is ended first, then the colour goes from the message colour
     * to its status colour over 1500 ms.
     */
    private void highlightMessage(int position, ChatMessage message) {
        View messageView = messagesLayoutManager.findViewByPosition(position);
        if (messageView == null) {
            return;
        }
        View msgBubbleRef = messageView.findViewById(R.id.msgBubble);
        if (msgBubbleRef == null) {
            return;
        }
        int startColor = bubbleColorForMessage(message);
        int endColor = bubbleColorForStatus(message);
        onMessageAction();
        // ArgbEvaluator blends each channel separately, so the tint passes smoothly from the
        // translucent accent to the resting bubble colour.
        highlightAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        highlightAnimator.setDuration(1500L);
        highlightAnimator.addUpdateListener(animation -> applyHighlightColor(msgBubbleRef, animation));
        highlightAnimator.start();
    }

    private void removeAttachment(LocalFileInfo attachment) {
        viewModel.removeAttachment(attachment);
    }

    /**
     * Plays the local recording as the preview: the track has a null message id, which routes its
     * progress to the preview controls. viewModel.getMediaFile() must be non-null here.
     */
    private void playRecordedVoice() {
        startVoicePlayback(new VoiceMessageAudioTrack(requireContext(), null,
                requireContext().getString(R.string.voice_message_sender_me),
                App.getInstance().profile.getUserId(), viewModel.getMediaFile().getPath()));
    }

    /**
     * Switches the compose area between text, recording and preview. Setting the current state
     * again does nothing. Every switch re-evaluates the share menu, which is suspended outside
     * text input.
     */
    private void setInputState(int state) {
        if (inputState != null && inputState.intValue() == state) {
            return;
        }
        this.inputState = state;
        switch (state) {
            case INPUT_TEXT:
                VoiceMessageAudioTrack track = viewModel.draft;
                // Only preview playback is stopped; a voice message playing from the list keeps
                // playing.
                if (track == null || track.getMessageId() == null) {
                    stopPlayback();
                }
                voiceMsgRecordInfo.setVisibility(View.GONE);
                voiceMsgPreview.setVisibility(View.GONE);
                // Switching to text input clears the field, including text typed before recording.
                composeText.setText("");
                composeText.setVisibility(View.VISIBLE);
                updateShareViewVisibility();
                break;
            case INPUT_RECORDING:
                composeText.setVisibility(View.GONE);
                voiceMsgPreview.setVisibility(View.GONE);
                voiceMsgRecordInfo.setVisibility(View.VISIBLE);
                recordIndicatorAnimator.start();
                // Seeds the timer label from pendingCount right away, instead of waiting for its
                // next emission.
                updateRecordTime(viewModel.pendingCount.getValue().intValue());
                updateShareViewVisibility();
                break;
            case INPUT_PREVIEW:
                voiceMsgRecordInfo.setVisibility(View.GONE);
                composeText.setVisibility(View.GONE);
                voiceMsgPreview.setVisibility(View.VISIBLE);
                voiceMsgPreviewDuration.setText(AppUtils.formatMinutesSeconds(viewModel.pendingCount.getValue().intValue()));
                // The waveform restarts at zero for the new preview; the sample values arrive
                // separately through viewModel.callIds.
                viewModel.openCamera(requireContext());
                voiceMsgWaveform.setProgress(0.0f);
                updateShareViewVisibility();
                break;
        }
    }

    private void onMediaClearClick(View v) {
        if (viewModel != null) {
            viewModel.clearAttachments();
        }
    }

    private void onPlayPreviewClick(View v) {
        playRecordedVoice();
    }

    /**
     * Swaps the action button with a cross-fade. The state is forced to Send when the feature mask
     * excludes voice messages. Setting the current state again does nothing. Example: Record to
     * Send plays recordFadeOut together with sendFadeIn.
     */
    private void setButtonState(int state) {
        // Without a previous state, previous equals the target, so only the target's fade-in runs.
        int previous = buttonState != null ? buttonState : state;

        // A null mask does not force Send; only a loaded mask lacking VOICE_MESSAGE does.
        if (state != BUTTON_SEND && viewModel.ownerId.getValue() != null
                && !MessageTypeKt.isInMask(MessageType.VOICE_MESSAGE, viewModel.ownerId.getValue().longValue())) {
            state = BUTTON_SEND;
        }

        if (buttonState != null && buttonState.intValue() == state) {
            return;
        }

        buttonState = state;

        // Cancelling the running set fires the cancel listeners, so a half-done fade lands at its
        // final alpha and visibility before the new one starts.
        buttonStateAnimator.cancel();
        AnimatorSet animator = new AnimatorSet();
        buttonStateAnimator = animator;
        switch (state) {
            case BUTTON_SEND:
                if (previous == BUTTON_RECORD) {
                    animator.playTogether(recordFadeOut, sendFadeIn);
                } else if (previous == BUTTON_STOP) {
                    animator.playTogether(stopFadeOut, sendFadeIn);
                } else {
                    animator.play(sendFadeIn);
                }
                break;
            case BUTTON_RECORD:
                if (previous == BUTTON_STOP) {
                    animator.playTogether(stopFadeOut, recordFadeIn);
                } else if (previous == BUTTON_SEND) {
                    animator.playTogether(sendFadeOut, recordFadeIn);
                } else {
                    animator.play(recordFadeIn);
                }
                break;
            case BUTTON_STOP:
                if (previous == BUTTON_RECORD) {
                    animator.playTogether(recordFadeOut, stopFadeIn);
                } else if (previous == BUTTON_SEND) {
                    animator.playTogether(sendFadeOut, stopFadeIn);
                } else {
                    animator.play(stopFadeIn);
                }
                break;
        }

        buttonStateAnimator.start();
    }

    /**
     * Clears the reply draft; the strip is hidden on the main thread.
     */
    private void onReplyCloseClick(View v) {
        clearReplyDraft(chatData.chat.sessionId);
    }

    /**
     * Record tap handler. It does nothing while text is typed and stops any playback first.
     * Without the audio permission, it shows a rationale, or a settings hint when the permission
     * is permanently refused, or asks directly, and returns without recording.
     */
    private void onRecordClick(View v) {
        if (!TextUtils.isEmpty(composeText.getText())) {
            return;
        }
        stopPlayback();
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                        .setTitle(R.string.permission_needed)
                        .setMessage(getString(R.string.rationale_record_voice_messages, getString(com.masoudss.lib.R.string.app_name)))
                        .setPositiveButton(R.string.ok, (dialog, which) -> requestRecordPermission(dialog, which))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else if (PermissionUtils.isPermissionDenied(requireActivity(), DONT_SHOW_ASK_AGAIN_RECORD_KEY)) {
                // Reached when no rationale is offered but the stored flag says the permission was
                // permanently refused, so asking again would show nothing; the dialog only
                // informs.
                new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                        .setTitle(R.string.permission_needed)
                        .setMessage(getString(R.string.rationale_record_voice_messages_allow_in_settings, getString(com.masoudss.lib.R.string.app_name)))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERM_REQUEST);
            }
            return;
        }
        // With the permission granted, the stored refusal flag is reset before recording starts.
        PermissionUtils.setDontAskAgain(requireActivity(), DONT_SHOW_ASK_AGAIN_RECORD_KEY, false);
        if (!viewModel.startRecording(requireContext())) {
            Toast.makeText(requireContext(), R.string.voice_message_recording_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the typing label ChatSyncManager keeps for this session. INVISIBLE rather than GONE
     * keeps its space, so the layout does not jump.
     */
    private void showTypingIndicator(String sessionId) {
        String label = ChatSyncManager.getInstance().syncState.getTypingText(sessionId);
        if (label != null) {
            typingTextView.setText(label);
            typingTextView.setVisibility(View.VISIBLE);
        } else {
            typingTextView.setText("");
            typingTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for the audio permission through the activity after the rationale's OK button.
     */
    private void requestRecordPermission(DialogInterface dlg, int which) {
        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERM_REQUEST);
    }

    /**
     * Plays a track. Any playing track is stopped first. The previous track's state is reset to
     * stopped at zero and pushed to its preview or list row. Then the new track becomes
     * viewModel.draft and is loaded and played.
     */
    private void startVoicePlayback(VoiceMessageAudioTrack track) {
        if (mediaController != null) {
            if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                stopPlayback();
            }
            if (viewModel.draft != null) {
                viewModel.meetingHandler.setState(VoiceMessagePlaybackState.PlaybackStatus.STOPPED);
                viewModel.meetingHandler.setProgress(0.0f);
                viewModel.meetingHandler.setTimeProgress(0.0f);
                if (viewModel.meetingHandler.getVoiceMessageAudioTrack().getMessageId() == null) {
                    updatePreviewProgress(viewModel.meetingHandler);
                } else {
                    updateAdapterPlayback(viewModel.meetingHandler);
                }
            }
            viewModel.draft = track;
            playVoiceMessage(track);
            mediaController.getTransportControls().play();
        } else {
            Toast.makeText(requireContext(), R.string.voice_message_playback_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so the disk-executor task holds no reference to the fragment; a null id clears the
     * stored reply.
     */
    private static void updateReplyDraftStore(String sessionId, String messageId) {
        App.roomDb.getChatDao().updateReplyMessageId(sessionId, messageId);
    }

    private void onStopRecordClick(View v) {
        viewModel.stopRecording();
    }

    /**
     * Discards the recording: preview playback is stopped, viewModel.setRecording(true) is called,
     * and the compose area returns to text input.
     */
    private void deleteRecording() {
        VoiceMessageAudioTrack track = viewModel.draft;
        if (track == null || track.getMessageId() == null) {
            stopPlayback();
        }
        viewModel.setRecording(true);
        setInputState(INPUT_TEXT);
    }

    /**
     * Moves the preview waveform and time label; timeProgress is in milliseconds and is shown as
     * whole seconds.
     */
    private void updatePreviewSeek(float progress, float timeProgress) {
        voiceMsgWaveform.setProgress(progress);
        voiceMsgPreviewDuration.setText(AppUtils.formatMinutesSeconds((int) timeProgress / 1000));
    }

    private void stopPlayback() {
        if (mediaController != null) {
            mediaController.getTransportControls().stop();
        }
    }

    private void onDeleteRecordClick(View v) {
        deleteRecording();
    }

    private void updateAdapterPlayback(VoiceMessagePlaybackState state) {
        messagesAdapter.onPlayerStateUpdate(state);
    }

    /**
     * Asks for confirmation only when the chat has a pinned event uid; confirming posts the unpin
     * request for the session.
     */
    private void confirmUnpin() {
        if (chatData != null && chatData.chat != null && chatData.chat.pinnedMsgEventUid != null) {
            showConfirmDialog(getString(R.string.unpin_message), getString(R.string.unpin_confirm), new ConfirmationDialog.Callback() {
                @Override
                public void onConfirm() {
                    EventBus.getDefault().post(new PwEvents.UnpinChatMessage(chatData.chat.sessionId));
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onDismiss() {

                }
            });
        }
    }

    /**
     * Handles a file tap for download. A file with a local path opens. A fileTransferStatus of 1
     * cancels that uid's worker. Without the storage permission, the uid is saved and the
     * permission is requested through ChatActivity. Otherwise the download is enqueued.
     */
    private void handleFileDownload(ChatMessageAndExtension messageAndExt) {
        ChatMessage message = messageAndExt.message;
        if (message.localFilePath != null) {
            openLocalFile(messageAndExt);
        } else if (message.fileTransferStatus == 1) {
            ChatFileWorkerManager.getInstance().cancel(messageAndExt.message.uid);
        } else if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Kept so handlePermissionResult can start this download once the permission is
            // granted.
            pendingDownloadPath = messageAndExt.message.uid;
            FragmentActivity activity = getActivity();
            if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).requestPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        WRITE_STORAGE_PERM_REQUEST,
                        getString(R.string.rationale_external_storage_, getString(com.masoudss.lib.R.string.app_name)));
            }
        } else {
            ChatFileWorkerManager.getInstance().enqueueDownload(messageAndExt.message.uid);
        }
    }

    /**
     * Redraws the attachment preview from the list. A non-empty list shows the strip and counter,
     * forces Send and changes the hint; "clear all" appears from three items on. An empty or null
     * list hides them and chooses Send or Record from the typed text.
     */
    private void observeFilePreview(List<LocalFileInfo> attachments) {
        Logger.log(TAG, "observeFilePreview");
        if (attachments != null && !attachments.isEmpty()) {
            setButtonState(BUTTON_SEND);
            mediaPreviewRecycler.setVisibility(View.VISIBLE);
            mediaPreviewCounterText.setVisibility(View.VISIBLE);
            if (attachments.size() >= 3) {
                mediaPickerClearAllText.setVisibility(View.VISIBLE);
            } else {
                mediaPickerClearAllText.setVisibility(View.GONE);
            }
            composeText.setHint(getString(R.string.add_text));
            updateFileCountText(attachments.size());
            mediaPreviewAdapter.setAttachments(attachments);
        } else {
            if (!TextUtils.isEmpty(composeText.getText().toString())) {
                setButtonState(BUTTON_SEND);
            } else {
                setButtonState(BUTTON_RECORD);
            }
            mediaPreviewRecycler.setVisibility(View.GONE);
            mediaPreviewCounterText.setVisibility(View.GONE);
            mediaPickerClearAllText.setVisibility(View.GONE);
            composeText.setHint(getString(R.string.type_message));
        }
    }

    /**
     * The add-participant item follows CREATE_GROUP in one-to-one chats and the update-group
     * permission in groups; nothing changes before the menu item or the chat exists.
     */
    private void updateAddParticipantVisibility(boolean updateGroup, boolean createGroup, ChatDisplay chatDisplay) {
        if (addParticipantItem != null && chatDisplay != null) {
            Chat chat = chatDisplay.chat;
            if (CHAT.equals(chat.type)) {
                addParticipantItem.setVisible(createGroup);
            } else {
                addParticipantItem.setVisible(updateGroup);
            }
        }
    }

    /**
     * Applies chat availability and the feature mask to the input. A null mask enables text, voice
     * and upload. A disabled chat hides unpin, clears the text, hides the keyboard and stops any
     * recording. A disabled text feature swaps the hint.
     */
    private void updateInputEnabled(boolean isChatEnabled) {
        Long featureMask = viewModel.ownerId.getValue();
        final boolean isTextEnabled;
        final boolean isVoiceEnabled;
        final boolean isUploadEnabled;
        if (featureMask != null) {
            isTextEnabled = MessageTypeKt.isInMask(MessageType.TEXT_MESSAGE, featureMask);
            isVoiceEnabled = MessageTypeKt.isInMask(MessageType.VOICE_MESSAGE, featureMask);
            isUploadEnabled = MessageTypeKt.isInMask(MessageType.FILE_MESSAGE, featureMask);
        } else {
            isTextEnabled = true;
            isVoiceEnabled = true;
            isUploadEnabled = true;
        }
        if (!isVoiceEnabled) {
            setButtonState(BUTTON_SEND);
        }
        if (!isChatEnabled) {
            unpinButton.setVisibility(View.GONE);
        } else {
            unpinButton.setVisibility(View.VISIBLE);
        }
        sendButton.setEnabled(isChatEnabled && isTextEnabled);
        recordVoiceMsgButton.setEnabled(isChatEnabled);
        composeText.setEnabled(isChatEnabled && isTextEnabled);
        sendButton.setEnabled(isChatEnabled && (isUploadEnabled || isVoiceEnabled || isTextEnabled));
        updateShareViewVisibility();
        if (!isChatEnabled) {
            composeText.setText("");
            hideKeyboard();
            viewModel.stopRecording();
            return;
        }
        if (!isTextEnabled) {
            composeText.setHint(getString(R.string.sending_text_message_disabled));
            hideKeyboard();
        }
    }

    /**
     * Handles a file tap by delivery state. Outgoing files being scheduled or sent cancel their
     * worker. Failed ones are retried. Sent, delivered or seen ones with local info open locally.
     * Others with an upload response download. Incoming files always go to the download path.
     */
    private void handleFileMessageClick(ChatMessageAndExtension messageAndExt) {
        if (messageAndExt.message.isOutgoing) {
            if (!"scheduled".equals(messageAndExt.message.status) &&
                    !"sending".equals(messageAndExt.message.status)) {
                if ("failed".equals(messageAndExt.message.status)
                        && messageAndExt.message.localFileInfo != null) {
                    // Before the retry, the message timestamp is updated and the stored file ids
                    // for the uid are looked up.
                    ChatSyncManager.getInstance().updateMessageTimestamp(messageAndExt.message);
                    long[] fileIds = App.roomDb.getServerInfoDao().findIdsByUid(messageAndExt.message.uid);
                    if (messageAndExt.message.body != null) {
                        PwEvents.SendMessage event = messageAndExt.message.toSendMessage();
                        EventBus.getDefault().post(event);
                    } else if (fileIds != null && fileIds.length > 1) {
                        if (App.roomDb.getPwEventDao().deleteByIds(fileIds) > 0) {
                            App.roomDb.getPwEventDao().markPending(messageAndExt.message.uid);
                        } else {
                            ChatFileWorkerManager.getInstance().upload(messageAndExt.message);
                        }
                    } else {
                        ChatFileWorkerManager.getInstance().upload(messageAndExt.message);
                    }
                } else if (messageAndExt.message.localFileInfo != null && ("sent".equals(messageAndExt.message.status) ||
                        "delivered".equals(messageAndExt.message.status) ||
                        "seen".equals(messageAndExt.message.status))) {
                    if (messageAndExt.message.localFileInfo.getKind().equals("video")) {
                        openMediaPreview(messageAndExt, Uri.parse(messageAndExt.message.localFileInfo.getFileUri()), MediaPreviewActivity.MediaType.VIDEO);
                    } else if (messageAndExt.message.localFileInfo.getKind().equals("image")) {
                        openMediaPreview(messageAndExt, Uri.parse(messageAndExt.message.localFileInfo.getFileUri()), MediaPreviewActivity.MediaType.IMAGE);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(Uri.parse(messageAndExt.message.localFileInfo.getFileUri()), messageAndExt.message.localFileInfo.getContentType());
                        // Starts the viewer only when an activity resolves the intent. Otherwise a
                        // toast says no app can open it, and a SecurityException from the viewer
                        // is only printed.
                        if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                            try {
                                startActivity(intent);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(requireContext(), R.string.no_apps_can_open, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (messageAndExt.message.uploadResponse != null) {
                    handleFileDownload(messageAndExt);
                }
            } else {
                // Tapping an outgoing file still scheduled or sending cancels its transfer.
                ChatFileWorkerManager.getInstance().cancel(messageAndExt.message.uid);
            }
        } else {
            handleFileDownload(messageAndExt);
        }
    }

    /**
     * Shows or hides the share button and moves the guideline to 10 dp or 60 dp. A loaded mask
     * lacking FILE_MESSAGE hides it; a null mask keeps it. When visible, the menu is usable only
     * if sharing is enabled and the input is text or unset.
     */
    private void updateShareViewVisibility() {
        Long featureMask = viewModel.ownerId.getValue();
        if (featureMask != null ? !MessageTypeKt.isInMask(MessageType.FILE_MESSAGE, featureMask.longValue()) : false) {
            chatShareView.setVisibility(View.GONE);
            int dpValue = AppUtils.dpToPx(10);
            Logger.log(TAG, "dpValue: " + dpValue);
            verticalGuideline.setGuidelineBegin(dpValue);
            return;
        }
        chatShareView.setVisibility(View.VISIBLE);
        int dpValue = AppUtils.dpToPx(60);
        Logger.log(TAG, "dpValue: " + dpValue);
        verticalGuideline.setGuidelineBegin(dpValue);

        if (inputState != null) {
            if (shareEnabled && inputState.intValue() == INPUT_TEXT) {
                chatShareView.resumeMenu();
            } else {
                chatShareView.suspendMenu();
            }
        } else if (shareEnabled) {
            chatShareView.resumeMenu();
        } else {
            chatShareView.suspendMenu();
        }
    }

    /**
     * Attaches swipe-to-reply to the message list, sized from the display width; a completed swipe
     * reaches SwipeReplyListener.
     */
    private void setupSwipeToReply() {
        int displayWidth = new DisplayHelper().getDisplayWidth(requireActivity());
        new ItemTouchHelper(new SwipeReplyCallback(displayWidth, requireContext(), new VibrationHelper(), swipeReplyListener))
                .attachToRecyclerView(messagesRecycler);
    }

    /**
     * Opens a downloaded file through the FileProvider URI. Image and video MIME types open the
     * in-app preview; other types go to an external viewer if one resolves, and otherwise nothing
     * happens.
     */
    private void openLocalFile(ChatMessageAndExtension messageAndExt) {
        Uri uri = FileProvider.getUriForFile(App.getInstance(), App.getInstance().getPackageName() + ".provider",
                new File(messageAndExt.message.localFilePath));

        if (uri != null) {
            String type = FileInfoResolver.getMimeType(App.getInstance(), uri);

            if (type.startsWith("image/")) {
                openMediaPreview(messageAndExt, uri, MediaPreviewActivity.MediaType.IMAGE);
            } else if (type.startsWith("video/")) {
                openMediaPreview(messageAndExt, uri, MediaPreviewActivity.MediaType.VIDEO);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, type);
                if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    try {
                        startActivity(intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows the count against the limit, e.g. 4 gives "4/10" in the primary colour and 11 gives
     * "11/10" in the destructive colour; the span covers the whole text.
     */
    private void updateFileCountText(int count) {
        String text = count + "/" + MAX_ATTACHMENT_LIMIT;
        Spannable spannable = new SpannableString(text);
        @ColorInt int color;
        if (count > MAX_ATTACHMENT_LIMIT) {
            color = ContextCompat.getColor(requireContext(), R.color.destructiveColor);
        } else {
            color = ContextCompat.getColor(requireContext(), R.color.primaryColor);
        }
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mediaPreviewCounterText.setText(spannable);
    }

    /**
     * End colour of a highlight, which is the bubble's resting colour. Failed messages use the
     * failure colour and outgoing ones the outgoing surface. Incoming ones use the incoming
     * surface in day mode and the accent colour at night.
     */
    private int bubbleColorForStatus(ChatMessage message) {
        Boolean isNightMode = AppUtils.isNightMode(requireContext());
        if ("failed".equals(message.status)) {
            return ContextCompat.getColor(requireContext(), R.color.failureColor);
        } else if (message.isOutgoing) {
            return ContextCompat.getColor(requireContext(), R.color.outgoingSurfaceColor);
        } else if (!isNightMode) {
            return ContextCompat.getColor(requireContext(), R.color.incomingSurfaceColor);
        } else {
            return ContextCompat.getColor(requireContext(), R.color.accentColor);
        }
    }

    /**
     * Opens MediaPreviewActivity with the sender, message identifiers, chat name, group flag,
     * body, local path, reply id and subtype, so the preview can show and act on the message.
     */
    private void openMediaPreview(ChatMessageAndExtension msg, Uri data, MediaPreviewActivity.MediaType type) {
        Intent previewIntent = MediaPreviewActivity.Companion.newIntent(
                requireContext(),
                msg.fromExt,
                msg.message.chatId,
                msg.message.rowId,
                chatData.chat.getDisplayName(),
                type,
                data,
                chatData.chat.type.equals(GROUP_CHAT),
                msg.message.body,
                msg.message.localFilePath,
                msg.message.replyMessageId,
                msg.message.subtype);

        requireActivity().startActivity(previewIntent);
    }

    /**
     * Updates the elapsed time only while the label is visible.
     */
    private void updateRecordTime(int seconds) {
        if (voiceMsgRecordTimeText.getVisibility() == View.VISIBLE) {
            voiceMsgRecordTimeText.setText(AppUtils.formatMinutesSeconds(seconds));
        }
    }

    /**
     * Permission callback from ChatActivity. A storage grant starts the waiting download. An audio
     * grant re-clicks the record button so recording starts. An audio denial with no rationale
     * left stores the refusal for onRecordClick.
     */
    @Override
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RECORD_AUDIO_PERM_REQUEST) {
            if (requestCode == WRITE_STORAGE_PERM_REQUEST && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingDownloadPath != null) {
                ChatFileWorkerManager.getInstance().enqueueDownload(pendingDownloadPath);
            }
        } else if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recordVoiceMsgButton.performClick();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO)) {
                PermissionUtils.setDontAskAgain(requireActivity(), DONT_SHOW_ASK_AGAIN_RECORD_KEY, true);
            }
        }
    }

    /**
     * Pins the message. It is skipped for missing data or an inactive group, and asks for
     * confirmation first when another message is already pinned, since the new pin replaces it.
     */
    @Override
    public void onMessageInfo(final ChatMessageAndExtension message) {
        if (message == null || message.message == null || chatData == null || chatData.chat == null) {
            return;
        }
        if (GROUP_CHAT.equals(chatData.chat.type) && !chatData.chat.groupActive) {
            return;
        }
        final ChatMessage chatMessage = message.message;
        if (!TextUtils.isEmpty(chatData.chat.pinnedMsgEventUid)) {
            showConfirmDialog(getString(R.string.pin_message),
                    getString(R.string.pin_override_confirm),
                    new ConfirmationDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            pinMessage(chatMessage);
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
        } else {
            pinMessage(chatMessage);
        }
    }

    /**
     * Retries a failed row by treating it as a tap on that message; positions without a loaded
     * item are ignored.
     */
    @Override
    public void onRetry(int position) {
        if (messagesAdapter != null) {
            ChatMessageAndExtension m = messagesAdapter.itemAt(position);
            if (m != null && m.message != null) {
                onMessageClick(m);
            }
        }
    }

    /**
     * Registers the main observers. The first non-null chat performs the one-time setup: mentions,
     * reply restore, title, menu, seen flag, adapter and list. Later group emissions update the
     * title and menu. Each emission refreshes typing, sharing, input enablement and the FAB.
     */
    public void observeChatAndMessages() {
        viewModel.sessionData.observe(getViewLifecycleOwner(), new Observer<ChatDisplay>() {
            @Override
            public void onChanged(ChatDisplay newChat) {
                // Runs only while chatData is still null, so this setup happens once per view; the
                // assignment at the end then keeps chatData set.
                if (chatData == null && newChat != null && newChat.chat != null) {
                    chatData = newChat;
                    Long featureMask = viewModel.ownerId.getValue();
                    boolean mentionsEnabled = featureMask != null ? MessageTypeKt.isInMask(MessageType.MENTION, featureMask.longValue()) : false;
                    if (GROUP_CHAT.equals(newChat.chat.type) && mentionsEnabled) {
                        observeMentions();
                    }
                    setupReplyClose();
                    restoreReplyMessage();
                    observeBackStack();
                    setChatTitle(newChat.getDisplayName());
                    refreshOptionsMenu();

                    Long mask = viewModel.ownerId.getValue();
                    if (mask != null) {
                        updateAddParticipantVisibility(
                                MessageTypeKt.isInMask(MessageType.ADD_PARTICIPANTS_TO_GROUP, mask),
                                MessageTypeKt.isInMask(MessageType.CREATE_GROUP, mask), viewModel.sessionData.getValue());
                    }

                    // A chat marked unread with no unread messages is reported as seen when
                    // opened.
                    if (newChat.chat.markedUnread && newChat.chat.unreadCount <= 0) {
                        ChatSyncManager.getInstance().sendSeen(newChat.chat.sessionId, newChat.chat.markedUnread);
                    }
                    // A one-to-one chat without an extension and any unknown chat type get no
                    // adapter, so no list is attached.
                    if (messagesAdapter == null) {
                        if (newChat.chat.type.equals(CHAT) && newChat.extension != null) {
                            messagesAdapter = new ChatMessageAdapter(
                                    newChat.extension,
                                    requireContext(),
                                    ChatFragment.this,
                                    new PlaybackListener(), waveformLoader);
                        } else if (newChat.chat.type.equals(GROUP_CHAT)) {
                            messagesAdapter = new ChatMessageAdapter(requireContext(),
                                    ChatFragment.this,
                                    new PlaybackListener(), waveformLoader);
                        }
                        if (messagesAdapter != null) {
                            messagesAdapter.setChat(newChat);
                            viewModel.messagePagesData.observe(getViewLifecycleOwner(), new Observer<PagedList<ChatMessageAndExtension>>() {
                                @Override
                                public void onChanged(PagedList<ChatMessageAndExtension> messagePage) {
                                    messagesAdapter.submitList(messagePage);
                                    // A pending jump position that has not yet been applied
                                    // (pendingMessages differ from messageCount) wins over bottom
                                    // scrolling. hasPendingChange makes the jump run once, not on
                                    // every page.
                                    if (viewModel.lastMessageId > 0 && viewModel.pendingMessages != viewModel.messageCount) {
                                        if (!viewModel.hasPendingChange) {
                                            viewModel.hasPendingChange = true;
                                            scrollToPendingPosition();
                                        }
                                    } else if (messagePage.getLoadedCount() > 0) {
                                        // The first loaded page jumps to the bottom. Later pages
                                        // refresh the FAB and retry the bottom scroll after 200
                                        // ms, which is skipped while the FAB is shown.
                                        if (firstLoad) {
                                            firstLoad = false;
                                            scrollToLatest();
                                        } else {
                                            updateScrollFab(scrollFabVisible.get());
                                            scrollDelayed(200L);
                                        }
                                    }
                                }
                            });
                            messagesRecycler.setAdapter(messagesAdapter);
                            ChatSessionHeaderDecoration decoration = new ChatSessionHeaderDecoration(
                                    getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                                    createSectionHeaderCallback(messagesAdapter));
                            messagesRecycler.addItemDecoration(decoration);
                            addScrollListeners();
                        }
                    }
                } else if (chatData != null && chatData.chat != null && newChat != null && newChat.chat.type.equals(GROUP_CHAT)) {
                    if (!Objects.equals(newChat.chat.groupName, chatData.chat.groupName)) {
                        setChatTitle(newChat.chat.groupName);
                    }
                    if (newChat.chat.participantCount != chatData.chat.participantCount) {
                        refreshOptionsMenu();
                    }
                }
                chatData = newChat;
                // Recomputed on every emission, so archiving an extension or leaving a group
                // disables the input live.
                if (chatData != null && chatData.chat != null && sendButton != null && composeText != null) {
                    showTypingIndicator(chatData.chat.sessionId);
                    shareEnabled = (chatData.chat.type.equals(CHAT) && chatData.extension != null && !chatData.extension.isArchived()) ||
                            (chatData.chat.type.equals(GROUP_CHAT) && chatData.chat.groupActive);
                    updateInputEnabled(shareEnabled);
                } else {
                    shareEnabled = false;
                    updateInputEnabled(false);
                }
                updateScrollFab(scrollFabVisible.get());
            }
        });

        // A null pinned message hides the banner. Otherwise the banner is shown when PIN_MESSAGE
        // is in the mask, or when no mask is loaded yet.
        viewModel.fileInfo.observe(getViewLifecycleOwner(), new Observer<ChatPinnedMessage>() {
            @Override
            public void onChanged(ChatPinnedMessage message) {
                if (message == null) {
                    pinLayout.setVisibility(View.GONE);
                } else {
                    Long featureMask = viewModel.ownerId.getValue();
                    if (featureMask != null ? MessageTypeKt.isInMask(MessageType.PIN_MESSAGE, featureMask.longValue()) : true) {
                        showPinnedMessage(message);
                    }
                }
            }
        });
        // Recorder-side streams: the elapsed seconds, recorder state changes, waveform samples,
        // the attachment list and the meeting start result each drive one handler above.
        viewModel.pendingCount.observe(getViewLifecycleOwner(), seconds -> updateRecordTime((int) seconds));
        viewModel.callEvents.observe(getViewLifecycleOwner(), recorderState -> onRecordStateChanged(recorderState));
        viewModel.callIds.observe(getViewLifecycleOwner(), samples -> setWaveformSamples(samples));
        viewModel.getAttachments().observe(getViewLifecycleOwner(), attachments -> observeFilePreview(attachments));
        viewModel.meetingConfig.observe(getViewLifecycleOwner(), result -> onMeetingResult(result));
    }

    /**
     * File rows go through handleFileMessageClick; failed outgoing text rows are resent; other
     * taps do nothing.
     */
    @Override
    public void onMessageClick(ChatMessageAndExtension item) {
        if ("file".equals(item.message.type)) {
            FileUploadResponse uploadResponse = item.message.uploadResponse;
            // An upload response without a server id is only reported; the click still goes on to
            // the file handling.
            if (uploadResponse != null && TextUtils.isEmpty(uploadResponse.getId())) {
                String text = getString(R.string.no_server_file_id);
                Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
            }
            handleFileMessageClick(item);
        } else if ("text".equals(item.message.type) && item.message.status.equals("failed")) {
            ChatMessage message = item.message;
            if (message.isOutgoing) {
                resendMessage(message);
            }
        }
    }

    /**
     * Creates the waveform loader and the activity-scoped view model, then wires observers,
     * animations, the media browser and all click and text listeners. LiveData delivers nothing
     * before the lifecycle starts, so every field the observers need is set by the time onStart
     * runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = requireContext();
        Executor executor = App.getInstance().getExecutors().diskIO();
        ChatMessageDao messageDao = App.roomDb.getPwEventDao();
        waveformLoader = new WaveformLoader(context, executor, messageDao);
        FragmentActivity activity = requireActivity();
        ViewModelProvider.Factory factory = ChatViewModel.createFactory(requireActivity().getApplication(),
                chatId,
                1,
                App.getInstance().profile,
                App.getInstance().pjsipManager.getChatActivityContainer(requireActivity()));
        // Scoped to the activity rather than the fragment, so the view model, with its draft track
        // and recording, outlives this fragment's view.
        viewModel = new ViewModelProvider(activity, factory).get(ChatViewModel.class);
        observeChatAndMessages();
        setupRecordAnimations();
        createMediaBrowser();
        sendButton.setOnClickListener(v -> onSendClick(v));
        recordVoiceMsgButton.setOnClickListener(v -> onRecordClick(v));
        stopRecordingButton.setOnClickListener(v -> onStopRecordClick(v));
        voiceMsgPreviewPlay.setOnClickListener(v -> onPlayPreviewClick(v));
        voiceMsgPreviewPause.setOnClickListener(v -> onPauseClick(v));
        voiceMsgPreviewDelete.setOnClickListener(v -> onDeleteRecordClick(v));
        setupShareView();
        // Keeps the action button in sync with the text and sends typing notices. Both are skipped
        // while viewModel.isCallActive() is true, so the recording's Stop button is not replaced.
        composeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (viewModel.isCallActive()) {
                    return;
                }
                // An empty field with no attachments shows Record; anything else shows Send.
                if (s.length() <= 0 && viewModel.isAttachmentsEmpty()) {
                    setButtonState(BUTTON_RECORD);
                } else {
                    setButtonState(BUTTON_SEND);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (viewModel.isCallActive()) {
                    return;
                }
                if (count > 0) {
                    // No typing notifications in a chat with oneself
                    if (chatData != null && chatData.chat != null && Objects.equals(chatData.chat.type, CHAT)
                            && Objects.equals(chatData.chat.remote, App.getInstance().profile.getUserId())) {
                        return;
                    }
                    // Unlike most checks here, a null mask sends no typing notices; only a loaded
                    // mask with TYPING does.
                    Long featureMask = viewModel.ownerId.getValue();
                    if (featureMask != null && MessageTypeKt.isInMask(MessageType.TYPING, featureMask)) {
                        sendTypingThrottled();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        scrollToBottomButton.setOnClickListener(v -> onScrollFabClick(v));
        unpinButton.setOnClickListener(v -> onUnpinClick(v));
        pinLayout.setOnClickListener(v -> onPinnedClick(v));
        setHasOptionsMenu(true);
        Long featureMask = viewModel.ownerId.getValue();
        // Swipe-to-reply is attached when REPLY is in the mask or no mask is loaded; the mask is
        // read once, at this point.
        if (featureMask != null ? MessageTypeKt.isInMask(MessageType.REPLY, featureMask.longValue()) : true) {
            setupSwipeToReply();
        }
    }

    @Override
    public void onReply(ChatMessage message) {
        scrollToMessage(message);
    }

    /**
     * Reads the chat id from the arguments, -1 when absent. It also creates the throttlers: seen
     * notices at most once per 1000 ms, typing notices once per 5000 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        chatId = -1L;
        if (args != null) {
            chatId = args.getLong("CHATID", -1L);
        }
        scrollThrottler = new ScrollThrottler(1000L);
        typingThrottler = new TypingThrottler(5000L);
    }

    /**
     * Builds the chat menu. A chat with oneself gets no items. Chats with 20 or fewer participants
     * show the conference item. Mask emissions adjust the add-participant item. Meetings are
     * hidden when disabled. The conference item gets its custom button.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        if (chatData != null) {
            Chat chat = chatData.chat;
            if (chat != null && chat.type.equals(CHAT) &&
                    Objects.equals(chatData.chat.remote, App.getInstance().profile.getUserId())) {
                super.onCreateOptionsMenu(menu, menuInflater);
                return;
            }
            menuInflater.inflate(R.menu.chat_session, menu);
            if (chatData.chat.participantCount <= 20) {
                MenuItem conferenceMenuItem = menu.findItem(R.id.chat_create_conference);
                if (conferenceMenuItem != null) {
                    conferenceMenuItem.setVisible(true);
                }
            }
        } else {
            menuInflater.inflate(R.menu.chat_session, menu);
        }

        // Observes with the fragment itself as owner, so the menu reference stays updated until
        // the fragment is destroyed.
        viewModel.ownerId.observe(this, featureMask -> updateMenuItems(menu, featureMask));

        // The flow's current value is unboxed, so it must be non-null when the menu is built.
        if (!(Boolean) App.getInstance().profile.callSettings.meetingEnabledFlow().getValue()) {
            menu.findItem(R.id.chat_start_meeting).setVisible(false);
        }

        addConferenceAction(menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void loadReplyImage(ChatMessage message, ImageView thumbnail) {
        viewModel.loadImage(message, thumbnail);
    }

    /**
     * Jumps any running highlight to its end value. ValueAnimator.end throws
     * AndroidRuntimeException off a Looper thread, and that is printed rather than propagated.
     */
    @Override
    public void onMessageAction() {
        if (highlightAnimator != null) {
            try {
                highlightAnimator.end();
            } catch (AndroidRuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the layout, binds the views and prepares the attachment strip, the mention list and
     * the message list's layout manager. The adapter is attached later, once the first chat
     * arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        bindViews(view);
        setupMediaPreview();
        setupMentionList();
        messagesLayoutManager = new LinearLayoutManager(getContext());
        messagesRecycler.setLayoutManager(messagesLayoutManager);
        swipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    public void sendTypingThrottled() {
        if (typingThrottler != null) {
            typingThrottler.throttle(() -> sendTypingEvent());
        }
    }

    /**
     * Shows the reply strip for a message on the main thread; called from swipe, reply restore and
     * the adapter. A null message does nothing.
     */
    @Override
    public void onResend(ChatMessage message, String senderName) {
        if (message == null) {
            return;
        }
        App.getInstance().getExecutors().mainThread().execute(() -> showReplyLayout(message, senderName));
    }

    /**
     * Stops playback and calls viewModel.setRecording(true) before destruction; the view model is
     * activity-scoped and outlives this fragment.
     */
    @Override
    public void onDestroy() {
        stopPlayback();
        viewModel.setRecording(true);
        super.onDestroy();
    }

    /**
     * Shows the sender name and preview text in a bottom sheet and returns it to the adapter;
     * item.fromExt must be non-null.
     */
    @Override
    public MoreInfoBottomSheet createMenuModel(ChatMessageAndExtension item) {
        MoreInfoBottomSheet moreInfoBottomSheet = MoreInfoBottomSheet.Companion.newInstance(
                item.fromExt.getName(), item.message.getPreviewText(requireContext()));
        moreInfoBottomSheet.show(getChildFragmentManager(), "MoreInfoBottomSheet");
        return moreInfoBottomSheet;
    }

    /**
     * Pull-to-refresh starts a fetch job for this chat when connected; the spinner stops when
     * FetchJobCompleted arrives for the same id. Without a connection or chat, it stops at once.
     */
    @Override
    public void onRefresh() {
        if (chatData != null && chatData.chat != null &&
                App.getInstance().pwService != null &&
                App.getInstance().connectionStatus.isConnected()) {
            ChatSyncManager.getInstance().onFetchJob(chatData.chat.id);
            return;
        }
        swipeRefreshLayout.setRefreshing(false);
        Logger.log(TAG, "NOT refreshing since not connected or not init done");
    }

    /**
     * Tracks drag and settle phases so that only scroll motion reaches the FAB logic; jumps made
     * from code keep lastState idle and are checked separately through updateScrollFabAfterScroll.
     */
    public void addScrollListeners() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            AtomicInteger lastState = new AtomicInteger(RecyclerView.SCROLL_STATE_IDLE);

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Each step moves lastState only from the expected earlier phase: idle to dragging
                // or settling, dragging to settling, and either back to idle.
                lastState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (!lastState.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState)) {
                            lastState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        lastState.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        lastState.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (lastState.get() != RecyclerView.SCROLL_STATE_IDLE) {
                    // Uses the last partly visible position, so a bottom row that is even slightly
                    // visible already hides the FAB.
                    if (messagesAdapter != null && messagesAdapter.getItemCount() - 1 == messagesLayoutManager.findLastVisibleItemPosition()) {
                        updateScrollFab(false);
                    } else {
                        updateScrollFab(true);
                    }
                }
            }
        });
        // A drop in the list's bottom edge means the keyboard opened; scheduleScrollCheck then
        // keeps the newest message in view.
        messagesRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The keyboard opened and shrank the list
                if (bottom < oldBottom) {
                    scheduleScrollCheck();
                }
            }
        });
    }

    /**
     * A tap on an incoming message from a non-archived extension opens that extension's info
     * screen; outgoing and archived senders are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (messagesAdapter != null) {
            ChatMessageAndExtension chatMessageAndExtension = messagesAdapter.itemAt(position);
            if (chatMessageAndExtension != null &&
                    chatMessageAndExtension.message != null &&
                    !chatMessageAndExtension.message.isOutgoing &&
                    chatMessageAndExtension.fromExt != null &&
                    !chatMessageAndExtension.fromExt.isArchived()) {
                startActivity(ExtensionInfoActivity.createExtensionIntent(getContext(), chatMessageAndExtension.fromExt));
            }
        }
    }

    /**
     * Menu actions need a loaded chat; without one, every item is consumed with no effect by the
     * final return true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (chatData != null && chatData.chat != null) {
            switch (item.getItemId()) {
                // Adding participants stops voice playback and closes the share menu before the
                // contact picker opens.
                case R.id.chat_add_participant: {
                    chatShareView.closeMenu();
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof ChatActivity) {
                        stopPlayback();
                        ((ChatActivity) activity).openContactPicker();
                    }
                    break;
                }
                // The conference item's own tap is consumed here because its custom action view
                // handles clicks.
                case R.id.chat_create_conference:
                    chatShareView.closeMenu();
                    return true;
                case R.id.chat_info:
                    chatShareView.closeMenu();
                    openChatInfo();
                    return true;
                case R.id.chat_start_meeting: {
                    // A group the user is no longer active in gets an error dialog instead of the
                    // start-meeting confirmation.
                    if (!chatData.chat.groupActive && chatData.chat.type.equals(GROUP_CHAT)) {
                        new AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                                .setCancelable(true)
                                .setTitle(getString(R.string.error))
                                .setMessage(R.string.meeting_error_not_participant)
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                    } else {
                        new AlertDialog.Builder(requireContext(), R.style.AlertDialog)
                                .setTitle(R.string.chat_info_start_meeting)
                                .setMessage(R.string.chat_info_alert_dialog_start_meeting)
                                .setNegativeButton(R.string.no, (dialog, which) -> dismissDialog(dialog, which))
                                .setPositiveButton(R.string.yes, (dialog, which) -> confirmStartMeeting(dialog, which))
                                .create()
                                .show();
                    }
                    return true;
                }
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCopyText(String text) {
        TextInfoBottomSheet.Companion.newInstance(text).show(getChildFragmentManager(), "MoreInfoBottomSheet");
    }

    /**
     * Ends the pull-to-refresh for this chat's fetch job. After 300 ms it refreshes the rows
     * around the bottom and nudges the list up 50 px. Example: last fully visible 7 gives
     * lastPosition 8 and firstPosition 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchJobCompleted event) {
        if (chatData != null && chatData.chat != null && chatData.chat.id == event.getJobId()) {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                if (messagesRecycler != null) {
                    messagesRecycler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int lastPosition = ((LinearLayoutManager) messagesRecycler.getLayoutManager()).findLastCompletelyVisibleItemPosition() + 1;
                            int firstPosition = lastPosition - 5;
                            if (firstPosition < 0) {
                                firstPosition = 0;
                            }
                            // Skipped when nothing is fully visible (lastPosition 0) or
                            // lastPosition reaches the item count.
                            if (lastPosition > 0 && messagesAdapter != null && messagesAdapter.getItemCount() > lastPosition) {
                                messagesAdapter.notifyItemRangeChanged(firstPosition, lastPosition);
                                messagesRecycler.smoothScrollBy(0, -50);
                            }
                        }
                    }, 300L);
                }
            }
        }
    }

    /**
     * Re-syncs the playback controls for the current draft track, using a null state when there is
     * no controller. It then restores the saved draft text and updates the share menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewModel.draft != null) {
            if (mediaController != null) {
                onPlaybackStateChanged(mediaController.getPlaybackState());
            } else {
                onPlaybackStateChanged(null);
            }
        }
        Bundle args = getArguments();
        if (args != null) {
            restoreDraft(args.getString("CHAT_DRAFT_MESSAGE", null), args.getString("CHAT_DRAFT_MESSAGE_TYPE", null));
        }
        updateShareViewVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the reply strip on the main thread and clears the stored reply id; getReplyDraftId
     * calls this from the disk executor.
     */
    public void clearReplyDraft(String sessionId) {
        App.getInstance().getExecutors().mainThread().execute(() -> hideReplyLayout(sessionId));
    }

    /**
     * Registers for EventBus events, marks the chat as current and connects to the playback
     * service; onStop undoes all three.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        setChatNotification();
        mediaBrowser.connect();
    }

    /**
     * Called as rows bind. It sends a seen notice at most once per throttle window, and only while
     * the chat reports unread messages.
     */
    @Override
    public void onMessageBound(ChatMessageAndExtension element) {
        if (scrollThrottler != null) {
            scrollThrottler.throttle(new Runnable() {
                @Override
                public void run() {
                    if (viewModel != null &&
                            chatData != null && chatData.chat != null && chatData.chat.unreadCount > 0) {
                        viewModel.sendSeen();
                    }
                }
            });
        }
    }

    /**
     * Tears down what onStart started. It also saves the draft, cancels the progress timer and
     * stops any recording, so nothing keeps running while the screen is hidden.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        clearChatNotification();
        saveDraft();
        progressTimer.cancel();
        progressTimer.purge();
        viewModel.stopRecording();
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        super.onStop();
    }

    /**
     * Progress broadcast on EventBus is forwarded to the adapter's voice rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoiceProgressEvent event) {
        if (messagesAdapter != null) {
            messagesAdapter.onPlayerStateUpdate(event.getData());
        }
    }

    /**
     * When the current user leaves the chat, the compose text is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatParticipantLeft event) {
        if (App.getInstance().profile.getUserId().equals(event.getParticipantNumber())) {
            EditText input = composeText;
            if (input != null) {
                input.setText("");
            }
        }
    }

    /**
     * Gives value as a percentage of max, e.g. 15,000 of 60,000 is 25.0. Float division does not
     * throw, so a max of 0 gives Infinity or NaN.
     */
    private float percentOf(float value, float max) {
        return value / max * 100.0f;
    }

    /**
     * Receives play, pause and stop requests from voice rows in the adapter and routes them to the
     * shared media controller.
     */
    private class PlaybackListener implements ChatMessageAdapter.AudioPlayerListener {

        @Override
        public void setPlayerView(VoiceMessageAudioTrack audioTrack) {
            // A list voice message cannot play while the compose bar shows a recording or its
            // preview; a toast explains why.
            if (inputState.intValue() != INPUT_PREVIEW && inputState.intValue() != INPUT_RECORDING) {
                startVoicePlayback(audioTrack);
            } else {
                Toast.makeText(requireContext(), R.string.voice_message_recording_playback_disabled, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void pause() {
            pauseVoicePlayback();
        }

        @Override
        public void stop() {
            stopPlayback();
        }
    }

    /**
     * A completed swipe on a row opens the reply strip for that message, with the sender's
     * extension name or none.
     */
    private class SwipeReplyListener implements SwipeReplyCallback.OnSwipeReplyListener {

        @Override
        public void onSwipeReply(int position) {
            ChatMessageAndExtension item = messagesAdapter.itemAt(position);
            onResend(item.message, item.fromExt != null ? item.fromExt.getName() : null);
        }
    }

    /**
     * Bridges controller callbacks: metadata supplies the duration, and each state change is
     * forwarded to the fragment's handler.
     */
    class MediaCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // The track duration from the metadata is stored in viewModel.uploadProgress, which
            // the progress calculations divide by.
            viewModel.uploadProgress = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            ChatFragment.this.onPlaybackStateChanged(state);
        }
    }

    /**
     * Creates mediaController from the session token once connected and registers mediaCallback.
     * Any exception is printed, leaving the controller null, so later playback requests show the
     * failure toast.
     */
    class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        @Override
        public void onConnected() {
            super.onConnected();
            try {
                mediaController = new MediaControllerCompat(requireContext(), mediaBrowser.getSessionToken());
                mediaController.registerCallback(mediaCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
        }
    }
}
