/*
 * Receives the avatar bitmap requested by ChatAvatarRunnable and turns either outcome into a call
 * to showChatFailedNotification on the shared NotificationHelper, using the contact's name as
 * sender. A successful load passes the bitmap as large icon and a failed load passes null, so a
 * notification is posted in both cases. getSize answers at once with the size fixed by the
 * runnable, so no view has to be measured and removeCallback has nothing to undo.
 */
package app.notification;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

import app.chat.Extension;

class ChatAvatarTarget extends BaseTarget<Bitmap> {
    private final ChatAvatarRunnable chatAvatarRunnable;
    private final Extension extension;
    private final int imageSize;

    ChatAvatarTarget(ChatAvatarRunnable runnable, Extension extension, int imageSize) {
        chatAvatarRunnable = runnable;
        this.extension = extension;
        this.imageSize = imageSize;
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {

    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        cb.onSizeReady(imageSize, imageSize);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        chatAvatarRunnable.outer.helper.showChatFailedNotification(chatAvatarRunnable.outer.message, extension.getName(), null);
    }

    @Override
    public void onLoadStarted(Drawable placeholderDrawable) {
        super.onLoadStarted(placeholderDrawable);
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        chatAvatarRunnable.outer.helper.showChatFailedNotification(chatAvatarRunnable.outer.message, extension.getName(), resource);
    }
}
