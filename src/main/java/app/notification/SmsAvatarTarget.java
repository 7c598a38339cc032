/*
 * Receives the avatar bitmap requested by SmsNotifRunnable and forwards the runnable's phone
 * number and message to showSmsGroupUpdate, with the bitmap on success and null on failure, so the
 * grouped SMS notification is posted either way. getSize hands back the size the runnable computed
 * at once, so removeCallback has nothing to undo.
 */
package app.notification;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

class SmsAvatarTarget extends BaseTarget<Bitmap> {
    private final SmsNotifRunnable outer;
    private final int imageSize;

    SmsAvatarTarget(SmsNotifRunnable runnable, int imageSize) {
        outer = runnable;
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
        outer.helper.showSmsGroupUpdate(outer.phoneNumber, outer.message, null);
    }

    @Override
    public void onLoadStarted(Drawable placeholderDrawable) {
        super.onLoadStarted(placeholderDrawable);
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        outer.helper.showSmsGroupUpdate(outer.phoneNumber, outer.message, resource);
    }
}
