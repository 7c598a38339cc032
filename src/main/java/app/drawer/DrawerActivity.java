/*
 * Base activity for the app's screens: it supplies a navigation drawer, a one-slot status banner
 * and a set of dialogs, all driven by state held in the App singleton and its preferences.
 * drawerLayout, drawerList and drawerFrame are not assigned here, so a subclass must set them
 * before calling prepareDrawer or setupDrawerToggle. prepareDrawer builds the header and item
 * list; a tap stores a Runnable in pendingDrawerAction, which runs after the drawer closes. Many
 * EventBus handlers, Observer callbacks from App and dialog actions call
 * updateConnectionStatusNotification, which picks one banner from connection, chat-sync, caller
 * ID, forwarding, DND and login-message state. Quitting is coordinated through the appQuit
 * preference and the AccountMode event, whose handler finishes the activity.
 */
package app.drawer;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import locale.LocaleContextWrapper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.ProfileActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.BottomNavEditActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.ImageUtils;
import com.snetconnect.mobile6.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.settings.PresenceDialogFragment;

import app.bluetooth.audio.CallAudioRouter;

import app.events.CallerIdRefreshEvent;

import app.drawer.model.DrawerAdapter;
import app.drawer.model.DrawerItem;

import app.events.AccountMode;
import app.events.ConnectionStatusChanged;
import app.events.DrawerNotificationsChanged;

import navigation.NavItem;

import app.util.AppUtils;
import app.util.Logger;
import app.util.PermissionUtils;
import app.util.TimeFormatter;

import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as drawer listener (to run deferred actions on close), list item listener for drawer rows,
 * click listener for the quit button, and Observer of App's fragment-tracker and chat-state
 * observables, which are registered in onCreate.
 */
public class DrawerActivity extends AppCompatActivity implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener,
        View.OnClickListener, Observer {

    /**
     * Marker event with no data, posted on the EventBus when the hardware search key is released,
     * so any subscriber can open its own search.
     */
    public static class SearchKeyEvent {
    }

    public static final String TAG = DrawerActivity.class.getSimpleName();
    /**
     * Holds at most one banner: updateConnectionStatusNotification clears it and adds at most one
     * view. It stays null until setNotificationArea is called, and the update method returns early
     * while it is null.
     */
    public FrameLayout notificationArea;
    protected ListView drawerList;
    protected DrawerLayout drawerLayout;
    protected FrameLayout drawerFrame;
    /**
     * Drawer position last passed to prepareDrawer, -1 before the first call;
     * updateDrawerNotifications and several event handlers rebuild the drawer with this same
     * value.
     */
    protected int currentActive = -1;
    /**
     * Default shared preferences, assigned in prepareDrawer. showLoginFailedDialog,
     * showCouldntConnectDialog, showSoftphoneNotRegisteredDialog, finishIfLoggedOut and
     * updateConnectionStatusNotification dereference it, so prepareDrawer must have run before
     * they are reached.
     */
    protected SharedPreferences preferences;
    protected EventBus eventBus = EventBus.getDefault();
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Action chosen by the last drawer tap; onDrawerClosed posts it and sets it back to null, so
     * it runs once per tap.
     */
    Runnable pendingDrawerAction;
    /**
     * Created lazily and reused by showLoadingDialog; dismissLoadingDialog is the counterpart
     * called by most response handlers.
     */
    ProgressDialog loadingDialog;
    /**
     * Replaced by a new dialog on each showConnectingDialog call; dismissConnectingDialog acts
     * only on the latest one.
     */
    ProgressDialog connectingDialog;
    private DrawerAdapter drawerAdapter;
    private ArrayList<DrawerItem> drawerItems = new ArrayList<>();
    private View drawerHeader;
    private String currentPhotoPath;
    private Uri avatarUri;
    private ContactIconView avatarView;
    private TextView presenceText;
    /**
     * Builder kept after the first callback failure; later failures go through the non-null branch
     * of showCallbackFailed instead of building a new dialog.
     */
    private AlertDialog.Builder callbackFailedDialog;

    /**
     * Hides the login message banner for one day: 24 * 60 * 60 * 1000 = 86,400,000 ms is added to
     * now and saved as the profile's display-message timestamp. The banner is then rebuilt, and
     * its last branch stays off until that time passes.
     */
    private void snoozeForDay(DialogInterface dialogInterface, int i) {
        long currentTime = System.currentTimeMillis();
        long snoozeTime = currentTime + (24 * 60 * 60 * 1000);
        App.getInstance().profile.setDisplayMessageTimestamp(snoozeTime).save();
        updateConnectionStatusNotification();
        dialogInterface.dismiss();
    }

    /**
     * Shows the long form of a login message; the button snoozes the message for a day through
     * snoozeForDay rather than only closing.
     */
    private void showDismissableDialog(String message, View view) {
        Dialog d = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setMessage(message)
                .setPositiveButton(R.string.dismiss, (dialogInterface, i) -> snoozeForDay(dialogInterface, i))
                .create();
        d.show();
    }

    private void showPresenceDialog(View view) {
        PresenceDialogFragment.newInstance().show(getSupportFragmentManager(), "EditPresenceDialogFragm");
    }

    /**
     * Sets the flag that makes shouldShowMiuiPermission return false from then on, so the
     * permission dialog is not offered again.
     */
    private static void markMiuiPermissionDisplayed(DialogInterface dialogInterface, int i) {
        // Do not show again
        SharedPreferences prefs = App.getInstance().prefs;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("MIUI_PERMISSION_IS_DISPLAYED", true);
        editor.apply();
    }

    /**
     * Opens a vendor permission editor by intent action, passing this package name as an extra.
     * The "do not show again" flag is written only after startActivity returns, so if it throws
     * (for example, no activity for that action) the flag stays unset and the dialog can appear
     * again.
     */
    private void openMiuiPermissionSettings(DialogInterface dialog, int which) {
        try {
            Intent miuiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            miuiIntent.putExtra("extra_pkgname", getPackageName());
            startActivity(miuiIntent);
            // Do not show again
            SharedPreferences prefs = App.getInstance().prefs;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("MIUI_PERMISSION_IS_DISPLAYED", true);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remind-me-later path: the current time is saved as MIUI_PERMISSION_TIMESTAMP, and
     * shouldShowMiuiPermission passes it to TimeFormatter.isExpired on the next check.
     */
    private static void postponeMiuiPermission(DialogInterface d, int i) {
        d.dismiss();
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = App.getInstance().prefs;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("MIUI_PERMISSION_TIMESTAMP", currentTime);
        editor.apply();
    }

    /**
     * Retry action of the chat-sync-failed dialog; it does nothing when no PwService instance is
     * held by App.
     */
    private static void retryPwService(DialogInterface dialogInterface, int i) {
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.syncChatFiles();
        }
    }

    private static void signOutFrom(Activity activity, DialogInterface dialog, int which) {
        App.getInstance().logOut(activity);
    }

    /**
     * Inflates the drawer header on the first call (when the list has no header yet) and caches
     * the avatar and presence views; every call then rewrites avatar, presence, name, extension
     * and initial from the profile. drawerHeader is dereferenced without a check, so the first
     * call must find no header on drawerList, or drawerHeader stays null.
     */
    private void refreshDrawerHeader() {
        Logger.info(TAG, "prepareDrawerHeader");
        if (drawerList.getHeaderViewsCount() == 0) {
            drawerHeader = LayoutInflater.from(this)
                    .inflate(R.layout.view_drawer_header, drawerList, false);
            drawerList.addHeaderView(drawerHeader);

            avatarView = drawerHeader.findViewById(R.id.view_drawer_header_avatar);
            presenceText = drawerHeader.findViewById(R.id.textview_my_presence);
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(ProfileActivity.newIntent(DrawerActivity.this));
                }
            });
            Logger.debug(TAG, "avatar uri: " + App.getInstance().profile.getAvatarUri());
        }

        // getAvatarUri is used with isEmpty, so it must return non-null; an empty value makes the
        // view rebuild its fallback avatar through refreshAvatar.
        if (avatarView != null) {
            String avatarUrl =  App.getInstance().profile.getAvatarUri();
            avatarView.setAvatarUrl(avatarUrl);
            avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
            if (avatarUrl.isEmpty()) {
                avatarView.refreshAvatar();
            }
        }

        if (presenceText != null) {
            presenceText.setText(App.getInstance().profile.getPresenceText());
            // The text colour comes from a colour resource chosen by ExtensionPresence for the
            // current status code, resolved against this context.
            presenceText.setTextColor(ContextCompat.getColor(this,
                    ExtensionPresence.colorForStatusCode(App.getInstance().profile.getPresenceStatusCode())));

            // Set on every refresh; the new lambda replaces the previous listener, so repeated
            // refreshes do not stack handlers.
            presenceText.setOnClickListener(view -> showPresenceDialog(view));
        }

        TextView name = drawerHeader.findViewById(R.id.view_drawer_header_name);
        TextView letter = drawerHeader.findViewById(R.id.view_drawer_header_letter);
        TextView extension = drawerHeader.findViewById(R.id.view_drawer_header_ext);
        name.setText(App.getInstance().profile.getName());
        extension.setText(App.getInstance().profile.getExtension());

        // Initial letter is the first character of the name, upper-cased (a name starting with "j"
        // shows "J"); with an empty name the letter view keeps its earlier text.
        if (!TextUtils.isEmpty(App.getInstance().profile.getName())) {
            letter.setText(name.getText().toString().substring(0, 1).toUpperCase());
        }
    }

    /**
     * Last step before upload: a null URI shows a toast and stops. Otherwise a non-cancelable
     * progress dialog blocks the screen until ImageUtils reports back, and a resized URI is passed
     * to uploadAvatar.
     */
    private void resizeImage(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, R.string.cant_use_selected_image, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.info(TAG, "resizeImage imageUri=" + imageUri.toString());
        final ProgressDialog pd = new ProgressDialog(this, R.style.MyDialogTheme);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.resizing_image));
        pd.show();
        ImageUtils.ImageResizeCallback callback = new ImageUtils.ImageResizeCallback() {
            @Override
            public void onResized(Uri resizedImageUri) {
                pd.dismiss();
                uploadAvatar(resizedImageUri.toString());
            }

            @Override
            public void onError(String s) {
                pd.dismiss();
                Toast.makeText(App.getInstance(), R.string.error_processing_image, Toast.LENGTH_SHORT).show();
            }
        };
        ImageUtils.resizeImage(this, imageUri, callback);
    }

    /**
     * The loading dialog stays up until the AvatarChangeResponse handler dismisses it; the upload
     * itself is done by whatever subscribes to ChangeAvatar.
     */
    private void uploadAvatar(String path) {
        showLoadingDialog(getString(R.string.uploading_new_avatar));
        eventBus.post(new PwEvents.ChangeAvatar(path));
    }

    /**
     * Subclasses hand over their banner container here; the banner is drawn at once so it reflects
     * current state.
     */
    public void setNotificationArea(FrameLayout notificationArea) {
        this.notificationArea = notificationArea;
        updateConnectionStatusNotification();
    }

    /**
     * Reached from the tip dialog's More button; its OK button reopens the tip dialog, so the two
     * can be cycled until the user picks Later or Open settings.
     */
    private void showCallbackAboutDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.callback)
                .setMessage(Html.fromHtml(getString(R.string.about_callback)))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCallbackTipDialog();
                    }
                })
                .show();
    }

    /**
     * Uses the base context only to build the message; a null base context skips the dialog.
     */
    private void showMiuiPermissionDialog() {
        Context context = getBaseContext();
        if (context == null) {
            return;
        }
        String appName =  context.getString(R.string.app_name);
        String message = context.getString(R.string.miui_permission_message, appName);
        Dialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                        .setTitle(R.string.permission_needed)
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(R.string.open_permissions, (dialogInterface, i) -> openMiuiPermissionSettings(dialogInterface, i))
                        .setNeutralButton(R.string.remind_me_later, (dialogInterface, i) -> postponeMiuiPermission(dialogInterface, i))
                        .setNegativeButton(R.string.do_not_show_again, (dialogInterface, i) -> markMiuiPermissionDisplayed(dialogInterface, i))
                        .create();
        // Cannot be cancelled by back or an outside touch, so one of the three buttons must be
        // chosen and each records a decision in prefs (except opening the editor when the intent
        // fails).
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Disabling forwarding updates the local dashboard first, then posts the request; the loading
     * dialog is closed by the CallForwardingSettingsUpdated handler, which also redraws the
     * banner.
     */
    private void showCallForwardingDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.call_forwarding_enabled)
                .setMessage(R.string.call_forwarding_enabled)
                .setPositiveButton(R.string.disable_call_forwarding, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDialog(getString(R.string.updating_call_forwarding_settings));
                        App.getInstance().dashboard.setCallForwardingEnabled(false);
                        EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(false));
                        EventBus.getDefault().post(new CallerIdRefreshEvent());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Informational only: when both caller ID blocking and forwarding are on, the banner leads
     * here and no action is offered.
     */
    private void showCallerIdBlockedCallForwardingDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.caller_id_blocked_call_forwarding_enabled)
                .setMessage(R.string.caller_id_blocked_and_call_forwarding_enabled)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * Disabling blocking clears the flag on the local dashboard, resets CALLER_ID_NUMBER to the
     * user's extension and redraws the banner before posting the change events;
     * CallerIdSettingsUpdated later closes the loading dialog.
     */
    private void showCallerIdBlockedDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.caller_id_blocked)
                .setMessage(R.string.caller_id_blocked)
                .setPositiveButton(R.string.disable_caller_id_blocking, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDialog(getString(R.string.updating_caller_id_settings));
                        App.getInstance().dashboard.setCallerIdBlocked(false);
                        App.getInstance().prefs.edit().putString("CALLER_ID_NUMBER", App.getInstance().profile.getExtension()).apply();
                        updateConnectionStatusNotification();
                        EventBus.getDefault().post(new PwEvents.CallerIdNumberChanged(true));
                        EventBus.getDefault().post(new PwEvents.BlockCallerId(false, false));
                        EventBus.getDefault().post(new CallerIdRefreshEvent());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Disables DND through the running PwService, which is dereferenced here without a null check,
     * then posts a caller ID refresh.
     */
    private void showDndDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.dnd_enabled)
                .setMessage(R.string.dnd_enabled)
                .setPositiveButton(R.string.disable_dnd, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingDialog(getString(R.string.updating_dnd_settings));
                        App.getInstance().pwService.setDndStatus(false);
                        EventBus.getDefault().post(new CallerIdRefreshEvent());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Static so other activities can show it. OK sets appQuit, posts AccountMode (which finishes
     * every subscribed DrawerActivity) and finishes the given activity.
     */
    public static void showEditionNotAllowedDialog(Activity activity, String message) {
        Logger.info(TAG, "showEditionNotAllowedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_login_error);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("appQuit", true).apply();
                EventBus.getDefault().post(new AccountMode());
                activity.finish();
            }
        });
        builder.show();
    }

    /**
     * Skipped while finishing, since the event can arrive as the activity is closing.
     */
    private void showChatSyncFailedDialog() {
        if(isFinishing()){
            return;
        }
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(getApplicationContext().getString(R.string.chat_sync_failed_title))
                .setMessage(getApplicationContext().getString(R.string.chat_sync_failed_body))
                .setPositiveButton(R.string.retry, (dialogInterface, i) -> retryPwService(dialogInterface, i))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Static variant used for version mismatch errors; OK signs the user out through App.logOut.
     */
    public static void showIncompatibleVersionsDialog(Activity activity, String message) {
        Logger.info(TAG, "showIncompatibleVersionsDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_login_error);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, (dialog, which) -> signOutFrom(activity, dialog, which));
        builder.show();
    }

    /**
     * Takes a plain Context, so it can be shown from any activity; OK only closes the dialog.
     */
    public static void showMaxConnectionsDialog(Context context, String message) {
        Logger.info(TAG, "showMaxConnectionsReachedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.login_error);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Explains the notification policy access setting and opens the system screen; if no activity
     * handles that action, a warning is logged and nothing else happens.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showNotificationPolicyDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setCancelable(false)
                .setTitle(R.string.permission_needed)
                .setMessage(Html.fromHtml(getString(R.string.notif_access_policy_, getString(R.string.app_name))))
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Logger.warning(TAG, "showNotifAccesDialog: No activity found to handle intent " +
                                    "ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks AccountManager to add an account of the given type. Passing this activity lets the
     * authenticator launch its own UI; the callback logs the result bundle, and any failure from
     * getResult is printed.
     */
    private void addAccount2(String accountType, String authTokenType) {
        AccountManager.get(this).
                addAccount(accountType, authTokenType, null, null,
                        this, new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                Bundle bnd = null;
                                try {
                                    bnd = future.getResult();
                                    Logger.info(TAG, "addAccount result: " + bnd.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
    }

    /**
     * Static error dialog for connection errors with no follow-up action.
     */
    public static void showPwConnectionErrorDialog(Activity activity, String message) {
        Logger.info(TAG, "showPwConnectionErrorDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(activity.getString(R.string.pw_connection_error));
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * The dialog is due only when it was never marked displayed and the saved postpone time (0
     * when never postponed) is reported expired by TimeFormatter.
     */
    private boolean shouldShowMiuiPermission() {
        SharedPreferences prefs = App.getInstance().prefs;
        boolean miuiPermissionDisplayed = prefs.getBoolean("MIUI_PERMISSION_IS_DISPLAYED", false);
        long timestamp = prefs.getLong("MIUI_PERMISSION_TIMESTAMP", 0);
        boolean expired = TimeFormatter.isExpired(timestamp);
        return !miuiPermissionDisplayed && expired;
    }

    /**
     * Offers quit, sign-out or cancel. Quitting sets appQuit, posts StopNotifications and finishes
     * the activity at once; after a 1000 ms delay on App's main handler it stops all PwService
     * work (if a service exists) and posts AccountMode.
     */
    public static void showQuitDialog(Activity activity) {
        Logger.info(TAG, "showQuitDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_quit);
        builder.setCancelable(false);
        builder.setMessage(R.string.dialog_message_quit);
        builder.setPositiveButton(R.string.dialog_button_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(TAG, "*** Quitting application ***");
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("appQuit", true).apply();
                EventBus.getDefault().post(new PwEvents.StopNotifications());
                App.getInstance().mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (App.getInstance().pwService != null) {
                            App.getInstance().pwService.stopAll();
                        }
                        EventBus.getDefault().post(new AccountMode());
                    }
                }, 1000);
                activity.finish();
            }
        });
        builder.setNeutralButton(R.string.dialog_button_sign_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(TAG, "*** Signing out ***");
                App.getInstance().logOut(activity);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * The order of these arrays is relied on by index in onRequestPermissionsResult: 0
     * RECORD_AUDIO, WRITE_CONTACTS at 2 (4 entries) or 3 (5 or 6 entries), READ_CONTACTS at 3
     * (4 entries) or 4 (5 or 6 entries), and BLUETOOTH_CONNECT at 5.
     */
    private void requestRuntimePermissions() {
        Logger.info(TAG, "requestPermissions");
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS
        };
        // "> O" means API 27 and above, because O is API 26; onRequestPermissionsResult uses the
        // same comparison to choose indices.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS
            };
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        // Request code 99 is the one onRequestPermissionsResult handles; results for other codes
        // are ignored there.
        ActivityCompat.requestPermissions(this, permissions, 99);
    }

    /**
     * Shown instead of the quit dialog when PwService reports at least one call.
     */
    public static void showQuitDisabledDialog(Context context) {
        Logger.info(TAG, "showQuitDisabledDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_quit);
        builder.setCancelable(false);
        builder.setMessage(R.string.dialog_message_quit_defered);
        builder.setNeutralButton(R.string.dialog_button_ok, null);
        builder.show();
    }

    /**
     * Checked once all runtime permissions are held, and again after the permission result; only a
     * missing grant shows the explanation dialog.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkNotificationPolicyAccess() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean granted = notificationManager.isNotificationPolicyAccessGranted();
        Logger.info(TAG, "ACCESS_NOTIFICATION_POLICY: " + granted);
        if (!granted) {
            showNotificationPolicyDialog();
        }
    }

    /**
     * Banner for a disconnected chat server; updateConnectionStatusNotification uses it only while
     * a chat screen is visible.
     */
    private View createServerNotConnectedView() {
        View serverNotConnectedNotification = LayoutInflater.from(this)
                .inflate(R.layout.view_waiting, notificationArea, false);
        TextView message = serverNotConnectedNotification.findViewById(R.id.view_waiting_message);
        message.setText(R.string.chat_server_is_not_connected);
        return serverNotConnectedNotification;
    }

    /**
     * Opens or closes the drawer frame depending on its current state; used by the hardware menu
     * key.
     */
    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        }
        else {
            drawerLayout.openDrawer(drawerFrame);
        }
    }

    private View createChatSyncInProgressView() {
        View notification = LayoutInflater.from(this)
                .inflate(R.layout.view_waiting, notificationArea, false);
        TextView message = notification.findViewById(R.id.view_waiting_message);
        message.setText(R.string.chat_sync_in_progress);
        return notification;
    }

    /**
     * Timed-out banner with a clickable action icon that opens a dialog offering to restart the
     * chat sync.
     */
    private View createChatSyncTimedOutView() {
        View notification = LayoutInflater.from(this)
                .inflate(R.layout.view_error_with_message, notificationArea, false);
        TextView message = notification.findViewById(R.id.view_error_with_message_message);
        ImageView action = notification.findViewById(R.id.view_error_with_message_action);
        message.setText(R.string.chat_sync_timed_out);
        action.setOnClickListener(view -> showChatSyncTimedOutDialog(view));
        return notification;
    }

    /**
     * Short text for the banner, long text for the dialog. Error code 1 swaps both for the
     * wrong-version strings; any other code shows errorMessage in both places.
     */
    private View createLoginErrorView(String errorMessage, int errorCode) {
        View loginErrorNotification = LayoutInflater.from(this)
                .inflate(R.layout.view_error_with_message, notificationArea, false);
        TextView message = loginErrorNotification.findViewById(R.id.view_error_with_message_message);
        ImageView action = loginErrorNotification.findViewById(R.id.view_error_with_message_action);
        String shortMessage = errorMessage;
        String longMessage = errorMessage;
        switch (errorCode) {
            case 1:
                shortMessage = getString(R.string.display_code_wrong_version_short);
                longMessage = getString(R.string.display_code_wrong_version);
                break;
        }
        message.setText(shortMessage);
        // The lambda needs an effectively final value, so the possibly reassigned longMessage is
        // copied.
        String finalLongMessage = longMessage;
        action.setOnClickListener(view -> showDismissableDialog(finalLongMessage, view));
        return loginErrorNotification;
    }

    /**
     * Called after READ_CONTACTS is granted; asks the running service to do its background work,
     * and does nothing without a service.
     */
    private void reloadContacts() {
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.runInBackground();
        }
    }

    private void cropImage(Uri inputUri) {
        Logger.info(TAG, "cropImage inputUri=" + inputUri);
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Name prefix follows "yyyyMMdd_HHmmss_cropped_"; createTempFile appends its own unique
        // digits and ".jpg".
        String imageFileName = timeStamp + "_" + "cropped" + "_";
        String appRoot = getFilesDir().toString();
        String avatarsFolder = appRoot + "/" + "my_avatars";
        File storageDir = new File(avatarsFolder);
        // The return value is ignored; an existing folder is fine, and a failed create shows up as
        // an IOException from createTempFile.
        storageDir.mkdirs();
        try {
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            avatarUri = Uri.parse("file://" + imageFile.getAbsolutePath());
            CropImage.activity(inputUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setOutputUri(avatarUri)
                    .setAllowRotation(true)
                    .setAllowCounterRotation(true)
                    .setAllowFlipping(true)
                    .setCropMenuCropButtonTitle(getString(R.string.save))
                    .start(this);
        } catch (IOException e) {
            // On failure no crop starts and avatarUri keeps its previous value.
            e.printStackTrace();
        }
    }

    /**
     * A chat screen counts as active when the fragment tracker exists and reports either the chat
     * list or a single chat fragment visible; chat banners depend on this.
     */
    private boolean isChatScreenActive() {
        return App.getInstance().fragmentTracker != null &&
                (App.getInstance().fragmentTracker.isVisible("ChatListFragment") || App.getInstance().fragmentTracker.isVisible("ChatFragment"));
    }

    /**
     * Each of these three checks treats a missing state object as inactive.
     */
    private boolean isChatServerNotConnected() {
        return App.getInstance().chatServerNotConnectedState != null && App.getInstance().chatServerNotConnectedState.isActive();
    }

    private boolean isChatSyncTimedOut() {
        return App.getInstance().chatSyncTimedOutState != null && App.getInstance().chatSyncTimedOutState.isActive();
    }

    private boolean isChatSyncInProgress() {
        return App.getInstance().chatSyncInProgressState != null && App.getInstance().chatSyncInProgressState.isActive();
    }

    /**
     * Restarts the chat sync when a PwService exists; otherwise the dialog just closes.
     */
    private static void retryChatSync(DialogInterface dialogInterface, int i) {
        PwService pwService = App.getInstance().pwService;
        if (pwService != null) pwService.startChatSync();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void showChatSyncTimedOutDialog(View view) {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.chat_sync_timed_out)
                .setMessage(R.string.chat_sync_timed_out_description)
                .setPositiveButton(R.string.try_again, (dialogInterface, i) -> retryChatSync(dialogInterface, i))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                .create()
                .show();
    }

    /**
     * Rebuilds the whole drawer: header first, then the rows from the user's secondary nav items,
     * then three fixed rows. The list is cleared and refilled in place rather than replaced, and
     * later calls only notify the adapter. Listeners are set here, so drawer taps and the quit
     * button respond only after this has run.
     */
    protected void prepareDrawer(int position) {
        Logger.info(TAG, "prepareDrawer currentActive=" + position);
        currentActive = position;
        refreshDrawerHeader();

        drawerItems.clear();
        // Assigned on every rebuild; several methods rely on this field being set.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Logger.info(TAG, "drawer nav items count: " + App.getInstance().navSettings.getSecondaryItems().size());
        for (NavItem navItem : App.getInstance().navSettings.getSecondaryItems()) {
            DrawerItem drawerItem = new DrawerItem(navItem.id, navItem.getLabel(), AppUtils.getDrawableResId(this, navItem.iconName));
            // 3: voicemail, 8: chat, 10: missed calls
            if (navItem.id == 3 && App.getInstance().profile.getVoicemailCount() > 0) {
                // Each id check is independent, and a count of zero leaves the row without a
                // badge. Id 4 takes the missed-call count.
                drawerItem.setBadgeCount(App.getInstance().profile.getVoicemailCount());
            }
            if (navItem.id == 8 && App.getInstance().profile.getUnreadChatMessageCount() > 0) {
                drawerItem.setBadgeCount(App.getInstance().profile.getUnreadChatMessageCount());
            }
            if (navItem.id == 4 && App.getInstance().profile.getMissedCallCount() > 0) {
                drawerItem.setBadgeCount(App.getInstance().profile.getMissedCallCount());
            }

            drawerItems.add(drawerItem);
        }
        // Fixed rows always follow the configurable ones: 6 opens the bottom-nav editor, 9 the
        // presence picker and 5 Settings, as handled in onItemClick.
        drawerItems.add(new DrawerItem(6,
                getString(R.string.edit_bottom_nav), R.drawable.sht_ic_edit_blue));
        drawerItems.add(new DrawerItem(9, getString(R.string.presence),
                R.drawable.sht_ic_person_outline_blue_24dp));
        drawerItems.add(new DrawerItem(5, getString(R.string.settings),
                R.drawable.sht_ic_settings_blue));

        // The adapter is created once; later calls reuse it because drawerItems is the same list.
        if (drawerAdapter == null) {
            drawerAdapter = new DrawerAdapter(this, drawerItems);
            drawerList.setAdapter(drawerAdapter);
        } else {
            drawerAdapter.notifyDataSetChanged();
        }

        drawerList.setOnItemClickListener(this);
        drawerLayout.addDrawerListener(this);
        findViewById(R.id.view_main_drawer_quit).setOnClickListener(this);
    }

    /**
     * Failure dialog for login error code 110. Change credentials logs out, then opens
     * LoginActivity 500 ms later, posted on drawerHeader, which therefore must exist. Quit sets
     * appQuit, posts AccountMode and finishes.
     */
    public void showCouldntConnectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getString(R.string.couldnt_connect_to_server));
        builder.setCancelable(false);
        builder.setMessage(App.getInstance().connectionStatus.getErrorMessage());
        builder.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().logOut(DrawerActivity.this);
                drawerHeader.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(DrawerActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }, 500);
            }
        });
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean("appQuit", true).apply();
                eventBus.post(new AccountMode());
                finish();
            }
        });
        builder.show();
    }

    /**
     * The first failure builds and shows a non-cancelable dialog. Later failures only set the
     * message on the kept builder, and skip a message of "failure" in any case.
     */
    protected void showCallbackFailed(PwEvents.CallbackFailed event) {
        if (callbackFailedDialog != null) {
            String errorMessage = event.errorMessage;
            if (!errorMessage.equalsIgnoreCase("failure")) {
                callbackFailedDialog.setMessage(errorMessage);
            }
        } else {
            callbackFailedDialog = new AlertDialog.Builder(this, R.style.AlertDialog);
            callbackFailedDialog.setTitle(getString(R.string.callback_failed));
            callbackFailedDialog.setIcon(R.drawable.ic_report_24dp);
            callbackFailedDialog.setCancelable(false);
            String errorMessage = event.errorMessage;
            callbackFailedDialog.setMessage(errorMessage);
            callbackFailedDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            callbackFailedDialog.show();
        }
    }

    /**
     * Also records CALLBACK_TIP_SHOWN so the tip is marked as seen whichever button is chosen.
     */
    protected void showCallbackTipDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.callback_tip)
                .setMessage(R.string.setup_callback_first)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(DrawerActivity.this, CountryAndPhoneActivity.class));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCallbackAboutDialog();
                    }
                })
                .show();
        App.getInstance().prefs.edit().putBoolean("CALLBACK_TIP_SHOWN", true).apply();
    }

    /**
     * Creates a new dialog on each call; its Cancel button only closes it. LoginResponse and the
     * Observer update path dismiss it.
     */
    protected void showConnectingDialog() {
        connectingDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        connectingDialog.setMessage(getString(R.string.connecting));
        connectingDialog.setCancelable(false);
        connectingDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The dialog is built first, but not shown on a finishing activity.
        if(isFinishing()){
            return;
        }
        connectingDialog.show();
    }

    /**
     * Exit marks the app as quit and the profile as logged out, cancels WorkManager jobs tagged
     * CPB_PERIODIC_SYNC, posts AccountMode and finishes.
     */
    void showLoginFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.login_failed);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_amber_24dp);
        builder.setMessage(R.string.credentials_changed);
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean("appQuit", true).apply();
                App.getInstance().profile.setLoggedOut(true).save();
                WorkManager.getInstance(App.getInstance()).cancelAllWorkByTag("CPB_PERIODIC_SYNC");
                eventBus.post(new AccountMode());
                finish();
            }
        });
        builder.show();
    }

    /**
     * The context wrapped by LocaleContextWrapper becomes this activity's base context, so
     * resources resolved here go through the wrapper.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * A single reused dialog: if it is already up it is dismissed and shown again with the new
     * message, so only one loading dialog is visible.
     */
    public void showLoadingDialog(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    /**
     * Permissions that do not exist on the running API are counted as granted: READ_PHONE_NUMBERS
     * below API 27 and BLUETOOTH_CONNECT below API 31. If any required one is missing, the full
     * set is requested again.
     */
    protected void checkAudioPermission() {
        Logger.info(TAG, "checkAudioPermission");
        boolean recordAudio = PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO);
        boolean readPhoneNumber = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            readPhoneNumber = PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_NUMBERS);
        }
        boolean readPhoneState = PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
        boolean writeContacts = PermissionUtils.hasPermission(this, Manifest.permission.WRITE_CONTACTS);
        boolean bluetoothPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            bluetoothPermission = PermissionUtils.hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        }
        Logger.info(TAG, "recordAudio=" + recordAudio + " readPhoneState=" + readPhoneState);
        if (recordAudio && readPhoneState && writeContacts && readPhoneNumber && bluetoothPermission) {
            // A caller can pass DONT_SHOW_DND_NOTIF in the launching intent to skip the
            // notification policy prompt on this path.
            boolean dontShowNotifAccessPopup = getIntent().getBooleanExtra("DONT_SHOW_DND_NOTIF", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !dontShowNotifAccessPopup) {
                checkNotificationPolicyAccess();
            }
        } else {
            requestRuntimePermissions();
        }
    }

    /**
     * Error code 110 offers a credential change, like showCouldntConnectDialog. Any other code
     * offers Retry, which starts PwService if it is not running, or otherwise posts RetryLogin,
     * then shows the connecting dialog.
     */
    public void showRetryConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getString(R.string.couldnt_connect_to_server));
        builder.setCancelable(false);
        builder.setMessage(App.getInstance().connectionStatus.getErrorMessage());
        if (App.getInstance().connectionStatus.getErrorCode() == 110) {
            builder.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.getInstance().logOut(DrawerActivity.this);
                    drawerHeader.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(DrawerActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }, 500);
                }
            });
        } else {
            DrawerActivity drawer = this;
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!AppUtils.isServiceRunning(PwService.class, false)) {
                        PwService.moveToStartedState(drawer);
                    } else {
                        eventBus.post(new PwEvents.RetryLogin());
                    }
                    showConnectingDialog();
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties; if anything fails
     * (class, method or invoke) the exception is printed and no dialog is shown.
     */
    protected void checkMiuiVersion() {
        try {
            Class<?> spClazz = Class.forName("android.os.SystemProperties");
            Method method = spClazz.getMethod("get", String.class);
            // get is static, so the object passed as receiver to invoke is ignored.
            String text = (String)method.invoke(spClazz, "ro.miui.ui.version.name");
            if (text != null) {
                // A substring test: any version name containing "11" or "12" qualifies, before the
                // postpone and do-not-show checks.
                if (text.contains("11") || text.contains("12")) {
                    if (shouldShowMiuiPermission()) {
                        showMiuiPermissionDialog();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When mobile data is connected and SIP over mobile is off, the dialog explains that and shows
     * a checkbox to enable it; otherwise it offers Retry, which reconnects and shows the
     * connecting dialog.
     */
    public void showSoftphoneNotRegisteredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.softphone_not_registered);
        builder.setCancelable(false);
        builder.setMessage(App.getInstance().connectionStatus.getSoftphoneStatusMessage());
        // sipOverMobile defaults to true, so the mobile-specific branch needs an explicit false
        // stored.
        boolean sipOverMobile = preferences.getBoolean("sipOverMobile", true);
        if (App.getInstance().isMobileConnected() && !sipOverMobile) {
            builder.setMessage(R.string.sip_disabled_on_mobile);
            View dontShowAgainView = LayoutInflater.from(this)
                    .inflate(R.layout.view_sip_status_dialog, null);
            CheckBox dontShowAgainCheckBox = dontShowAgainView.findViewById(R.id.view_sip_status_dont_show_again);
            dontShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.edit().putBoolean("SHOW_SIP_OVER_MOBILE_WARNING", dontShowAgainCheckBox.isChecked()).apply();
                }
            });
            // The don't-show-again box stays hidden; the enable box is hidden then made visible,
            // so it ends up shown.
            dontShowAgainCheckBox.setVisibility(View.GONE);
            CheckBox sipOverMobileCheckBox = dontShowAgainView.findViewById(R.id.view_sip_status_enable);
            sipOverMobileCheckBox.setVisibility(View.GONE);
            sipOverMobileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The box writes sipOverMobile straight to prefs on every change, before OK is
                    // pressed.
                    preferences.edit().putBoolean("sipOverMobile", sipOverMobileCheckBox.isChecked()).apply();
                }
            });
            sipOverMobileCheckBox.setVisibility(View.VISIBLE);
            builder.setView(dontShowAgainView);
            DrawerActivity drawer = this;
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK re-reads the pref, so the reconnect happens only if the box was ticked;
                    // PwService is started when absent, otherwise its account is re-added.
                    boolean sipOverMobile = preferences.getBoolean("sipOverMobile", true);
                    if (sipOverMobile) {
                        if (App.getInstance().pwService == null) {
                            PwService.moveToStartedState(drawer);
                        } else {
                            App.getInstance().pwService.reAddAccount();
                        }
                        showConnectingDialog();
                    }
                }
            });
        } else {
            DrawerActivity drawer = this;
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (App.getInstance().pwService == null) {
                        PwService.moveToStartedState(drawer);
                    } else {
                        App.getInstance().pwService.reAddAccount();
                    }
                    showConnectingDialog();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Clears the banner slot and shows the first state that applies in a fixed order: no network,
     * PBX registering, PBX not registered, the three chat states (only while a chat screen is
     * visible), SIP registering, SIP not registered, custom caller ID number, push disabled,
     * blocked plus forwarding, blocked, forwarding, DND, then the login message. If none applies,
     * the slot stays empty.
     */
    public void updateConnectionStatusNotification() {
        Logger.info(TAG, "--- updateConnectionStatusNotification ---");

        View currentNotification = null;
        if (notificationArea == null) {
            Logger.warning(TAG, "not updating notif area, null");
            return;
        }

        notificationArea.removeAllViews();

        // With no network the waiting layout is added with its default text and nothing else is
        // checked.
        if (!App.getInstance().isNetworkAvailable()) {
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_waiting, notificationArea, false);
            notificationArea.addView(currentNotification);
            return;
        }

        String number = App.getInstance().prefs.getString("CALLER_ID_NUMBER", "");
        boolean showSipOverMobileWarning =
                preferences.getBoolean("SHOW_SIP_OVER_MOBILE_WARNING", true);

        // Each service flag stays false unless the PBX config enables that enhanced service and
        // dashboard data exists. For example, with DND on but "dnd" disabled in config, no DND
        // banner appears.
        boolean callerIdBlocked = false;
        if (PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("callerid")) {
            if (App.getInstance().dashboard != null) {
                callerIdBlocked = App.getInstance().dashboard.isCallerIdBlocked();
            }
        }

        boolean callForwardingEnabled = false;
        if (PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("call_forward")) {
            if (App.getInstance().dashboard != null) {
                callForwardingEnabled = App.getInstance().dashboard.isCallForwardingEnabled();
            }
        }

        boolean dndEnabled = false;
        if (PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("dnd")) {
            if (App.getInstance().dashboard != null) {
                dndEnabled = App.getInstance().dashboard.isDndEnabled();
            }
        }

        Logger.debug(TAG, "Connection status: " + App.getInstance().connectionStatus);
        String loginMessage = App.getInstance().profile.getDisplayMessageText();
        int loginMessageCode = App.getInstance().profile.getDisplayMessageCode();
        long timeSnoozedUntil = App.getInstance().profile.getDisplayMessageTimestamp();

        if (App.getInstance().connectionStatus.isRegistering()) {
            Logger.debug(TAG, "Showing pw registering...");
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_waiting, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_waiting_message);
            message.setText(getString(R.string.pw_registering));
        } else if (!App.getInstance().connectionStatus.isRegistered()) {
            Logger.debug(TAG, "Showing pw not registered");
            currentNotification = LayoutInflater.from(this).inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view =  currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(getString(R.string.couldnt_connect_to_server));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRetryConnectionDialog();
                }
            });
        } else if (isChatServerNotConnected() && isChatScreenActive()) {
            currentNotification = createServerNotConnectedView();
        } else if (isChatSyncInProgress() && isChatScreenActive()) {
            currentNotification = createChatSyncInProgressView();
        } else if (isChatSyncTimedOut() && isChatScreenActive()) {
            currentNotification = createChatSyncTimedOutView();
        } else if (App.getInstance().connectionStatus.isSipRegistering()) {
            Logger.debug(TAG, "Showing sip registering...");
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_waiting, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_waiting_message);
            message.setText(R.string.sip_registering);
        } else if (!App.getInstance().connectionStatus.isSipRegistered() && showSipOverMobileWarning) {
            Logger.debug(TAG, "Showing sip not registered");
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view = currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.softphone_not_registered);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSoftphoneNotRegisteredDialog();
                }
            });
        } else if (!TextUtils.isEmpty(number) && App.getInstance().prefs.getBoolean(
                "CALLER_ID_NUMBER_ENABLED", false)) {
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view = currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(getString(R.string.caller_id_changed_to, number));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(DrawerActivity.this, R.style.AlertDialog)
                            .setTitle(getString(R.string.caller_id_number_changed))
                            .setMessage(getString(R.string.caller_id_number_set_to, number))
                            .setPositiveButton(getString(R.string.disable), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.getInstance().prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false)
                                            .putString("CALLER_ID_NUMBER", App.getInstance().profile.getExtension()).apply();
                                    updateConnectionStatusNotification();
                                    EventBus.getDefault().post(new PwEvents.CallerIdNumberChanged(true));
                                    EventBus.getDefault().post(new CallerIdRefreshEvent());
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });
            // This branch and the push branch add their view and return directly; the effect
            // matches the shared add at the end.
            notificationArea.addView(currentNotification);
            return;
        } else if (!App.getInstance().prefs.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)) {
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view = currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.push_notifications_disabled);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(DrawerActivity.this, R.style.AlertDialog)
                            .setTitle(R.string.push_notifications_disabled)
                            .setMessage(R.string.push_notifications_disabled_msg)
                            .setPositiveButton(R.string.enable_notifications, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.getInstance().prefs.edit().putBoolean("PUSH_NOTIFICATIONS_ENABLED", true)
                                            .apply();
                                    updateConnectionStatusNotification();
                                    EventBus.getDefault().post(new CallerIdRefreshEvent());
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });
            notificationArea.addView(currentNotification);
            return;
        } else if (callerIdBlocked && callForwardingEnabled) {
            Logger.debug(TAG, "Showing caller ID blocked and call forwarding enabled");
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view = currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.caller_id_blocked_call_forwarding_enabled);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallerIdBlockedCallForwardingDialog();
                }
            });
        } else if (callerIdBlocked) {
            Logger.debug(TAG, "Showing caller ID blocked");
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view = currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.caller_id_blocked);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallerIdBlockedDialog();
                }
            });
        } else if (callForwardingEnabled) {
            Logger.debug(TAG, "Showing call forwarding enabled");
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view = currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.call_forwarding_enabled);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallForwardingDialog();
                }
            });
        } else if (dndEnabled) {
            Logger.debug(TAG, "Showing DND enabled");
            currentNotification = LayoutInflater.from(this)
                    .inflate(R.layout.view_error_with_message, notificationArea, false);
            TextView message = currentNotification.findViewById(R.id.view_error_with_message_message);
            View view = currentNotification.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.dnd_enabled);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDndDialog();
                }
            });
        } else if ((timeSnoozedUntil <= System.currentTimeMillis()) // Not snoozed
                && (!TextUtils.isEmpty(loginMessage) || loginMessageCode != 0)) {
            currentNotification = createLoginErrorView(loginMessage, loginMessageCode);
        }

        if (currentNotification != null) {
            notificationArea.addView(currentNotification);
        }
    }


    /**
     * Rebuilds the whole drawer so badge counts pick up new profile values.
     */
    public void updateDrawerNotifications() {
        Logger.info(TAG, "updateDrawerNotifications");
        prepareDrawer(currentActive);
    }

    protected void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    /**
     * Only RESULT_OK results are handled. Request 111 crops the photo at currentPhotoPath; 112
     * loads the picked gallery image through ImageUtils, then crops it; the crop result resizes
     * and uploads avatarUri. The chain ends in uploadAvatar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (resultCode == RESULT_OK) {
            // take photo
            if (requestCode == 111) {
                Logger.debug(TAG, "REQUEST_TAKE_PHOTO mCurrentPhotoPath=" + currentPhotoPath);
                cropImage(Uri.parse("file://" + currentPhotoPath));
            }
            // select from gallery
            if (requestCode == 112) {
                final ProgressDialog pd = new ProgressDialog(this, R.style.MyDialogTheme);
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.processing_image));
                pd.show();
                ImageUtils.ImageLoadCallback callback = new ImageUtils.ImageLoadCallback() {
                    @Override
                    public void onLoaded(Uri imageUri) {
                        // The progress dialog is cancelled before the cropper starts; no error
                        // callback is set up here.
                        pd.cancel();
                        cropImage(imageUri);
                    }
                };
                ImageUtils.loadImage(this, data.getData(), callback);
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                resizeImage(avatarUri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes an open start-side drawer first; only a closed drawer lets the activity handle
     * back.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Quit button: with no PwService the service is started instead of quitting; with one,
     * quitting is allowed only when it reports zero calls.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_main_drawer_quit) {
            if (App.getInstance().pwService == null) {
                PwService.moveToStartedState(this);
            } else {
                if (App.getInstance().pwService.getCallsCount() == 0) {
                    showQuitDialog(this);
                } else {
                    showQuitDisabledDialog(this);
                }
            }
        }
    }

    /**
     * Registers as Observer on four App state holders; update then redraws the banner when chat
     * state or visible fragments change. onDestroy removes all four.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addFragmentTrackerObserver(this);
        App.getInstance().addChatSyncInProgressObserver(this);
        App.getInstance().addChatServerStateObserver(this);
        App.getInstance().addChatSyncTimedOutObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().removeChatSyncInProgressObserver(this);
        App.getInstance().removeChatServerStateObserver(this);
        App.getInstance().removeFragmentTrackerObserver(this);
        App.getInstance().removeChatSyncTimedOutObserver(this);
    }

    /**
     * Runs the deferred tap action only now, posted to the drawer's queue, so the new screen or
     * dialog appears after the drawer has closed.
     */
    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        if (pendingDrawerAction != null) {
            drawerLayout.post(pendingDrawerAction);
            pendingDrawerAction = null;
        }
    }

    /**
     * Refreshes the header each time the drawer opens, so name, avatar and presence reflect
     * current profile data.
     */
    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        Logger.info(TAG, "onDrawerOpened");
        refreshDrawerHeader();
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Login failure closes any loading dialog and shows the login failed dialog, whose only button
     * exits.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginFailed event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        dismissLoadingDialog();
        showLoginFailedDialog();
    }

    /**
     * Ids 5, 9 and 6 open Settings, the presence picker and the bottom-nav editor; any other id
     * goes to onNavigationItemSelected. Nothing runs until the drawer closes. Header rows give
     * null and are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final DrawerItem item = (DrawerItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        // 5: settings, 9: set presence, 6: edit bottom navigation
        if (item.getId() == 5) {
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    startActivity(SettingsActivity.newIntent(DrawerActivity.this));
                }
            };
        } else if (item.getId() == 9) {
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    // The presence fragment is not shown if the activity started finishing before
                    // the drawer closed.
                    if(!isFinishing()){
                        PresenceDialogFragment dialogFragment = PresenceDialogFragment.newInstance();
                        dialogFragment.show(getSupportFragmentManager(), "fragment_edit_presence");
                    }
                }
            };
        } else if (item.getId() == 6) {
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(DrawerActivity.this, BottomNavEditActivity.class);
                    // When this is MainActivity, its tab limit is passed so the editor can cap the
                    // bottom bar.
                    if(DrawerActivity.this instanceof MainActivity){
                        intent.putExtra("KEY_MAX_BOTTOM_ITEMS_COUNT",
                                ((MainActivity)DrawerActivity.this).getMaxTabCount());
                    }
                    startActivity(intent);
                }
            };
        } else {
            pendingDrawerAction = new Runnable() {
                @Override
                public void run() {
                    onNavigationItemSelected(item.getId());
                }
            };
        }
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Menu key toggles the drawer; search key posts SearchKeyEvent. Both consume the key; others
     * go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            eventBus.post(new SearchKeyEvent());
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The toolbar home button toggles the drawer frame; other items fall to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.info(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.debug(TAG, "android.R.id.home");
                if (drawerLayout.isDrawerOpen(drawerFrame)) {
                    drawerLayout.closeDrawer(drawerFrame);
                }
                else {
                    drawerLayout.openDrawer(drawerFrame);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true with no items added, so the menu is treated as created but empty unless a
     * subclass adds entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Indices follow requestRuntimePermissions. Example on API 31+: six results, WRITE_CONTACTS at
     * 3, READ_CONTACTS at 4, BLUETOOTH_CONNECT at 5. On API 26 and below: four results,
     * WRITE_CONTACTS at 2, READ_CONTACTS at 3.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info(TAG, "onRequestPermissionsResult " + requestCode + "perm " + permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 99) {
            Logger.info(TAG, "onRequestPermissionsResult REQUEST_INITIAL_PERMISSIONS");
            // If record audio is denied and the system will no longer show a rationale, the
            // don't-ask-again state is saved through PermissionUtils.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                boolean showAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
                if (!showAgain) {
                    PermissionUtils.saveFlag(this, "don't ask again record audio", true);
                }
            }
            // WRITE_CONTACTS is at index 3 above O and at index 2 otherwise, and granting it adds
            // the app's account.
            int writeContactsIndex = Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? 3 : 2;
            // The length check only rules out an empty array (as when the request is interrupted);
            // a non-empty array has all entries, so the fixed index is in range.
            if (grantResults.length > 0 && grantResults[writeContactsIndex] == PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "onRequestPermissionsResult addNewAccount");
                addAccount2("com.snetconnect.mobile6", "Full access");
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                if (grantResults.length > 0 && grantResults[4] == PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "onRequestPermissionsResult for version > O: Permission.READ_CONTACTS granted");
                    reloadContacts();
                }
            } else {
                if (grantResults.length > 0 && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "onRequestPermissionsResult for version < O: Permission.READ_CONTACTS granted");
                    reloadContacts();
                }
            }
            // Bluetooth connect is index 5 and checked with length > 5; once granted,
            // CallAudioRouter is obtained with the base context.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                if(grantResults.length >5 && grantResults[5] == PackageManager.PERMISSION_GRANTED){
                    Context context = getBaseContext();
                    if(context != null){
                        CallAudioRouter.getInstance(context);
                    }
                }
            }

            // After any result for this request the notification policy access is checked, whether
            // or not the other permissions were granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkNotificationPolicyAccess();
            }
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Finishes when the profile is logged out or appQuit is stored, both set by the quit and exit
     * paths.
     */
    protected void finishIfLoggedOut() {
        if (App.getInstance().profile.isLoggedOut() || preferences.getBoolean("appQuit", false)) {
            Logger.info(TAG, "finishIfLoggedOut finishing");
            finish();
        }
    }

    /**
     * Hook for drawer rows other than the fixed ones; the base version does nothing.
     */
    protected void onNavigationItemSelected(int id) {

    }

    /**
     * Adds the action-bar toggle as a second drawer listener beside this activity's own; its
     * overrides only log and call supportInvalidateOptionsMenu on open and close.
     */
    protected void setupDrawerToggle() {
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.accentColor));
        drawerList.setClipToPadding(false);
        // 0 is passed for both accessibility description resources.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                Logger.info(TAG, "onDrawerClosed");
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();  // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {  // Called whenever navigation drawer is open
                Logger.info(TAG, "onDrawerOpened");
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();  // creates call to onPrepareOptionsMenu()
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    }

    /**
     * Observable callbacks can come from any thread, so work is moved to the UI thread. The banner
     * is redrawn at once; loading and connecting dialogs are dismissed after 1000 ms, posted on
     * drawerFrame.
     */
    @Override
    public void update(final Observable o, Object arg) {
        Logger.info(TAG, "update from " + o.getClass().getSimpleName() + " what=" + arg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        dismissConnectingDialog();
                    }
                }, 1000);
                updateConnectionStatusNotification();
            }
        });
    }

    /**
     * Successful login closes the loading dialog and redraws the banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        dismissLoadingDialog();
        updateConnectionStatusNotification();
    }

    /**
     * New voicemail data rebuilds the drawer so the badge shows the new count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        Logger.debug(TAG, "new vm count: " + App.getInstance().profile.getVoicemailCount());
        prepareDrawer(currentActive);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MaxConnectionsReached event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        showMaxConnectionsDialog(this, event.message);
    }

    /**
     * A failed login closes the connecting dialog and picks a dialog by code: -13, 163 and 164
     * lead to the version dialog (sign out), 110 to credential change, 102 to the edition dialog,
     * 103 only logs, others to the generic error. Drawer and banner are then rebuilt. Success
     * needs nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginResponse event) {
        Logger.info(TAG, "onEvent " + event);
        dismissConnectingDialog();
        if (!event.isSuccess()) {
            int errorCode = event.getErrorCode();
            if (errorCode == -13) {
                showIncompatibleVersionsDialog(this, event.getErrorMessage());
            } else if (errorCode == 110) {
                showCouldntConnectDialog();
            } else if (errorCode == 102) {
                showEditionNotAllowedDialog(this, event.getErrorMessage());
            } else if (errorCode == 103) {
                Logger.warning(TAG, "waiting for login timeout to expire to try again...");
            } else if (errorCode == 163 || errorCode == 164) {
                showIncompatibleVersionsDialog(this, event.getErrorMessage());
            } else {
                showPwConnectionErrorDialog(this, event.getErrorMessage());
            }
            prepareDrawer(currentActive);
            updateConnectionStatusNotification();
        }
    }

    /**
     * Ends the avatar upload started by uploadAvatar: closes its loading dialog and either
     * refreshes the header or shows the error text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarChangeResponse event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        dismissLoadingDialog();
        if (event.success) {
            Toast.makeText(this, R.string.toast_avatar_changed, Toast.LENGTH_SHORT).show();
            refreshDrawerHeader();
        } else {
            Toast.makeText(this, getString(R.string.toast_avatar_change_failed, event.errorMessage),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted by the quit, exit and edition paths; every DrawerActivity subscribed finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountMode event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        dismissLoadingDialog();
        finish();
    }

    /**
     * Badge counts changed elsewhere; rebuilds the drawer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DrawerNotificationsChanged event) {
        Logger.info(TAG, "onEvent " + event.getClass().getSimpleName());
        updateDrawerNotifications();
    }

    /**
     * Offers a retry of the chat file sync, unless the activity is finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChatFileSyncFailed chatFileSyncFailed) {
        Logger.info(TAG, "[onEvent PwEvents.ChatFileSyncFailed: " + chatFileSyncFailed + " ]");
        showChatSyncFailedDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallbackFailed event) {
        Logger.info(TAG, "[onEvent PwEvents.CallbackFailed: " + event + " ]");
        showCallbackFailed(event);
    }

    /**
     * Confirms the caller ID change started from the banner dialog: closes its loading dialog and
     * redraws the banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallerIdSettingsUpdated event) {
        Logger.info(TAG, "[onEvent PwEvents.CallerIdSettingsUpdated]");
        dismissLoadingDialog();
        updateConnectionStatusNotification();
    }

    /**
     * Same for call forwarding: closes the loading dialog and redraws the banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallForwardingSettingsUpdated event) {
        Logger.info(TAG, "[onEvent PwEvents.CallForwardingSettingsUpdated]");
        dismissLoadingDialog();
        updateConnectionStatusNotification();
    }

    /**
     * Enhanced service or dashboard changes alter which banner applies, so the banner is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.EnhancedServicesUpdated event) {
        Logger.info(TAG, "[onEvent PwEvents.EnhancedServicesUpdated]");
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DashboardDataFetched event) {
        Logger.info(TAG, "onEvent " + event);
        updateConnectionStatusNotification();
    }

    /**
     * Connection state changes drive the first banner branches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusChanged event) {
        Logger.info(TAG, "onEvent " + event);
        updateConnectionStatusNotification();
    }

    /**
     * Updates only the presence icon and presence text; the avatar image and name stay as they
     * were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MyExtensionPresenceUpdated event) {
        Logger.info(TAG, "[onEvent MyExtensionPresenceUpdated]");
        if (avatarView != null) {
            avatarView.setPresenceIcon(App.getInstance().profile.getPresenceStatusIcon());
        }
        if (presenceText != null) {
            presenceText.setText(App.getInstance().profile.getPresenceText());
            presenceText.setTextColor(ContextCompat.getColor(this,
                    ExtensionPresence.colorForStatusCode(App.getInstance().profile.getPresenceStatusCode())));
        }
    }
}
