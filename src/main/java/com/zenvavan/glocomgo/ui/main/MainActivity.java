package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelStore;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;
import app.calls.ActiveCallsDialogFragment;
import app.conference.ConferencesFragment;
import app.contacts.MainFragment;
import app.dashboard2.DashboardFragment;
import app.dialer.PhoneDialerFragment;
import app.drawer.DrawerActivity;
import app.util.Logger;
import navigation.NavItem;
import app.notification.NotificationHelper;
import app.contacts3.RecentFragment;
import app.sms.SmsListFragment;
import app.voicemail.VoicemailMainFragment;
import androidx.work.Constraints;
import androidx.work.WorkManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatListFragment;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.utils.CryptoUtils;
import com.zenvavan.glocomgo.workers.ClearMediaStorageWorker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.snetconnect.mobile6.R;

import meeting.CreateMeetingFragment;
import meeting.HostActivity;
import meeting.MeetingsHistoryFragment;
import meeting.MeetingInfoFragment;
import meeting.FragmentHost;
import meeting.MeetingsFragment;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import events.MissedCallsChangedEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class MainActivity extends DrawerActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, DashboardFragment.DashboardFragmentCallback, PhoneDialerFragment.OnRecentCallsListener, RecentFragment.OnNumberSelectedListener, FragmentHost, HostActivity {

    public static final String TAG2 = MainActivity.class.getSimpleName();

    private BottomNavigationViewEx bottomNav;
    private FrameLayout bottomNavWrapper;
    private View toggleOverlay;

    private TextView callsCountText;
    private View callsFab;

    private Badge voicemailBadge;
    private Badge chatBadge;
    private Badge missedCallsBadge;

    private boolean freshFirstTab = false;
    private boolean showRecents;
    private String searchQuery = "";
    /**
     * -1 means no tab is current, so the first showTab always builds content.
     */
    private int currentTab = -1;
    private String pendingMeetingId = "";
    /**
     * This is the store handed out by getViewModelStore and emptied by onResume3 (HostActivity's name for clearing it).
     */
    private ViewModelStore viewModelStore = new ViewModelStore();
    private LiveData<Integer> chatCountLive;
    private LiveData<Integer> voicemailCountLive;


    /**
     * tabIndex is a position in the configured tab list, not a tab id. The badge starts with count
     * as its number.
     */
    private Badge createBadge(int tabIndex, int count) {
        return new QBadgeView(this)
                .setBadgeNumber(count)
                .setGravityOffset(12, 2, true)
                .setBadgeTextSize(14, true)
                .bindTarget(bottomNav.getBottomNavigationItemView(tabIndex));
    }


    /**
     * Returns the first position whose id is 8, the id showTab maps to ChatListFragment, or -1
     * when there is none.
     */
    private int findChatTabIndex() {
        int tabIndex = -1;
        for (int i = 0; i < App.getInstance().navSettings.getPrimaryItems().size(); i++) {
            NavItem tab = App.getInstance().navSettings.getPrimaryItems().get(i);
            if (tab.id == 8) {
                tabIndex = i;
                break;
            }
        }
        return tabIndex;
    }


    /**
     * Returns the first position whose id is 4, the id showTab maps to DashboardFragment, or -1
     * when there is none.
     */
    private int findMissedCallsTabIndex() {
        int tabIndex = -1;
        for (int i = 0; i < App.getInstance().navSettings.getPrimaryItems().size(); i++) {
            NavItem tab = App.getInstance().navSettings.getPrimaryItems().get(i);
            if (tab.id == 4) {
                tabIndex = i;
                break;
            }
        }
        return tabIndex;
    }


    /**
     * Returns the first position whose id is 3, the id showTab maps to VoicemailMainFragment, or
     * -1 when there is none.
     */
    private int findVoicemailTabIndex() {
        int tabIndex = -1;
        for (int i = 0; i < App.getInstance().navSettings.getPrimaryItems().size(); i++) {
            NavItem tab = App.getInstance().navSettings.getPrimaryItems().get(i);
            if (tab.id == 3) {
                tabIndex = i;
                break;
            }
        }
        return tabIndex;
    }


    private void generateKeyPairIfNeeded() {
        Logger.debug(TAG2, "generateKeyPairIfNeeded");
        // Keys are generated when the public key is empty or the private key is null. Both must be
        // present to skip generation.
        if (!TextUtils.isEmpty(App.getInstance().profile.getPublicKey()) && App.getInstance().profile.getPrivateKey() != null) {
            Logger.debug(TAG2, "Keys in place, no-op");
        } else {
            CryptoUtils.generateKeyPair(this, new CryptoUtils.Callback() {
                @Override
                public void onKeysGenerated(String publicKey, PrivateKey privateKey) {
                    Logger.debug(TAG2, "onKeysGenerated");
                    Logger.debug(TAG2, "publicKey: " + publicKey);
                    // The profile is updated before uploadPublicKey runs. Only the public key is
                    // followed by save() here.
                    App.getInstance().profile.setPublicKey(publicKey).save();
                    App.getInstance().profile.setPrivateKey(privateKey);
                    App.getInstance().pwService.uploadPublicKey();
                }

                @Override
                public void onError(Throwable e) {
                    Logger.error(TAG2, "onErrorGeneratingKeys " + e);
                    // A failure is only reported in a dialog. Nothing retries until the next
                    // onCreate.
                    new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog)
                            .setTitle(R.string.error_generating_keys)
                            .setMessage(MainActivity.this.getString(R.string.error_generating_keys_, e.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                }
                            })
                            .show();
                }
            });
        }
    }


    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one. The
     * other factories use CLEAR_TOP and set an action for handleIntent.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }


    private MainFragment createFirstTabFragment() {
        MainFragment fragment = freshFirstTab
                ? MainFragment.newFavoritesInstance()
                : new MainFragment();
        // freshFirstTab is a one-shot flag set by onModuleSelected. Clearing it here means only
        // the next first-tab fragment opens on favorites.
        freshFirstTab = false;
        return fragment;
    }


    private Fragment createRecentsFragment() {
        Fragment fragment = PhoneDialerFragment.Factory.newInstance(searchQuery, showRecents);
        // The query and the recents flag are consumed by one fragment and then reset, so the next
        // dialer page starts with an empty query and without recents mode. showTab reads
        // showRecents before this reset happens.
        searchQuery = "";
        showRecents = false;
        return fragment;
    }


    private Fragment createContactsFragment() {
        return RecentFragment.newInstance();
    }


    private void handleIntent(Intent intent) {
        // Every intent starts with the drawer unlocked, undoing any lock left by the meeting or
        // contact screens.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        Logger.debug(TAG2, "handleIntent");
        String action = intent.getAction();
        Bundle intentExtras = intent.getExtras();

        Logger.info(TAG2, "action=" + action);

        if (intentExtras != null) {
            for (String key : intentExtras.keySet()) {
                Logger.debug(TAG2, "key=" + key + " value=" + intentExtras.get(key));
            }
        }

        // A failure while rebuilding the bar is only printed, so the action handling below still
        // runs.
        try {
            setupBottomNav();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(action) && action.equals("ACTION_SHOW_VOICE_MESSAGES")) {
            int voicemailPageNumber = -1;
            // Unlike findVoicemailTabIndex, this loop does not stop at the first match, so if ids
            // repeat, the last position wins. -1 means no tab with id 3 is configured.
            for (int i = 0; i < App.getInstance().navSettings.getPrimaryItems().size(); i++) {
                NavItem tab = App.getInstance().navSettings.getPrimaryItems().get(i);
                if (tab.id == 3) {
                    voicemailPageNumber = i;
                }
            }

            if (voicemailPageNumber == -1) {
                //The voicemail tab is disabled
                getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack(VoicemailMainFragment.TAG)
                        .replace(R.id.activity_main_content, new VoicemailMainFragment())
                        .commitAllowingStateLoss();
                Menu m = bottomNav.getMenu();


                for (int i = 0; i < m.size(); i++) {
                    bottomNav.setIconTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
                    bottomNav.setTextTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
                }

            } else {
                bottomNav.setCurrentItem(voicemailPageNumber);
            }


        }
        if (!TextUtils.isEmpty(action) && action.equals("ACTION_SHOW_RECENT_CALLS")) {
            int recentCallsPageNumber = -1;
            for (int i = 0; i < App.getInstance().navSettings.getPrimaryItems().size(); i++) {
                NavItem tab = App.getInstance().navSettings.getPrimaryItems().get(i);

                if (tab.id == 0) {
                    recentCallsPageNumber = i;
                }
            }

            if (recentCallsPageNumber == -1) {
                //The tab is disabled
                getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack(VoicemailMainFragment.TAG)
                        .replace(R.id.activity_main_content, PhoneDialerFragment.Factory.newInstance("", true))
                        .commitAllowingStateLoss();
                Menu m = bottomNav.getMenu();
                for (int i = 0; i < m.size(); i++) {
                    bottomNav.setIconTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
                    bottomNav.setTextTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
                }
            } else {
                // Set before navigating so the dialer page is rebuilt in recents mode even if id 0
                // is already current.
                showRecents = true;
                bottomNav.setCurrentItem(recentCallsPageNumber);
            }
        }
        if (!TextUtils.isEmpty(action) && action.equals("ACTION_SHOW_CHAT_LIST")) {
            int chatListPageNumber = -1;
            for (int i = 0; i < App.getInstance().navSettings.getPrimaryItems().size(); i++) {
                NavItem tab = App.getInstance().navSettings.getPrimaryItems().get(i);

                if (tab.id == 8) {
                    chatListPageNumber = i;
                }
            }
            if (chatListPageNumber == -1) {
                //The chat list tab is disabled
                getSupportFragmentManager()
                        .beginTransaction()
                        .addToBackStack("ChatListFragment")
                        .replace(R.id.activity_main_content, new ChatListFragment())
                        .commitAllowingStateLoss();
                Menu m = bottomNav.getMenu();
                for (int i = 0; i < m.size(); i++) {
                    bottomNav.setIconTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
                    bottomNav.setTextTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
                }
            } else {
                bottomNav.setCurrentItem(chatListPageNumber);
            }
        }

        if (!TextUtils.isEmpty(action) && action.equals("ACTION_SHOW_MEETING_INFO_SCREEN")) {
            int meetingInfoPageNumber = -1;
            for (int i = 0; i < App.getInstance().navSettings.getPrimaryItems().size(); i++) {
                NavItem tab = App.getInstance().navSettings.getPrimaryItems().get(i);

                if (tab.id == 11) {
                    meetingInfoPageNumber = i;
                }
            }

            String id = intent.getStringExtra("SHOW_MEETING_INFO_SCREEN_MEETING_ID_EXTRA");
            // The meeting's notification is dismissed whichever path follows.
            NotificationHelper.getInstance(this).cancel(id.hashCode());

            if (meetingInfoPageNumber == -1) {
                // The id is stored before navigating because the id-11 handling in showTab and in
                // onNavigationItemSelected(int) reads it through showPendingMeetingInfo.
                pendingMeetingId = id;
                onNavigationItemSelected(11);
            } else {
                pendingMeetingId = id;
                bottomNav.setCurrentItem(meetingInfoPageNumber);
            }
        }
    }


    private void refreshChatBadgeValue(int count) {
        applyChatBadge(count);
    }


    // Reads the unread chat count off the main thread, then applies it on the main thread
    private void refreshChatBadge() {
        int count = App.roomDb.getChatDao().getUnreadCount();
        App.getInstance().getExecutors().mainThread().execute(() -> refreshChatBadgeValue(count));
    }


    private void updateCallsBar(List calls) {
        // Zero calls hide the button. The plural count text is set first and then replaced with
        // the singular string when there is exactly one call.
        callsFab.setVisibility(calls.isEmpty() ? View.GONE : View.VISIBLE);
        callsCountText.setText(getString(R.string.calls_, calls.size()));

        if (calls.size() == 1) {
            callsCountText.setText(R.string.call);
            // The listener reads calls at click time. This list is the snapshot taken in
            // loadActiveCalls, so later call changes need another refresh.
            callsFab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CallInfo info = (CallInfo) calls.get(0);
                    boolean hasPresence = App.getInstance().presenceStore.getIncomingCalls().get(info.getCallId()) != null;

                    // An incoming call, or an early call with an entry in the presence store,
                    // opens the incoming call screen. Anything else opens the ongoing call screen.
                    if (info.isIncoming() || (info.isEarly() && hasPresence)) {
                        startActivity(IncomingCallActivity.createIntent(MainActivity.this, info.getId()));
                    } else {
                        startActivity(OngoingCallActivity.createShowCallIntent(MainActivity.this, info.getId()));
                    }
                }
            });
        } else if (calls.size() > 1) {
            callsCountText.setVisibility(View.VISIBLE);
            callsFab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new ActiveCallsDialogFragment().show(
                            MainActivity.this.getSupportFragmentManager(),
                            ActiveCallsDialogFragment.TAG);
                }
            });
        }
    }


    private void loadActiveCalls() {
        // Stays empty when pwService is null, which hides the calls button.
        List calls = new ArrayList();

        try {
            calls = App.getInstance().pwService != null
                    ? App.getInstance().pwService.getCalls()
                    : calls;

            // The UI thread gets its own copy of the list, separate from the one getCalls
            // returned.
            final List callsCopy = new ArrayList(calls);
            runOnUiThread(() -> updateCallsBar(callsCopy));
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }


    private void onChatCountChanged(Integer count) {
        // A null count from the observer is treated as zero, so the chat badge is cleared. The
        // missed-call and voicemail handlers below ignore nulls instead.
        applyChatBadge(count == null ? 0 : count);
    }


    private void onMissedCallsCountChanged(Integer count) {
        if (count != null) {
            applyMissedCallsBadge(count);
        }
    }


    private void onVoicemailCountChanged(Integer count) {
        if (count != null) {
            applyVoicemailBadge(count);
        }
    }


    /**
     * When the bar has an item with id 1, selecting it routes through the bar's listener into
     * showTab. Otherwise the drawer path builds the page directly. The loop compares ids, not
     * positions.
     */
    private void selectTabOne() {
        boolean containsTabOne = false;
        for (int i = 0; i < bottomNav.getItemCount(); i++) {
            if (bottomNav.getBottomNavigationItemView(i).getId() == 1) {
                containsTabOne = true;
            }
        }
        if (containsTabOne) {
            bottomNav.setSelectedItemId(1);
        } else {
            onNavigationItemSelected(1);
        }
    }


    /**
     * The meetings list is always shown. With a pending id, the meeting info screen is shown after
     * it. The id is cleared either way, so it is used only once.
     */
    private void showPendingMeetingInfo() {
        if (TextUtils.isEmpty(pendingMeetingId)) {
            showContactsList();
        } else {
            showContactsList();
            showMessage(pendingMeetingId);
        }
        pendingMeetingId = "";
    }


    /**
     * Same pattern as selectTabOne, for id 0.
     */
    private void selectTabZero() {
        boolean containsTabZero = false;
        for (int i = 0; i < bottomNav.getItemCount(); i++) {
            if (bottomNav.getBottomNavigationItemView(i).getId() == 0) {
                containsTabZero = true;
            }
        }
        if (containsTabZero) {
            bottomNav.setSelectedItemId(0);
        } else {
            onNavigationItemSelected(0);
        }
    }


    private void applyChatBadge(int count) {
        // The count is stored on the profile before any view work, including when the tab is
        // absent.
        App.getInstance().profile.setUnreadChatMessageCount(count);

        // This is a position in the configured tab list, not a tab id. -1 means no chat tab.
        int chatTabIndex = findChatTabIndex();
        if (chatTabIndex > -1) {
            if (count == 0) {
                // A zero count never creates a badge. An existing badge is rebound to the current
                // position before hiding, since the tab set may have changed.
                if (chatBadge != null) {
                    chatBadge
                            .bindTarget(bottomNav.getBottomNavigationItemView(chatTabIndex))
                            .hide(false);
                }
            } else {
                if (chatBadge == null) {
                    chatBadge = createBadge(chatTabIndex, count);
                } else {
                    chatBadge.setBadgeNumber(count);
                }
            }
        } else {
            // Chat tab disabled, toggle drawer
            boolean shouldKeep = count > 0 && !App.getInstance().profile.isDisableChat();
            // Each of the three badge methods sets the overlay on its own, so whichever ran last
            // decides its visibility. A chat count keeps it only while chat is not disabled on the
            // profile.
            toggleOverlay.setVisibility(shouldKeep
                    ? View.VISIBLE
                    : View.GONE);
            prepareDrawer(0);
        }
    }


    private void applyMissedCallsBadge(int count) {
        App.getInstance().profile.setMissedCallCount(count);

        int missedCallsTabIndex = findMissedCallsTabIndex();

        if (missedCallsTabIndex > -1) {
            if (count == 0) {
                if (missedCallsBadge != null) {
                    missedCallsBadge
                            .bindTarget(bottomNav.getBottomNavigationItemView(missedCallsTabIndex))
                            .hide(false);
                }
            } else {
                if (missedCallsBadge == null) {
                    missedCallsBadge = createBadge(missedCallsTabIndex, count);
                } else {
                    missedCallsBadge.setBadgeNumber(count);
                }
            }
        } else {
            // Missed calls tab disabled, toggle drawer
            boolean shouldKeep = count > 0 && App.getInstance().profile.isCallHistoryEnabled();
            // Missed calls keep the overlay only when the profile enables that badge.
            toggleOverlay.setVisibility(shouldKeep
                    ? View.VISIBLE
                    : View.GONE);
            prepareDrawer(0);
        }
    }


    private void applyVoicemailBadge(int count) {
        App.getInstance().profile.setVoicemailCount(count);

        int voicemailTabIndex = findVoicemailTabIndex();
        if (voicemailTabIndex > -1) {
            if (count == 0) {
                if (voicemailBadge != null) {
                    voicemailBadge
                            .bindTarget(bottomNav.getBottomNavigationItemView(voicemailTabIndex))
                            .hide(false);
                }
            } else {
                if (voicemailBadge == null) {
                    voicemailBadge = createBadge(voicemailTabIndex, count);
                } else {
                    voicemailBadge.setBadgeNumber(count);
                }
            }
        } else {
            // Voicemail tab disabled, toggle drawer
            toggleOverlay.setVisibility(count == 0
                    ? View.GONE
                    : View.VISIBLE);
            prepareDrawer(0);
        }
    }


    /**
     * The unique work name equals the value in the input data. With KEEP, work already enqueued
     * under that name stays in place, so a changed interval does not replace it.
     */
    private void scheduleStorageClearing(TimeUnit timeUnit, int value) {
        Logger.debug(TAG2, "scheduleClearingWorker: ");
        Data data = new Data.Builder()
                .putString("clearstorageuid", "VALUE_CLEAR_WHEN")
                .build();

        Constraints constraints = buildSyncConstraints();

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(ClearMediaStorageWorker.class, value, timeUnit)
                .setInputData(data)
                .setConstraints(constraints)
                .addTag("CLEAR_STORAGE_PERIODIC_TAG")
                .build();
        WorkManager.getInstance(App.getInstance())
                .enqueueUniquePeriodicWork("VALUE_CLEAR_WHEN", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }


    private Constraints buildSyncConstraints() {
        Constraints.Builder builder = new Constraints.Builder()
                .setRequiresCharging(true)
                .setRequiresBatteryNotLow(true);
        // The idle requirement is added only from Android M up. Older devices run with only the
        // charging and battery constraints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setRequiresDeviceIdle(true);
        }
        return builder.build();
    }


    private void applyStorageClearSetting() {
        // With readAgain false, the XML defaults are written only if they were never applied, so
        // an existing CLEAR_WHEN choice is kept.
        PreferenceManager.setDefaultValues(MainActivity.this, R.xml.preferences_storage_and_media, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String value = prefs.getString("CLEAR_WHEN", "");
        Logger.debug(TAG2, "Value: " + value);
        if (value != null) {
            // "0" and "1" schedule a 7-day period, and "2" and "3" a 1-day period. Any other
            // value, including the empty default, schedules nothing.
            if (value.equals("0") || value.equals("1")) {
                scheduleStorageClearing(TimeUnit.DAYS, 7);
            } else if (value.equals("2") || value.equals("3")) {
                scheduleStorageClearing(TimeUnit.DAYS, 1);
            }
        }

    }


    public static Intent createChatListIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ACTION_SHOW_CHAT_LIST");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    public static Intent createMeetingInfoIntent(Context context, String meetingId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ACTION_SHOW_MEETING_INFO_SCREEN");
        intent.putExtra("SHOW_MEETING_INFO_SCREEN_MEETING_ID_EXTRA", meetingId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    public static Intent createRecentCallsIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ACTION_SHOW_RECENT_CALLS");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    private void showTab(int tab) {
        Logger.debug(TAG2, "showTab showRecents=" + showRecents);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // A tab id arrives here, not a list position, because setupBottomNav adds each menu item
        // with tab.id as its item id. Reselecting id 1 refreshes the first page and reselecting id
        // 8 scrolls the chat list up. Neither rebuilds the fragment.
        if (currentTab == tab && tab == 1) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            if (fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) fragment;
                mainFragment.refreshFirstPage();
            }
            return;
        }

        if (currentTab == tab && tab == 8) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            if (fragment instanceof ChatListFragment) {
                ChatListFragment chatListFragment = (ChatListFragment) fragment;
                chatListFragment.scrollToTop();
            }
            return;
        }

        // Any other reselection is ignored unless showRecents is set. That flag forces the dialer
        // page to be rebuilt in recents mode even when id 0 is already current.
        if (currentTab == tab && !showRecents) {
            return;
        }

        for (int i = 0; i < bottomNav.getItemCount(); i++) {
            bottomNav.setIconTintList(i, getResources().getColorStateList(R.color.bottom_nav_icon));
            bottomNav.setTextTintList(i, getResources().getColorStateList(R.color.bottom_nav_title));
        }
        // currentTab changes only after the early returns, so it always names the last id whose
        // content was rebuilt here.
        currentTab = tab;

        // Ids without a case leave page null. For id 11 the content comes from
        // showPendingMeetingInfo instead of a new fragment.
        Fragment page = null;
        switch (tab) {
            case 1:
                page = createFirstTabFragment();
                break;
            case 0:
                page = createRecentsFragment();
                break;
            case 2:
                page = new ConferencesFragment();
                break;
            case 3:
                page = new VoicemailMainFragment();
                break;
            case 8:
                page = new ChatListFragment();
                break;
            case 10:
                page = SmsListFragment.Factory.create();
                break;
            case 4:
                page = DashboardFragment.Companion.newInstance();
                break;
        }

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (current != null) {
            transaction.remove(current);
        }
        if (page != null) {
            transaction.replace(R.id.activity_main_content, page).commitAllowingStateLoss();
        } else if (tab == 11) {
            showPendingMeetingInfo();
        }
    }


    public static Intent createVoicemailIntent(Context context, boolean dontShowDndNotif) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ACTION_SHOW_VOICE_MESSAGES");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("DONT_SHOW_DND_NOTIF", dontShowDndNotif);
        return intent;
    }


    private void refreshCallsBar() {
        if (App.getInstance().pwService != null) {
            // Calls are loaded on the app executor. loadActiveCalls moves the bar update back onto
            // the UI thread.
            App.getInstance().getExecutor().execute(() -> loadActiveCalls());
        } else {
            callsFab.setVisibility(View.GONE);
        }
    }


    private void observeChatCount() {
        if (chatCountLive != null) {
            chatCountLive.removeObservers(this);
        }
        chatCountLive = App.roomDb
                .getChatDao()
                .getUnreadCountLive();
        chatCountLive.observe(this, this::onChatCountChanged);
    }


    // The missed-call count is kept on the profile (NotificationHelper counts it and posts
    // MissedCallsChangedEvent); the recent table has no unseen flag to count from.
    private void observeMissedCallsCount() {
        onMissedCallsCountChanged(App.getInstance().profile.getMissedCallCount());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MissedCallsChangedEvent event) {
        observeMissedCallsCount();
    }


    private void observeVoicemailCount() {
        if (voicemailCountLive != null) {
            voicemailCountLive.removeObservers(this);
        }
        voicemailCountLive = App.roomDb
                .getRegistrationDao()
                .getUnseenCount();
        voicemailCountLive.observe(this, this::onVoicemailCountChanged);
    }


    @Override
    public void setControls(boolean hasInvites, boolean hasCreatand, boolean searchSetDate) {
        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        }
        // The drawer stays locked closed while the create-meeting screen is shown. handleIntent,
        // onNavigationItemSelected(int) and some onRetry calls unlock it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.activity_main_content, CreateMeetingFragment.Companion.newInstance(hasInvites, hasCreatand, searchSetDate))
                .commitAllowingStateLoss();
    }


    @Override
    public void onRecentCallsRequested() {
        // Locked while the contact picker is shown. onNumberSelected and the home button unlock
        // it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_main_content, createContactsFragment())
                .commitAllowingStateLoss();
    }


    /**
     * Before the bar is inflated, 5 is used as the tab limit.
     */
    public int getMaxTabCount() {
        if (bottomNav != null) {
            return bottomNav.getMaxItemCount();
        }

        return 5;
    }


    @Override
    public void onModuleSelected() {
        freshFirstTab = true;
        selectTabOne();
    }


    public void showContactsList() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_content, MeetingsFragment.Companion.newInstance())
                .commitAllowingStateLoss();
    }


    protected void setupBottomNav() {

        // The bar is inflated anew on every call, so menu items from an earlier configuration
        // never pile up.
        bottomNavWrapper.removeAllViews();

        bottomNav = (BottomNavigationViewEx) LayoutInflater
                .from(this)
                .inflate(R.layout.view_bottom_nav, bottomNavWrapper, false);

        bottomNav.setOnNavigationItemSelectedListener(this);
        bottomNavWrapper.addView(bottomNav);

        // With no tabs configured the bar is hidden and id 0 is shown, which showTab maps to the
        // PhoneDialerFragment page.
        if (App.getInstance().navSettings.getPrimaryItems().isEmpty()) {
            bottomNav.setVisibility(View.GONE);
            showTab(0);
        } else {
            // The first configured tab is the one shown after every rebuild, whatever was current
            // before.
            int selectedTabId = App.getInstance().navSettings.getPrimaryItems().get(0).id;

            int tabsCount = getMaxTabCount();

            Logger.warn(TAG2, "prepareBottomTabs: max bottom tab items count:" + tabsCount);

            // Adds tabs to bottom nav
            int actualCount = 0;
            for (NavItem tab : App.getInstance().navSettings.getPrimaryItems()) {
                // Tabs past the limit are skipped, but the loop keeps going and logs once per
                // extra tab. Example: 7 configured tabs with a limit of 5 add the first 5 and log
                // twice.
                if (actualCount == tabsCount) {
                    Logger.warn(TAG2, "prepareBottomTabs: max bottom tab items count reached. Preventing additional items.");
                    continue;
                }

                bottomNav.getMenu().add(Menu.NONE, tab.id, Menu.NONE, tab.getTitle())
                        .setIcon(tab.getIcon(this));

                actualCount++;
            }
            bottomNav.setItemHorizontalTranslationEnabled(false);
            bottomNav.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            bottomNav.setVisibility(View.VISIBLE);

            bottomNav.setTextSize(11);
            bottomNav.setIconSize(12);
            showTab(selectedTabId);
        }
    }


    @Override
    public void onCallRequested(String number) {
        // The query must be stored before selecting id 0 because createRecentsFragment reads it
        // when the page is built. If showTab returns early on a reselection, the query stays
        // stored until the next build.
        searchQuery = number;
        selectTabZero();
    }


    @Override
    public void onResume3() {
        viewModelStore.clear();
    }


    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }


    @Override
    public void showMessage(String meetingId) {
        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.activity_main_content, MeetingInfoFragment.Companion.newInstance(meetingId))
                .commitAllowingStateLoss();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        showTab(item.getItemId());
        return true;
    }


    @Override
    public void onRetry() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);

        // Unlocks the drawer only when the current screen is the meetings list or the
        // create-meeting screen.
        if (fragment instanceof MeetingsFragment || fragment instanceof CreateMeetingFragment) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onBackPressed() {
        // From the contact picker, back returns to the dialer page with an empty query instead of
        // going through the default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentById(R.id.activity_main_content) instanceof RecentFragment) {
            onNumberSelected("");
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG2, "onCreate");

        SharedPreferences prefs = App.getInstance().prefs;
        // Counted before the login check, so launches that go on to LoginActivity also count.
        // Example: the third launch stores 3, which makes the callback tip possible.
        long numberOfRuns = prefs.getLong("NUMBER_OF_RUNS", 0) + 1;
        prefs.edit().putLong("NUMBER_OF_RUNS", numberOfRuns).apply();

        setContentView(R.layout.activity_main);

        drawerFrame = findViewById(R.id.activity_modules_main_drawer);
        drawerList = findViewById(R.id.activity_modules_drawer_menu);
        drawerLayout = findViewById(R.id.activity_modules_drawer_layout);

        callsCountText = findViewById(R.id.activity_main_calls_count);
        callsFab = findViewById(R.id.activity_main_calls_fab);
        bottomNavWrapper = findViewById(R.id.bottom_nav_wrapper);
        toggleOverlay = findViewById(R.id.activity_main_toggle_overlay);
        toggleOverlay.setVisibility(View.GONE);

        callsFab.setVisibility(View.INVISIBLE);
        setupDrawerToggle();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("appQuit", false).apply();

        boolean toProceed = false;

        boolean profileComplete = App.getInstance().profile.isCompleted();
        Logger.info(TAG2, "profileComplete=" + profileComplete);
        if (profileComplete && !App.getInstance().profile.isLoggedOut()) {
            toProceed = true;
        }

        if (toProceed) {
            if (!preferences.getBoolean("drawerShown", false)) {
                // The flag is written right away, so the two delayed steps, 1 s and then another 1
                // s, are scheduled on one launch only.
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.openDrawer(drawerFrame);
                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                drawerLayout.closeDrawer(drawerFrame);
                            }
                        }, 1000);
                    }
                }, 1000);
                preferences.edit().putBoolean("drawerShown", true).apply();
            }

            preferences.edit().putBoolean("appQuit", false).apply();

            // A RuntimeException from starting the service is only printed, so startup continues.
            try {
                PwService.moveToStartedState(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            // Intent actions are handled only here, at creation. onNewIntent below only logs.
            handleIntent(getIntent());

            // The callback tip needs all three: not shown before, no callback number, and at least
            // three recorded runs.
            if (!App.getInstance().prefs.getBoolean("CALLBACK_TIP_SHOWN", false)
                    && App.getInstance().profile.getPhoneNumber().isEmpty()
                    && App.getInstance().prefs.getLong("NUMBER_OF_RUNS", 0) >= 3) {
                showCallbackTipDialog();
            }

            generateKeyPairIfNeeded();

            try {
                // Ongoing-call notifications are cleared only when the service exists and reports
                // no active calls.
                if (App.getInstance().pwService != null && App.getInstance().pwService.countActiveCalls() == 0) {
                    NotificationHelper.getInstance(this).cancelOngoingCalls();
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }

            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
                    Logger.debug(TAG2, "onBackStackChanged, count=" + stackHeight);
                }
            });

            checkAudioPermission();
            checkMiuiVersion();
            applyStorageClearSetting();
        } else {
            // An incomplete profile or a logged-out state sends the user to LoginActivity and
            // closes this activity, skipping all the setup above.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }



    @Override
    protected void onDestroy() {
        Logger.debug(TAG2, "onDestroy");
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwService.CallEndedEvent event) {
        Logger.debug(TAG2, "onEvent " + event);
        // Posted on callsFab so the refresh runs on the main thread 500 ms after the event.
        // refreshCallsBar may touch callsFab directly there.
        callsFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshCallsBar();
            }
        }, 500);
    }


    @Override
    public void onNewIntent(Intent intent) {
        Logger.debug(TAG2, "onNewIntent");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(TAG2, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                Fragment curFragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);

                // From the contact picker, the home button returns to the dialer page, which
                // consumes any pending query and recents flag.
                if (curFragment instanceof RecentFragment) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.activity_main_content, createRecentsFragment())
                            .commitAllowingStateLoss();

                    return true;
                } else {
                    Logger.debug(TAG2, "android.R.id.home clicked");
                    Logger.info(TAG2, "drawer opened: " + drawerLayout.isDrawerOpen(drawerFrame));

                    if (drawerLayout.isDrawerOpen(drawerFrame)) {
                        drawerLayout.closeDrawer(drawerFrame);
                        Logger.debug(TAG2, "drawer closed");
                    } else {
                        drawerLayout.openDrawer(drawerFrame);
                        Logger.debug(TAG2, "drawer opened");
                    }

                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        Logger.debug(TAG2, "onPause");
        super.onPause();
        eventBus.unregister(this);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.debug(TAG2, "onPostCreate");
        drawerToggle.syncState();
    }


    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(TAG2, "onResume");

        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        prepareDrawer(0);
        updateConnectionStatusNotification();
        finishIfLoggedOut();
        eventBus.post(new PwEvents.SendUsageReport());
        // With a network available, a missing service is started and a disconnected one gets a
        // RetryLogin event. Without a network neither happens.
        if (App.getInstance().isNetworkAvailable()) {
            if (App.getInstance().pwService != null) {
                if (!App.getInstance().pwService.isConnected()) {
                    eventBus.post(new PwEvents.RetryLogin());
                }
            } else {
                PwService.moveToStartedState(this);
            }
        }

        // pendingFlag forces the bar to be rebuilt. The badge fields are dropped first, so the
        // apply methods create new badges for the new bar instead of updating the old ones.
        if (App.getInstance().pendingFlag) {
            if (voicemailBadge != null) {
                bottomNav.removeAllViews();
                voicemailBadge = null;
            }

            if (chatBadge != null) {
                bottomNav.removeAllViews();
                chatBadge = null;
            }

            if (missedCallsBadge != null) {
                bottomNav.removeAllViews();
                missedCallsBadge = null;
            }

            setupBottomNav();
            // Cleared only after the rebuild has run.
            App.getInstance().pendingFlag = false;
        }

        observeVoicemailCount();
        refreshCallsBar();
        observeChatCount();
        observeMissedCallsCount();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(TAG2, "onStart");
        App.getInstance().getActiveNetworkType();
        // Paired with deleteObserver in onStop, so this activity observes settings only while
        // started.
        App.getInstance().settingsManager.addObserver(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG2, "onStop");
        App.getInstance().settingsManager.deleteObserver(this);
    }


    @Override
    public void onFlagsChanged(boolean hasInvites, boolean hasCreatAnd, boolean searchSet) {
        // Same pattern as selectTabOne, for id 11. setControls runs afterwards, so the
        // create-meeting screen replaces whatever that selection showed.
        boolean containsEleven = false;
        for (int i = 0; i < bottomNav.getItemCount(); i++) {
            if (bottomNav.getBottomNavigationItemView(i).getId() == 11) {
                containsEleven = true;
            }
        }
        if (containsEleven) {
            bottomNav.setSelectedItemId(11);
        } else {
            onNavigationItemSelected(11);
        }


        setControls(hasInvites, hasCreatAnd, searchSet);
    }


    @Override
    protected void onNavigationItemSelected(int id) {
        Logger.debug(TAG2, "handleSrawerMenuSelection itemId=" + id);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Reset to -1 so that a later bottom nav selection of any id is not taken for a
        // reselection by showTab's early returns.
        currentTab = -1;

        // Id 7 only rebuilds and shows the bottom nav. No fragment is replaced.
        if (id == 7) {
            setupBottomNav();
            bottomNavWrapper.setVisibility(View.VISIBLE);
            return;
        }

        // Ids without a case below fall back to a plain MainFragment.
        Fragment fragment = new MainFragment();

        switch (id) {
            case 8:
                fragment = new ChatListFragment();
                break;

            case 1:
                fragment = createFirstTabFragment();
                break;

            case 0:
                fragment = createRecentsFragment();
                break;

            case 4:
                fragment = DashboardFragment.Companion.newInstance();
                break;

            case 2:
                fragment = new ConferencesFragment();
                break;

            case 3:
                fragment = new VoicemailMainFragment();
                break;

            case 10:
                fragment = SmsListFragment.Factory.create();
                break;
        }
        // For id 11 the meeting screens come from showPendingMeetingInfo, which reads and clears
        // pendingMeetingId.
        if (id != 11) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_main_content, fragment)
                    .commitAllowingStateLoss();
        } else {
            showPendingMeetingInfo();
        }

        // Every item gets the single secondaryColor here, while showTab restores the
        // bottom_nav_icon and bottom_nav_title state lists. handleIntent applies the same
        // recoloring after each direct fragment swap.
        Menu m = bottomNav.getMenu();
        for (int i = 0; i < m.size(); i++) {
            bottomNav.setIconTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
            bottomNav.setTextTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.secondaryColor)));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitDone event) {
        Logger.debug(TAG2, "onEvent " + event);
    }


    @Override
    @Subscribe(priority = 0, threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched event) {
        Logger.debug(TAG2, "onEvent " + event);
        NotificationHelper.getInstance(MainActivity.this).showVoicemailNotification(event.voicemails);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatDisabled event) {
        prepareDrawer(currentActive);
        setupBottomNav();
        // countUnread is a database query, so it runs on the disk executor. refreshChatBadge moves
        // the badge update back to the main thread.
        App.getInstance().getExecutors().diskIO().execute(this::refreshChatBadge);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SmsEnabled event) {
        prepareDrawer(currentActive);
        setupBottomNav();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MeetingEnabled event) {
        prepareDrawer(currentActive);
        setupBottomNav();
    }


    @Override
    public void onDismiss() {
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.activity_main_content, MeetingsHistoryFragment.Companion.newInstance())
                .commitAllowingStateLoss();
    }


    @Override
    public void onDialerRequested() {
        // Set before selecting id 0 so that showTab rebuilds the dialer page even when it is
        // already current.
        showRecents = true;

        selectTabZero();
    }


    @Override
    public void onNumberSelected(String number) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Stored first because createRecentsFragment reads and clears searchQuery. An empty
        // number, as sent from onBackPressed, returns to the dialer with no query.
        searchQuery = number;

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_main_content, createRecentsFragment())
                .commitAllowingStateLoss();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }
}
