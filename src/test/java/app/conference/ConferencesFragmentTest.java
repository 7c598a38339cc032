package app.conference;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signedInOnMainScreen;
import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.startNext;
import static com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivityTest.laidOut;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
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
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
            // commitNow attaches the fragment synchronously, so its views exist before the first
            // poll.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConferencesFragment()).commitNow();
            // Both rooms must be listed first, so the reordering checked next starts from a known
            // list.
            waitFor("the rooms", () -> numbers(host).contains("8000") && numbers(host).contains("8001"));

            startConference(bob, "8001");
            // Once another user has started a conference in 8001, that row must move to index 0,
            // ahead of 8000.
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
            // A participant count of 1 means the signed-in user is alone in the room.
            OngoingCallActivity call = joinRoom8000(1);
            // The signed-in user's own name must appear on the participants page of the call
            // screen.
            assertNotNull(MainScreen.find(call.findViewById(R.id.activity_ongoing_call_content), "Alice Archer"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** In room 8000 with bob, Add participants → carol → Invite: carol joins the room, on the call screen and on the server. */
    @Test
    public void addingCarolToRoom8000JoinsHerToTheRoom() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser bob = new OtherUser("bob@example.com", "bob-secret")) {
            // The other user starts the conference first, so joining makes a count of 2.
            startConference(bob, "8000");
            // the call screen asks for Bluetooth: the user allows it
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            OngoingCallActivity call = joinRoom8000(2);
            call.findViewById(R.id.fragment_call_conference_invite).performClick();
            // The invite button starts the contact picker for a result. Robolectric only records
            // that start, so the test builds the picker itself from the recorded intent.
            Intent picker = shadowOf(call).getNextStartedActivityForResult().intent;
            PickContactsActivity pick = Robolectric.buildActivity(PickContactsActivity.class, picker).setup().get();
            View root = pick.getWindow().getDecorView();
            waitFor("carol in the picker", () -> MainScreen.find(root, "Carol Chen") != null);
            View row = MainScreen.find(root, "Carol Chen");
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            pick.findViewById(R.id.activity_pick_contacts_invite_selected).performClick();
            // Passes the picker's result code and intent back to the call screen by hand, as the
            // system would when the picker finishes.
            shadowOf(call).receiveResult(picker, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
            TabLayout tabs = call.findViewById(R.id.activity_ongoing_call_tabs);
            // Waits until the participants tab text equals the string formatted for 3 and the
            // invited contact's row is drawn on the participants page.
            waitFor("carol to join", () -> call.getString(R.string.participants_, 3).contentEquals(tabs.getTabAt(1).getText())
                    && MainScreen.find(laidOut(find(call.findViewById(R.id.activity_ongoing_call_content))), "Carol Chen") != null);
            // Reads the first conference in the server's list as JSON text and requires extensions
            // 1001, 1002 and 1003. On failure, the room's JSON is shown as the message.
            String room = bob.request("cmd_meetme_list", new JsonObject()).get("conferences").getAsJsonArray().get(0).toString();
            assertTrue(room, room.contains("\"num\":\"1001\"") && room.contains("\"num\":\"1002\"") && room.contains("\"num\":\"1003\""));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The other user starts a conference in the room. */
    private static void startConference(OtherUser user, String room) throws Exception {
        // Asks the server to start a conference in the room with an empty list of numbers to call.
        // A success value of 1 must come back.
        JsonObject start = new JsonObject();
        start.addProperty("number", room);
        start.add("numbers", new JsonArray());
        assertEquals(1, user.request("start_conf", start).get("success").getAsInt());
    }

    /** alice, signed in on the main screen, joins room 8000 from its row in the Conferences tab; the call screen's participants page, once it counts them. */
    private static OngoingCallActivity joinRoom8000(int participants) throws Exception {
        MainActivity main = signedInOnMainScreen();
        MainScreen.tab(main, "Conferences").performClick();
        waitFor("room 8000", () -> numbers(main).contains("8000"));
        RecyclerView list = find(main.findViewById(android.R.id.content));
        View number = MainScreen.find(list, "8000");
        while (number.getParent() != list) number = (View) number.getParent();
        number.findViewById(R.id.listItemConferencesFragmentStaticConfCallImageButton).performClick();

        OngoingCallActivity call = startNext(OngoingCallActivity.class);
        TabLayout tabs = call.findViewById(R.id.activity_ongoing_call_tabs);
        // Checking the tab count first keeps getTabAt(1) from returning null before the
        // participants tab exists.
        waitFor("alice to join", () -> tabs.getTabCount() > 1 && call.getString(R.string.participants_, participants).contentEquals(tabs.getTabAt(1).getText()));
        // The participants tab is selected and given 300 ms of idling, so its page is laid out
        // before callers search it.
        tabs.getTabAt(1).select();
        MainScreen.idle(300);
        return call;
    }

    /** The conference numbers the list shows, top to bottom. */
    private static List<String> numbers(FragmentActivity host) {
        // Only rows that have been laid out are child views, so the list is laid out before
        // getChildCount is read.
        RecyclerView list = laidOut(find(host.findViewById(android.R.id.content)));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.listItemConferencesFragmentStaticConfNumberTextView);
            // A row without the room layout's number view is taken as an instant-conference row
            // and read from that layout's id.
            if (number == null) number = list.getChildAt(i).findViewById(R.id.listItemConferencesFragmentInstantConfNumberTextView);
            out.add(number.getText().toString());
        }
        return out;
    }

    /**
     * Searches depth-first in pre-order, returning the first RecyclerView found or null when there
     * is none.
     */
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
