package app.conference;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.OtherUser;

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
