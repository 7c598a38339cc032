/*
 * A static helper that cannot be instantiated; it hands an activity's base context to ViewPump's
 * wrapper so that inflation passes through the app's configured interceptors.
 */
package locale;

import android.content.Context;
import android.content.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Wraps an activity's base context so that its views are inflated through the app's ViewPump, which App sets up
 * with the Calligraphy interceptor (the app's fonts).
 */
public final class LocaleContextWrapper {

    private LocaleContextWrapper() {
    }

    public static ContextWrapper wrap(Context base) {
        return ViewPumpContextWrapper.wrap(base);
    }
}
