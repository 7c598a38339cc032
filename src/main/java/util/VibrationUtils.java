/*
 * A single-method interface, so callers can be given any haptic implementation.
 */
package util;

import android.content.Context;

/**
 * A short haptic tick (the chat's swipe-to-reply gives one when the swipe passes its threshold).
 */
public interface VibrationUtils {
    void vibrate(Context context);
}
