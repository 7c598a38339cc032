/*
 * Signs alice in against the server process and checks that the navigation starts with the item
 * whose id is 11. It then starts PwService to connect the chat controller and waits for that item
 * to leave both navigation lists. It also checks that the item is gone from the saved NAV_SETTINGS
 * preference, and that the licence info the message repository now holds is unlicensed, has the
 * error "no_license" and is disabled. The finally block flushes the chat controller and destroys
 * the server.
 */
package app.renlevia;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import app.meeting.model.LicenseInfo;

/**
 * The meeting service's licence answer, signed in as alice: the stand-in holds no licence, so it always refuses,
 * and on each connect of the meeting socket the app takes the meetings item out of the navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class RenleViaTest {

    /**
     * True when an item with id 11 is in either the primary or the secondary list; both are
     * checked because the item may sit in either.
     */
    private static boolean meetingsInNavigation() {
        return App.getInstance().navSettings.getPrimaryItems().stream().anyMatch(i -> i.id == 11)
                || App.getInstance().navSettings.getSecondaryItems().stream().anyMatch(i -> i.id == 11);
    }

    @Test
    public void refusedLicenceTakesMeetingsOutOfTheNavigation() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertNotNull("sign-in failed", StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret"));
            // the default navigation offers meetings
            assertTrue(meetingsInNavigation());
            // The listener is registered before the service starts, so a CONNECTED event raised
            // during startup is not missed.
            AtomicBoolean connected = new AtomicBoolean();
            App.getInstance().pjsipManager.getChatController().addStateListener(state -> {
                if (state == ConnectorWebSocketClient.ConnectionState.CONNECTED) connected.set(true);
            });
            Robolectric.buildService(PwService.class).create().startCommand(0, 1);
            waitFor("the meeting service to sign in", connected::get);
            // The removal follows the licence answer asynchronously after connecting, so the test
            // polls instead of asserting once.
            waitFor("the meetings item to go", () -> !meetingsInNavigation());
            // The persisted navigation must lose the item too; with a missing preference the
            // default "" also passes.
            assertFalse(App.getInstance().prefs.getString("NAV_SETTINGS", "").contains("ic_meeting"));

            LicenseInfo licence = App.getInstance().pjsipManager.getMessageRepository().getLicenseInfo();
            // The repository keeps the server's answer: not licensed, with the error code, and
            // disabled.
            assertFalse(licence.getLicensed());
            assertEquals("no_license", licence.getError());
            assertTrue(licence.getDisabled());
        } finally {
            App.getInstance().pjsipManager.flushChatController();
            server.destroy();
        }
    }
}
