/*
 * Hosts one chat conversation, chosen by the long "CHATID" intent extra, and bridges its screen to
 * the app's chat service. onCreate builds a ChatViewModel whose sessionData emissions fill
 * chatInfo; the first loaded chat adds a ChatFragment, clears its notifications and sets the
 * presence subtitle. The picker methods start activities under request codes, and onActivityResult
 * turns their results into attachments on the view model or into EventBus events that create
 * groups or add members. Between onStart and onStop the activity is registered with EventBus and
 * the settings observable; its priority-1 handlers cancel notify events that belong to the open
 * chat.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.LocusId;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.chat.actions2.CreateSharedGroupAction;
import app.chat.Chat;
import app.chat.ChatDisplay;
import app.chat.ChatParticipantInfo;
import app.chat.Extension;
import app.chatinfo.EditTextDialogFragment;
import app.drawer.DrawerActivity;
import app.mediapicker.MediaItem;
import app.notification.NotificationHelper;
import app.util.FileInfoResolver;
import app.util.Logger;
import app.util.PermissionUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.camera.ChatCameraActivity;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.snetconnect.mobile6.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

public class ChatActivity extends DrawerActivity implements EditTextDialogFragment.Callback {

    /**
     * Tag for the debug lines logged by the presence event handlers.
     */
    private static final String logTag = ChatActivity.class.getSimpleName();

    /**
     * Activity-result codes; the camera and gallery codes share one branch in onActivityResult.
     */
    private static final int REQUEST_CONTACTS = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_FILE = 3;
    private static final int REQUEST_CAMERA = 4;
    /**
     * Permission-request codes: onRequestPermissionsResult maps each one back to the picker that
     * asked for storage access and reopens it once access is granted.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_FILE = 105;
    private static final int REQUEST_READ_EXTERNAL_STORAGE_GALLERY = 106;
    /**
     * Used only in the limit toast text; the real count of free attachment slots comes from
     * chatViewModel.getRemainingSlots().
     */
    private static final int MAX_FILES = 10;

    private Toolbar toolbar;
    /**
     * Null until sessionData first emits a chat; most handlers check it before use, and it is
     * replaced on every later emission.
     */
    private ChatDisplay chatInfo;
    /**
     * Latest list from participantList; startOrJoinConference compares its size with the chat's
     * participantCount.
     */
    private List<ChatParticipantInfo> participants;
    private FrameLayout fragmentContainer;
    /**
     * Last subtitle shown, kept so onCreateOptionsMenu can put it back. It is never reset to null,
     * so a status stays shown when presence later disappears and the extension is not archived.
     */
    private String presenceSubtitle = null;

    /**
     * Read from the intent in onCreate; -1 means no extra, and any value <= 0 makes onCreate
     * finish.
     */
    long chatId = -1;

    private ChatViewModel chatViewModel;

    private void showToast(String message) {
        Toast.makeText(ChatActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called on a background executor from the kicked-participant handler, so the database lookup
     * runs off the main thread and only the toast is sent back to it. When no extension row
     * matches, the raw participant number is shown in place of a name.
     */
    private void showParticipantKickedToast(PwEvents.ChatParticipantKicked event) {

        Extension kicked = App.getInstance().roomDb.getExtensionsDao().getByExtension(
                event.getParticipantNumber());
        String message = getString(
                R.string.event_participant_kicked_text,
                kicked != null ? kicked.getName() : event.getParticipantNumber());

        runOnUiThread(() -> showToast(message));
    }

    /**
     * Reuses the chat row whose remote equals the extension, or inserts a new row of type "chat"
     * and uses the returned value as its id. Only a positive id opens the activity, so a lookup or
     * insert that yields <= 0 opens nothing. The Chat built first only supplies the remote key for
     * the lookup.
     */
    public static void startChatByName(Context context, String extension) {
        Chat chat = new Chat();
        chat.type = "chat";
        chat.remote = extension;

        long chatId = -1;

        chat = App.getInstance().roomDb.getChatDao().getChatByRemote(chat.remote);
        if (chat == null) {
            chat = new Chat();
            chat.type = "chat";
            chat.remote = extension;
            chatId = App.getInstance().roomDb.getChatDao().insertChat(chat);
        } else {
            chatId = chat.id;
        }

        if (chatId > 0) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("CHATID", chatId);
            context.startActivity(intent);
        }
    }

    public static void startChat(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("CHATID", chatId);
        context.startActivity(intent);
    }

    /**
     * The CREATEGROUPICON flag makes onCreate queue a group icon refresh for this chat.
     */
    public static void startChatCreatingGroupIcon(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("CHATID", chatId);
        intent.putExtra("CREATEGROUPICON", true);
        context.startActivity(intent);
    }

    /**
     * OK sends the system request with the same code, so the answer arrives in
     * onRequestPermissionsResult; Cancel only dismisses the dialog and requests nothing.
     */
    private void showPermissionRationale
            (String message,
             final String[] permissions,
             final int requestCode) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(message)
                .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(
                                        ChatActivity.this,
                                        permissions,
                                        requestCode);
                            }
                        })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Returns extension numbers only for chats that already have a session, read by this.chatId;
     * entries with no contact or no extension are skipped. With no session the list is empty.
     */
    private ArrayList<String> getParticipantIds()
    {
        ArrayList<String> participantIds = new ArrayList<>();
        if (chatInfo.chat.sessionId != null)
        {
            List<ChatParticipantInfo> list;
            list = App.getInstance()
                .roomDb.getVoicemailDao().getParticipants(this.chatId);
            for (ChatParticipantInfo p : list) {
                if (p != null && p.contact != null && p.contact.getExtension() != null) {
                    participantIds.add(p.contact.getExtension());
                }
            }
        }
        return participantIds;
    }

    /**
     * NEW_TASK lets a non-activity context start the screen; CLEAR_TOP clears activities stacked
     * above an existing chat screen in that task.
     */
    public static Intent createChatIntent(Context context, long chatId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("CHATID", chatId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The fragment is added, not replaced, so this must run once per activity; onCreate guarantees
     * that by calling it only for the first loaded chat and only when there is no saved state.
     * commitAllowingStateLoss keeps the commit from throwing if state was already saved.
     */
    private void showDraftFragment(String draftMessage, String draftMessageType) {
        Bundle bundle = new Bundle();
        bundle.putLong("CHATID", chatInfo.chat.id);
        bundle.putString("CHAT_DRAFT_MESSAGE", draftMessage);
        bundle.putString("CHAT_DRAFT_MESSAGE_TYPE", draftMessageType);

        Fragment chatFragment = new ChatFragment();
        chatFragment.setArguments(bundle);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, chatFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Group chats go to the conference flow. Other chats place a call to the loaded chat's
     * extension unless it is archived, labelled with the clicked chat's display name.
     */
    public void handleChatHeaderClick(final ChatDisplay chat) {
        if (chat == null || chat.chat == null) return;

        if ("group_chat".equals(chat.chat.type)) {
            startOrJoinConference(chat);
            return;
        }

        if (this.chatInfo != null &&
                this.chatInfo.extension != null &&
                !this.chatInfo.extension.isArchived()) {
            String label = chat.getDisplayName();
            startActivity(OngoingCallActivity.createChatCallIntent(
                    App.getInstance(),
                    this.chatInfo.extension.getExtension(),
                    label,
                    false));
        }
    }

    /**
     * Groups with more than 20 participants get no dialog at all. An active group gets a confirm
     * dialog; an inactive one gets an error dialog saying the user is not a participant.
     */
    private void startOrJoinConference(final ChatDisplay chat) {
        if (chat.chat.participantCount > 20) return;

        AlertDialog.Builder ad =
                new AlertDialog.Builder(ChatActivity.this, R.style.AlertDialog)
                        .setIcon(R.drawable.sht_ic_conf)
                        .setCancelable(true);

        if (chat.chat.groupActive) {
            ad.setTitle(getString(R.string.confirm))
                    .setMessage(getString(R.string.confirm_start_chat_conf))
                    .setPositiveButton(getString(R.string.start_conference_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The participant list has not been emitted yet, so the tap does
                            // nothing.
                            if (participants == null) return;
                            // Starts only when the loaded list is complete. For example, with
                            // participantCount 3 and two loaded entries, this tap only asks
                            // pwService to fetch the participants and no conference starts.
                            if (participants.size() == chat.chat.participantCount) {

                                ArrayList<String> confParticipants = new ArrayList<>();
                                for (ChatParticipantInfo p : participants) {
                                    // Archived contacts and the current user are left out, so only
                                    // other live members are called.
                                    if (p.contact != null && !p.contact.isArchived()
                                            && !App.getInstance().profile.getUserId()
                                            .equals(p.contact.getUserId())) {
                                        confParticipants.add(p.contact.getExtension());
                                    }
                                }
                                // Nothing starts when only the user or archived members remain.
                                if (confParticipants.size() < 1) return;

                                PwEvents.StartConference res = new PwEvents.StartConference();
                                res.setParticipantNumbers(confParticipants);
                                res.setVideo(true);
                                res.setRecorded(true);
                                EventBus.getDefault().post(res);
                            } else if (App.getInstance().pwService != null) {
                                App.getInstance()
                                        .pwService
                                        .fetchConferenceParticipants(
                                                chat.chat.id, chat.chat.sessionId);
                            }
                        }
                    }).setNegativeButton(getString(R.string.cancel), null).show();
        } else {
            ad.setTitle(getString(R.string.error))
                    .setMessage(R.string.conference_error_not_participant)
                    .setPositiveButton(getString(R.string.ok), null).show();
        }
    }

    /**
     * The camera result comes back under REQUEST_CAMERA and is read like a gallery result, from
     * EXTRA_MEDIA_FILES.
     */
    public void openCamera() {
        Intent intent = ChatCameraActivity.Companion.createIntent(this);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Without storage access this only requests it and returns; a grant reopens this method from
     * onRequestPermissionsResult.
     */
    public void openFilePicker() {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    REQUEST_READ_EXTERNAL_STORAGE_FILE,
                    getString(R.string.rationale_external_storage_,
                            getString(com.masoudss.lib.R.string.app_name)));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Select Files"), REQUEST_FILE);

        // The chooser is launched even when no slots remain; the toast only warns that the limit
        // is reached.
        if (chatViewModel.getRemainingSlots() == 0) {
            Toast.makeText(this, getString(R.string.max_limit_reached, MAX_FILES), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same permission path as openFilePicker, under its own code so a grant reopens this picker.
     */
    public void openMediaPicker() {
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    REQUEST_READ_EXTERNAL_STORAGE_GALLERY,
                    getString(R.string.rationale_external_storage_,
                            getString(com.masoudss.lib.R.string.app_name)));
            return;
        }

        Intent intent = new Intent(this, MediaPickerActivity.class);
        if (chatInfo != null) {
            intent.putExtra("EXTRA_CHAT_NAME", chatInfo.getDisplayName());
        }
        // The picker gets the number of free slots, so the count it may return stays within the
        // attachment limit.
        intent.putExtra("EXTRA_FREE_SPACE_COUNT", chatViewModel.getRemainingSlots());
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * shouldShowRequestPermissionRationale is true only after a prior denial, so a first request,
     * or one denied with "don't ask again", goes straight to the system. A null rationale also
     * skips the dialog.
     */
    public void requestPermission(String permission, final int code, String rationale) {
        boolean shouldRequest = ActivityCompat
                .shouldShowRequestPermissionRationale(this, permission);

        final String[] permissions = new String[]{ permission };

        if (rationale == null || !shouldRequest) {
            /* No rationale to show, request the permission directly.
             */
            ActivityCompat.requestPermissions(this, permissions, code);

        } else {
        /* Show rationale then request permission.
         */
            showPermissionRationale(rationale, permissions, code);
        }
    }

    /**
     * Applies only to loaded one-to-one chats with an extension. Presence is looked up by
     * extension number; with none, an archived extension shows the "user does not exist" text, and
     * otherwise the previous subtitle stays.
     */
    public void updatePresenceSubtitle() {
        if (this.chatInfo == null ||
                this.chatInfo.chat == null ||
                this.chatInfo.extension == null)
            return;
        if (!this.chatInfo.chat.type.equals("chat"))
            return;
        ExtensionPresence presence =
                App.getInstance().presenceByNumber.get(this.chatInfo.extension.getExtension());
        if (presence != null) {
            this.presenceSubtitle = presence.getStatusText();
        } else if (this.chatInfo.extension.isArchived()) {
            this.presenceSubtitle = getString(R.string.user_does_not_exist);
        }
        if (this.presenceSubtitle != null) {
            this.toolbar.setSubtitle(this.presenceSubtitle);
        }
    }

    public void setToolbarTitle(String title) {
        if (this.toolbar != null)
            this.toolbar.setTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.chatInfo == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CONTACTS && data != null) {
            List<Extension> extensions = data.getParcelableArrayListExtra("EXTRA_SELECTED_EXTENSIONS");

            // Group changes need a live chat connection; otherwise the user is told and the picked
            // contacts are dropped.
            if (App.getInstance().pwService == null || !App.getInstance().settingsManagerQ.isConnected()) {
                Toast.makeText(this, R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
                return;
            }

            // Turning a one-to-one chat into a group: members are the current peer, unless
            // archived, plus each picked contact, all by user id.
            if (this.chatInfo != null && this.chatInfo.chat != null
                    && this.chatInfo.chat.type.equals("chat") && extensions != null) {
                // start group chat
                final List<String> participants = new ArrayList<>();
                if (this.chatInfo.extension != null && !this.chatInfo.extension.isArchived()) {
                    participants.add(this.chatInfo.extension.getUserId());
                }
                for (Extension e : extensions)
                    participants.add(e.getUserId());

                final Boolean shareFullHistory = data.getBooleanExtra("EXTRA_GROUP_CHAT_ALLOW_FULL_HISTORY", false);

                final String groupName
                        = data.getStringExtra("EXTRA_GROUP_CHAT_NAME");

                // Sharing full history goes through CreateSharedGroupAction; otherwise a plain
                // StartGroupSession event with the same members and name is posted.
                if (shareFullHistory)
                {
                    CreateSharedGroupAction cs =
                            new CreateSharedGroupAction(groupName, participants);
                    cs.post();
                }
                else
                {
                    PwEvents.StartGroupSession r = new PwEvents.StartGroupSession(participants, groupName);
                    EventBus.getDefault().post(r);
                }
            } else if (this.chatInfo != null && this.chatInfo.chat != null &&
                    this.chatInfo.chat.type.equals("group_chat") && extensions != null) {
                List<String> extNumbers = new ArrayList<>();
                for (Extension e : extensions)
                    extNumbers.add(e.getUserId());
                PwEvents.AddParticipants res = new PwEvents.AddParticipants();
                res.setSessionId(this.chatInfo.chat.sessionId);
                res.setParticipantNumbers(extNumbers);
                EventBus.getDefault().post(res);
            }
        } else if (requestCode == REQUEST_FILE && data != null) {
            List<LocalFileInfo> files = new ArrayList<>();
            // ClipData holds the items when several files were chosen; a single pick arrives as
            // getData. If both are null, an empty list is passed on.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    files.add(FileInfoResolver.fromUri(this, data.getClipData().getItemAt(i).getUri()));
                }
            } else if (data.getData() != null) {
                files.add(FileInfoResolver.fromUri(this, data.getData()));
            }
            chatViewModel.addAttachments(files);
        } else if (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA) {

            List<MediaItem> mediaItems = data.getParcelableArrayListExtra("EXTRA_MEDIA_FILES");

            List<LocalFileInfo> files = new ArrayList<>();

            for (MediaItem mediaItem : mediaItems) {
                LocalFileInfo fileInfo = FileInfoResolver.fromUri(this, mediaItem.getUri());
                // Forced compression always wins; optional compression asks the item against the
                // profile's max file size, and a null answer counts as no compression. Items that
                // are neither keep the default compressMedia value.
                if (mediaItem.isCompressForced()) {
                    fileInfo.compressMedia = true;
                } else if (mediaItem.isCompressOptional()) {
                    Boolean compress = mediaItem.shouldCompress(App.getInstance().profile.getFssMaxFilesize());
                    fileInfo.compressMedia = compress != null ? compress : false;
                }
                files.add(fileInfo);
            }

            chatViewModel.addAttachments(files);
        }
    }

    /**
     * Fragments implementing this receive every permission result this activity gets, before the
     * activity handles its own storage codes.
     */
    public interface PermissionResultListener {
        void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    public void onBackPressed() {
        if (this.getSupportFragmentManager().findFragmentByTag("info") != null) {
            this.getSupportFragmentManager().popBackStackImmediate();
            return;
        }
        if (isTaskRoot())
        {
            startActivity(MainActivity.createLaunchIntent(this));
        }

        if (!isFinishing()) {
            this.finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        if (App.getInstance().profile.isLoggedOut()) {
            finish();
        }

        fragmentContainer = findViewById(R.id.fragment_container);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        drawerFrame = findViewById(R.id.activity_modules_main_drawer);
        drawerList = findViewById(R.id.activity_modules_drawer_menu);
        drawerLayout = findViewById(R.id.activity_chat_drawer_layout);
        // The drawer stays locked closed on this screen, so it cannot be swiped open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setNotificationArea(findViewById(R.id.notif_wrapper));

        toolbar = findViewById(R.id.activity_module_toolbar);
        toolbar.setTitle(R.string.chat);
        toolbar.setSubtitle(null);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        Intent intent = getIntent();
        chatId = intent.getLongExtra("CHATID", -1);
        if (chatId <= 0) {
            finish();
        }

        Boolean createGroupIcon = intent.getBooleanExtra("CREATEGROUPICON", false);
        if (createGroupIcon) {
            GroupChatIconUtils.INSTANCE.enqueueIconRefresh(
                    App.getInstance().getApplicationContext(),
                    chatId,
                    App.getInstance().roomDb.getPresenceDao(),
                    App.getInstance().profile,
                    false);
        }

        // Must run before the view model is built, because the factory takes this container;
        // onDestroy removes it only when not changing configuration, so a recreated activity finds
        // the same container as the retained view model.
        App.getInstance().pjsipManager.ensureChatActivityContainer(this);

        chatViewModel = new ViewModelProvider(
                this,
                ChatViewModel.createFactory(
                        getApplication(),
                        chatId,
                        0,
                        App.getInstance().profile,
                        App.getInstance().pjsipManager.getChatActivityContainer(this))
        ).get(ChatViewModel.class);
        // The first branch repeats for every emission of a one-to-one chat with a remote and no
        // session yet, asking the service to start one each time.
        chatViewModel.sessionData.observe(this, new Observer<ChatDisplay>() {
            @Override
            public void onChanged(ChatDisplay activeChatData) {
                if (activeChatData != null && activeChatData.chat != null &&
                        activeChatData.chat.type.equals("chat") && activeChatData.chat.sessionId == null &&
                        activeChatData.chat.remote != null)
                    startSession(activeChatData.chat.remote);
                // Runs once, for the first emission that holds a chat: stores it, asks group chats
                // for their participants, and sets up the screen.
                if ((chatInfo == null || chatInfo.chat == null) && activeChatData != null && activeChatData.chat != null) {
                    chatInfo = activeChatData;
                    if (chatInfo.chat.type.equals("group_chat") && App.getInstance().pwService != null)
                        EventBus.getDefault().post(
                                new PwEvents.FetchParticipants(chatInfo.chat.id, chatInfo.chat.sessionId));
                    // After recreation the FragmentManager restores the ChatFragment itself, so
                    // adding it again would duplicate it; this return also skips the notification
                    // clear and subtitle update.
                    if (savedInstanceState != null) return;
                    if (fragmentContainer != null) {
                        showDraftFragment(chatInfo.chat.draftText, chatInfo.chat.lastError);
                    }
                    NotificationHelper.getInstance(
                            getApplicationContext())
                            .cancelChatNotificationsAsync(chatInfo.chat.sessionId, chatInfo.chat.id);
                    updatePresenceSubtitle();
                }
                // Later emissions, null included, replace the stored chat.
                chatInfo = activeChatData;
            }
        });

        chatViewModel.participantList.observe(this, new Observer<List<ChatParticipantInfo>>() {
            @Override
            public void onChanged(List<ChatParticipantInfo> list) {
                participants = list;
            }
        });

        // On Android 11 and later the LocusId, built from the chat id, ties this screen to that
        // conversation for the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setLocusContext(new LocusId(String.valueOf(chatId)), null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.presenceSubtitle != null)
            this.toolbar.setSubtitle(this.presenceSubtitle);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations())
            App.getInstance().pjsipManager.removeChatActivityContainer(this);

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated event) {
        Logger.debug(logTag, "[onEvent ExtensionPresenceUpdated]");
        if (this.chatInfo == null || this.chatInfo.extension == null)
            return;
        if (!Objects.equals(this.chatInfo.extension.getExtension(), event.getExtensionNumber()))
            return;

        updatePresenceSubtitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            if (this.getSupportFragmentManager().findFragmentByTag("info") != null) {
                this.getSupportFragmentManager().popBackStackImmediate();
                this.invalidateOptionsMenu();
            } else {
                if (isTaskRoot())
                {
                    startActivity(MainActivity.createLaunchIntent(this));
                }

                if (!isFinishing()) {
                    this.finish();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PermissionResultListener) {
                    ((PermissionResultListener) fragment).handlePermissionResult(requestCode, permissions, grantResults);
                }
            }
        }

        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_GALLERY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openMediaPicker();
                }
                break;
            case REQUEST_READ_EXTERNAL_STORAGE_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Presence may have changed while the screen was hidden.
        updatePresenceSubtitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getInstance().settingsManagerQ.addObserver(this);
        if (this.chatInfo != null && this.chatInfo.chat != null
                && this.chatInfo.chat.sessionId != null)
            NotificationHelper.getInstance(this).cancelChatNotificationsAsync(
                    this.chatInfo.chat.sessionId,
                    this.chatInfo.chat.id);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        App.getInstance().settingsManagerQ.deleteObserver(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void submit(String text) {
        if (!text.isEmpty() && this.chatInfo != null && this.chatInfo.chat != null && this.chatInfo.chat.sessionId != null)
        {
            EventBus.getDefault().post(
                    new PwEvents.RenameGroupSession(text, this.chatInfo.chat.sessionId));
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        if (App.getInstance().pwService != null && App.getInstance().settingsManagerQ.isConnected()) {
            if (this.chatInfo != null && this.chatInfo.chat != null &&
                    this.chatInfo.chat.sessionId == null)
                this.startSession(this.chatInfo.chat.remote);
        }
    }

    /**
     * The remote number is placed in the event's sessionId field.
     */
    public void startSession(String number) {
        PwEvents.StartSession si = new PwEvents.StartSession();
        si.setSessionId(number);
        EventBus.getDefault().post(si);
    }

    /**
     * Requires the service and a ready settings manager, and a loaded chat; a chat id of -1 or an
     * inactive group also opens nothing. Groups preselect their current members' extensions,
     * one-to-one chats the peer's extension.
     */
    public void openContactPicker() {
        if (App.getInstance().pwService == null ||
                !App.getInstance().settingsManagerQ.isReady()) {
            Toast.makeText(this, R.string.not_connected_to_chat_server, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<String> participantIds = new ArrayList<>();
        if (this.chatInfo != null && this.chatInfo.chat != null) {
            if (this.chatInfo.chat.id == -1)
                return;
            if (this.chatInfo.chat.type.equals("group_chat"))
            {
                if (!this.chatInfo.chat.groupActive)
                    return;
                participantIds = getParticipantIds();
            }
            else if (this.chatInfo.chat.type.equals("chat"))
            {
                if (this.chatInfo.extension != null) {
                    participantIds.add(this.chatInfo.extension.getExtension());
                }
            }

            PickContactsActivity.ChatLaunchScreen launchScreen;
            if (this.chatInfo.chat.type.equals("group_chat"))
                launchScreen = PickContactsActivity.ChatLaunchScreen.GROUP_CHAT;
            else
                launchScreen = PickContactsActivity.ChatLaunchScreen.SINGLE_CHAT;

            Intent intent = PickContactsActivity.newChatIntent(
                    this,
                    participantIds,
                    true,
                    true,
                    launchScreen);

            startActivityForResult(intent, REQUEST_CONTACTS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
        Logger.debug(logTag, "[onEvent ExtensionsPresenceRefreshed]");
        updatePresenceSubtitle();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyExtensionPresenceUpdated event) {
        Logger.debug(logTag, "[onEvent MyExtensionPresenceUpdated]");
        if (this.chatInfo == null || this.chatInfo.chat == null)
            return;
        if (!Objects.equals(this.chatInfo.chat.remote, App.getInstance().profile.getUserId()))
            return;

        updatePresenceSubtitle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyGroupChatCreated event) {
        finish();
        ChatActivity.startChat(this, event.chatId);
    }

    @Subscribe(priority = 1)
    public void onEvent(PwEvents.NewChatMessageNotify event) {
        if (event.getChat().id == chatInfo.chat.id) {
            EventBus.getDefault().cancelEventDelivery(event);
        }
    }

    @Subscribe(priority = 1)
    public void onEvent(PwEvents.FailedChatMessageNotify event) {
        if (event.getMessage() != null && event.getMessage().chatId == chatInfo.chat.id) {
            EventBus.getDefault().cancelEventDelivery(event);
        }
    }

    @Subscribe(priority = 1)
    public void onEvent(PwEvents.NewGroupChatEventNotify event) {
        if (event.getGroupChat().id == chatInfo.chat.id) {
            EventBus.getDefault().cancelEventDelivery(event);
        }
    }

    @Subscribe(priority = 1)
    public void onEvent(PwEvents.NewGroupChatMessagesNotify event) {
        if (event.getGroupChat().id == chatInfo.chat.id) {
            EventBus.getDefault().cancelEventDelivery(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatSessionsDeleted e) {
        if (this.chatInfo == null || this.chatInfo.chat == null ||
                e.getSessionIds().contains(this.chatInfo.chat.sessionId)) {

            String message = this.getString(R.string.chat_deleted_toast);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatParticipantLeft e) {
        if (this.chatInfo != null && this.chatInfo.chat != null) {
            final boolean sameSession = this.chatInfo.chat.sessionId.equals(e.getSessionId());
            final boolean isSelf = App.getInstance().profile.getUserId().equals(e.getParticipantNumber());
            if (!sameSession || !isSelf)
                return;
        }

        String message = this.getString(R.string.group_left_toast);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatParticipantKicked e) {
        if (this.chatInfo != null && this.chatInfo.chat != null) {

            final boolean sameSession = Objects.equals(this.chatInfo.chat.sessionId, e.getSessionId());
            final String me = App.getInstance().profile.getUserId();
            final boolean isSelf = Objects.equals(me, this.chatInfo.chat.admin);
            if (sameSession && isSelf)
            {
                App.getInstance().getExecutors()
                    .background().execute(() -> showParticipantKickedToast(e));
            }
        }
    }
}
