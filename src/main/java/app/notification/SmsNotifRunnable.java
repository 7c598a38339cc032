/*
 * Run on the main thread by showSmsGroupNotification, it picks an avatar for an incoming SMS and
 * loads it into an SmsAvatarTarget at 64 dp square, which then calls showSmsGroupUpdate. The
 * conversation for the number decides the avatar: an extension user's avatar URL, else the
 * conversation's own non-empty avatar; with no conversation the value stays empty.
 */
package app.notification;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;

import app.util.AppUtils;
import app.util.ImageLoader;

import app.chat.PhoneNumber;
import app.chat.SmsConversationWithLastMessage;
import app.chat.SmsMessage;

class SmsNotifRunnable implements Runnable {
    final NotificationHelper helper;
    final PhoneNumber phoneNumber;
    final SmsMessage message;

    SmsNotifRunnable(NotificationHelper helper, PhoneNumber phoneNumber, SmsMessage message) {
        this.helper = helper;
        this.phoneNumber = phoneNumber;
        this.message = message;
    }

    @Override
    public void run() {
        SmsConversationWithLastMessage conversation = App.roomDb.getMeetingDao().findContact(phoneNumber.number);
        // 64 dp in pixels, e.g. 128 at density 2.0.
        int imageSize = Math.round(64 * helper.context.getResources().getDisplayMetrics().density);

        String avatar = "";

        if (conversation != null) {
            if (conversation.getExtensionUserId() != null) {
                avatar = AppUtils.getAvatarUrl(conversation.getRemoteExtensionAvatar());
            } else if (!TextUtils.isEmpty(conversation.getAvatar())) {
                avatar = conversation.getAvatar();
            }
        }

        ImageLoader.with(helper.context).asBitmap().load(avatar).override(imageSize, imageSize).into(new SmsAvatarTarget(this, imageSize));
    }
}
