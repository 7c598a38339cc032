/*
 * All flags live in one private preferences file reached through the application context, so any
 * context reads the same values. The many setters and getters are aliases of setPermissionFlag and
 * getPermissionFlag. Only isPermanentlyDenied also asks the system, and it builds its key from the
 * permission name.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Checks runtime permissions and keeps the "don't ask again" flags that the screens store when the user refuses a
 * permission for good (keys such as "don't ask again record audio").
 */
public final class PermissionUtils {

    private static final String PREFS = "permission_flags";
    /**
     * The trailing space joins the prefix to the worded permission name.
     */
    private static final String DONT_ASK_AGAIN = "don't ask again ";

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setPermissionFlag(Context context, String key, boolean value) {
        // apply writes to disk in the background, and the new value is readable at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getPermissionFlag(Context context, String key) {
        // A flag that was never set reads false.
        return prefs(context).getBoolean(key, false);
    }

    public static void saveFlag(Context context, String key, boolean value) {
        setPermissionFlag(context, key, value);
    }

    public static void setFlag(Context context, String key, boolean value) {
        setPermissionFlag(context, key, value);
    }

    public static void setDontAskAgain(Context context, String key, boolean value) {
        setPermissionFlag(context, key, value);
    }

    public static boolean isFlagSet(Context context, String key) {
        return getPermissionFlag(context, key);
    }

    public static boolean isPermissionDenied(Context context, String key) {
        // Takes a flag key, not a permission, and never checks the current grant.
        return getPermissionFlag(context, key);
    }

    /**
     * True when the permission is not granted and the user refused it for good: its flag, keyed by the permission's
     * name in words ("android.permission.RECORD_AUDIO" -> "don't ask again record audio"), is set.
     */
    public static boolean isPermanentlyDenied(Context context, String permission) {
        // A granted permission is never reported as denied, whatever its flag still says.
        if (hasPermission(context, permission)) {
            return false;
        }
        // A name without a dot is used whole, since lastIndexOf gives -1 and substring(0) keeps
        // everything; Locale.ROOT keeps the lower-casing the same in every locale.
        String name = permission.substring(permission.lastIndexOf('.') + 1)
                .replace('_', ' ').toLowerCase(Locale.ROOT);
        return getPermissionFlag(context, DONT_ASK_AGAIN + name);
    }
}
