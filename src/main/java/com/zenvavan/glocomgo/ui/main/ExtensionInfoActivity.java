/*
 * Shows a detail screen for either a PBX extension or a device contact, chosen by an int extra
 * that the two static intent builders set. onCreate binds the views and, for contacts, swaps in a
 * different button row. It then fills the screen through setupExtensionView or setupContactView,
 * which add phone-number and email rows to the shared extras layout and colour the call button by
 * connection state. Favorite state is read from the attachment DAO after that setup and is toggled
 * by the favorite button, which writes or deletes the row and posts a change event. For extensions
 * only, presence is refreshed on resume and by EventBus events received between onResume and
 * onPause, and a LiveData observer drives the unread-chat badge.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import app.calls.CallbackDialogs;
import app.chat.Chat;
import app.chat.Extension;
import app.conference.FavoritesFragment;
import app.contacts4.ContactInfo;
import app.favorites.Favorite;
import app.settings.PhoneNumber;
import app.util.AppUtils;
import app.util.Logger;

import locale.LocaleContextWrapper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.ExtensionPresence;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.ui.widgets.IconButton;
import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One listener serves every header button; onClick dispatches on the clicked view's id.
 */
public class ExtensionInfoActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = ExtensionInfoActivity.class.getSimpleName();

    /**
     * All of these are looked up once in onCreate; the presence views are only filled in extension
     * mode.
     */
    private TextView nameView, extView, lastSeenView, devicesView,statusMessageView, chatNotificationView,presenceView;
    private LinearLayout extrasLayout,presenceDetailsLayout, presenceLastSeenLayout,presenceDevicesLayout,presenceStatusLayout;
    private View favoriteView;
    private ConstraintLayout mainScreen, buttonsLayout,mainScreenLayout;
    private ScrollView parallaxScroll;
    /**
     * Cached result of checkFavorite, flipped by the favorite button; it drives the selected state
     * of favoriteView.
     */
    private boolean isFavorite;
    /**
     * Null in contact mode. In extension mode it ends up as the App's cached entry for the number,
     * not the parcelled copy from the intent.
     */
    Extension extension;
    /**
     * Only set in contact mode.
     */
    ContactInfo contactInfo;
    ContactIconView avatarView;
    private View emailView;
    /**
     * Stays -1 until onCreate reads EXTRA_INFO_TYPE; any value other than the two INFO_TYPE
     * constants makes onCreate finish the activity.
     */
    private int infoType = -1;

    /**
     * No show-favorite extra is put here, so onCreate falls back to its default of true and the
     * favorite button is shown for extensions.
     */
    public static Intent createExtensionIntent(Context context, Extension extension) {
        Intent intent = new Intent(context, ExtensionInfoActivity.class);
        intent.putExtra(EXTRA_EXTENSION, extension);
        intent.putExtra(EXTRA_INFO_TYPE, INFO_TYPE_EXTENSION);
        return intent;
    }

    /**
     * Passing showFavorite as false hides the favorite button for this contact.
     */
    public static Intent createContactIntent(Context context, ContactInfo contactInfo, boolean showFavorite) {
        Intent intent = new Intent(context, ExtensionInfoActivity.class);
        intent.putExtra(EXTRA_CONTACT_INFO, contactInfo);
        intent.putExtra(EXTRA_INFO_TYPE, INFO_TYPE_CONTACT);
        intent.putExtra(EXTRA_SHOW_FAVORITE, showFavorite);
        return intent;
    }

    /**
     * Looks up the favorite row by extension number, or by the contact id written as a decimal
     * string. setFavorite uses the same keys, so the two must stay in step. Returns false for an
     * unknown type or an extension without a number.
     */
    private boolean checkFavorite() {
        if (infoType == INFO_TYPE_EXTENSION) {
            if (extension != null && extension.getExtension() != null)
                return App.getInstance().getDatabase().getAttachmentDao().getFavorite(extension.getExtension()) != null;
        } else if (infoType == INFO_TYPE_CONTACT) {
            String number = String.valueOf(contactInfo.getContactId());
            return App.getInstance().getDatabase().getAttachmentDao().getFavorite(number) != null;
        }
        return false;
    }


    private void sendSms(String number, View v) {
        // All SMS handling, including any dialogs shown through the fragment manager, is delegated
        // to the security provider, which also supplies both listeners.
        App.getInstance().pjsipManager.getSecurityProvider().sendSms(number, getBaseContext(), getSupportFragmentManager(), App.getInstance().pjsipManager.getSecurityProvider().createChangeListener(getBaseContext()), App.getInstance().pjsipManager.getSecurityProvider().createValidateListener(getBaseContext()));
    }
    /**
     * Long-click handler that opens the callback dialog for a row's number, using the clicked
     * view's context; returning true consumes the long press.
     */
    private static boolean showNumberDialog(String number, String title, View v) {
        Context context = v.getContext();
        CallbackDialogs.INSTANCE.createCallbackDialog(context, number, title).create().show();
        return true;
    }

    /**
     * Long-click handler for a number row; it puts the number on the clipboard under the copied
     * label, and returning true consumes the press.
     */
    private boolean copyPhoneNumber(String number, View v) {
        String label = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), label, number);
        return true;
    }

    /**
     * Long-press on the contact's call button offers the callback dialog for the contact's primary
     * number and name.
     */
    private boolean showContactDialog(View v) {
        CallbackDialogs.INSTANCE.createCallbackDialog(v.getContext(), contactInfo.getNumber(), contactInfo.getName()).create().show();

        return true;
    }

    /**
     * Extension counterpart of showContactDialog, using the extension number and name.
     */
    private boolean showExtensionDialog(View v) {
        CallbackDialogs.INSTANCE.createCallbackDialog(v.getContext(), extension.getExtension(), extension.getName()).create().show();

        return true;
    }

    /**
     * Long-click handler for an email row, copying the address under the copied label.
     */
    private boolean copyEmailAddress(String address, View v) {
        String label = getBaseContext().getString(R.string.copied);
        AppUtils.copyToClipboard(getBaseContext(), label, address);
        return true;
    }

    /**
     * Inflates one phone row with attachToRoot false and then adds it to extrasLayout itself, so
     * rows appear in call order. Tapping the call icon dials, long-pressing it opens the callback
     * dialog, and long-pressing the row copies the number.
     */
    private void addPhoneNumberRow(String label, String number, boolean showCall) {
        View view = LayoutInflater.from(this).inflate(R.layout.list_item_phone_numbers, extrasLayout, false);
        TextView numberView = view.findViewById(R.id.list_item_phone_numbers_number);
        TextView labelView = view.findViewById(R.id.list_item_phone_numbers_label);
        ImageView smsButton = view.findViewById(R.id.list_item_sms_button);
        ImageView callButton = view.findViewById(R.id.list_item_call_button);
        numberView.setText(number);
        labelView.setText(label);
        // The SMS button appears only when the profile grants SMS permission and has a non-empty
        // filed SMS number.
        if (App.getInstance().profile.isCmdGetSmsPermissions() && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
            smsButton.setVisibility(View.VISIBLE);
            smsButton.setOnClickListener((v) -> sendSms(number, v));
        }
        if (showCall) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(OngoingCallActivity.createMakeCallIntent(ExtensionInfoActivity.this, number, label, false, false));
                }
            });
            callButton.setOnLongClickListener((v) -> {return showNumberDialog(number,label,v);});
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows without a call button
            // stay aligned with the others.
            callButton.setVisibility(View.INVISIBLE);
        }
        view.setOnLongClickListener((v) -> {return copyPhoneNumber(number, v);});

        extrasLayout.addView(view);
    }

    /**
     * Always adds the section title, even when numbers is empty. The SMS DID row comes first,
     * without a call button, and then each number gets its own row with a call button. Example: an
     * extension with an SMS DID and two numbers yields a title, an SMS row and two call rows.
     */
    private void addPhoneNumbers(List<PhoneNumber> numbers) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.view_ext_info_title, extrasLayout, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.phone_numbers);
        extrasLayout.addView(view);

        // extension is null in contact mode, so the SMS DID row can only appear for extensions.
        if (extension != null && extension.getSmsDid() != null && !extension.getSmsDid().isEmpty() &&
                App.getInstance().profile.isCmdGetSmsPermissions() && !App.getInstance().profile.getFiledSmsNumber().isEmpty()) {
            addPhoneNumberRow(getString(R.string.sms_number), extension.getSmsDid(), false);
        }

        if (numbers != null && !numbers.isEmpty()) {
            for (PhoneNumber phone : numbers) {
                addPhoneNumberRow(phone.label, phone.phoneNumber, true);
            }
        }
    }

    /**
     * When the profile disables chat the button is hidden and no unread observer is started. The
     * observer reads extension, so this runs only after setupExtensionView has validated it.
     */
    private void setupChatButton() {
        IconButton chatButton = findViewById(R.id.activity_extension_info_chat);
        boolean isGuest = App.getInstance().profile.isDisableChat();
        if (isGuest) {
            chatButton.setVisibility(View.GONE);
        } else {
            observeUnreadCount();
        }
    }

    /**
     * Chooses the background in priority order: no network gives grey, then callback available
     * with the "useCallbackAlways" pref gives yellow, then direct call gives green, then callback
     * alone gives yellow, and otherwise grey. Example: network up with both direct and callback
     * available gives green with the pref off and yellow with it on.
     */
    private void updateCallButton() {
        IconButton callButton = (IconButton) mainScreen.findViewById(R.id.activity_extension_info_call);
        boolean enabledOutgoing = App.getInstance().connectionStatus.isDirectCallAvailable();
        boolean enabledCallback = App.getInstance().connectionStatus.isCallbackAvailable();
        boolean callbackForAll = App.getInstance().prefs.getBoolean("useCallbackAlways",false);
        if (!App.getInstance().isNetworkAvailable()) {
            callButton.setIconBackground(R.drawable.grey_button);
        } else  if (enabledCallback && callbackForAll) {
            callButton.setIconBackground(R.drawable.yellow_button);
        } else if (enabledOutgoing) {
            callButton.setIconBackground(R.drawable.green_button);
        } else if (enabledCallback) {
            callButton.setIconBackground(R.drawable.yellow_button);
        } else {
            callButton.setIconBackground(R.drawable.grey_button);
        }
    }

    /**
     * Updates the flag, then persists it. Adding inserts a typed Favorite keyed like checkFavorite
     * and records an analytics event; removing deletes by the same key. The caller refreshes
     * favoriteView.
     */
    private void setFavorite(boolean favorite) {
        isFavorite = favorite;
        if (isFavorite) {
            Logger.log(TAG,"Analytics setFavorite");
            App.getInstance().pjsipManager.getAnalyticsTracker().addFavoriteContact();

            if (infoType == INFO_TYPE_EXTENSION) {
                Favorite f = new Favorite(extension.getExtension(), Favorite.FavoriteType.EXTENSION);
                App.getInstance().getDatabase().getAttachmentDao().insert(f);
            } else if (infoType == INFO_TYPE_CONTACT) {
                Favorite f = new Favorite(String.valueOf(contactInfo.getContactId()), Favorite.FavoriteType.CONTACT);
                App.getInstance().getDatabase().getAttachmentDao().insert(f);
            }
        } else {
            if (infoType == INFO_TYPE_EXTENSION) {
                App.getInstance().getDatabase().getAttachmentDao().delete(extension.getExtension());
            } else if (infoType == INFO_TYPE_CONTACT) {
                App.getInstance().getDatabase().getAttachmentDao().delete(String.valueOf(contactInfo.getContactId()));
            }

        }
    }

    /**
     * Sets the header's height to the space left below the action bar, so the extras start below
     * the first screen. The cast requires the header's parent to be a LinearLayout.
     */
    private void resizeMainScreen() {
        int h = computeAvailableHeight();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mainScreenLayout.getLayoutParams();
        lp.height = h;
        mainScreenLayout.setLayoutParams(lp);
        mainScreenLayout.requestLayout();
    }
    /**
     * Reads the cached presence for this extension's number. The status row shows when the icon
     * value is not 4, the status code is not 0, or a status message exists. Icon value 5 colours
     * the text with a fixed inactive colour, online presence uses the presence's own colour, and
     * anything else stays uncoloured. Online shows the devices row; offline shows last seen.
     */
    private void updatePresence() {
        ExtensionPresence extensionPresence = App.getInstance().presenceByNumber.get(extension.getExtension());
        if (extensionPresence != null) {
              if (extensionPresence.getStatusIcon() != 4 || extensionPresence.getStatusCode() != 0  || (extensionPresence.getStatusMessage() != null && !extensionPresence.getStatusMessage().isEmpty())) {
                presenceStatusLayout.setVisibility(View.VISIBLE);
              } else {
                  presenceStatusLayout.setVisibility(View.GONE);
              }
            avatarView.setPresenceIcon(extensionPresence.getStatusIcon());

              CharSequence sequence;
              if(extensionPresence.getStatusIcon() == 5){
                  int color = ContextCompat.getColor(this,R.color.video_recording_indicator_circle_inactive);
                  sequence = AppUtils.colorText(extensionPresence.getStatusText(), color);
              }else if (extensionPresence.getOnlineStatus() == 1) {
                  int color = ContextCompat.getColor(this,extensionPresence.getStatusColor());
                  sequence = AppUtils.colorText(extensionPresence.getStatusText(), color);
              } else {
                  sequence = extensionPresence.getStatusText();
              }

            // The same text goes to both the header line and the status-message row.
            presenceView.setText(sequence);
            statusMessageView.setText(sequence);
            presenceDetailsLayout.setVisibility(View.VISIBLE);
            presenceView.setVisibility(View.VISIBLE);
            if (extensionPresence.getOnlineStatus() == 1) {
                devicesView.setText(extensionPresence.getPresenceDescription(this));
                presenceLastSeenLayout.setVisibility(View.GONE);
                presenceDevicesLayout.setVisibility(View.VISIBLE);
            } else {
                lastSeenView.setText(extensionPresence.getLastSeenText());
                presenceLastSeenLayout.setVisibility(View.VISIBLE);
                presenceDevicesLayout.setVisibility(View.GONE);
            }
        } else {
            // With no cached presence, icon 0 is shown, the details are hidden, and presenceView
            // keeps its space by being INVISIBLE.
            avatarView.setPresenceIcon(0);
            presenceDetailsLayout.setVisibility(View.GONE);
            presenceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Contacts have no presence or extension number, so those sections are hidden, and the screen
     * is filled from the parcelled contact. The header email button is shown only when the contact
     * has at least one non-empty email.
     */
    private void setupContactView() {
        getSupportActionBar().setTitle(R.string.contact);
        contactInfo = getIntent().getParcelableExtra(EXTRA_CONTACT_INFO);
        if (contactInfo == null) {
            finish();
        }

        mainScreen.findViewById(R.id.activity_extension_info_call).setOnClickListener(this);
        mainScreen.findViewById(R.id.activity_extension_info_call).setOnLongClickListener((v) ->
        {
            return showContactDialog(v);
        });

        presenceDetailsLayout.setVisibility(View.GONE);
        presenceStatusLayout.setVisibility(View.GONE);
        presenceLastSeenLayout.setVisibility(View.GONE);
        presenceDevicesLayout.setVisibility(View.GONE);
        extView.setVisibility(View.INVISIBLE);
        presenceView.setVisibility(View.INVISIBLE);
        nameView.setText(contactInfo.getName());

        avatarView.refreshAvatar();
        // The avatar letter is the first character of the name, so this needs a non-empty name;
        // the extension path passes the whole name instead.
        avatarView.setLetter("" + contactInfo.getName().charAt(0));
        avatarView.setUri(contactInfo.getAvatarUri());
        addPhoneNumbers(contactInfo.getPhoneNumbers());

        if (!contactInfo.getNonEmptyEmails().isEmpty()) {
            emailView.setVisibility(View.VISIBLE);
            addEmailAddresses(contactInfo.getNonEmptyEmails());
        } else {
            emailView.setVisibility(View.GONE);
        }

        updateCallButton();
    }
    private void setupExtensionView() {
        getSupportActionBar().setTitle(R.string.extension);
        // Listeners are attached before the extension is validated; on failure the activity
        // finishes anyway.
        mainScreen.findViewById(R.id.activity_extension_info_call).setOnClickListener(this);
        mainScreen.findViewById(R.id.activity_extension_info_call).setOnLongClickListener((v) ->
        {
            return showExtensionDialog(v);
        });
        mainScreen.findViewById(R.id.activity_extension_info_call_voicemail).setOnClickListener(this);
        mainScreen.findViewById(R.id.activity_extension_info_chat).setOnClickListener(this);
        extension = getIntent().getParcelableExtra(EXTRA_EXTENSION);
        if (extension == null) {
            finish();
            return;
        }
        // Swaps the parcelled copy for the App's cached extension with the same number, so the
        // screen shows current data. A number missing from the cache finishes the activity.
        extension = App.getInstance().extensionsByNumber.get(extension.getExtension());
        if (extension == null) {
            finish();
            return;
        }

        // Runs before setupChatButton, and both run only after extension is known to be non-null.
        updateExtensionViews();

        setupChatButton();
        updateCallButton();
    }

    /**
     * Adds a title and then one row per address, with the row's title hidden and an email icon.
     * Tapping a row opens a chooser for a mailto intent, and long-pressing copies the address.
     */
    private void addEmailAddresses(List<String> emails) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.view_ext_info_title, extrasLayout, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.email_adress);
        extrasLayout.addView(view);

        for (String email : emails) {
            View emailView = inflater.inflate(R.layout.view_ext_info_entry, extrasLayout, false);
            TextView title = emailView.findViewById(R.id.view_ext_info_entry_title);
            TextView value = emailView.findViewById(R.id.view_ext_info_entry_value);
            ImageView icon = emailView.findViewById(R.id.view_ext_info_entry_icon);
            title.setVisibility(View.GONE);
            value.setText(email);
            icon.setImageResource(R.drawable.sht_ic_email_blue);
            emailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts
                            ("mailto",email, null));
                    // If starting the chooser throws, a toast reports that no email client was
                    // found instead of crashing.
                    try {
                        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                    } catch (Exception e) {
                        Toast.makeText(ExtensionInfoActivity.this, R.string.no_emai_client_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            emailView.setOnLongClickListener((v) -> {return copyEmailAddress(email, v);});
            extrasLayout.addView(emailView);
        }
    }

    // LiveData handling

    private void observeUnreadCount() {

        // Observing with the activity as lifecycle owner ties the observer's life to this screen.
        // The badge shows counts 1 to 99 as digits and anything above as "99+", so 150 shows
        // "99+". A zero count or a missing chat hides it.
        App.roomDb.getChatDao().getChatLive(extension.getUserId()).observe(this, new Observer<Chat>() {
            @Override
            public void onChanged(Chat chat) {

                if (chat != null) {
                    int unread = chat.unreadCount;
                    if (unread > 0) {
                        String text = String.valueOf(unread);
                        if (unread > 99) {
                            text = "99+";
                        }

                        chatNotificationView.setVisibility(View.VISIBLE);
                        chatNotificationView.setText(text);
                    } else {
                        chatNotificationView.setVisibility(View.GONE);
                    }
                } else {
                    chatNotificationView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Display height minus the content view's top and the action bar height. Example: a 1920 px
     * display, content top 0 and a 168 px bar give 1752. Before layout the bar height can still be
     * 0.
     */
    public int computeAvailableHeight() {
        WindowManager window = getWindowManager();

        Point point = new Point();
        int actionBarHeight = 0;
        if (getSupportActionBar() != null) {
            actionBarHeight = getSupportActionBar().getHeight();
        }

        int contentTop = ((ViewGroup) findViewById(android.R.id.content)).getTop();

        window.getDefaultDisplay().getSize(point);

        int totalHeight = point.y;
        int availableHeight = totalHeight - contentTop - actionBarHeight;
        return availableHeight;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources resolved in this activity, such as getString, go through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }


    /**
     * Intent extra keys shared by the two builders and onCreate; only their equality matters.
     */
    static final String EXTRA_EXTENSION = "ContactInfoActivity.EXTRA_EXTENSION";
    static final String EXTRA_CONTACT_INFO = "ContactInfoActivity.EXTRA_CONTACT_INFO";
    static final String EXTRA_INFO_TYPE = "ContactInfoActivity.EXTRA_INFO_TYPE";
    static final String EXTRA_SHOW_FAVORITE = "ContactInfoActivity.EXTRA_SHOW_FAVORITE";
    /**
     * Values of EXTRA_INFO_TYPE; onCreate finishes the activity on anything else.
     */
    static final int INFO_TYPE_EXTENSION = 0;
    static final int INFO_TYPE_CONTACT = 1;


    void updateExtensionViews() {
        nameView.setText(extension.getName());
        extView.setText(extension.getExtension());

        // During onCreate isFavorite is still false here; onCreate sets the selection again after
        // checkFavorite.
        favoriteView.setSelected(isFavorite);
        avatarView.setLetter(extension.getName());
        avatarView.setAvatarUrl(extension.getAvatar());
        Logger.log(TAG, "phone numbers size: " + extension.getPhoneNumbers().size());
        // The phone section is added only if there is at least one number or a non-empty SMS DID,
        // so extensions without either show no empty title.
        if (extension.getPhoneNumbers().size() > 0 || (extension.getSmsDid() != null && !extension.getSmsDid().isEmpty())) {
            addPhoneNumbers(extension.getPhoneNumbers());
        }

        if (!TextUtils.isEmpty(extension.getEmail())) {
            // The single extension email is wrapped in a list so the contact row builder can be
            // reused.
            ArrayList<String> emails = new ArrayList<>();
            emails.add(extension.getEmail());
            addEmailAddresses(emails);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_extension_info_call_to_bottom:
                // Scrolls the page 200 px down toward the extras below the header.
                parallaxScroll.smoothScrollBy(0, 200);

                break;
            case R.id.activity_extension_info_call_email:
                // Takes the extension's email, or the contact's first non-empty email. An empty
                // result shows a toast and stops.
                String email = "";
                if (infoType == INFO_TYPE_EXTENSION) {
                    email = extension.getEmail();
                } else {
                    if (!contactInfo.getNonEmptyEmails().isEmpty()) {
                        email = contactInfo.getNonEmptyEmails().get(0);
                    }
                }

                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(this, R.string.no_email_specified, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts
                        ("mailto", email, null));
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                } catch (Exception e) {
                    Toast.makeText(this, R.string.no_emai_client_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_extension_info_call_voicemail:
                // Without a configured voicemail command nothing is dialled. Otherwise the dial
                // string is the command followed by the extension number, so a command "*9" with
                // extension "101" dials "*9101".
                if (App.getInstance().profile.getCmdVoicemail().isEmpty()) {
                    Toast.makeText(this, R.string.voicemail_number_not_configured, Toast.LENGTH_SHORT).show();
                    break;
                }
                startActivity(OngoingCallActivity.createMakeCallIntent(this, App.getInstance().profile.getCmdVoicemail() + extension.getExtension(), extension.getName(), false, false));
                finish();
                break;
            case R.id.activity_extension_info_call:
                if (infoType == INFO_TYPE_EXTENSION) {
                    startActivity(OngoingCallActivity.createMakeCallIntent(this, extension.getExtension(), extension.getName(), false, false));

                } else if (infoType == INFO_TYPE_CONTACT) {
                    startActivity(OngoingCallActivity.createMakeCallIntent(this, contactInfo.getNumber(), contactInfo.getName(), false, false));
                }
                // The screen closes after the call starts in either mode.
                finish();
                break;
            case R.id.activity_extension_info_chat:

                // An existing chat with a session id is opened by its id; otherwise a chat is
                // started from the extension's user id.
                Chat chat = App.roomDb.getChatDao().getChatByRemote(extension.getUserId());
                if (chat != null && chat.sessionId != null) {
                    ChatActivity.startChat(ExtensionInfoActivity.this, chat.id);
                } else {
                    ChatActivity.startChatByName(ExtensionInfoActivity.this, extension.getUserId());
                }
                break;
            case R.id.activity_extension_info_favorite:
                // The flag is toggled and persisted first, then the button is refreshed and
                // listeners for FavoritesChangedEvent are told to reload.
                setFavorite(!isFavorite);
                favoriteView.setSelected(isFavorite);
                EventBus.getDefault().post(new FavoritesFragment.FavoritesChangedEvent());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extension_info);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_module_toolbar));

        // Read before the views are bound, because contact mode replaces the button row before any
        // lookups.
        infoType = getIntent().getIntExtra(EXTRA_INFO_TYPE, -1);

        mainScreen = findViewById(R.id.activity_extension_info_main_screen);
        buttonsLayout = mainScreen.findViewById(R.id.activity_extension_info_buttons);
        if (infoType == INFO_TYPE_CONTACT) {
            // The contact button layout replaces the extension one, so the call, favorite and
            // email views found below must carry the same ids in both layouts.
            buttonsLayout.removeAllViews();
            getLayoutInflater().inflate(R.layout.view_contact_info_buttons, buttonsLayout, true);
        }
        favoriteView = mainScreen.findViewById(R.id.activity_extension_info_favorite);
        extView = mainScreen.findViewById(R.id.activity_extension_info_ext);
        extrasLayout = findViewById(R.id.activity_extension_info_extras);
        avatarView = mainScreen.findViewById(R.id.activity_extension_info_avatar);
        avatarView.setPresenceIconScaleFactor(6);
        presenceView = mainScreen.findViewById(R.id.activity_extension_info_presence_main);
        mainScreenLayout = findViewById(R.id.activity_extension_info_main_screen);
        presenceDetailsLayout = findViewById(R.id.linear_layout_extension_info_presence_details);
        presenceStatusLayout = findViewById(R.id.linear_layout_extension_info_presence_status_message);
        presenceLastSeenLayout = findViewById(R.id.linear_layout_extension_info_presence_last_seen);
        presenceDevicesLayout = findViewById(R.id.linear_layout_extension_info_presence_devices);
        lastSeenView = findViewById(R.id.textview_activity_extension_info_last_seen);
        devicesView = findViewById(R.id.textview_activity_extension_info_presence_devices);
        statusMessageView = findViewById(R.id.textview_activity_extension_info_status_message);
        chatNotificationView = findViewById(R.id.activity_extension_info_chat_notification);
        mainScreen.findViewById(R.id.activity_extension_info_call_to_bottom).setOnClickListener(this);
        emailView = mainScreen.findViewById(R.id.activity_extension_info_call_email);
        emailView.setOnClickListener(this);
        nameView = mainScreen.findViewById(R.id.activity_extension_info_name);
        parallaxScroll = findViewById(R.id.activity_extension_info_parallax_scroll);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Setup must come before checkFavorite, which reads extension or contactInfo.
        if (infoType == INFO_TYPE_EXTENSION) {
            setupExtensionView();
        } else if (infoType == INFO_TYPE_CONTACT) {
            setupContactView();
        } else {
            finish();
        }


        isFavorite = checkFavorite();
        favoriteView.setSelected(isFavorite);
        mainScreen.findViewById(R.id.activity_extension_info_favorite).setOnClickListener(this);

        // The default true matches extension intents, which never set this extra.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_FAVORITE, true)) {
            favoriteView.setVisibility(View.VISIBLE);
        } else {
            favoriteView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The call-monitor menu appears only for extensions when the PBX enables the
        // "call_monitor" enhanced service.
        if (infoType == INFO_TYPE_EXTENSION && PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("call_monitor")) {
            getMenuInflater().inflate(R.menu.activity_extension_info, menu);
        }


        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionPresenceUpdated extensionPresenceUpdated) {

        Logger.log(TAG, "[onEvent ExtensionPresenceUpdated]");
        // Only updates for this screen's extension number are applied.
        if (extension != null && Objects.equals(extension.getExtension(), extensionPresenceUpdated.getExtensionNumber())) {

            updatePresence();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.activity_extension_info_call_monitor:
                // With no monitoring command the item falls through to super. Otherwise the dial
                // string is that command followed by the extension number, and " (Call Monitor)"
                // is appended to the display name.
                if (App.getInstance().profile.getCmdMonitoring().isEmpty()) return super.onOptionsItemSelected(item);
                startActivity(OngoingCallActivity.createMakeCallIntent(this, App.getInstance().profile.getCmdMonitoring() + extension.getExtension(), extension.getName() + " (Call Monitor)", false, false));
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Registration exists only in extension mode, between onResume and onPause, so presence
        // events arrive only while the screen is in the foreground.
        if (infoType == INFO_TYPE_EXTENSION) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume catches presence changes missed while unregistered.
        if (infoType == INFO_TYPE_EXTENSION) {
            EventBus.getDefault().register(this);
            updatePresence();
        }

        // After 300 ms the page scrolls back to the top, so each resume starts at the header.
        parallaxScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                parallaxScroll.smoothScrollTo(0, 0);
            }
        }, 300);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes come after layout, when the action bar height used by
        // computeAvailableHeight is known, so the header is resized on each change.
        resizeMainScreen();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ExtensionsPresenceRefreshed event) {

        Logger.log(TAG, "[onEvent ExtensionsPresenceRefreshed]");
        // A full refresh may include this extension, so no number filter is applied.
        updatePresence();
    }

}
