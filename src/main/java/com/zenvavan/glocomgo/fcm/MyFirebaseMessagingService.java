/*
 * Handles Firebase Cloud Messaging callbacks for the app: it stores refreshed registration tokens
 * and acts on incoming push messages. A new token is saved in the shared preferences and announced
 * on the EventBus together with the one it replaces. An incoming message first passes three
 * preference checks, then its "data" field is decrypted with its "key" field and the profile
 * secret, parsed as JSON and routed by its "what" value to call, chat or meeting handling. Any
 * exception from decryption, parsing or dispatch is caught and printed, so a malformed message is
 * dropped without reaching the other branches.
 */
package com.zenvavan.glocomgo.fcm;

import android.content.Context;
import android.os.PowerManager;

import app.renlevia.MeetingNotification;
import app.notification.NotificationHelper;
import app.util.Logger;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.utils.CryptoUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import chat.push.ChatPushNotificationHandler;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.debug(TAG, "Refreshed token: " + token);
        updateToken(token);
    }

    private void updateToken(String updatedToken) {
        // The previous token is read before it is overwritten so the event can carry both values;
        // on first registration it is the empty default.
        String prevToken = App.getInstance().prefs.getString("token", "");
        App.getInstance().prefs.edit().putString("token", updatedToken).apply();
        EventBus.getDefault().post(new PwEvents.TokenUpdated(prevToken, updatedToken));
    }

    /**
     * Decrypts the pushed payload and dispatches it by its "what" field.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Checked before anything else, so once the app is marked as quit not even the debug
        // notification is shown.
        if (App.getInstance().prefs.getBoolean("appQuit", false)) {
            Logger.warn(TAG, "Received notification while app is quit, no-op...");
            return;
        }

        // This runs before the enabled check, so the raw, still encrypted data map is shown even
        // when handling is disabled.
        if (App.getInstance().prefs.getBoolean("PUSH_NOTIFICATIONS_DEBUG", false)) {
            NotificationHelper.getInstance(this).showPushDebugNotification(remoteMessage.getData().toString());
        }

        if (!App.getInstance().prefs.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)) {
            Logger.warn(TAG, "Got push notification but handling is disabled in settings");
            return;
        }
        try {
            // Both encrypted fields come from the message data map and are decrypted with the
            // secret of the current profile.
            String decryptedMessage = CryptoUtils.decrypt(
                    remoteMessage.getData().get("key"),
                    remoteMessage.getData().get("data"),
                    App.getInstance().profile.getSecret()
            );
            JsonObject data = App.getInstance().gson.fromJson(decryptedMessage, JsonObject.class);
            Logger.debug(TAG, "decodedJson=" + data);
            // "what" is required; if it is missing, get returns null and the resulting exception
            // is handled by the catch block below.
            String what = data.get("what").getAsString();
            // "from" is optional, so number stays null when the sender is absent.
            JsonElement from = data.get("from");
            String number = null;
            if (from != null) {
                number = from.getAsString();
            }

            if (what.equals("call")) {
                // Both conditions must hold: SIP over mobile defaults to allowed, so only an
                // explicit opt-out combined with a mobile connection skips the call.
                if (!App.getInstance().prefs.getBoolean("sipOverMobile", true) && App.getInstance().isMobileConnected()) {
                    Logger.warn(TAG, "got call notification but mobile is connected and SIP is disabled on mobile");
                    // Angle brackets become parentheses, e.g. "Desk <100>" is shown as "Desk
                    // (100)".
                    String formatted = number.replace("<", "(");
                    formatted = formatted.replace(">", ")");
                    NotificationHelper.getInstance(MyFirebaseMessagingService.this).showMissedCallFromSipDisabled(formatted);
                    return;
                } else { // partial wake lock held while the pw service is started
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running while the service starts, even
                    // with the screen off.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "com.example.app:fcmwakelock");
                    // The 60 second timeout releases the lock by itself, since nothing here
                    // releases it explicitly.
                    wakeLock.acquire(60*1000L /*60 seconds*/);

                    // The service is started first, and stopping it is scheduled afterwards
                    // through the app object.
                    PwService.moveToStartedState(MyFirebaseMessagingService.this);
                    App.getInstance().scheduleStopServices();
                }
            }

            // Each type is tested with a separate if, but the "what" strings differ, so at most
            // one branch runs for a message.
            if (what.equals("im")) {
                if (number != null) {
                    // Chat messages are handled only while chat is enabled
                    if (!App.getInstance().profile.isDisableChat()) {
                        // A new handler is created for each message and receives all of its
                        // database, notification and sync dependencies as arguments.
                        ChatPushNotificationHandler h = new ChatPushNotificationHandler();
                        h.process(
                                data,
                                App.getInstance().gson,
                                App.roomDb.getChatDao(),
                                App.roomDb.getPwEventDao(),
                                App.getInstance().profile.getUserId(),
                                App.roomDb.getChatSessionDao(),
                                NotificationHelper.getInstance(App.getInstance()),
                                ChatSyncManager.getInstance()
                        );
                    }
                }
            }

            if (what.equals("meeting")) {
                // The meeting data is a JSON string nested inside the decrypted object, so it is
                // parsed a second time into a MeetingNotification.
                MeetingNotification not = App.getInstance().gson.fromJson(data.get("payload").getAsString(), MeetingNotification.class);

                // Gson returns null for an empty payload string, and in that case no invitation is
                // shown.
                if (not != null) {
                    NotificationHelper.getInstance(this).showMeetingInvitation(not);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.debug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
