/*
 * Builds, posts and cancels the app's status-bar notifications: ongoing, incoming and missed
 * calls, one-to-one and group chat messages, SMS, voicemail, meeting invitations, and service,
 * logout, feedback and debug notices. A single shared instance keeps in-memory maps of recent chat
 * and SMS messages and failed-send counts per conversation, so each arrival rebuilds the whole
 * conversation notification and the clear methods reset that state. Database reads and blocking
 * avatar fetches run on executor threads, while Glide loads are started on the main thread and
 * post the notification from their target callbacks. Each kind of notification uses a fixed tag
 * and id or a derived id, so a later post replaces the earlier one and the cancel methods can find
 * it.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.graphics.drawable.IconCompat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.LimitConstants;
import com.zenvavan.glocomgo.api.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.receiver.CallNotificationActionBroadcastReceiver;
import com.zenvavan.glocomgo.receiver.NotificationBroadcastReceiver;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.sms.SmsActivity;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.TimeUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

import com.snetconnect.mobile6.R;

import app.util.Pair;

import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.Logger;

import app.chat.Chat;
import app.chat.ChatMessage;
import app.chat.ChatWithRelations;
import app.chat.Extension;
import app.chat.PhoneNumber;
import app.chat.SmsConversationWithLastMessage;
import app.chat.SmsMessage;
import app.chat.Voicemail;

import app.renlevia.MeetingNotification;

import chat.message.MessageType;
import chat.message.MessageTypeKt;

import events.MissedCallsChangedEvent;

import calls.CallDisplayInfo;

import com.google.gson.JsonSyntaxException;

import org.greenrobot.eventbus.EventBus;

import org.pjsip.call.CallInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hides and displays notifications in the status bar.
 */
public class NotificationHelper {
    private static final String TAG = "k";

    /**
     * Package-visible so the avatar runnables can convert dp sizes and start image loads with it;
     * it is the context from the first getInstance call.
     */
    final Context context;
    private final NotificationManager notificationManager;
    /**
     * Kept across showVoicemailNotification calls, so ticker, time and alert settings are set only
     * when it is first created and later calls change only title, text and tap intent.
     */
    NotificationCompat.Builder voicemailBuilder;
    /**
     * Ids of call notifications, each the hashCode of the call's remote info;
     * cancelCallNotification removes one and cancelOngoingCalls cancels them all.
     */
    private List<Integer> notifiedCallIds = new ArrayList<>();
    /**
     * Ids of missed-call notifications taken from the post time; as a copy-on-write list,
     * cancelMissedCallNotifications iterates a snapshot while other threads may add.
     */
    private CopyOnWriteArrayList<Integer> notifiedIds = new CopyOnWriteArrayList<>();
    /**
     * Created lazily by getInstance without locking; the context of the first caller is the one
     * kept.
     */
    private static NotificationHelper instance;
    /**
     * Static guard so the cleanup in the constructor runs only on the first construction in the
     * process.
     */
    private static boolean initialized = false;

    /**
     * Per chat id, up to ten recent messages with their sender Person;
     * showChatNotificationInternal rebuilds the whole MessagingStyle from this list,
     * removeChatMessage drops entries and clearChatList empties it.
     */
    private HashMap<Long, CopyOnWriteArrayList<Pair<ChatMessage, Person>>> chatNotifications = new HashMap<>();
    /**
     * Per chat id, how many failed-send notices were raised; the count picks the one-message or
     * multiple-message text and is reset by clearChatFailedCount.
     */
    private HashMap<Long, Integer> chatFailedCounts = new HashMap<>();

    /**
     * Per phone-number user id, up to six recent SMS that showSmsGroupUpdate shows as inbox lines.
     */
    private HashMap<Integer, CopyOnWriteArrayList<SmsMessage>> smsNotifications = new HashMap<>();
    /**
     * Per conversation id, the failed-send count that showSmsFailedNotification uses to choose its
     * text.
     */
    private HashMap<Integer, Integer> smsFailedCounts = new HashMap<>();

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    // Picks the small icon matching the configured variant.
    public static int getSmallIcon() {
        // Any SMALL_LIMIT value other than 4, 6 or 9 falls back to the generic app icon.
        if (LimitConstants.SMALL_LIMIT == 4) {
            return R.drawable.ic_callswitch_notif;
        } else if (LimitConstants.SMALL_LIMIT == 6) {
            return R.drawable.ic_ringfree_notification;
        } else if (LimitConstants.SMALL_LIMIT == 9) {
            return R.drawable.ic_dave_notification;
        } else {
            return R.drawable.ic_app;
        }
    }
    private NotificationHelper(Context context) {
        this.context = context;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only on first construction: removes the voicemail notification (id 5) and any
        // notification with id 2.
        if (!initialized) {
            initStaleNotifications();
            cancelLoggedOutNotification();
            initialized = true;
        }
    }

    /**
     * Opens the chat screen for chatId. The request code is the current time cut to an int, so
     * PendingIntents created in different milliseconds stay separate and FLAG_CANCEL_CURRENT
     * replaces only one made with the same code; FLAG_IMMUTABLE is added only from Android 6,
     * where the flag exists.
     */
    private PendingIntent createChatPendingIntent(long chatId) {

        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), ChatActivity.createChatIntent(context, chatId), flags);
        return notificationPendingIntent;
    }

    /**
     * Delete intent for the chat message notification: the system fires it when the user dismisses
     * the notification, sending action notification_clear and the chat id to
     * NotificationBroadcastReceiver.
     */
    private PendingIntent createChatClearIntent(long chatId) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("notification_clear");
        deleteIntent.putExtra("chat_id", chatId);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteIntent, flags);
        return deletePendingIntent;
    }

    /**
     * Same shape as createChatClearIntent but with action notification_clear_failed; it is
     * attached to the failed-send notice so that notice's dismissal can be told apart.
     */
    private PendingIntent createChatClearFailedIntent(long chatId) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("notification_clear_failed");
        deleteIntent.putExtra("chat_id", chatId);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteIntent, flags);
        return deletePendingIntent;
    }

    /**
     * Delete intent for the failed-SMS notice; the value sent under sms_number is the conversation
     * id, the key smsFailedCounts uses.
     */
    private PendingIntent createSmsClearFailedIntent(int smsNumber) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("sms_notification_clear_failed");
        deleteIntent.putExtra("sms_number", smsNumber);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteIntent, flags);
        return deletePendingIntent;
    }

    /**
     * Target of the Reply action. From Android 12 the PendingIntent is made mutable because the
     * system has to add the typed RemoteInput text to the intent; FLAG_UPDATE_CURRENT keeps the
     * chat id, session id and last message id extras current.
     */
    private PendingIntent createReplyIntent(Chat chat) {

        Intent intent = new Intent(App.getInstance().getApplicationContext(), NotificationBroadcastReceiver.class);
        intent.setAction("notification_reply_chat_message");
        intent.putExtra("chat_id", chat.id);
        intent.putExtra("chat_session_id", chat.sessionId);
        intent.putExtra("chat_last_message_id", chat.lastMsgId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Opens the SMS thread for the given number through SmsActivity's launcher, with the same
     * time-based request code and flags as the chat intents.
     */
    private PendingIntent createSmsIntent(String number) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), SmsActivity.LAUNCHER.createIntent(context, number), flags);
        return notificationPendingIntent;
    }

    /**
     * Delete intent for the grouped SMS notification; the id passed is the phone number's user id,
     * the key under which smsNotifications keeps that sender's list.
     */
    private PendingIntent createSmsClearIntent(int smsNumber) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("sms_notification_clear");
        deleteIntent.putExtra("sms_number", smsNumber);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteIntent, flags);
        return deletePendingIntent;
    }

    /**
     * Shows notifications, creating new one if needed.
     */
    public void showOngoingCallNotification(final CallInfo callInfo) {
        Logger.info(TAG, "showCallNotif");

        CharSequence title = context.getText(R.string.ongoing_call);
        long when = System.currentTimeMillis();

        // Starts on the low-importance active-calls channel; incoming calls are moved to the
        // incoming-calls channel further down.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6_CH_CALLS_NOTIFS_NEW");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        //set call category
        builder.setCategory(NotificationCompat.CATEGORY_CALL);

        builder.setSmallIcon(R.drawable.ic_phone_in_talk_black_24dp);
        builder.setTicker(title);
        builder.setWhen(when);
        builder.setContentInfo(context.getString(com.masoudss.lib.R.string.app_name));
        builder.setOngoing(true);

        // The id is the remote info's hashCode, so re-posting for the same call updates one
        // notification and cancelCallNotification can find it again from the same string.
        int notificationID = callInfo.getRemoteInfo().hashCode();

        // An early-state call is treated as incoming only while the presence store still lists its
        // call id among incoming calls.
        boolean success = App.getInstance().presenceStore.getIncomingCalls().get(callInfo.getCallId()) != null;
        Intent intent;
        if (callInfo.isIncoming() || (callInfo.isEarly() && success)) {
            intent = IncomingCallActivity.createIntent(context, callInfo.getId());

            PendingIntent callIntent;
            // From Android 6 Answer opens OngoingCallActivity directly, with its parent stack so
            // Back leads into the app; earlier versions route Answer through a broadcast to
            // CallNotificationActionBroadcastReceiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent answerIntent = OngoingCallActivity.createAnswerCallIntent(context, callInfo.getId());
                answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent = TaskStackBuilder.create(context)
                        .addNextIntentWithParentStack(answerIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Intent answerIntentBroadcast = new	Intent(App.getInstance().getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
                answerIntentBroadcast.setAction("com.zenvavan.glocomgo.ACTION_ANSWER");
                answerIntentBroadcast.putExtra("CALL_ID", callInfo.getId());
                answerIntentBroadcast.putExtra("NID", notificationID);
                // Answer uses request code 0. Its PendingIntent stays distinct from Decline
                // because the intents differ in action or target. A newer call therefore replaces
                // the previous call's answer intent.
                callIntent = PendingIntent.getBroadcast(context, 0, answerIntentBroadcast, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // This intent carries the DECLINE action. It backs hangupIntent.
            Intent declineBroadcast = new Intent(App.getInstance().getApplicationContext(), CallNotificationActionBroadcastReceiver.class);
            declineBroadcast.setAction("com.zenvavan.glocomgo.ACTION_DECLINE");
            declineBroadcast.putExtra("CALL_ID", callInfo.getId());
            declineBroadcast.putExtra("NID", notificationID);

            PendingIntent hangupIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The notification id as request code gives each call its own Decline
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes its CALL_ID and NID extras.
                hangupIntent = PendingIntent.getBroadcast(context, notificationID, declineBroadcast, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                hangupIntent = PendingIntent.getBroadcast(context, notificationID, declineBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.addAction(R.drawable.ic_transparent, context.getString(R.string.answer), callIntent);
            builder.addAction(R.drawable.ic_transparent, context.getString(R.string.decline), hangupIntent);

            // Incoming calls post on the incoming-calls channel, which createChannelWithoutSound
            // sets up as high importance with no sound.
            builder.setChannelId("com.snetconnect.mobile6_CH_INCOMING_CALLS_NOTIFS_NEW");
        } else {

            Logger.verbose(TAG, "PJSIP CALL STATE: " + callInfo.getInvState());
            // Calls that are neither incoming nor early-and-listed open the ongoing-call screen
            // instead, and get no Answer or Decline actions.
            intent = OngoingCallActivity.createShowCallIntent(context, callInfo.getId());
        }

        // Creates an intent for the notification
        intent.putExtra("notificationID", notificationID);

        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        // The same PendingIntent serves as tap action and, for incoming calls, as full-screen
        // intent, so both open IncomingCallActivity.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, flags);
        builder.setContentTitle(title);
        builder.setContentText(getCallText(callInfo));

        // Establece la action de la notificacion al intent definido arriba
        builder.setContentIntent(notificationPendingIntent);

        //Add fullscreen intent for incoming and early calls
        if ((callInfo.isIncoming() || callInfo.isEarly() && success)) {

            // By operator precedence this is the same test as the branch above: incoming, or early
            // and still listed as incoming.
            builder.setFullScreenIntent(notificationPendingIntent, true);
        }

        Notification notification = builder.build();
        // Set on the built notification so Clear all leaves it in place, in addition to setOngoing
        // blocking swipes.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(notificationID, notification);
        // Each id is stored once, so repeated updates for one call don't grow the list.
        if (!notifiedCallIds.contains(notificationID)) {
            notifiedCallIds.add(notificationID);
        }
    }

    /**
     * Shows the number alone when the name is empty or equals the number, e.g. "101"; otherwise
     * name and number, e.g. name "Ann" and number "101" give "Ann (101)".
     */
    private String getCallText(CallInfo callInfo) {
        CallDisplayInfo displayInfo = new CallDisplayInfo(callInfo);
        String showText;
        if (TextUtils.isEmpty(displayInfo.getName()) || Objects.equals(displayInfo.getName(), displayInfo.getNumber())) {
            showText = displayInfo.getNumber();
        } else {
            showText = displayInfo.getName() + " (" + displayInfo.getNumber() + ")";
        }
        return showText;
    }

    /**
     * remoteInfo must be the string used when posting, since the id is its hashCode; the id is
     * removed as an Integer object, not as a list index.
     */
    public void cancelCallNotification(String remoteInfo) {
        notificationManager.cancel(remoteInfo.hashCode());
        notifiedCallIds.remove(Integer.valueOf(remoteInfo.hashCode()));
    }

    /**
     * Posts a missed-call notice whose big-text message is formatted from remoteInfo and which
     * adds an action opening the general settings screen; tap, counter and event handling match
     * showMissedCallNotification.
     */
    public void showMissedCallFromSipDisabled(String remoteInfo) {

        Logger.info(TAG, "showNotificationForCallWhenSipIsDisabled caller=" + remoteInfo);
        CharSequence missedCall = context.getText(R.string.missed_call_app);
        long when = System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_MISSED_CALLS_NOTIFS");
        builder.setSmallIcon(android.R.drawable.stat_notify_missed_call);

        builder.setTicker(missedCall);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setContentInfo(context.getString(com.masoudss.lib.R.string.app_name));
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setColor(context.getResources().getColor(R.color.red_500));

        Intent intent = MainActivity.createRecentCallsIntent(context);

        int flags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        PendingIntent openSettingsInent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), SettingsActivity.newGeneralSettingsIntent(context), flags);
        NotificationCompat.Action openSettingsAction = new NotificationCompat.Action(0, context.getString(R.string.open_settings), openSettingsInent);
        builder.addAction(openSettingsAction);

        flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        }

        PendingIntent callIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, flags);

        String message = context.getString(R.string.call_received_from_when_sip_was_disabled_on_mobile_, remoteInfo);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(context.getString(R.string.missed_call));
        bigStyle.bigText(message);

        builder.setContentTitle(context.getString(R.string.missed_call));
        builder.setContentText(message);

        builder.setStyle(bigStyle);
        builder.setContentIntent(callIntent);

        // The missed-call counter is kept here only while the server's call history is off (it
        // sends the count otherwise). MissedCallsChangedEvent is posted either way.
        if (!App.getInstance().profile.isCallHistoryEnabled()) {
            App.getInstance().profile.incrementMissedCallCount();
            EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(App.getInstance().profile.getMissedCallCount()));
        }

        EventBus.getDefault().post(new MissedCallsChangedEvent());

        // A fresh id from the post time gives each missed call its own notification rather than
        // replacing the previous one; it is recorded for cancelMissedCallNotifications.
        int notificationID = (int) System.currentTimeMillis();
        notificationManager.notify(notificationID, builder.build());
        notifiedIds.add(notificationID);
    }

    /**
     * Posts an auto-cancelling notice on the missed-calls channel with the caller text from
     * getCallText; tapping opens the recent-calls screen.
     */
    public void showMissedCallNotification(CallInfo callInfo) {

        Logger.info(TAG, "showNotificationForMissedCall");
        CharSequence missedCall = context.getText(R.string.missed_call_app);
        long when = System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_MISSED_CALLS_NOTIFS");
        builder.setSmallIcon(android.R.drawable.stat_notify_missed_call);

        builder.setTicker(missedCall);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setContentInfo(context.getString(com.masoudss.lib.R.string.app_name));
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setColor(context.getResources().getColor(R.color.red_500));

        Intent intent = MainActivity.createRecentCallsIntent(context);

        int flags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        PendingIntent callIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, flags);

        builder.setContentTitle(context.getString(R.string.missed_call));
        builder.setContentText(getCallText(callInfo));

        builder.setContentIntent(callIntent);

        if (!App.getInstance().profile.isCallHistoryEnabled()) {
            App.getInstance().profile.incrementMissedCallCount();
            EventBus.getDefault().post(new PwEvents.RenderMissedCallCount(App.getInstance().profile.getMissedCallCount()));
        }

        EventBus.getDefault().post(new MissedCallsChangedEvent());

        // Same per-call id scheme as showMissedCallFromSipDisabled, so each missed call stays
        // visible until cancelled or tapped.
        int notificationID = (int) System.currentTimeMillis();
        notificationManager.notify(notificationID, builder.build());
        notifiedIds.add(notificationID);
    }

    /**
     * Loads the conversation avatar and shows the failed sms notification.
     */
    private void showSmsWithAvatar(SmsConversationWithLastMessage conversation, SmsMessage message) {
        // 64 dp in pixels, e.g. 128 at density 2.0; getSize below hands this size straight to the
        // loader.
        int imageSize = Math.round(64 * context.getResources().getDisplayMetrics().density);

        String avatar = "";

        // A conversation linked to an extension user takes that extension's avatar; otherwise the
        // conversation's own avatar is used when not empty, and with no conversation the value
        // stays empty.
        if (conversation != null) {
            if (conversation.getExtensionUserId() != null) {
                avatar = AppUtils.getAvatarUrl(conversation.getRemoteExtensionAvatar());
            } else if (!TextUtils.isEmpty(conversation.getAvatar())) {
                avatar = conversation.getAvatar();
            }
        }

        // Started on the main thread, as Glide requires for into(); both callbacks end in
        // showSmsFailedNotification, with the bitmap on success and null on failure.
        ImageLoader.with(context).asBitmap().load(AppUtils.getAvatarUrl(avatar)).override(imageSize, imageSize).into(new BaseTarget<Bitmap>() {

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                showSmsFailedNotification(message, conversation, null);
            }

            @Override
            public void getSize(SizeReadyCallback cb) {
                cb.onSizeReady(imageSize, imageSize);
            }

            // Nothing to remove: getSize answers immediately and never keeps the callback.
            @Override
            public void removeCallback(SizeReadyCallback cb) {

            }

            @Override
            public void onLoadStarted(Drawable placeholderDrawable) {
                super.onLoadStarted(placeholderDrawable);
            }

            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                showSmsFailedNotification(message, conversation, bitmap);
            }
        });
    }

    /**
     * Runs the clearing on the disk executor; ignored while logged out.
     */
    public void clearSmsConversationAsync(String smsNotificationId, int smsNumber) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }
        Runnable mainThread = () -> {
            clearSmsConversation(smsNumber, smsNotificationId);
        };
        App.getInstance().getExecutors().diskIO().execute(mainThread);
    }

    /**
     * Clears the stored list and failed count, then cancels both SMS notifications posted under
     * this tag, 8 for the grouped messages and 9 for the failed-send notice; the tag must equal
     * the phone number they were posted with.
     */
    private void clearSmsConversation(int smsNumber, String smsNotificationId) {
        clearSmsList(smsNumber);
        clearSmsFailedCount(smsNumber);
        notificationManager.cancel(smsNotificationId, 8);
        notificationManager.cancel(smsNotificationId, 9);
    }

    /**
     * Runs on the disk executor because it queries the database, then hands the avatar load to the
     * main thread; a message without a number is dropped.
     */
    private void fetchSmsAvatar(SmsMessage message) {
        if (message.getNumber() == null) {
            return;
        }

        SmsConversationWithLastMessage conversation = App.roomDb.getMeetingDao().findContact(message.getNumber());
        Runnable mainThread = () -> {

            showSmsWithAvatar(conversation, message);
        };
        App.getInstance().getExecutors().mainThread().execute(mainThread);
    }

    /**
     * Entry of the failed-SMS path: contact lookup on the disk executor, avatar load on the main
     * thread, then showSmsFailedNotification.
     */
    public void showSmsNotification(SmsMessage message) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }
        Runnable mainThread = () -> {
            fetchSmsAvatar(message);
        };
        App.getInstance().getExecutors().diskIO().execute(mainThread);
    }

    /**
     * Nothing is shown without a conversation, because its id, display name and number are read
     * directly.
     */
    public void showSmsFailedNotification(final SmsMessage message, SmsConversationWithLastMessage conversation, Bitmap bitmap) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }
        if (conversation == null) {
            return;
        }

        // The count is raised before use, so the first failure reads 1 and gets the one-message
        // text and any later failure gets the multiple-message text, e.g. 0 becomes 1, then 2.
        Integer failedCount = smsFailedCounts.get(conversation.getId());
        if (failedCount == null) {
            failedCount = 0;
        }

        smsFailedCounts.put(conversation.getId(), ++failedCount);

        String contentText;
        if (failedCount == 1) {
            contentText = App.getInstance().getString(R.string.sms_failed_to_send_one_notif, conversation.getDisplayName());
        } else {
            contentText = App.getInstance().getString(R.string.sms_failed_to_send_multiple_notif, conversation.getDisplayName());
        }

        // Tapping opens the thread for the conversation's number; dismissing sends the
        // conversation id so the count can be cleared.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_SMS_NOTIFS")
                .setSmallIcon(R.drawable.ic_message_black_24dp)
                .setContentTitle(App.getInstance().getString(com.masoudss.lib.R.string.app_name))
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setGroupAlertBehavior(2)
                .setWhen(message.getSentTimestamp())
                .setContentIntent(createSmsIntent(conversation.getNumber()))
                .setDeleteIntent(createSmsClearFailedIntent(conversation.getId()));

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        // Tagged with the number and id 9, so a later failure for the same number replaces this
        // notice and clearSmsConversation can cancel it.
        notificationManager.notify(conversation.getNumber(), 9, builder.build());
    }

    /**
     * Forgets the count so the next failure starts again at one; ignored while logged out.
     */
    public void clearSmsFailedCount(int conversationId) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        smsFailedCounts.remove(conversationId);
    }

    /**
     * Runs on the network executor: the sender's avatar bitmap is fetched in-line before posting.
     * Nothing is posted when the sender has no stored extension or that extension has no name.
     */
    private void loadChatAvatar(ChatMessage message, Chat chat, boolean isUpdate) {
        Extension extension = App.roomDb.getExtensionsDao().getByUserId(message.from);

        if (extension != null && extension.getName() != null) {
            Bitmap bmp = App.getInstance().pjsipManager.getDialogManager().fetchIconBitmapFromUrl(AppUtils.getAvatarRequest(extension.getAvatar()));
            showChatNotificationInternal(chat, message, extension.getUserId(), extension.getName(), bmp, isUpdate);
        }
    }

    /**
     * Entry of the failed chat-message path; the disk executor runs MessageNotifRunnable, which
     * resolves the chat before any avatar load.
     */
    public void fetchChatNotification(ChatMessage message) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }
        Runnable mainThread = new MessageNotifRunnable(this, message);
        App.getInstance().getExecutors().diskIO().execute(mainThread);
    }

    /**
     * Clears the stored chat messages and failed count of the chat and removes
     * its chat notifications with the specified session id from the notification bar.
     */
    public void cancelChatNotificationsAsync(String sessionId, long chatId) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }
        Runnable mainThread = new Runnable() {
            @Override
            public void run() {
                // Clears the in-memory history and count before cancelling, so a message arriving
                // afterwards starts a new history.
                NotificationHelper.this.clearChatList(chatId);
                NotificationHelper.this.clearChatFailedCount(chatId);
                // Tag is the session id: 6 is the message notification, 7 the failed-send notice.
                notificationManager.cancel(sessionId, 6);
                notificationManager.cancel(sessionId, 7);
            }
        };
        App.getInstance().getExecutors().networkIO().execute(mainThread);
    }

    /**
     * Mentions override muting: a message is dropped only when it is not a mention, the chat is
     * muted and the MUTE_GROUP feature flag is set. A message without a sender is ignored because
     * the avatar lookup keys on message.from.
     */
    public void showChatNotification(final Chat chat, final ChatMessage message, final boolean isUpdate) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        boolean isMuted = MessageTypeKt.isInMask(MessageType.MUTE_GROUP, App.getInstance().profile.getFeatureFlags());
        if (!message.mentioned && chat.muted && isMuted) {
            return;
        }

        if (message.from == null) {
            return;
        }

        Runnable runnable = () -> {
            loadChatAvatar(message, chat, isUpdate);
        };
        // Network executor, since loadChatAvatar fetches the bitmap synchronously.
        App.getInstance().getExecutors().networkIO().execute(runnable);
    }

    /**
     * Removes a message from a chat's history, then either cancels the chat notifications when the
     * history is empty or re-posts from what remains; e.g. history [a, b, c] minus c re-posts
     * showing a and b.
     */
    public void removeChatMessage(Chat chat, String messageUId) {
        CopyOnWriteArrayList<Pair<ChatMessage, Person>> messages = chatNotifications.get(chat.id);
        if (messages != null) {
            int index = -1;
            int i = 0;

            // The loop keeps going after a hit, so with duplicate uids the last match is removed.
            for (Pair<ChatMessage, Person> item : messages) {
                if (item.first.uid.equals(messageUId)) {
                    index = i;
                }
                i++;
            }
            if (index >= 0) {
                messages.remove(index);
            }
            if (messages.isEmpty()) {
                cancelChatNotificationsAsync(chat.sessionId, chat.id);
            } else {
                chatNotifications.put(chat.id, messages);
                // The newest remaining message is passed with isUpdate true, so
                // showChatNotificationInternal redraws the list without appending it again;
                // showChatNotification still applies its mute and sender checks.
                showChatNotification(chat, messages.get(messages.size() - 1).first, true);
            }
        }
    }

    /**
     * Posts a chat notification whose text is the given string rather than a stored message. A
     * muted chat is skipped only for non-updates with the MUTE_GROUP flag set, without the mention
     * exception used elsewhere.
     */
    private void showChatFromContact(final Chat chat, final boolean isUpdate, Extension extension, String messageBody) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        if (chat.muted && !isUpdate && MessageTypeKt.isInMask(MessageType.MUTE_GROUP, App.getInstance().profile.getFeatureFlags())) {
            return;
        }

        if (extension == null) {
            return;
        }
        ChatMessage message = new ChatMessage();
        // A random uid keeps the duplicate check in showChatNotificationInternal from matching an
        // earlier entry, so each call adds a new line.
        message.uid = UUID.randomUUID().toString();
        message.body = messageBody;

        // Fetched synchronously, which is why showChatNotificationAsync runs this on the network
        // executor.
        Bitmap bmp = App.getInstance().pjsipManager.getDialogManager().fetchIconBitmapFromUrl(AppUtils.getAvatarRequest(extension.getAvatar()));
        showChatNotificationInternal(chat, message, extension.getUserId(), extension.getName(), bmp, false);
    }

    public void showChatNotificationAsync(final Chat chat, final String messageUid, long chatId, final boolean isUpdate, Extension extension) {
        // The string passed as messageUid becomes the message body in showChatFromContact.
        Runnable mainThread = () -> {
            showChatFromContact(chat, isUpdate, extension, messageUid);
        };
        App.getInstance().getExecutors().networkIO().execute(mainThread);
    }

    /**
     * Shows sms group notification.
     */

    public void showSmsGroupNotification(final PhoneNumber phoneNumber, final SmsMessage message) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        // SmsNotifRunnable runs on the main thread because it starts an image load; it looks up
        // the conversation and ends in showSmsGroupUpdate through SmsAvatarTarget.
        Runnable mainThread = new SmsNotifRunnable(this, phoneNumber, message);
        App.getInstance().getExecutors().mainThread().execute(mainThread);
    }

    public void cancelSmsNotificationAsync(String smsNotificationId) {
        Runnable runOnUiThread = () -> {
            cancelNotificationByTag(smsNotificationId);
        };
        // The cancel is posted to the main thread.
        App.getInstance().getExecutors().mainThread().execute(runOnUiThread);
    }

    private void cancelNotificationByTag(String smsNotificationId) {
        // Cancels the untagged notification whose id is the string's hashCode; the SMS
        // notifications tagged with a number under ids 8 and 9 are not matched by this call.
        notificationManager.cancel(smsNotificationId.hashCode());
    }

    /**
     * Empties the list but keeps its map entry, so the next SMS starts a fresh history; ignored
     * while logged out.
     */
    public void clearSmsList(int conversationId) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        CopyOnWriteArrayList<SmsMessage> messages = smsNotifications.get(conversationId);
        if (messages != null) {
            messages.clear();
        }
    }

    public void showSmsGroupUpdate(PhoneNumber phoneNumber, SmsMessage message, final Bitmap avatarBitmap) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }
        // History is keyed by the phone number's user id, the same value the delete intent
        // carries.
        CopyOnWriteArrayList<SmsMessage> messages = smsNotifications.get(phoneNumber.getUserId());
        if (messages == null) {
            messages = new CopyOnWriteArrayList<>();
            smsNotifications.put(phoneNumber.getUserId(), messages);
        } else {
            for (SmsMessage item : messages) {


                // An SMS already listed by server id posts nothing, so a repeated delivery doesn't
                // alert twice; two null server ids also count as equal.
                if (Objects.equals(item.getServerId(), message.getServerId())) {
                    return;
                }
            }
            // Evicting before the add caps the list at six: with six held, the oldest is dropped
            // and the new one makes six again.
            if (messages.size() > 5) {
                messages.remove(0);
            }
        }

        messages.add(message);

        // The title uses the display name of the conversation found for this number.
        SmsConversationWithLastMessage conversation = App.roomDb.getMeetingDao().findContact(phoneNumber.number);
        String title = context.getString(R.string.sms_notification_title, conversation.getDisplayName());

        // Subtext shows the larger of the unread count and the listed messages: unread 3 with 5
        // listed shows 5, unread 8 with 5 listed shows 8.
        int notifCount = phoneNumber.getUnreadCount();
        if (phoneNumber.getUnreadCount() <= messages.size()) {
            notifCount = messages.size();
        }

        String contentText = message.getDisplayMessage();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_SMS_NOTIFS")
                .setSmallIcon(getSmallIcon())
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSubText(String.valueOf(notifCount))
                .setWhen(message.getSentTimestamp())
                .setContentIntent(createSmsIntent(phoneNumber.number))
                .setDeleteIntent(createSmsClearIntent(phoneNumber.getUserId()));

        if (avatarBitmap != null) {
            builder.setLargeIcon(avatarBitmap);
        }

        // One inbox line per stored SMS, oldest first, under the same title.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                .setBigContentTitle(title)
                .setSummaryText(App.getInstance().getString(R.string.new_chat_messages));

        for (SmsMessage item : messages) {
            style.addLine(item.getDisplayMessage());
        }
        style.setBuilder(builder);

        // Tag is the number with id 8, so each sender has one grouped notification that every call
        // replaces.
        notificationManager.notify(phoneNumber.number, 8, builder.build());
    }

    /**
     * Forgets the chat's failed-send count so the next failure reads one again; ignored while
     * logged out.
     */
    public void clearChatFailedCount(long chatId) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        chatFailedCounts.remove(chatId);
    }

    /**
     * Used for the incoming-calls channel: lights and vibration stay on but the channel has no
     * sound of its own.
     */
    private void createChannelWithoutSound(String id, String name, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Needs API 26, hence the annotation; it is reached only through createChannels and
     * createNotificationChannels.
     */
    @TargetApi(26)
    private void createChannel(String id, String name, String description, int importance) {
        new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);

        Uri uri = null;

        // Only channels of high importance get the default notification sound; lower ones get a
        // null sound URI.
        if (importance >= android.app.NotificationManager.IMPORTANCE_HIGH) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setSound(uri, null);
        notificationManager.createNotificationChannel(channel);
    }

    @TargetApi(26)
    private void createChannels() {
        createChannel("com.snetconnect.mobile6_CH_VOICEMAIL_NOTIFS", context.getString(R.string.voice_messages), context.getString(R.string.new_voice_messages_notifications), android.app.NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.snetconnect.mobile6CH_MISSED_CALLS_NOTIFS", context.getString(R.string.missed_call), context.getString(R.string.missed_calls_notifications), android.app.NotificationManager.IMPORTANCE_HIGH);


        /**
         * Channels with the same id can't change sound or importance.
         * When app is updating create new channels with name of old channels appended with "_NEW",
         * and delete old channels.
         */

        createChannelWithoutSound("com.snetconnect.mobile6_CH_INCOMING_CALLS_NOTIFS_NEW", context.getString(R.string.incoming_calls), context.getString(R.string.incoming_calls), android.app.NotificationManager.IMPORTANCE_HIGH);

        createChannel("com.snetconnect.mobile6CH_CHAT_NOTIFS", context.getString(R.string.chat), context.getString(R.string.chat_notifications), android.app.NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.snetconnect.mobile6CH_SMS_NOTIFS", context.getString(R.string.sms), context.getString(R.string.sms_notifications), android.app.NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.snetconnect.mobile6_CH_CALLS_NOTIFS_NEW", context.getString(R.string.calls_string), context.getString(R.string.active_calls_notifications), android.app.NotificationManager.IMPORTANCE_LOW);

        // IMPORTANCE_NONE means notifications posted on these two channels are not shown to the
        // user.
        createChannel("com.snetconnect.mobile6_CH_CALLS_SUM_NOTIFS", context.getString(R.string.globalcalls), context.getString(R.string.global_calls_notifications), android.app.NotificationManager.IMPORTANCE_NONE);
        createChannel("com.snetconnect.mobile6CH_SERVICE_RUNNING", context.getString(R.string.bgservice), context.getString(R.string.bgservice_notifications), android.app.NotificationManager.IMPORTANCE_NONE);
        createChannel("com.snetconnect.mobile6_CH_OTHER_NOTIFS", context.getString(R.string.other), context.getString(R.string.other_notifications), android.app.NotificationManager.IMPORTANCE_HIGH);
        createChannel("com.snetconnect.mobile6CH_UPLOAD_FEEDBACK", context.getString(R.string.upload_feedback), context.getString(R.string.upload_feedback_notification), android.app.NotificationManager.IMPORTANCE_DEFAULT);
        createChannel("com.snetconnect.mobile6CH_MEETING_PLAYBACK", context.getString(R.string.meeting), context.getString(R.string.meeting_notif_description), android.app.NotificationManager.IMPORTANCE_HIGH);

        // Delete old channels
        notificationManager.deleteNotificationChannel("com.snetconnect.mobile6_CH_CALLS_NOTIFS");
        notificationManager.deleteNotificationChannel("com.snetconnect.mobile6_CH_INCOMING_CALLS_NOTIFS");
    }

    /**
     * Should run before posting on Android 8 and later, where a notification on a channel that was
     * never created is not shown; older versions ignore the channel ids given to builders.
     */
    public void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        } else {
            Logger.info(TAG, "Creating notification channels is for Oreo and up");
        }
    }

    /**
     * Cancels each recorded missed-call id; the list is not emptied, so later calls cancel the
     * same ids again.
     */
    public void cancelMissedCallNotifications() {
        for (Integer notifiedId : notifiedIds) {
            notificationManager.cancel(notifiedId);
        }
    }

    /**
     * Shows a generic new chat event notification.
     */
    public void showNewChatEvent() {

        // Below is to clear the notification
        int flags;
        int deleteFlags;
        PendingIntent notificationPendingIntent;
        // Same time-based request code and flag choice as the other PendingIntents, opening the
        // chat list instead of one chat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
            notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), MainActivity.createChatListIntent(context), flags);
            deleteFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), MainActivity.createChatListIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
            deleteFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("notification_clear");
        // The clear broadcast carries no chat id, unlike the per-chat delete intents.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), deleteIntent, deleteFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_CHAT_NOTIFS")
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(notificationPendingIntent)
                .setDeleteIntent(deletePendingIntent)
                .setContentText(context.getString(R.string.you_have_new_chat_event));
        // Tag STATIC with id 6: it shares the id of chat notifications but not their session tags,
        // so it stays separate from them.
        notificationManager.notify("STATIC", 6, builder.build());
    }

    public void showChatNotificationInternal(final Chat chat, final ChatMessage message, final String senderId, String senderName, Bitmap bmp, final Boolean isUpdate) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        // The mute test is repeated because removeChatMessage, showChatFromContact and the avatar
        // path all reach this method.
        boolean isMuted = MessageTypeKt.isInMask(MessageType.MUTE_GROUP, App.getInstance().profile.getFeatureFlags());
        if (!message.mentioned && chat.muted && isMuted) {
            return;
        }

        // A shortcut failure is logged and ignored so the notification is still posted.
        try {
            App.getInstance().pjsipManager.getDialogManager().pushChatShortcut(chat, App.roomDb.getExtensionsDao(), App.roomDb.getVoicemailDao(), App.roomDb.getPresenceDao());
        } catch (Exception e) {
            Logger.info(TAG, "Failed to update shortcut");
            e.printStackTrace();
        }

        // A file message's body holds a JSON upload response and is replaced by a label for its
        // type, or the generic file label when no type is given; malformed JSON gives the
        // unknown-type label. The passed message itself is changed, and the history keeps that
        // changed body.
        if ("file".equals(message.type) && message.body != null) {
            try {
                FileUploadResponse fileUploadResponse = App.getInstance().gson.fromJson(message.body, FileUploadResponse.class);
                if (fileUploadResponse != null) {
                    String fileLabel = context.getString(R.string.file_message);
                    if (fileUploadResponse.getType() != null) {
                        fileLabel = ChatWithRelations.messageLabelForType(fileUploadResponse.getType());
                    }
                    message.body = fileLabel;
                }
            } catch (JsonSyntaxException e) {
                message.body = context.getString(R.string.unknown_message_type);
            }
        } else if ("voice".equals(message.type)) {
            message.body = context.getString(R.string.voice_message);
        }

        // New user message
        final Person.Builder builder = new Person.Builder().setKey(senderId).setName(senderName);
        if (bmp != null) {
            builder.setIcon(IconCompat.createWithBitmap(bmp));
        }
        final Person newMessage = builder.build();

        CopyOnWriteArrayList<Pair<ChatMessage, Person>> messages = chatNotifications.get(chat.id);
        if (messages == null) {
            messages = new CopyOnWriteArrayList<>();
            chatNotifications.put(chat.id, messages);
        } else {
            for (Pair<ChatMessage, Person> item : messages) {
                // A new message whose uid is already listed posts nothing; updates skip this
                // check.
                if (!isUpdate && item.first.uid.equals(message.uid)) {
                    return;
                }
            }
            // Caps the history at ten: with ten held, the oldest is dropped before the new message
            // is appended.
            if (messages.size() > 9) {
                messages.remove(0);
            }
        }

        // Updates redraw the stored list without adding the message.
        if (!isUpdate) {
            messages.add(new Pair<>(message, newMessage));
        }
        // The style is built around the newest sender's Person and marked as a group conversation
        // when the chat type is group_chat.
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(newMessage).setConversationTitle(chat.getDisplayName()).setGroupConversation(chat.type.equals("group_chat"));

        for (Pair<ChatMessage, Person> item : messages) {
            String messageBody = item.first.getDisplayBody().toString();

            // Mentioned messages get a fixed symbol prefix so they stand out in the list.
            if (item.first.mentioned) {
                messageBody = "\uD83D\uDD14 " + messageBody;
            }

            style.addMessage(new NotificationCompat.MessagingStyle.Message(messageBody, item.first.sentTimestamp, item.second));
        }

        String replyLabel = context.getString(R.string.type_message);
        // The typed reply is stored under KEY_REPLY_CHAT_NOTIFICATION, the key the reply broadcast
        // must read it back with.
        RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY_CHAT_NOTIFICATION")
                .setLabel(replyLabel)
                .build();

        String label = context.getString(R.string.reply);
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(0, label, createReplyIntent(chat))
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();

        // The shortcut id is the chat id; the system links a conversation notification to a
        // shortcut only when this id matches the published shortcut.
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_CHAT_NOTIFS")
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(createChatPendingIntent(chat.id))
                .setDeleteIntent(createChatClearIntent(chat.id))
                .addAction(replyAction)
                .setShortcutId(String.valueOf(chat.id))
                .setStyle(style);

        // Tag is the session id with id 6, so each chat has one message notification that every
        // call replaces.
        notificationManager.notify(chat.sessionId, 6, notifBuilder.build());
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }

    public void cancelAll() {
        notificationManager.cancelAll();
    }

    public void showVoicemailNotification(List<Voicemail> newVoicemailList) {
        Logger.info(TAG, "showNotificationForVoicemail newVoicemailList size: " + newVoicemailList.size());
        Logger.debug(TAG, "messageVoicemail is null: " + (voicemailBuilder == null));

        // An empty list removes the voicemail notification instead of posting.
        if (newVoicemailList.isEmpty()) {
            if (notificationManager != null) {
                notificationManager.cancel(5);
            }
            return;
        }

        // Built once; later calls reuse it and keep the ticker and time of the first call.
        if (voicemailBuilder == null) {
            voicemailBuilder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6_CH_VOICEMAIL_NOTIFS");
            voicemailBuilder.setSmallIcon(android.R.drawable.stat_notify_voicemail);
            voicemailBuilder.setTicker(newVoicemailList.size() + context.getResources().getString(R.string.new_voicemail_in) + context.getResources().getString(R.string.app_name_menu));
            voicemailBuilder.setWhen(System.currentTimeMillis());
            voicemailBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            voicemailBuilder.setAutoCancel(true);
            voicemailBuilder.setOnlyAlertOnce(true);
            voicemailBuilder.setContentInfo(context.getString(com.masoudss.lib.R.string.app_name));
        }

        PendingIntent voicemailPendingIntent;
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
            voicemailPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), MainActivity.createVoicemailIntent(context, false), flags);
        } else {
            voicemailPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), MainActivity.createVoicemailIntent(context, false), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        String info = "";
        // Joins sender names with commas, e.g. names A and B give "A, B".
        for (int i = 0; i < newVoicemailList.size(); i++) {
            info += newVoicemailList.get(i).getFromName();

            if (i < newVoicemailList.size() - 1) {
                info += ", ";
            }
        }

        voicemailBuilder.setContentTitle(context.getString(R.string.notif_new_voicemail_message));
        voicemailBuilder.setContentText(context.getString(R.string.from) + " " + info);
        voicemailBuilder.setContentIntent(voicemailPendingIntent);
        // Fixed id 5, so each call replaces the previous voicemail notification.
        notificationManager.notify(5, voicemailBuilder.build());
    }

    public void showMeetingInvitation(MeetingNotification meetingNotification) {
        Runnable invitation = () -> {
            loadMeetingAvatar(meetingNotification);
        };
        // Posted to the main thread because the avatar load started by loadMeetingAvatar has to
        // begin there.
        App.getInstance().getExecutors().mainThread().execute(invitation);
    }

    private void loadMeetingAvatar(MeetingNotification meetingNotification) {
        // Both host extension and meeting id are required; the meeting id becomes the notification
        // id and the tap target.
        if (TextUtils.isEmpty(meetingNotification.getHostExtension())) {
            return;
        }

        if (TextUtils.isEmpty(meetingNotification.getMeetingId())) {
            return;
        }
        Extension extension = App.roomDb.getExtensionsDao().getByExtension(meetingNotification.getHostExtension());
        // The application context ties the request to the app rather than to a screen; the host
        // avatar is loaded when set, otherwise the bundled avatar drawable.
        RequestBuilder<Bitmap> bmpRequest = Glide.with(App.getInstance().getApplicationContext()).asBitmap();
        if (extension != null && !TextUtils.isEmpty(extension.getAvatar())) {
            bmpRequest = bmpRequest.load(AppUtils.getAvatarUrl(extension.getAvatar()));
        } else {
            bmpRequest = bmpRequest.load(Integer.valueOf(R.drawable.ic_avatar));
        }

        // Either outcome posts the invitation, with no large icon after a failed load;
        // onLoadCleared is required by CustomTarget and left empty.
        bmpRequest.into(new CustomTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                showMeetingNotification(meetingNotification, resource, extension);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                showMeetingNotification(meetingNotification, null, extension);
            }
        });
    }

    private void showMeetingNotification(MeetingNotification meetingNotification, Bitmap resource, Extension extension) {

        TimeUtils timeUtils = new TimeUtils();

        Date date = null;
        if (!TextUtils.isEmpty(meetingNotification.getUtcDateTime())) {
            date = timeUtils.parseDate(meetingNotification.getUtcDateTime(), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
        }

        // The time shows 00:00 when the UTC string is empty or parsing gives null.
        String time = "00:00";
        if (date != null) {
            time = timeUtils.formatHours(date) + ":" + timeUtils.formatMinutes(date);
        }

        String hostUnknown = App.getInstance().getApplicationContext().getString(R.string.unknown);
        // Host and meeting name each fall back to the unknown string when missing.
        String host = hostUnknown;
        if (extension != null && !TextUtils.isEmpty(extension.getName())) {
            host = extension.getName();
        }

        String meetUnknown = App.getInstance().getApplicationContext().getString(R.string.unknown);
        String meetingName = meetUnknown;
        if (!TextUtils.isEmpty(meetingNotification.getName())) {
            meetingName = meetingNotification.getName();
        }

        int flags;
        PendingIntent notificationPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
            notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), MainActivity.createMeetingInfoIntent(context, meetingNotification.getMeetingId()), flags);
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
            notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), MainActivity.createMeetingInfoIntent(context, meetingNotification.getMeetingId()), flags);
        }

        // setPriority is called twice; the later PRIORITY_DEFAULT is the value the builder keeps.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_MEETING_PLAYBACK")
                .setSmallIcon(getSmallIcon())
                .setContentTitle(meetingName)
                .setContentText(context.getString(R.string.meeting_invitation))
                .setLargeIcon(resource)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.meeting_notification, time, host, meetingNotification.getNumber())))
                .setContentIntent(notificationPendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The meeting id's hashCode is the id, so a repeated invitation for one meeting replaces
        // the earlier one.
        notificationManager.notify(meetingNotification.getMeetingId().hashCode(), builder.build());
    }

    public void cancelLoggedOutNotificationById() {
        // 2233 is the id showLoggedOutNotification posts under.
        notificationManager.cancel(2233);
    }

    public void cancelOngoingCalls() {
        // Cancels each recorded call notification but keeps the ids in the list.
        for (int id : notifiedCallIds) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Shows push debug data notification.
     */
    public void showPushDebugNotification(String message) {
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6_CH_OTHER_NOTIFS");
        notifBuilder.setTicker(context.getString(R.string.push_notification_received));
        notifBuilder.setContentTitle(context.getString(R.string.debug_push_notification_received));
        notifBuilder.setContentText(context.getString(R.string.data_) + message);
        notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notifBuilder.setSmallIcon(R.drawable.ic_notif);
        notifBuilder.setAutoCancel(true);
        notifBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Fixed id 1111, so each debug push replaces the previous one.
        notificationManager.notify(1111, notifBuilder.build());
    }

    public final void initStaleNotifications() {
        // Called once from the constructor to remove a voicemail notification left on screen.
        cancelVoicemailNotification();
    }

    public final void cancelLoggedOutNotification() {
        notificationManager.cancel(2);
    }

    /**
     * Promotes the given service to the foreground with id 889 on the service-running channel,
     * with microphone as service type where the platform supports types.
     */
    public void showServiceRunningNotification(Service service) {

        Logger.info(TAG, "showServiceRunningNotif");

        long when = System.currentTimeMillis();
        int smallIcon = getSmallIcon();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_SERVICE_RUNNING");
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setSmallIcon(smallIcon);
        builder.setTicker(context.getString(R.string.app_is_running, context.getString(com.masoudss.lib.R.string.app_name)));
        builder.setWhen(when);
        builder.setContentInfo(context.getString(com.masoudss.lib.R.string.app_name));
        builder.setContentTitle(context.getString(R.string.app_is_running, context.getString(com.masoudss.lib.R.string.app_name)));
        builder.setContentText(context.getString(R.string.app_is_running, context.getString(com.masoudss.lib.R.string.app_name)));

        int notifId = 889;

        // From Android 12 startForeground can throw ForegroundServiceStartNotAllowedException when
        // the app is in the background; it is logged and the service is not promoted. The type
        // argument exists from Android 10, so older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                service.startForeground(notifId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } catch (ForegroundServiceStartNotAllowedException fsnaEx) {
                Logger.error(TAG, "Starting pw service in foreground failed " + fsnaEx);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notifId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            service.startForeground(notifId, builder.build());
        }
    }

    public void showLoggedOutNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6_CH_OTHER_NOTIFS");
        builder.setTicker(context.getString(R.string.app_logged_out));
        builder.setContentTitle(context.getString(R.string.app_has_logged_out));
        builder.setContentText(context.getString(R.string.logged_in_elsewhere));
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_logo_notif_dc);
        builder.setContentInfo(context.getString(com.masoudss.lib.R.string.app_name));
        builder.setColor(context.getResources().getColor(R.color.red_500));
        builder.setVisibility(1);
        // Posted under 2233, the id cancelLoggedOutNotificationById removes.
        notificationManager.notify(2233, builder.build());
    }

    public void showChatFailedNotification(final ChatMessage message, String senderName, Bitmap bmp) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        Integer failedCount = chatFailedCounts.get(message.chatId);
        if (failedCount == null) {
            failedCount = 0;
        }

        // The first failure stores 1 and gets the one-message text; later ones increment, e.g. 1
        // becomes 2, and get the multiple-message text.
        if (failedCount == 0) {
            chatFailedCounts.put(message.chatId, 1);
            failedCount = 1;
        } else {
            chatFailedCounts.put(message.chatId, ++failedCount);
        }

        String contentText;
        if (failedCount == 1) {
            contentText = App.getInstance().getString(R.string.chat_failed_to_send_one_notif, senderName);
        } else {
            contentText = App.getInstance().getString(R.string.chat_failed_to_send_multiple_notif, senderName);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_CHAT_NOTIFS")
                .setSmallIcon(R.drawable.ic_message_black_24dp)
                .setContentTitle(App.getInstance().getString(com.masoudss.lib.R.string.app_name))
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setGroupAlertBehavior(2)
                .setWhen(message.sentTimestamp / 1000000)
                .setContentIntent(createChatPendingIntent(message.chatId))
                .setDeleteIntent(createChatClearFailedIntent(message.chatId));

        if (bmp != null) {
            builder.setLargeIcon(bmp);
        }
        // Tag is the session id with id 7, so each chat keeps one failed-send notice that later
        // failures replace.
        notificationManager.notify(message.sessionId, 7, builder.build());
    }

    public void showFeedbackNotification(String body) {
        int flags;
        PendingIntent notificationPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unlike most intents here, this one updates an existing PendingIntent rather than
            // cancelling and recreating it.
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), SettingsActivity.newFeedbackIntent(context), flags);
        } else {
            notificationPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), SettingsActivity.newFeedbackIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_UPLOAD_FEEDBACK")
                .setContentTitle(context.getString(R.string.feedback_upload))
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setContentIntent(notificationPendingIntent)
                .setAutoCancel(true);

        Logger.info(TAG, "Show feedback notification");
        // Tag FEEDBACK_TAG with id 10, so each feedback notice replaces the previous one.
        notificationManager.notify("FEEDBACK_TAG", 10, builder.build());
    }

    /**
     * Empties the chat's history but keeps its map entry; ignored while logged out.
     */
    public void clearChatList(long chatId) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }

        CopyOnWriteArrayList<Pair<ChatMessage, Person>> messages = chatNotifications.get(chatId);
        if (messages != null) {
            messages.clear();
        }
    }

    public void showGroupChatNotification(Chat chat) {
        if (App.getInstance().profile.isLoggedOut()) {
            return;
        }
        if (chat.muted && MessageTypeKt.isInMask(MessageType.MUTE_GROUP, App.getInstance().profile.getFeatureFlags())) {
            return;
        }

        // The group icon is read from a file; decodeFile returns null when the file is missing or
        // unreadable, which selects the bundled group icon below.
        Uri iconUri = GroupChatIconUtils.INSTANCE.getIconUri(context, chat.sessionId);
        String path = iconUri.getPath();
        Bitmap bmp = BitmapFactory.decodeFile(path);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.snetconnect.mobile6CH_CHAT_NOTIFS")
                .setSmallIcon(getSmallIcon())
                .setContentTitle(chat.groupName)
                .setContentText(context.getString(R.string.new_group_chat_messages, chat.groupName))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSubText(String.valueOf(chat.unreadCount))
                .setContentIntent(createChatPendingIntent(chat.id))
                .setDeleteIntent(createChatClearIntent(chat.id));


        if (bmp != null) {
            builder.setLargeIcon(bmp);
        } else {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_groupchat_notification_icon));
        }

        // Uses the session tag and id 6 like the message-style notification, so it replaces any
        // message notification of the same chat.
        notificationManager.notify(chat.sessionId, 6, builder.build());
    }

    public final void cancelVoicemailNotification() {
        // Id 5 is the id showVoicemailNotification posts under.
        notificationManager.cancel(5);
    }
}
