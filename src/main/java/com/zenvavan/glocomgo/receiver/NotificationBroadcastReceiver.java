/*
 * Handles actions sent from chat and SMS notifications. The four clear actions pass a chat id or
 * SMS number, defaulting to -1, to NotificationHelper to reset that notification's list or failed
 * count. The inline-reply action reads the typed text from RemoteInput and starts PwService if the
 * network is up and the service is missing. It then runs sendReply on the disk IO executor.
 * sendReply stores the reply as a scheduled message, updates the chat, shows a sending toast on
 * the main thread, posts a SendMessage event and then shows the chat notification again on the
 * background executor.
 */
package com.zenvavan.glocomgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.snetconnect.mobile6.R;

import app.chat.Chat;
import app.chat.ChatMessage;

import java.util.UUID;

import app.notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

import app.util.AppUtils;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each clear branch returns right away, so at most one action is handled for each
        // broadcast.
        if (action.equals("notification_clear")) {
            long chatId = intent.getLongExtra("chat_id", -1);
            NotificationHelper.getInstance(App.getInstance()).clearChatList(chatId);
            return;
        }
        if (action.equals("sms_notification_clear")) {
            int smsNumber = intent.getIntExtra("sms_number", -1);
            NotificationHelper.getInstance(App.getInstance()).clearSmsList(smsNumber);
            return;
        }
        if (action.equals("notification_clear_failed")) {
            long chatId = intent.getLongExtra("chat_id", -1);
            NotificationHelper.getInstance(App.getInstance()).clearChatFailedCount(chatId);
            return;
        }
        if (action.equals("sms_notification_clear_failed")) {
            int smsNumber = intent.getIntExtra("sms_number", -1);
            NotificationHelper.getInstance(App.getInstance()).clearSmsFailedCount(smsNumber);
            return;
        }
        if (action.equals("notification_reply_chat_message")) {
            // This is null when the intent carries no remote input results, and in that case the
            // reply action does nothing.
            Bundle bundle = RemoteInput.getResultsFromIntent(intent);
            if (bundle != null) {
                CharSequence replyChars = bundle.getCharSequence("KEY_REPLY_CHAT_NOTIFICATION");
                // replyText can be null when the reply key is absent, and it is then stored as the
                // message content unchanged.
                String replyText = replyChars != null ? replyChars.toString() : null;
                long chatId = intent.getLongExtra("chat_id", -1);
                String sessionId = intent.getStringExtra("chat_session_id");
                String lastMessageId = intent.getStringExtra("chat_last_message_id");
                // The service is started only when the network is available and PwService is not
                // running. In every case the reply is still saved and the send event posted.
                if (App.getInstance().isNetworkAvailable()) {
                    if (App.getInstance().pwService == null) {
                        PwService.moveToStartedState(context);
                    }
                }
                // Database reads and writes, and the avatar fetch, run on the disk IO executor
                // instead of on the receiver's calling thread.
                App.getInstance().getExecutors().diskIO().execute(() ->
                        sendReply(replyText, chatId, sessionId, lastMessageId));
            }
        }
    }


    private ChatMessage saveAndSend(String message, long chatId, String sessionId, String lastMessageId) {
        // Builds an outgoing text message with a random lowercase UUID, the own-message flag true,
        // status "scheduled", the current time from nowNanos and the profile's user id as sender.
        ChatMessage chatMessage = new ChatMessage(
                UUID.randomUUID().toString().toLowerCase(), chatId, sessionId, message,
                true, "scheduled", AppUtils.nowNanos(),
                App.getInstance().profile.getUserId(), "text", null,
                null);
        // This keeps the new message after the chat's last one. For example, if the last message's
        // sentTimestamp is 1000500 and now is 1000000, the reply gets 1000501.
        if (lastMessageId != null) {
            ChatMessage msg = App.roomDb.getPwEventDao().getByUid(lastMessageId);
            if (msg != null && msg.sentTimestamp > chatMessage.sentTimestamp) {
                chatMessage.sentTimestamp = msg.sentTimestamp + 1;
            }
        }
        // The message row is inserted before the chat row is updated from it, so saveWithDedup
        // works on the timestamp fixed above.
        App.roomDb.getPwEventDao().insert(chatMessage);

        App.roomDb.getChatDao().saveWithDedup(chatMessage.toEntity(), chatId, sessionId);
        // Toasts must be shown on the main thread, so this step is posted there from the disk IO
        // thread.
        App.getInstance().getExecutors().mainThread().execute(NotificationBroadcastReceiver::showSendingToast);
        PwEvents.SendMessage sendMessagePwEvent = chatMessage.toSendMessage();
        // Sending is left to subscribers of PwEvents.SendMessage; this method only posts the
        // event.
        EventBus.getDefault().post(sendMessagePwEvent);
        App.getInstance().scheduleStopServices();
        return chatMessage;
    }

    private static void showSendingToast() {
        Toast.makeText(App.getInstance(), R.string.sending, Toast.LENGTH_SHORT).show();
    }

    private void sendReply(String text, long chatId, String sessionId, String lastMessageId) {
        ChatMessage chatMessage = saveAndSend(text, chatId, sessionId, lastMessageId);
        // The chat is looked up by the message's session id after saveAndSend has written it, and
        // may be null if no chat matches that session.
        Chat chat = App.roomDb.getChatDao().getChatBySession(chatMessage.sessionId);
        // The chat and the avatar are both resolved on the disk IO thread, so the background task
        // below only builds the notification.
        Bitmap avatarBitmap = App.getInstance().pjsipManager.getDialogManager().fetchIconBitmapFromUrl(AppUtils.getAvatarRequest(App.getInstance().profile.getAvatarFileName()));
        App.getInstance().getExecutors().background().execute(new Runnable() {
            @Override
            public void run() {
                NotificationHelper.getInstance(App.getInstance()).showChatNotificationInternal(chat, chatMessage,
                        App.getInstance().profile.getUserId(), App.getInstance().profile.getName(), avatarBitmap, false);
            }
        });
    }
}
