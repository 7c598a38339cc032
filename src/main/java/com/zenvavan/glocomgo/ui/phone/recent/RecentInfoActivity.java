/*
 * Shows the details of one recent-call entry, chosen by a number passed in the intent.
 * RecentViewModel's LiveData delivers the matching recents. The first item fills the header
 * (avatar, name, number) and drives the call, chat and add-to-contact controls, and all items fill
 * a list that does not scroll. Flags computed in onCreate (isExtension, isActiveConference) decide
 * how later clicks behave: dialing or joining a conference, opening a chat or extension info,
 * emailing, adding a contact, or deleting the history in the background. While the screen is
 * resumed, EventBus presence events update the avatar's presence icon.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.CallbackDialogs;
import app.chat.Chat;
import app.chat.Extension;
import app.chat.Recent;
import app.conference.IndentedDividerDecoration;
import app.contacts3.InsertContactUtil;
import app.contacts3.RecentInfoAdapter;
import app.contacts3.RecentViewModel;
import app.util.AppUtils;
import app.util.Logger;
import app.util.PermissionUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
import com.zenvavan.glocomgo.ui.main.ExtensionInfoActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentInfoActivity extends AppCompatActivity {

    private final static String TAG = "RecentCallActivity";

    private Toolbar toolbar;
    private ContactIconView avatarView;
    private TextView nameText;
    private TextView extensionText;
    private ImageButton chatButton;
    private ImageButton callButton;
    private ImageButton emailButton;
    private RecyclerView recyclerView;

    private RecentViewModel viewModel;
    private RecentInfoAdapter adapter;

    /**
     * First item of the latest LiveData delivery; null until data arrives, which is why the
     * permission callback checks it.
     */
    private Recent recent;
    private String recentNumber;
    /**
     * Null when the intent has no "EXTRA_EMAILS" extra; setupEmailButton then hides the email
     * button.
     */
    private ArrayList<String> emails;
    /**
     * True only when the number is a key of extensionsByNumber. It gates presence updates, avatar
     * clicks and the chat button.
     */
    private boolean isExtension;
    /**
     * When true, the call button joins the conference found by recentNumber instead of dialing the
     * recent's number.
     */
    private boolean isActiveConference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_info);

        final Intent intent = getIntent();
        recentNumber = intent.getStringExtra("EXTRA_RECENT_NUMBER");
        isActiveConference = intent.getBooleanExtra("EXTRA_ACTIVE_CONFERENCE", false);
        emails = intent.getStringArrayListExtra("EXTRA_EMAILS");

        // bindViews must run first because every later setup step dereferences the view fields it
        // assigns.
        bindViews();
        setupRecyclerView();
        setupToolbar();
        setupEmailButton();
        hideChatButtonIfDisabled();

        // Set before setupViewModel, because the observer's callbacks (configureCallButtons,
        // setupAvatar) read this flag.
        isExtension = App.getInstance().extensionsByNumber.containsKey(recentNumber);

        setupViewModel();

        updateCallButtonBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Presence events are received only between onResume and onPause; updates that arrive
        // while paused are not applied.
        registerEventBus();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterEventBus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1324 is the request code passed in onAddContactClick. On a grant, the add-contact
            // flow resumes with the loaded recent. An empty grantResults array, as from an
            // interrupted request, does nothing.
            case 1324: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (recent != null) {
                        startAddContact(recent);
                    }

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_needed), Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 513 is the request code passed in startAddContact; only accepted results are handed to
        // InsertContactUtil together with the view model.
        if (513 == requestCode && resultCode == RESULT_OK) {
            InsertContactUtil.INSTANCE.processAndUpdateReceivedData(getBaseContext(), intent, viewModel);
        }
    }

    /**
     * Update presence indicator for the contact. Checks if the updated extension is same as the current extension
     * in this activity before updating.
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated event) {
        Logger.debug(TAG, "[onEvent ExtensionPresenceUpdated]");
        // Events for other extensions are ignored; a null recentNumber never matches.
        if (recentNumber != null && Objects.equals(recentNumber, event.getExtensionNumber())) {
            updatePresenceIcon(recentNumber);
        }
    }

    /**
     * Update presence indicator for the contacts.
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {
        Logger.debug(TAG, "[onEvent ExtensionsPresenceRefreshed]");
        // A full refresh re-reads this screen's presence without checking which extensions
        // changed.
        updatePresenceIcon(recentNumber);
    }

    public void registerEventBus() {
        // The isRegistered checks make register and unregister safe to call repeatedly, since
        // EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void updatePresenceIcon(String number) {
        // Does nothing for non-extension numbers or when no presence is cached for the number yet.
        if (isExtension) {
            ExtensionPresence presence = App.getInstance().presenceByNumber.get(number);
            if (presence != null && avatarView != null) {
                avatarView.setPresenceIcon(presence.getStatusIcon());
            }
        }
    }

    private void updateAdapter(List<Recent> recents) {
        if (adapter != null) {
            adapter.setItems(recents);
        }
    }

    private void showDeleteDialog() {
        // A null negative listener just dismisses the dialog; only the positive button leads to
        // deleteRecentAndFinish.
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.delete_calls_history)
                .setMessage(R.string.are_you_sure_delete_call_info)
                .setPositiveButton(R.string.delete, (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void deleteRecentAndFinish() {
        if (recentNumber == null) {
            return;
        }

        // Deletion runs on the disk executor and the screen finishes immediately without waiting
        // for it to complete.
        App.getInstance().getExecutors().diskIO()
                .execute(this::deleteRecentInBackground);

        finish();
    }

    private void tintOverflowIcon() {
        // Context.getColor(int) exists from API 23, so on older devices the overflow icon keeps
        // its default color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Context context = getBaseContext();
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null && context != null) {
            overflowIcon.setColorFilter(context.getColor(R.color.accentColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void bindViews() {
        avatarView = findViewById(R.id.contacticonview_activity_recent_info);
        nameText = findViewById(R.id.textview_activity_recent_info_name);
        extensionText = findViewById(R.id.textview_activity_recent_info_extension);
        chatButton = findViewById(R.id.imagebutton_activity_recent_info_chat);
        callButton = findViewById(R.id.imagebutton_activity_recent_info_call);
        emailButton = findViewById(R.id.imagebutton_activity_send_email);
        recyclerView = findViewById(R.id.recyclerview_activity_recent_info);
        toolbar = findViewById(R.id.activity_module_toolbar);
    }

    private void setupRecyclerView() {
        adapter = new RecentInfoAdapter();
        recyclerView.setAdapter(adapter);

        Context context = getBaseContext();
        if (null != context) {
            // Vertical scrolling is switched off so the list never scrolls on its own. When the
            // base context is null, no layout manager or divider is attached.
            LinearLayoutManager llm = new LinearLayoutManager(context) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            recyclerView.setLayoutManager(llm);
            recyclerView.addItemDecoration(new IndentedDividerDecoration(context));
        }
    }

    /**
     * A tap starts a call or conference join; a long press opens the callback dialog and consumes
     * the event, so the tap does not also fire.
     */
    private void bindCallButton(Recent recent) {
        callButton.setOnClickListener((v) -> onCallClick(recent, v));
        callButton.setOnLongClickListener((v) -> showDialogOnLongClick(recent, v));
    }

    private void setupEmailButton() {
        if (emails == null || emails.isEmpty()) {
            emailButton.setVisibility(View.GONE);
        } else {
            emailButton.setVisibility(View.VISIBLE);
            emailButton.setOnClickListener((v) -> onEmailClick(v));
        }
    }

    private void setupToolbar() {
        // The menu is inflated straight into the toolbar's own menu, not the action bar, so its
        // items are looked up and wired here rather than in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_recent_info, toolbar.getMenu());
        toolbar.setTitle(R.string.info);
        toolbar.setSubtitle(null);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);

        tintOverflowIcon();

        MenuItem deleteMenuItem = toolbar.getMenu().findItem(R.id.menu_item_recent_info_delete);
        if (deleteMenuItem != null) {
            deleteMenuItem.setOnMenuItemClickListener(this::onDeleteMenuClick);
            // The delete item stays in the menu but is hidden while the server keeps the call
            // history.
            if (App.getInstance().profile.isCallHistoryEnabled()) {
                deleteMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Runs on every data delivery. The item is shown and wired only when AppUtils.isRegularNumber
     * accepts the recent; otherwise it is hidden.
     */
    private void updateAddToContactItem(Recent recent) {
        MenuItem addToContactItem = toolbar.getMenu().findItem(R.id.menu_item_recent_add_to_contact);
        if (addToContactItem == null) {
            return;
        }

        if (AppUtils.isRegularNumber(recent)) {
            addToContactItem.setOnMenuItemClickListener((menuItem) -> onAddContactClick(recent, menuItem));
            addToContactItem.setVisible(true);
        } else {
            addToContactItem.setVisible(false);
        }
    }

    private void startConferenceJoin(Context context) {
        // A null result means no conference with this number exists. The button is then hidden so
        // the ended conference cannot be retried from this screen.
        Conference conference = App.getInstance().contactsStore.getConferenceByNumber(recentNumber);
        if (conference != null) {
            if (!App.getInstance().isNetworkAvailable()) {
                Toast.makeText(context, R.string.cant_make_call_without_network, Toast.LENGTH_LONG).show();
            } else if (App.getInstance().profile.isLoggedOut()) {
                Toast.makeText(context, R.string.cant_make_call_when_logged_out, Toast.LENGTH_LONG).show();
            } else {
                // The join is only requested here by posting an event that carries the conference
                // number and its dynamic id; this activity does not start a call itself.
                PwEvents.JoinConference join = new PwEvents.JoinConference(conference.getNumber());
                join.setDynamicConferenceId(conference.getDynamicConferenceId());
                EventBus.getDefault().post(join);
            }
        } else {
            Toast.makeText(context, R.string.conference_ended, Toast.LENGTH_LONG).show();
            callButton.setVisibility(View.GONE);
        }
    }

    private void deleteRecentInBackground() {
        // Deletes by recentNumber through deleteByUuid. It must stay off the main thread, which is
        // why deleteRecentAndFinish runs it on the disk executor.
        App.getInstance().roomDb.getSmsDao().deleteByUuid(recentNumber);
    }

    private void onCallClick(Recent recent, View v) {
        startCall(v, recent.getNumber(), recent.getName(), recent.getType());
    }

    /**
     * Static because it needs only the view's context; returning true marks the long click as
     * handled.
     */
    private static boolean showDialogOnLongClick(Recent recent, View view) {
        Context context = view.getContext();
        CallbackDialogs.INSTANCE
                .createCallbackDialog(context, recent.getNumber(), recent.getName())
                .create()
                .show();
        return true;
    }

    private boolean onAddContactClick(Recent recent, MenuItem item) {
        // With the permission held, it returns startAddContact's true. Otherwise it requests the
        // permission and returns false, and onRequestPermissionsResult continues the flow.
        if (PermissionUtils.hasPermission(getBaseContext(), Manifest.permission.READ_CONTACTS)) {
            return startAddContact(recent);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    1324);
        }
        return false;
    }

    private void onChatClick(Recent recent, View view) {
        startChat(view, recent.getNumber());
    }

    private void onAvatarClick(Recent recent, View view) {
        openExtensionInfo(view, recent);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteRecentAndFinish();
    }

    /**
     * Called on every LiveData change, so the header, button listeners and menu item are rebound
     * each time. An empty or null list leaves the previous state untouched.
     */
    private void onRecentsLoaded(List<Recent> items) {
        if (items == null || items.size() <= 0) {
            return;
        }

        Recent recent = items.get(0);
        if (recent == null) {
            return;
        }

        this.recent = recent;

        setupAvatar(recent);

        if (!recent.getName().isEmpty()) {
            nameText.setText(recent.getName());
            nameText.setVisibility(View.VISIBLE);
        } else {
            nameText.setVisibility(View.GONE);
        }

        // The number is always shown, even when the name line is hidden because the name is empty.
        extensionText.setText(recent.getNumber());

        configureCallButtons(recent);

        updateAdapter(items);

        updateAddToContactItem(recent);
    }

    private boolean startAddContact(Recent recent) {
        // Uses request code 513, which onActivityResult matches to process the inserted contact.
        startActivityForResult(InsertContactUtil.INSTANCE.createInsertIntent(recent.getNumber()),
                513);
        return true;
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Returns silently when there is no base context. For an active conference, number, name and
     * type are not used at all.
     */
    private void startCall(View v, String number, String name, int type) {
        Context context = getBaseContext();
        if (context == null) {
            return;
        }

        if (isActiveConference) {
            startConferenceJoin(context);
        } else {
            // type 2 marks a conference recent
            Intent callIntent = OngoingCallActivity.createMakeCallIntent(context, number, name, false,
                            type == 2);
            // The intent is started from the base context rather than the activity, and starting
            // an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(callIntent);
        }
    }

    private void startChat(View v, String number) {
        // Returns silently when the number has no extension or the extension has no user id, so
        // the chat button does nothing for such numbers.
        Extension extension = App.getInstance().getExtensionByNumber(number);
        if (extension == null) {
            return;
        }
        String userId = extension.getUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        Chat chat = App.getInstance().roomDb.getChatDao()
                .getChatByRemote(userId);

        // An existing chat with a session is opened by its id; otherwise the chat is started from
        // the remote user id.
        if (chat != null && chat.sessionId != null) {
            ChatActivity.startChat(this, chat.id);
        } else {
            ChatActivity.startChatByName(this, userId);
        }
    }

    private void openExtensionInfo(View view, Recent recent) {
        // Only extensions open the info screen. The extension is looked up again by the recent's
        // number, not by recentNumber.
        if (isExtension) {
            Context context = getBaseContext();
            if (null != context) {
                Intent intent = ExtensionInfoActivity.createExtensionIntent(context,
                        App.getInstance().extensionsByNumber
                                .get(recent.getNumber()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private boolean onDeleteMenuClick(MenuItem item) {
        showDeleteDialog();
        return true;
    }

    private void onEmailClick(View v) {
        // The email button passes the intent's email list to the view model's callNumbers together
        // with the fragment manager.
        viewModel.callNumbers(emails, v.getContext(),
                getSupportFragmentManager());
    }

    private void hideChatButtonIfDisabled() {
        // Chat is hidden up front from the profile flag; configureCallButtons may hide it again
        // but never makes it visible.
        if (App.getInstance().profile.isDisableChat()) {
            chatButton.setVisibility(View.GONE);
        }
    }

    private void setupViewModel() {
        viewModel = new ViewModelProvider(this).get(RecentViewModel.class);

        viewModel.getCallsByQuery(recentNumber).observe(this, this::onRecentsLoaded);
    }

    /**
     * Buttons hidden here are never made visible again anywhere in this activity. For conferences,
     * the call button works only while the conference is active, and chat is always hidden.
     * Otherwise the call button depends on hasValidNumber and chat on isExtension.
     */
    private void configureCallButtons(Recent recent) {
        if (recent.isConference()) {
            if (!isActiveConference) {
                callButton.setVisibility(View.GONE);
            } else {
                bindCallButton(recent);
            }
            chatButton.setVisibility(View.GONE);
            return;
        }

        if (recent.hasValidNumber()) {
            bindCallButton(recent);
        } else {
            callButton.setVisibility(View.GONE);
        }

        if (!isExtension) {
            chatButton.setVisibility(View.GONE);
        } else {
            chatButton.setOnClickListener((v) -> onChatClick(recent, v));
        }
    }

    /**
     * Only the button's color changes here, not what a click does. Checks run in order: no network
     * gives grey, then callback with "always use callback" gives yellow, then direct calling gives
     * green, then callback alone gives yellow, else grey. Example: network up, callback available,
     * preference false, direct unavailable leads to the final branch and gives yellow.
     */
    private void updateCallButtonBackground() {
        final boolean directAvailable = App.getInstance().settingsManager.isDirectCallAvailable();
        final boolean callbackAvailable = App.getInstance().settingsManager.isCallbackAvailable();
        // A missing "useCallbackAlways" preference counts as false.
        boolean useCallbackAlways = App.getInstance().prefs.getBoolean("useCallbackAlways", false);

        if(!App.getInstance().isNetworkAvailable())
        {
            // no network =nocalls
            callButton.setBackgroundResource(R.drawable.grey_button);
        }
        else if(callbackAvailable && useCallbackAlways)
        {
            // only use callback always
            callButton.setBackgroundResource(R.drawable.yellow_button);
        }
        else if(directAvailable)
        {
            // there is direct: all ok
            callButton.setBackgroundResource(R.drawable.green_button);
        }
        else
        {
            if(callbackAvailable)
            {
                // no direct -> callback
                callButton.setBackgroundResource(R.drawable.yellow_button);
            }
            else
            {
                // no direct no callback -> nocalls
                callButton.setBackgroundResource(R.drawable.grey_button);
            }
        }
    }

    private void setupAvatar(Recent recent) {
        // The letter taken from the name is set first so it serves as the fallback when none of
        // the branches below supplies an image.
        avatarView.refreshAvatar();
        avatarView.setLetter(recent.getName());

        // type 0 marks an extension recent
        if (recent.getType() == 0) {
            String number = recent.getNumber();
            String uri = App.getInstance()
                    .contactsCache.getAvatarUrl(number);

            avatarView.setAvatarUrl(uri);
            // Only these avatars are clickable; the click opens extension info, which
            // openExtensionInfo further limits to known extensions.
            avatarView.setOnClickListener((v) -> onAvatarClick(recent, v));
            updatePresenceIcon(number);
        } else if (recent.getAvatar() != null) {
            avatarView.setUri(recent.getAvatar());
        } else if (recent.getName().isEmpty()) {
            avatarView.setImageResource(R.drawable.ic_avatar);
        }
    }
}
