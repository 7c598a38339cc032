package app.dashboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's Dashboard tab, signed in as alice: the dashboard and its modules with the server's numbers. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @Test
    public void dashboardTabShowsTodaysCallsFromTheServer() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            MainScreen.tab(main, "Dashboard").performClick();
            MainScreen.idle(1000);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            assertTrue(String.valueOf(shown), shown instanceof DashboardFragment);

            DashboardResponse today = App.getInstance().dashboard;
            assertNotNull("the server's dashboard data did not arrive", today);
            TextView total = shown.requireView().findViewById(R.id.todayCallsDashboardModuleTextViewTotalCalls);
            TextView answered = shown.requireView().findViewById(R.id.todayCallsDashboardModuleTextViewAnsweredCalls);
            assertNotNull("no today's calls module shown", total);
            assertEquals(String.valueOf(today.getTotalCalls()), total.getText().toString());
            assertEquals(String.valueOf(today.getAnsweredCalls()), answered.getText().toString());
        } finally {
            server.destroy();
        }
    }
}
