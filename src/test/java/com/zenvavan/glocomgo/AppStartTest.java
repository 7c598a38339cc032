/*
 * Checks three things at startup. The application class Robolectric builds from the manifest must
 * be App. Its Room database must open and round-trip an extension row. Starting the manifest's
 * launcher activity with no one signed in must start LoginActivity next. The launcher class is
 * read from the package manager rather than named, so the check follows whatever the manifest
 * declares.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App is created from the manifest, opens its database, and the launcher activity sends a signed-out user to login. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndSignedOutLaunchOpensLogin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // App.getInstance must return this same object, because other tests seed state through it.
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());

        assertNotNull(App.roomDb);
        // An empty table before the insert shows that the lookup below reads the row this test
        // writes.
        assertEquals(0, App.roomDb.getExtensionsDao().getAll().size());
        // written through a DAO of the app's own RoomDb and read back
        app.chat.Extension written = new app.chat.Extension();
        written.setUserId("101");
        written.setExtension("1001");
        App.roomDb.getExtensionsDao().insertAll(java.util.Collections.singletonList(written));
        assertEquals("101", App.roomDb.getExtensionsDao().getByExtension("1001").getUserId());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so any activity it starts
        // during those steps is recorded by its shadow.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // getNextStartedActivity returns the recorded intent without launching it, which is enough
        // to tell which screen comes next.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
