/*
 * Checks that a call link opened while no one is signed in leaves DeepLinkActivity showing the
 * app_logged_out text in its state view. open builds an ACTION_VIEW intent for the URI, aims it at
 * DeepLinkActivity and runs it through setup. MainScreen.idle then lets pending work run before
 * the text is read.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links that open the app (mobile6://call?number=...): they act once the app is signed in and connected. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    @Test
    public void callLinkWhileSignedOutSaysTheAppIsSignedOut() throws Exception {
        DeepLinkActivity link = open("mobile6://call?number=1002");
        MainScreen.idle(300);
        assertEquals(link.getString(R.string.app_logged_out),
                ((TextView) link.findViewById(R.id.deep_link_connecting_state_text_view)).getText().toString());
    }

    private static DeepLinkActivity open(String uri) {
        // setClass pins the intent to DeepLinkActivity, so the manifest's intent filters play no
        // part in choosing the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(App.getInstance(), DeepLinkActivity.class);
        return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
    }
}
