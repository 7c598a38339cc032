package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App is not in the build yet
public class BuildSmokeTest {
    @Test
    public void resourcesLoad() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Mobile", c.getString(com.snetconnect.mobile6.R.string.app_name));
    }
}
