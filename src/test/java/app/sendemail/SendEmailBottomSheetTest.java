/*
 * Opens RecentInfoActivity the way the recents list does, with a number and two e-mail addresses
 * in its intent extras, then taps the send-email button. It checks that SendEmailBottomSheet lists
 * the addresses as radio buttons in the given order, with the first one selected. Picking the
 * second address and pressing OK must start a chooser whose wrapped intent is ACTION_SENDTO with a
 * mailto: URI holding that address.
 */
package app.sendemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.phone.recent.RecentInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The e-mail button of a call's info screen: the address picked goes to the system as a mailto: e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailBottomSheetTest {

    @Test
    public void theAddressPickedIsHandedToTheSystemAsAnEmail() {
        // as the recents list opens a call's info screen, for a contact with two addresses
        RecentInfoActivity info = Robolectric.buildActivity(RecentInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), RecentInfoActivity.class)
                .putExtra("EXTRA_RECENT_NUMBER", "1002")
                .putStringArrayListExtra("EXTRA_EMAILS", new ArrayList<>(Arrays.asList("bob@example.com", "bob.home@example.org")))).setup().get();
        info.findViewById(R.id.imagebutton_activity_send_email).performClick();
        // The click only schedules the sheet; idling the main looper runs the pending fragment
        // transaction so the sheet is attached.
        ShadowLooper.idleMainLooper();
        // get(0) expects the sheet to be the only fragment in the activity's manager.
        SendEmailBottomSheet sheet = (SendEmailBottomSheet) info.getSupportFragmentManager().getFragments().get(0);
        RadioGroup options = sheet.requireView().findViewById(R.id.emailOptionsRadioGroup);
        // MainScreen.texts reads the option labels in child order, so the check covers both the
        // order and the content.
        assertEquals(Arrays.asList("bob@example.com", "bob.home@example.org"), MainScreen.texts(options));
        assertTrue("the first is picked", ((RadioButton) options.getChildAt(0)).isChecked());

        // Clicking the second radio button moves the checked state off the first, so OK acts on
        // the second address.
        options.getChildAt(1).performClick();
        sheet.requireView().findViewById(R.id.okButtonView).performClick();
        // Robolectric records activity starts instead of launching them; the next one recorded is
        // the chooser.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // The scheme-specific part of the mailto: URI is the bare address, with no query or
        // recipient list.
        assertEquals("bob.home@example.org", email.getData().getSchemeSpecificPart());
    }
}
