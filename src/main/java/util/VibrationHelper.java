/*
 * Delegates entirely to AppUtils.vibrate2, so the length and strength of the tick are decided
 * there.
 */
package util;

import android.content.Context;

import app.util.AppUtils;

/**
 * VibrationUtils through the device vibrator: the app's usual 30 ms tick.
 */
public class VibrationHelper implements VibrationUtils {
    @Override
    public void vibrate(Context context) {
        AppUtils.vibrate2(context);
    }
}
