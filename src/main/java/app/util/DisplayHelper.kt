/*
 * Returns an activity's display width in pixels, using getRealMetrics on API 30 (R) and above and
 * the older defaultDisplay metrics on earlier versions.
 */
package app.util

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics

class DisplayHelper {
    fun getDisplayWidth(activity: Activity): Int {
        return DisplayMetrics().run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.baseContext.display!!.getRealMetrics(this)
            } else {
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getMetrics(this)
            }
            widthPixels
        }
    }
}
