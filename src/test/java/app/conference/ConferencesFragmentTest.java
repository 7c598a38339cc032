package app.conference;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signedInOnMainScreen;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.startNext;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Conferences tab job: the server's rooms are listed; a room another user starts a conference in comes first. */
@RunWith(RobolectricTestRunner.class)
public class ConferencesFragmentTest {

    @Test
    public void roomsAreListedAndARoomInUseComesFirst() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            signInWithPhone();
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConferencesFragment()).commitNow();
            waitFor("the rooms", () -> numbers(host).contains("8000") && numbers(host).contains("8001"));

            JsonObject start = new JsonObject();
            start.addProperty("number", "8001");
            start.add("numbers", new JsonArray());
            assertEquals(1, bob.request("start_conf", start).get("success").getAsInt());
            waitFor("the room in use to come first", () -> numbers(host).indexOf("8001") == 0);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The Conferences tab: joining room 8000 from its row puts alice among the room's participants on the call screen. */
    @Test
    public void joiningRoom8000ShowsTheUserAmongItsParticipants() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = signedInOnMainScreen();
            MainScreen.tab(main, "Conferences").performClick();
            waitFor("room 8000", () -> numbers(main).contains("8000"));
            RecyclerView list = find(main.findViewById(android.R.id.content));
            View number = MainScreen.find(list, "8000");
            while (number.getParent() != list) number = (View) number.getParent();
            number.findViewById(R.id.listItemConferencesFragmentStaticConfCallImageButton).performClick();

            OngoingCallActivity call = startNext(OngoingCallActivity.class);
            TabLayout tabs = call.findViewById(R.id.activity_ongoing_call_tabs);
            waitFor("alice to join", () -> tabs.getTabCount() > 1 && call.getString(R.string.participants_, 1).contentEquals(tabs.getTabAt(1).getText()));
            tabs.getTabAt(1).select();
            MainScreen.idle(300);
            assertNotNull(MainScreen.find(call.findViewById(R.id.activity_ongoing_call_content), "Alice Archer"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The conference numbers the list shows, top to bottom. */
    private static List<String> numbers(FragmentActivity host) {
        RecyclerView list = find(host.findViewById(android.R.id.content));
        List<String> out = new ArrayList<>();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.listItemConferencesFragmentStaticConfNumberTextView);
            if (number == null) number = list.getChildAt(i).findViewById(R.id.listItemConferencesFragmentInstantConfNumberTextView);
            out.add(number.getText().toString());
        }
        return out;
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
