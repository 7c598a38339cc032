/*
 * Every overload hands its argument to the matching Glide.with and casts the result, so requests
 * follow the lifecycle of that activity or fragment, or of the one holding the view. The cast
 * holds only while Glide builds AppRequestManager; otherwise each call throws ClassCastException.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.zenvavan.glocomgo.utils.AppRequestManager;

/**
 * Entry point to the app's image loading: Glide's request manager for a context, activity, fragment or view, as the
 * app's {@link AppRequestManager} (the app's Glide module makes Glide build those).
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager with(Activity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    public static AppRequestManager with(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    public static AppRequestManager with(View view) {
        return (AppRequestManager) Glide.with(view);
    }

    /**
     * Same manager as with(fragment).
     */
    public static AppRequestManager getInstance(Fragment fragment) {
        return with(fragment);
    }
}
