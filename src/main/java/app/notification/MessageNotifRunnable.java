/*
 * Run on the disk executor by fetchChatNotification, it resolves a message's session into its
 * stored chat. One-to-one chats of type "chat" with a remote user hop to the main thread, where
 * ChatAvatarRunnable loads the avatar. Other types post at once under the group name without an
 * icon. A missing session id, chat or remote user ends the run silently.
 */
package app.notification;

import com.zenvavan.glocomgo.App;

import app.chat.Chat;
import app.chat.ChatMessage;

class MessageNotifRunnable implements Runnable {
    final NotificationHelper helper;
    final ChatMessage message;

    MessageNotifRunnable(NotificationHelper helper, ChatMessage message) {
        this.helper = helper;
        this.message = message;
    }

    @Override
    public void run() {
        if (message.sessionId == null) {
            return;
        }

        Chat chat = App.roomDb.getChatDao().getChatBySession(message.sessionId);
        if (chat == null) {
            return;
        }

        if ("chat".equals(chat.type)) {
            if (chat.remote == null) {
                return;
            }

            Runnable participantRunnable = new ChatAvatarRunnable(this, chat);
            App.getInstance().getExecutors().mainThread().execute(participantRunnable);
        } else {
            helper.showChatFailedNotification(message, chat.groupName, null);
        }
    }
}
