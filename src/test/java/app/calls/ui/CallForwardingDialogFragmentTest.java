package app.calls.ui;

import static com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivityTest.signInWithPhone;
import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.OtherUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Call forwarding job: the number and switch saved in the forwarding dialog become the server's forwarding. */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingDialogFragmentTest {

    @Test
    public void savedForwardingReachesTheServer() throws Exception {
        Process server = StartApp.startStandIn();
        try (OtherUser alice = new OtherUser("alice@example.com", "alice-secret")) {
            signInWithPhone();
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            CallForwardingDialogFragment fragment = new CallForwardingDialogFragment();
            fragment.show(host.getSupportFragmentManager(), "forwarding");
            ShadowLooper.idleMainLooper();
            Dialog dialog = fragment.getDialog();
            String number = "+1555" + (System.nanoTime() % 10_000_000);
            ((EditText) dialog.findViewById(R.id.callForwardingNumberEditText)).setText(number);
            ((CompoundButton) dialog.findViewById(R.id.callForwardingSwitch)).setChecked(true);
            dialog.findViewById(R.id.positiveButton).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue("the dialog stays open", !dialog.isShowing());

            waitFor("the server to forward to " + number, () -> {
                JsonObject status = request(alice, "cmd_get_call_forwarding_status");
                return number.equals(OtherUser.str(status, "cf_number")) && status.get("on").getAsInt() == 1;
            });
            JsonObject off = new JsonObject();
            off.addProperty("on", 0);
            alice.request("cmd_call_forwarding", off);
        } finally {
            server.destroy();
        }
    }

    private static JsonObject request(OtherUser user, String action) {
        try {
            return user.request(action, new JsonObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
