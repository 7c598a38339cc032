/*
 * Drives the feedback dialog in a Robolectric activity against a server process from StartApp,
 * which each test starts first and destroys in its finally block. The first test reads the
 * progress bar three times: before submitting, after the upload is queued, and after the same menu
 * item cancels it. Each time it uses the info text's visibility as the sign that the state was
 * reached. The second test saves a draft to the Room settings table, shows the form and removes it
 * at once, then checks that no exception reached the test thread's handler.
 */
package app.attachment;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import feedback.FeedbackEntity;

/** The feedback form's upload: its spinner turns only while the upload is queued, not before it nor once it is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedFeedbackDialogFragmentTest {

    @Test
    public void spinnerShowsOnlyWhileTheUploadIsQueued() throws Exception {
        // the app's HTTPS client, made once for the whole run when WorkManager starts, is to trust the stand-in server
        Process server = StartApp.startStandIn();
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            AdvancedFeedbackDialogFragment form = new AdvancedFeedbackDialogFragment();
            form.show(host.getSupportFragmentManager(), "feedback");
            // show commits the fragment asynchronously; idling the main looper runs that commit so
            // requireView has a view.
            ShadowLooper.idleMainLooper();
            View view = form.requireView();
            assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
            ((EditText) view.findViewById(R.id.question1EditText)).setText("Calls drop");
            Menu menu = ((Toolbar) view.findViewById(R.id.feedbackToolbar)).getMenu();
            // Robolectric's network is never CONNECTED, so the upload stays queued
            menu.performIdentifierAction(R.id.menu_feedback_submit, 0);
            // The info text turning visible marks the queued state; the spinner is read only after
            // it, not straight after the click.
            waitFor("the upload queued", () -> view.findViewById(R.id.feedbackInfoTextView).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());

            menu.performIdentifierAction(R.id.menu_feedback_submit, 0); // now Cancel
            waitFor("the upload cancelled", () -> view.findViewById(R.id.feedbackInfoTextView).getVisibility() == View.GONE);
            assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
        } finally {
            server.destroy();
        }
    }

    /** A form closed before its saved draft is read back closes quietly. */
    @Test
    public void formClosedBeforeItsDraftIsReadBackDoesNotCrash() throws Exception {
        Process server = StartApp.startStandIn();
        Thread.UncaughtExceptionHandler before = Thread.currentThread().getUncaughtExceptionHandler();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Collects any exception left uncaught on the test thread so the final assertion can see
        // it; the previous handler is put back in finally.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            FeedbackEntity draft = new FeedbackEntity();
            draft.setQuestion1("Calls drop");
            App.roomDb.getSettingsDao().saveFeedback(draft);
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            AdvancedFeedbackDialogFragment form = new AdvancedFeedbackDialogFragment();
            // showNow attaches the form synchronously, so the removal below hits a form whose
            // draft read may still be pending.
            form.showNow(host.getSupportFragmentManager(), "feedback");
            host.getSupportFragmentManager().beginTransaction().remove(form).commitNow();
            // Gives the pending draft read a second to come back to the already removed form.
            MainScreen.idle(1000);
            assertNull(crash.get());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(before);
            server.destroy();
        }
    }
}
