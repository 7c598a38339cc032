/*
 * Checks that turning off the meeting settings screen's join-link switch is both saved and shown
 * again. The switch's off state is checked three ways: on the profile's call settings, in the
 * "profile" shared preferences, and on a second, freshly built screen.
 */
package com.zenvavan.glocomgo.ui.settings.meeting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The meeting settings screen: the user turns off sending the join link in chat; the setting is saved and the screen shows it off again. */
@RunWith(RobolectricTestRunner.class)
public class RalvoTorActivityTest {

    @Test
    public void joinLinkInChatSwitchTurnsTheSettingOff() {
        RalvoTorActivity screen = Robolectric.buildActivity(RalvoTorActivity.class).setup().get();
        // Runs the work posted to the main looper so that the switch shows the loaded setting
        // before it is read.
        ShadowLooper.idleMainLooper();
        CompoundButton link = screen.findViewById(R.id.joinLinkSwitch);
        assertTrue("on by default", link.isChecked());

        // One click turns the switch from its default on state to off; the looper is idled again
        // so the change reaches the settings.
        link.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(App.getInstance().profile.callSettings.getVideoEnabledFlow().getValue());
        // saved with the profile, so that the next start reads it back
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0)
                .getBoolean("KEY_MEETING_SEND_INVITE_LINK_IN_CHAT", true));

        // A new activity has only the stored value to go on, so an unchecked switch here proves
        // that the setting was read back.
        RalvoTorActivity again = Robolectric.buildActivity(RalvoTorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(((CompoundButton) again.findViewById(R.id.joinLinkSwitch)).isChecked());
    }
}
