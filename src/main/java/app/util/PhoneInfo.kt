/*
 * Reads SIM details from the TelephonyManager and returns an empty string instead of null when the
 * device has no telephony, the context is null, or the value is unavailable. Both public functions
 * first call hasTelephony, which counts a missing service or PHONE_TYPE_NONE as no telephony.
 */
package app.util

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.zenvavan.glocomgo.App

object PhoneInfo {
    /**
     * Some devices do not have telephony hardware, including a sim card.
     * This method checks if it has such hardware
     */
    private fun hasTelephony(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return tm != null && tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

    fun getSimCountryCode(context: Context): String {
        if (!hasTelephony(context)) {
            return ""
        }

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountryCode = tm.simCountryIso ?: ""

        // The ISO code is upper-cased, so "us" is returned as "US"; an empty code stays empty.
        val code = simCountryCode.uppercase()
        Logger.debug(App.TAG, "sim country code: $code")
        return code
    }

    fun getPhoneNumber(context: Context?): String {
        if (context == null) {
            return ""
        }

        if (!hasTelephony(context)) {
            return ""
        }

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var phone: String? = null
        // Checking if the user granted the permission to read the phone state
        if (PermissionUtils.hasPermission(
                context,
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
                Manifest.permission.READ_PHONE_NUMBERS
            else
                Manifest.permission.READ_PHONE_STATE))
        {
            phone = tm.line1Number
        }

        // Without the permission, phone is still null here, and a null line number is also turned
        // into an empty string.
        phone = phone ?: ""

        return phone
    }
}
