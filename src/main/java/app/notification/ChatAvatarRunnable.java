/*
 * Looks up the stored contact of a one-to-one chat's remote user and, when it exists and has a
 * name, starts a bitmap load of that contact's avatar into a ChatAvatarTarget, which posts the
 * notification. With no named contact nothing is posted.
 */
package app.notification;

import com.zenvavan.glocomgo.App;

import app.util.AppUtils;
import app.util.ImageLoader;

import app.chat.Chat;
import app.chat.Extension;

class ChatAvatarRunnable implements Runnable {
    final MessageNotifRunnable outer;
    final Chat chat;

    ChatAvatarRunnable(MessageNotifRunnable mMR, Chat chat) {
        outer = mMR;
        this.chat = chat;
    }

    @Override
    public void run() {
        Extension extension = App.roomDb.getExtensionsDao().getByUserId(chat.remote);

        if (extension != null && extension.getName() != null) {
            // 64 dp converted to pixels, e.g. 128 at density 2.0; the target reports this same
            // size.
            int imageSize = Math.round(64 * outer.helper.context.getResources().getDisplayMetrics().density);
            ImageLoader.with(outer.helper.context).asBitmap().load(AppUtils.getAvatarUrl(extension.getAvatar())).override(imageSize, imageSize).into(new ChatAvatarTarget(this, extension, imageSize));
        }
    }
}
