/*
 * Reads the user's new voicemail from the server through a second connection (OtherUser), then
 * signs in and hosts VoicemailFragment in a bare activity, each test with its own server process
 * from StartApp. The first test compares the inbox rows with the callers parsed from the server
 * list, and the app's voicemail count with the list's size. The second taps the row and checks
 * that the player shows the message's server timestamp formatted as date and time.
 */
package app.voicemail;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.OtherUser;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Voicemail job: the new messages the server keeps for the user are listed in the inbox tab, with who left them. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailFragmentTest {

    @Test
    public void inboxListsTheServersNewMessages() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser alice = new OtherUser("alice@example.com", "alice-secret")) {
            JsonArray fresh = alice.request("cmd_vm_list", new JsonObject()).getAsJsonArray("new");
            List<String[]> expected = new ArrayList<>(); // name and number of who left each message
            for (int i = 0; i < fresh.size(); i++) {
                String callerId = OtherUser.str(fresh.get(i).getAsJsonObject(), "callerid"); // "Bob Baker" <1002>
                // Splits a caller id into name and parenthesised number: a quoted name followed by
                // a number in angle brackets becomes the two parts Bob Baker and (1002); a caller
                // id without that shape stays whole as one part.
                expected.add(callerId.replaceAll("^\"?([^\"]*)\"? <(.*)>$", "$1\n($2)").split("\n"));
            }
            signInWithPhone();
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, VoicemailFragment.newInstance(0, false)).commitNow();
            waitFor("the inbox to list the server's new messages", () -> shows(names(host), expected));
            // Waits for a non-zero count first so the comparison does not read it before it is
            // set.
            waitFor("the count of new messages", () -> App.getInstance().profile.getVoicemailCount() != 0);
            assertEquals(fresh.size(), App.getInstance().profile.getVoicemailCount());
        } finally {
            server.destroy();
        }
    }

    /** A tap on the inbox's row opens the player, which shows when the message was left (the server's seconds). */
    @Test
    public void playerShowsTheDateTheMessageWasLeft() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser alice = new OtherUser("alice@example.com", "alice-secret")) {
            long left = alice.request("cmd_vm_list", new JsonObject()).getAsJsonArray("new").get(0).getAsJsonObject().get("timestamp").getAsLong();
            signInWithPhone();
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, VoicemailFragment.newInstance(0, false)).commitNow();
            // Exactly one row is expected, the server's first new message, whose timestamp was
            // read above.
            waitFor("the inbox's row", () -> names(host).size() == 1);
            ((RecyclerView) host.findViewById(R.id.fragment_voice_mail_list)).getChildAt(0).performClick();
            Intent open = shadowOf(host).getNextStartedActivity();
            VoicemailPlayActivity player = Robolectric.buildActivity(VoicemailPlayActivity.class, open).setup().get();
            // The server gives seconds and formatDateTime takes milliseconds, so 90 becomes 90000.
            String date = DateUtils.formatDateTime(player, left * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            waitFor("the player's date", () -> MainScreen.texts(player.getWindow().getDecorView()).toString().contains(date));
        } finally {
            server.destroy();
        }
    }

    /**
     * True when the lists have the same length and each row's text contains every part expected at
     * the same index; order matters, so the same callers listed in another order fail.
     */
    private static boolean shows(List<String> rows, List<String[]> expected) {
        if (rows.size() != expected.size()) return false;
        for (int i = 0; i < rows.size(); i++) {
            for (String part : expected.get(i)) if (!rows.get(i).contains(part)) return false;
        }
        return true;
    }

    private static List<String> names(FragmentActivity host) {
        RecyclerView list = host.findViewById(R.id.fragment_voice_mail_list);
        List<String> out = new ArrayList<>();
        // Measuring and laying out the list at 1080 by 4000 pixels makes it create and bind rows
        // without a real window; rows beyond that height are not counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_voicemail_contactName)).getText().toString());
        }
        return out;
    }
}
