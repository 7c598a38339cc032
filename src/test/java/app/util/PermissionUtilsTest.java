/*
 * Robolectric tests with a plain Application. hasPermission follows ShadowApplication's grant and
 * deny state for each permission separately. A "don't ask again" flag written through one Activity
 * is read back through the Application and through a different Activity, so the flags are stored
 * app-wide rather than per screen. setFlag with false clears a flag again.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The permission checks the screens make before contacts, recording, camera and files; the "don't ask again" flags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionUtilsTest {

    @Test
    public void permissionIsGrantedOnlyWhileTheUserAllowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow grants and denies runtime permissions directly, without any permission
        // dialog.
        ShadowApplication shadow = shadowOf(app);
        assertFalse("never asked", PermissionUtils.hasPermission(app, Manifest.permission.READ_CONTACTS));
        shadow.grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(PermissionUtils.hasPermission(app, Manifest.permission.READ_CONTACTS));
        // Granting contacts leaves the camera permission ungranted.
        assertFalse("another permission", PermissionUtils.hasPermission(app, Manifest.permission.CAMERA));
        shadow.denyPermissions(Manifest.permission.READ_CONTACTS);
        // Denying after a grant must be reflected at once; no earlier answer is remembered.
        assertFalse("revoked", PermissionUtils.hasPermission(app, Manifest.permission.READ_CONTACTS));
    }

    /** ChatFragment/OngoingCallActivity set the flag from one screen; CameraPermissions and others read it. */
    @Test
    public void dontAskAgainFlagSetOnOneScreenIsSeenEverywhereUntilCleared() {
        String key = "don't ask again record audio";
        // The Activity is only instantiated and never created; it serves as the Context of the
        // screen that sets the flag.
        Activity chat = Robolectric.buildActivity(Activity.class).get();
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(PermissionUtils.getPermissionFlag(app, key));
        PermissionUtils.setDontAskAgain(chat, key, true);
        assertTrue(PermissionUtils.getPermissionFlag(app, key));
        // A second, separate Activity sees the flag, so it is not held per Activity instance.
        assertTrue(PermissionUtils.isFlagSet(Robolectric.buildActivity(Activity.class).get(), key));
        // Each key is independent; setting the record-audio flag leaves the camera flag unset.
        assertFalse(PermissionUtils.getPermissionFlag(app, "don't ask again camera"));
        PermissionUtils.setFlag(app, key, false);
        // After setFlag clears the key through the Application, the first Activity no longer
        // reports it as denied.
        assertFalse(PermissionUtils.isPermissionDenied(chat, key));
    }
}
