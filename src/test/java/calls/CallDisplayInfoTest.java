/*
 * Checks how CallDisplayInfo turns a call's remote SIP address into the number, name and type
 * shown for the other party. The test first seeds the App singleton with a tenant code, the user's
 * own extension, one known extension and one conference room. It then builds CallDisplayInfo from
 * incoming calls made by from and asserts each case. The seeded state is global to App, so the
 * extension and room lookups rely on these puts running before the constructors.
 */
package calls;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Conference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.chat.Extension;

/** Who the call screens, notifications and call log show for the other party of a call. */
@RunWith(RobolectricTestRunner.class)
public class CallDisplayInfoTest {

    /**
     * Every call is incoming with local address 1001001, which is tenant code 100 followed by
     * extension 1001 as the test sets them; only the remote string varies between calls.
     */
    private static CallInfo from(String remote) {
        return new CallInfo(0, 0, "c", "<sip:1001001@pbx>", "<sip:1001001@pbx>", remote, remote, CallInfo.STATE_INCOMING,
                0, "", true, false, false, 0, 0, 0, -1);
    }

    @Test
    public void partyIsNamedAndTypedFromExtensionsAndConferences() {
        App.getInstance().profile.setTenantCode("100").setExtension("1001");
        App.getInstance().extensionsByNumber.put("1002",
                new Gson().fromJson("{\"user_id\":\"102\",\"extension\":\"1002\",\"name\":\"Bob Baker\"}", Extension.class));
        // Room number 8000 is what makes the later <sip:8000@pbx> call count as a conference.
        App.getInstance().contactsStore.setMeetmeRooms(Collections.singletonList(new Gson().fromJson(
                "{\"uid\":\"\",\"number\":\"8000\",\"name\":\"Main conference room\",\"dynamic_conf\":0}", Conference.class)));

        CallDisplayInfo quoted = new CallDisplayInfo(from("\"Robert\" <sip:1002@pbx>"));
        assertEquals("Robert", quoted.getName()); // the caller's own display name wins
        assertEquals(CallDisplayInfo.TYPE_EXTENSION, quoted.getType());

        // With tenant code 100, 1001002 reduces to 1002, which matches the extension put above and
        // so takes the name Bob Baker.
        CallDisplayInfo tenant = new CallDisplayInfo(from("<sip:1001002@pbx>")); // tenant code + extension
        assertEquals("1002", tenant.getNumber());
        assertEquals("Bob Baker", tenant.getDisplayName());

        CallDisplayInfo dialled = new CallDisplayInfo(from("<sip:1002@pbx>")); // as the app dials it
        assertEquals("1002", dialled.getNumber());
        assertEquals("Bob Baker", dialled.getDisplayName());

        CallDisplayInfo room = new CallDisplayInfo(from("<sip:8000@pbx>"));
        assertEquals(CallDisplayInfo.TYPE_CONFERENCE, room.getType());

        // A number that matches neither an extension nor a room is external, and with no display
        // name the number itself is shown.
        CallDisplayInfo outside = new CallDisplayInfo(from("<sip:+15559990000@pbx>"));
        assertEquals(CallDisplayInfo.TYPE_EXTERNAL, outside.getType());
        assertEquals("+15559990000", outside.getDisplayName());
    }
}
