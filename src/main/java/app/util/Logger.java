/*
 * Static methods only, each sending one message to android.util.Log. The short names forward to
 * the long-named methods, while log and warning call Log directly at debug and warn level; every
 * path passes through text(). The protected constructor keeps subclassing open while nothing
 * builds an instance.
 */
package app.util;

import android.util.Log;

/**
 * The app's log: every message goes to the Android log under the caller's tag, at the level that the method names.
 */
public class Logger {

    protected Logger() {
    }

    /**
     * Log rejects a null message, so null is written as the word "null" and a log call never
     * throws for it.
     */
    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void v(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
