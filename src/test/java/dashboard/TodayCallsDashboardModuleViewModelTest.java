/*
 * Signs alice in against a local server process, so that App holds the dashboard data the server
 * reported. The test then builds the "today's calls" view model through ViewModelFactory and
 * expects it to show the same counts, with the talk time in hours and minutes. The server process
 * is always destroyed in finally.
 */
package dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dashboard2.ViewModelFactory;

/** The dashboard's "today's calls" module, signed in as alice: the counts the server reports for today. */
@RunWith(RobolectricTestRunner.class)
public class TodayCallsDashboardModuleViewModelTest {

    @Test
    public void showsTodaysCallsFromTheServer() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainScreen.signedIn();
            DashboardResponse today = App.getInstance().dashboard;
            // The signed-in app's dashboard data is the reference for every expected value below.
            assertNotNull("the server's dashboard data did not arrive", today);

            // The conference service is set up first, so that the factory below gets the service
            // and not whatever it holds before setup.
            App.getInstance().pjsipManager.initConferenceService();
            TodayCallsDashboardModuleViewModel model = new ViewModelFactory(App.getInstance().pjsipManager.getConferenceService())
                    .create(TodayCallsDashboardModuleViewModel.class);
            // The model fills its LiveData values only after creation, so the test waits 300 ms
            // before reading them.
            MainScreen.idle(300);
            assertEquals(today.getTotalCalls(), model.getTotalCalls().getValue());
            assertEquals(today.getAnsweredCalls(), model.getAnsweredCalls().getValue());
            long seconds = Long.parseLong(today.getTalkTime());
            // Talk time arrives as seconds, for example 3725 s, which is shown as "1h 2m": 3725 /
            // 3600 = 1, and 125 / 60 = 2.
            assertEquals(seconds / 3600 + "h " + seconds % 3600 / 60 + "m", model.getTalkTime().getValue());
        } finally {
            server.destroy();
        }
    }
}
