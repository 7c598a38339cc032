/*
 * Backs one chat screen: it gathers the chat row, a paged and date-labelled message list,
 * participant lists, two searches, draft attachments and the voice recorder's state into LiveData
 * for the UI. The constructor sets up all of it in one pass. It reads message and unread counts on
 * the calling thread to choose where paging opens, then observes the chat row to track its pinned
 * message. Outgoing text, files and voice notes are first written to the local database and then
 * handed on through EventBus events or the file upload manager. Database work after construction
 * runs on the app's disk IO executor.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.participant.ParticipantWithExtension;
import app.chat.Chat;
import app.chat.Extension;
import app.chat.ChatDisplay;
import app.chat.ChatLastMessage;
import app.chat.ChatMessage;
import app.chat.ChatMessageAndExtension;
import app.chat.ChatMessageDao;
import app.chat.ChatParticipantDao;
import app.chat.ChatParticipantInfo;
import app.chat.ChatPinnedMessage;
import app.chat.ChatRepository;
import app.chat.PinnedMessageDao;
import app.chat.actions.ReplyThumbnailBinding;
import app.chat.actions2.FetchSingleChatMessageAction;
import app.util.AppUtils;
import app.util.FileInfoResolver;
import app.util.Logger;
import app.voice.VoiceMessagePlaybackState;
import app.voice.VoiceRecorder;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import containers.ChatActivityContainer;

import analytics.AnalyticsRepository;

import chat.message.MessageType;
import chat.message.MessageTypeKt;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.TimeUtils;
import com.snetconnect.mobile6.R;

import org.greenrobot.eventbus.EventBus;

import app.audio.VoiceMessageAudioTrack;

import meeting.MeetingResult;

import options.MeetingOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.meeting.RequestParticipant;
import app.meeting.RequestParticipantsKt;

public class ChatViewModel extends AndroidViewModel
{
    private static final String TAG = SessionListViewModel.class.getSimpleName();

    public boolean hasPendingChange = false;
    /**
     * Reset to zero by setRecording; nothing else in this class writes it.
     */
    public float uploadProgress = 0.0f;
    public VoiceMessageAudioTrack draft = null;
    public VoiceMessagePlaybackState meetingHandler = null;

    /**
     * Starts as an empty list that addAttachments and removeAttachment change in place and post
     * again, so observers get the same list object back.
     */
    private MutableLiveData<List<LocalFileInfo>> attachments = new MutableLiveData<>(new ArrayList<>());

    private long sessionId;
    private LiveData<ChatDisplay> sessionLive;
    /**
     * Chat row as the UI sees it; the observer on sessionLive posts to it on the first emission
     * and then only when a different object arrives.
     */
    public MediatorLiveData<ChatDisplay> sessionData;
    /**
     * Pinned message of the chat, or null when there is none; loadFileInfo fills it from the disk
     * IO executor.
     */
    public MutableLiveData<ChatPinnedMessage> fileInfo;
    public MediatorLiveData<PagedList<ChatMessageAndExtension>> messagePagesData;
    public LiveData<List<ChatParticipantInfo>> participantsSource, participantList;
    private LiveData<PagedList<ChatMessageAndExtension>> messagePages;
    public LiveData<List<ParticipantWithExtension>> contactSearchResults;
    public LiveData<PagedList<ParticipantWithExtension>> messageSearchResults;
    /**
     * Starts as null, which both searches treat as no filter, so the first results list every
     * participant.
     */
    private MutableLiveData<String> searchQuery = new MutableLiveData<>(null);
    public LiveData<Integer> pendingCount;
    public int pendingMessages;
    public LiveData<VoiceRecorder.RecorderState> callEvents;
    public LiveData<Integer[]> callIds;

    private ChatRepository chatRepository;
    private PinnedMessageDao sessionStore;
    private ChatMessageDao messageRepository;
    private ChatParticipantDao participantRepository;
    private VoiceRecorder callManager;
    private ReplyThumbnailBinding imageLoader;
    private AnalyticsRepository meetingStarter;

    private MutableLiveData<MeetingResult> meetingConfigData = new MutableLiveData<>();
    public LiveData<MeetingResult> meetingConfig = meetingConfigData;

    /**
     * Position of the first unread message, used as the initial paging key when the chat has
     * unread messages.
     */
    public int lastMessageId;
    public int messageCount;
    public Profile profile;
    /**
     * Live value from getCallDurationLive; sendTextMessage reads it as the bit mask it tests
     * TEXT_MESSAGE against.
     */
    public LiveData<Long> ownerId;

    public ChatViewModel(Application application, long sessionId,
                         int countInitial, Profile profile, ChatActivityContainer deps)
    {
        super(application);

        this.sessionId = sessionId;
        this.profile = profile;
        this.ownerId = profile.callSettings.getCallDurationLive();

        // Read on the constructing thread; it becomes the initial paging key when nothing is
        // unread, so the list opens at its end.
        messageCount = App.getInstance().roomDb.getPwEventDao().countByChatId(sessionId);
        chatRepository = App.getInstance().roomDb.getChatDao();
        sessionStore = App.getInstance().roomDb.getExtensionDao();

        callManager = deps.getVoiceRecorder();
        imageLoader = deps.getImageLoader();
        meetingStarter = deps.getAnalyticsRepository();

        pendingCount = callManager.getProgress();
        callEvents = callManager.getState();
        callIds = callManager.getWaveform();

        sessionLive = chatRepository.getChatDetailLive(sessionId);
        sessionData = new MediatorLiveData<>();
        fileInfo = new MutableLiveData<>();

        // Keeps the pinned message in step with the chat row and forwards chat rows to
        // sessionData.
        sessionData.addSource(sessionLive, new Observer<ChatDisplay>() {
            private ChatDisplay lastValue;
            private boolean initialized = false;

            @Override
            public void onChanged(ChatDisplay chatDisplay)
            {
                // Null emissions are dropped, so sessionData and fileInfo keep their last values.
                if (chatDisplay == null) return;

                // When the chat has no pinned uid, the pinned message is cleared at once, without
                // a database read.
                if (chatDisplay.chat != null && chatDisplay.chat.pinnedMsgEventUid == null) {
                    fileInfo.postValue(null);
                } else if (lastValue != null) {
                    Chat a = chatDisplay.chat;
                    Chat b = lastValue.chat;
                    if (a != null && b != null && !Objects.equals(a.pinnedMsgEventUid, b.pinnedMsgEventUid)) {
                        a = chatDisplay.chat;
                        loadFileAsync(a.sessionId, a.pinnedMsgEventUid);
                    }
                } else {
                    // First emission with a pinned uid: load it.
                    Chat a = chatDisplay.chat;
                    loadFileAsync(a.sessionId, a.pinnedMsgEventUid);
                }

                // The first emission is always published and runs markSeenStatus once. Later ones
                // are published only when a new object arrives.
                if (!initialized) {
                    initialized = true;
                    lastValue = chatDisplay;
                    sessionData.postValue(chatDisplay);
                    markSeenStatus(chatDisplay);
                } else if (chatDisplay != lastValue) {
                    lastValue = chatDisplay;
                    sessionData.postValue(chatDisplay);
                }
            }
        });

        messageRepository = App.getInstance().roomDb.getPwEventDao();

        // One Date object is reused for every message, so the page mapper below wraps formatting
        // in a synchronized block on it to keep two pages from overwriting it at the same time.
        final Date date = new Date(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        // The today and yesterday strings are fixed when the view model is built, and each
        // message's day string is compared against them.
        String today = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = dateFormat.format(calendar.getTime());

        // Each page from the DAO passes through formatMessages before it reaches the UI, which
        // adds day and time labels and starts any reply fetches.
        DataSource.Factory datasource = messageRepository.getWithExtension(sessionId).mapByPage((list) -> {
            synchronized (date) {
                return formatMessages(date, dateFormat, today, yesterday, timeFormat, sessionId, list);
            }
        });

        // Placeholders are on, so the paged list has the chat's full size and the initial load key
        // works as a position in it.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(ChatMessageDao.PAGE_SIZE)
                .setEnablePlaceholders(true)
                .build();

        // Each boundary callback only defers to the base class.
        LivePagedListBuilder builder = new LivePagedListBuilder(datasource, config).setBoundaryCallback(
                new PagedList.BoundaryCallback<ChatMessageAndExtension>() {
            @Override
            public void onZeroItemsLoaded() { super.onZeroItemsLoaded(); }
            @Override
            public void onItemAtFrontLoaded(ChatMessageAndExtension itemAtFront)
            { super.onItemAtFrontLoaded(itemAtFront); }
            @Override
            public void onItemAtEndLoaded(ChatMessageAndExtension itemAtEnd)
            { super.onItemAtEndLoaded(itemAtEnd); }
        });

        // Counted on the constructing thread, like messageCount; refreshPendingCount updates it
        // later.
        pendingMessages = App.getInstance().roomDb.getPwEventDao().countUnread(sessionId);

        if (pendingMessages > 0) {
            // The count of messages up to the first unread one's timestamp gives its position. For
            // example, a count of 115 makes paging open around position 115 instead of at the end.
            lastMessageId = App.getInstance().roomDb.getPwEventDao().countUpTo(sessionId, App.getInstance().roomDb.getPwEventDao().getFirstUnread(sessionId).sentTimestamp);
        }

        // A zero position falls back to messageCount even when unread messages exist.
        if (pendingMessages > 0 && lastMessageId > 0) {
            builder.setInitialLoadKey(lastMessageId);
        } else {
            builder.setInitialLoadKey(messageCount);
        }

        messagePages = builder.build();
        messagePagesData = new MediatorLiveData<>();
        // Forwards each new PagedList object; the condition below amounts to a reference
        // inequality, so an emission of the same list is not posted again.
        messagePagesData.addSource(messagePages, new Observer<PagedList<ChatMessageAndExtension>>() {
            private PagedList<ChatMessageAndExtension> lastValue;
            private boolean initialized = false;

            @Override
            public void onChanged(PagedList<ChatMessageAndExtension> sessionList)
            {
                if (!initialized) {
                    initialized = true;
                    lastValue = sessionList;
                    messagePagesData.postValue(sessionList);
                } else if (sessionList == null && lastValue != null || sessionList != lastValue) {
                    lastValue = sessionList;
                    messagePagesData.postValue(sessionList);
                }
            }
        });

        participantRepository = App.getInstance().roomDb.getVoicemailDao();
        participantsSource = participantRepository.observeParticipantInfos(sessionId);
        // Equal consecutive participant lists are not re-emitted.
        participantList = Transformations.distinctUntilChanged(participantsSource);

        // Must run after participantRepository is set, because the switchMap functions use it as
        // soon as searchQuery emits.
        refreshSearch();
    }

    /**
     * Both results follow searchQuery, so one setSearchQuery call updates the paged participant
     * search and the contact list together.
     */
    private void refreshSearch()
    {
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .setEnablePlaceholders(false)
                .build();
        messageSearchResults = Transformations.switchMap(searchQuery, (query) -> searchMessages(config, query));
        contactSearchResults = Transformations.switchMap(searchQuery, (query) -> searchContacts(query));
    }

    /**
     * Asks the server for missing messages only when the referenced message is absent locally or
     * marked dirty.
     */
    private static void fetchMessagesRange(String sinceMessageUid, long since, String type)
    {
        ChatMessage firstMessage = App.getInstance().roomDb.getPwEventDao().getByUid(sinceMessageUid);

        // A clean local copy with the same uid means nothing needs fetching.
        if (firstMessage != null && !firstMessage.isDirty && sinceMessageUid.equals(firstMessage.uid)) {
            return;
        }

        ChatMessage lastMessage = App.getInstance().roomDb.getPwEventDao().getLastInChat(since);

        // A range is requested only if the chat has a last message newer than the referenced one.
        // For example, if the reply target is missing, or its timestamp is 100 while the last
        // message's is 200, a FetchChatMessagesRangeFile event asks for the span between the two.
        if (lastMessage != null
                && (firstMessage == null || firstMessage.sentTimestamp < lastMessage.sentTimestamp)) {
            EventBus.getDefault().post(new PwEvents.FetchChatMessagesRangeFile(type, lastMessage.uid, sinceMessageUid));
        }
    }

    /**
     * Null, empty and "%%" all give the unfiltered participant list, excluding the current user's
     * id.
     */
    private LiveData searchMessages(PagedList.Config config, String name)
    {
        DataSource.Factory source;
        if (name == null) {
            source = participantRepository.getPagedParticipantsFiltered(sessionId, profile.getUserId(), null);
        } else if (name.isEmpty() || name.equals("%%")) {
            source = participantRepository.getPagedParticipantsFiltered(sessionId, profile.getUserId(), null);
        } else {
            // The text is wrapped in percent signs for the DAO filter, so "ann" becomes "%ann%".
            name = "%" + name + "%";
            source = participantRepository.getPagedParticipantsFiltered(sessionId, profile.getUserId(), name);
        }

        return new LivePagedListBuilder(source, config).build();
    }

    /**
     * Lowercases the query before passing it on; a null query goes through unchanged.
     */
    private LiveData searchContacts(String query)
    {
        if (query != null) {
            query = query.toLowerCase();
        }

        return participantRepository.observeParticipants(sessionId, profile.getUserId(), query);
    }

    /**
     * Runs on the disk IO executor through loadFileAsync and posts the pinned message, or whatever
     * the DAO returns.
     */
    private void loadFileInfo(String sessionUid, String fileUuid)
    {
        fileInfo.postValue(sessionStore.getBySessionAndEvent(sessionUid, fileUuid));
    }

    /**
     * Adds display labels to each message of a page in place and returns the same list. The Date
     * and formatters are shared, so callers must hold the lock on the Date.
     */
    private List formatMessages(Date outDate, SimpleDateFormat dateFormat, String today,
                                String yesterday, SimpleDateFormat timeFormat, long range,
                                List<ChatMessageAndExtension> messages) {
        Iterator msgLoop = messages.iterator();

        while (msgLoop.hasNext()) {
            ChatMessageAndExtension chatMessage = (ChatMessageAndExtension) msgLoop.next();
            // Formatting stops at the first entry without a message
            if (chatMessage == null || chatMessage.message == null) {
                return messages;
            }

            // Timestamps are kept in nanoseconds (see AppUtils.nowNanos in buildMessage) and
            // divided down to milliseconds for Date. For example, 5,000,000,000 becomes 5,000.
            outDate.setTime(chatMessage.message.sentTimestamp / 1000000L);
            String day = dateFormat.format(outDate);

            // Messages from the current or the previous day get the localized words; older ones
            // keep the yyyy-MM-dd text.
            if (day.equals(today)) {
                day = App.getInstance().getString(R.string.today);
            } else if (day.equals(yesterday)) {
                day = App.getInstance().getString(R.string.yesterday);
            }

            chatMessage.message.parsedDate = day;
            chatMessage.message.parsedTime = timeFormat.format(outDate);

            // File messages load their file details while the page is being mapped, off the main
            // thread.
            if (chatMessage.message != null && "file".equals(chatMessage.message.type)) {
                chatMessage.message.loadFileInfo();
            }

            // A reply to a message that is not stored locally posts a single-message fetch; "-1"
            // and an empty id both mean "not a reply".
            if (!TextUtils.isEmpty(chatMessage.message.replyMessageId)
                    && !"-1".equals(chatMessage.message.replyMessageId)
                    && chatMessage.replyMsg == null) {
                new FetchSingleChatMessageAction(
                        chatMessage.message.sessionId, chatMessage.message.replyMessageId, chatMessage.message.uid).post();
            }

            // A reply target that is stored but dirty starts a range fetch on the disk IO executor
            // instead.
            if (!TextUtils.isEmpty(chatMessage.message.replyMessageId)
                    && !"-1".equals(chatMessage.message.replyMessageId)
                    && chatMessage.replyMsg != null
                    && chatMessage.replyMsg.isDirty) {
                requestMessagesRange(range, chatMessage.message.sessionId, chatMessage.message.replyMessageId);
            }

            if (chatMessage.replyMsg != null && "file".equals(chatMessage.replyMsg.type)) {
                chatMessage.replyMsg.loadFileInfo();
            }
        }
        return messages;
    }

    /**
     * Builds the meeting setup on the background thread started by startMeeting and publishes it
     * through meetingConfig.
     */
    private void loadMeetingConfig()
    {
        List<RequestParticipant> requestParticipants = new ArrayList();
        // Participants are read directly from the DAO, on this thread, not from participantList.
        List<ChatParticipantInfo> participantCache = participantRepository.getParticipants(sessionId);
        Iterator it = participantCache.iterator();

        while (it.hasNext()) {
            ChatParticipantInfo participant = (ChatParticipantInfo) it.next();
            // Every participant whose extension differs from the current profile's becomes a
            // meeting invitee.
            if (!participant.contact.getExtension().equals(App.getInstance().profile.getExtension())) {
                requestParticipants.add(RequestParticipantsKt.toRequestParticipant(participant.contact, 10));
            }
        }

        // If no other participant was found, the chat's own extension is used as the single
        // invitee.
        if (requestParticipants.isEmpty()) {
            Extension contact = chatRepository.getChatDetail(sessionId).extension;
            if (contact != null) {
                requestParticipants.add(RequestParticipantsKt.toRequestParticipant(contact, 10));
            }
        }

        MeetingResult config = App.getInstance().meetings.getConfigFactory().create(
                new TimeUtils(), App.getInstance().profile.getServerAddress(),
                requestParticipants, App.getInstance().meetings.getDomain(), App.getInstance().profile.getName(),
                MeetingOptions.Companion.getDefault(),
                App.getInstance().profile.getExtension(), false);

        // postValue is needed because this runs off the main thread.
        meetingConfigData.postValue(config);
    }

    /**
     * Both ids are needed for the lookup. If either is null, the pinned message is cleared at once
     * on the calling thread.
     */
    private void loadFileAsync(final String sessionUid, final String fileUuid) {
        if (sessionUid != null && fileUuid != null) {

            App.getInstance().getExecutors().diskIO().execute(new Runnable() {
                public void run() {
                    loadFileInfo(sessionUid, fileUuid);
                }
            });
        } else {
            fileInfo.postValue(null);
        }
    }

    /**
     * Shared path for sendFile, sendMediaFile and sendVoiceFile. It checks the Uri on the calling
     * thread, then stores the message and starts the upload on the disk IO executor.
     */
    private void sendAttachment(Uri attachment, final boolean isAudioVoice, final String caption,
                                final boolean isCompressed, final String compressedPath) {

        // Nothing happens when the chat row has not loaded yet.
        if (sessionData.getValue() != null) {

            if (attachment == null) {
                Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
            } else {

                // A Uri whose file details cannot be read is rejected with the same toast as a
                // null Uri.
                final LocalFileInfo info = FileInfoResolver.resolve(getApplication(), attachment);
                if (info == null) {
                    Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the media path (isAudioVoice true, used by sendMediaFile) marks previewable
                // images and videos for compression.
                if (isAudioVoice && "image".equals(info.getKind()) && info.isPreviewable()) {
                    info.setCompressMedia(true);
                }
                if (isAudioVoice && "video".equals(info.getKind()) && info.isPreviewable()) {
                    info.setCompressMedia(true);
                }
                try {
                    // The stream is opened and closed at once only to check that the file can be
                    // read before any message is written.
                    InputStream stream = getApplication().getContentResolver().openInputStream(attachment);
                    stream.close();
                    App.getInstance().getExecutors().diskIO().execute(new Runnable() {
                        public void run() {
                            ChatDisplay chat = sessionData.getValue();
                            if (chat != null && chat.chat != null) {
                                // The message is stored with status "scheduled" and type "voice"
                                // for compressed voice files, otherwise "file".
                                ChatMessage message = new ChatMessage(
                                        UUID.randomUUID().toString().toLowerCase(),
                                        chat.chat.id,
                                        chat.chat.sessionId,
                                        null,
                                        true,
                                        "scheduled",
                                        AppUtils.nowNanos(),
                                        App.getInstance().profile.getUserId(),
                                        isCompressed ? "voice" : "file",
                                        null,
                                        caption);

                                // Keeps the new message after the chat's last one when the clock
                                // is behind. For example, last 1000 and now 900 gives 1001.
                                if (chat.chat.lastMsgId != null) {
                                    ChatMessage last = App.roomDb.getPwEventDao().getByUid(chat.chat.lastMsgId);

                                    if (last != null && last.sentTimestamp > message.sentTimestamp) {
                                        message.sentTimestamp = last.sentTimestamp + 1L;
                                    }
                                }

                                message.localFileInfo = info;
                                // The file details are also stored as JSON so they survive in the
                                // database row.
                                message.messageInfo = App.getInstance().gson.toJson(info);

                                if (isCompressed && compressedPath != null) {
                                    message.localFilePath = compressedPath;
                                }

                                // The insert returns -1 as the row id on failure; only a stored
                                // message is handed to the upload manager, though saveForChat runs
                                // either way.
                                long messageRow = App.getInstance().roomDb.getPwEventDao().insert(message);
                                App.getInstance().roomDb.getChatDao().saveForChat(message.toEntity(), chat.chat);

                                if (messageRow != -1L) {
                                    ChatFileWorkerManager.getInstance().upload(message);
                                }
                            }
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(getApplication(), getApplication().getString(R.string.failed_to_open_file), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the disk IO executor. If the chat's last message is "seen" but its last-message
     * record shows another status, that record is set to "seen".
     */
    private void markSeenStatus(final ChatDisplay chat) {
        App.getInstance().getExecutors().diskIO().execute(new Runnable() {
            public void run() {
                if (chat != null && chat.chat != null && chat.chat.lastMsgId != null) {
                    ChatLastMessage lastMessage = App.roomDb.getFileDao().getLastMessageBySession(chat.chat.sessionId);
                    ChatMessage msg = App.roomDb.getPwEventDao().getByUid(chat.chat.lastMsgId);

                    if (msg != null && lastMessage != null
                            && !Objects.equals(lastMessage.status, msg.status)
                            && msg.status.equals("seen")) {
                        App.roomDb.getFileDao().updateStatusByIds(new long[]{lastMessage.messageId}, "seen");
                    }
                }
            }
        });
    }

    /**
     * The factory ignores modelClass and always builds a ChatViewModel from the captured
     * arguments.
     */
    public static ViewModelProvider.Factory createFactory(final Application application, final long sessionId,
                                                          final int countInitial, final Profile profile,
                                                          final ChatActivityContainer deps) {
        return new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass)
            { return (T) new ChatViewModel(application, sessionId, countInitial, profile, deps); }
        };
    }

    public File getMediaFile() { return callManager.getLastRecordedFile(); }

    /**
     * Free places out of 10 attachments, never negative. For example, 7 attachments leave 3, 12
     * leave 0, and a null list gives 0.
     */
    public int getRemainingSlots() {
        List<LocalFileInfo> attachmentList = this.attachments.getValue();
        if (attachmentList != null) return Math.max(10 - attachmentList.size(), 0);
        return 0;
    }

    public LiveData<List<LocalFileInfo>> getAttachments() { return this.attachments; }

    public boolean isAttachmentsEmpty()
    {
        List<LocalFileInfo> attachmentList = this.attachments.getValue();
        return attachmentList == null || attachmentList.isEmpty();
    }

    public boolean isCallActive()
    { return this.callManager.isRecording(); }

    public void loadImage(ChatMessage message, ImageView imageView)
    { this.imageLoader.bind(message, imageView); }

    public void refreshPendingCount()
    { this.pendingMessages = App.getInstance().roomDb.getPwEventDao().countUnread(this.sessionId); }

    /**
     * Returns false when the file is not in the list; on success the same list object is posted
     * again.
     */
    public boolean removeAttachment(LocalFileInfo file) {
        List<LocalFileInfo> attachmentList = this.attachments.getValue();
        if (attachmentList != null && attachmentList.contains(file)) {
            attachmentList.remove(file);
            this.attachments.postValue(attachmentList);
            return true;
        } else return false;
    }

    /**
     * Runs on the calling thread, including the database inserts. It does nothing when chat is
     * disabled or when the TEXT_MESSAGE bit is missing from ownerId's value.
     */
    public void sendTextMessage(String text, Context context) {
        ChatDisplay chat = this.sessionLive.getValue();
        if (App.getInstance().profile.callSettings.chatDisabledFlow().getValue()) {
            return;
        }
        if (!MessageTypeKt.isInMask(MessageType.TEXT_MESSAGE, ownerId.getValue().longValue())) {
            return;
        }

        if (chat != null && chat.chat != null) {
            // Without a server session id the message is not stored. The toast depends on whether
            // the not-connected state exists and is inactive.
            if (chat.chat.sessionId == null) {
                if (App.getInstance().chatServerNotConnectedState != null
                        && !App.getInstance().chatServerNotConnectedState.isActive()) {
                    Toast.makeText(context, R.string.chat_session_not_yet_created, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
                }
            } else {
                String newUid = UUID.randomUUID().toString().toLowerCase();
                // The body is the meeting_join_with_link string resource formatted with the text;
                // the message is saved to the database and the chat before the send event is
                // posted.
                ChatMessage message = this.buildMessage(chat, context.getString(R.string.meeting_join_with_link, text), newUid, null, false);
                App.getInstance().roomDb.getPwEventDao().insert(message);
                App.getInstance().roomDb.getChatDao().saveForChat(message.toEntity(), chat.chat);
                PwEvents.SendMessage messageSent = message.toSendMessage();
                EventBus.getDefault().post(messageSent);
            }
        }
    }

    /**
     * Runs on the disk IO executor and reads sessionData, so it needs the chat row to have loaded
     * first.
     */
    public void sendSeen() {
        App.getInstance().getExecutors().diskIO().execute(new Runnable() {
            public void run() {
                ChatDisplay chat = sessionData.getValue();
                if (chat != null && chat.chat != null) {
                    ChatMessage message = messageRepository.getLastInChat(chat.chat.id);
                    if (message != null) {
                        // Nothing to report when already seen and not unread
                        if (message.status.equals("seen")
                                && chat.chat.unreadCount <= 0 && !chat.chat.markedUnread) {
                            return;
                        }
                        // The markedUnread flag goes with the event.
                        PwEvents.SendSeen seen = new PwEvents.SendSeen(message.sessionId, message.uid,
                                message.sentTimestamp, chat.chat.markedUnread);
                        EventBus.getDefault().post(seen);
                    } else {
                        // A chat with no messages has nothing to mark, so only its marked-unread
                        // flag is cleared.
                        chatRepository.setMarkedUnread(chat.chat.sessionId, false);
                    }
                }
            }
        });
    }

    public void startMeeting() {
        Logger.log(TAG, "startMeetingFromChat");
        meetingStarter.meetingStarted(true);
        // A new single-thread executor is made for each call; the result arrives later through
        // meetingConfig.
        Executors.newSingleThreadExecutor().execute(() -> loadMeetingConfig());
    }

    /**
     * Any exception from the recorder is caught and reported as a false return.
     */
    public boolean startRecording(Context context) {
        try {
            callManager.startRecording(context, UUID.randomUUID().toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stopRecording() { callManager.stopRecording(); }

    public void sendVoiceFile(Uri file, String mimeType, String pathCompressed)
    { sendAttachment(file, false, mimeType, true, pathCompressed); }

    public void sendMediaFile(Uri file, String mimeType)
    { sendAttachment(file, true, mimeType, false, null); }

    public void sendFile(Uri file, String mimeType)
    { sendAttachment(file, false, mimeType, false, null); }

    /**
     * Does nothing if the list is null; no 10-item limit is enforced here, so callers can use
     * getRemainingSlots.
     */
    public void addAttachments(List<LocalFileInfo> newAttachments) {
        List<LocalFileInfo> attachmentList = this.attachments.getValue();
        if (attachmentList != null) {
            attachmentList.addAll(newAttachments);
            this.attachments.postValue(attachmentList);
        }
    }

    public void openCamera(Context context)
    { callManager.calculateLastRecordedMessageAmplitudes(context); }

    public void setSearchQuery(String query)
    { this.searchQuery.postValue(query); }

    public void clearAttachments()
    { this.attachments.postValue(new ArrayList()); }

    /**
     * Clears the recorder's last voice message with the given flag and resets upload progress.
     */
    public void setRecording(boolean recording) {
        callManager.clearLastRecordedVoiceMessage(recording);
        uploadProgress = 0.0f;
    }

    public ChatMessage buildMessage(ChatDisplay chat, String text, String messageUid,
                                    String messageReply, boolean mention) {
        ChatMessage message = new ChatMessage();
        message.chatId = chat.chat.id;
        message.uid = messageUid;
        message.sessionId = chat.chat.sessionId;
        message.body = text;
        message.isOutgoing = true;
        // Status depends on network availability at build time: "sending" when online, otherwise
        // "scheduled".
        message.status = App.getInstance().isNetworkAvailable() ? "sending" : "scheduled";
        message.sentTimestamp = AppUtils.nowNanos();

        // Same ordering rule as in sendAttachment: the timestamp never falls behind the chat's
        // last message.
        if (chat.chat.lastMsgId != null) {
            ChatMessage last = App.roomDb.getPwEventDao().getByUid(chat.chat.lastMsgId);

            if (last != null && last.sentTimestamp > message.sentTimestamp) {
                message.sentTimestamp = last.sentTimestamp + 1L;
            }
        }

        message.from = App.getInstance().profile.getUserId();
        message.type = mention ? "mention" : "text";
        // isDirty is set to the opposite of the sync manager's fetching flag at build time.
        message.isDirty = !ChatSyncManager.getInstance().getFetching();
        message.replyMessageId = messageReply;
        return message;
    }

    /**
     * Moves fetchMessagesRange's database reads onto the disk IO executor.
     */
    public void requestMessagesRange(final long since, final String type, final String sinceMessage) {
        App.getInstance().getExecutors().diskIO().execute(new Runnable() {
            public void run() { fetchMessagesRange(sinceMessage, since, type); }
        });
    }
}
