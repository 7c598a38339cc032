/*
 * Checks NotificationHelper against Robolectric's recording NotificationManager. It covers four
 * things: channel setup replacing channels under older ids, the missed-call title and text taken
 * from the caller's extension entry, the voicemail notification posted under id 5 and removed on
 * an empty list, and a separate Decline action for each ringing call. setUp clears the helper's
 * static instance before each test, so getInstance builds a helper against that test's App. Each
 * test calls createNotificationChannels before posting, so the channel ids it asserts exist.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.chat.Extension;
import app.chat.Voicemail;

/** What the user sees in the notification shade for a missed call and new voicemail; the channels after an update. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /**
     * Rebuilt in setUp for every test; manager is the system service whose shadow records what the
     * helper posts and cancels.
     */
    private App app;
    private NotificationManager manager;
    private NotificationHelper helper;

    @Before
    public void setUp() throws Exception {
        // One helper per process: Robolectric starts a new App per test in the same class loader, so drop the last one.
        Field instance = NotificationHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target sets the static field, so the next getInstance call cannot hand back a
        // helper bound to an earlier test's App.
        instance.set(null, null);
        app = App.getInstance();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called after the reset, so this helper is tied to this test's App.
        helper = NotificationHelper.getInstance(app);
    }

    @Test
    public void channelsAreMadeAndTheOldOnesOfAnEarlierVersionRemoved() {
        // Channels under ids the helper no longer posts to; createNotificationChannels is expected
        // to delete both while creating the current ones.
        manager.createNotificationChannel(new NotificationChannel("com.snetconnect.mobile6_CH_CALLS_NOTIFS", "old",
                NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("com.snetconnect.mobile6_CH_INCOMING_CALLS_NOTIFS",
                "old", NotificationManager.IMPORTANCE_HIGH));
        helper.createNotificationChannels();
        // The missed-call id has no underscore before CH, unlike the other ids, and the assertion
        // needs that exact string.
        assertNotNull(manager.getNotificationChannel("com.snetconnect.mobile6CH_MISSED_CALLS_NOTIFS"));
        assertNotNull(manager.getNotificationChannel("com.snetconnect.mobile6_CH_INCOMING_CALLS_NOTIFS_NEW"));
        assertNull(manager.getNotificationChannel("com.snetconnect.mobile6_CH_CALLS_NOTIFS"));
        assertNull(manager.getNotificationChannel("com.snetconnect.mobile6_CH_INCOMING_CALLS_NOTIFS"));
    }

    /** As signed in to the stand-in server (tenant code "100"): Bob, extension 1002, called and hung up. */
    @Test
    public void missedCallShowsTheCallersNameAndNumber() {
        helper.createNotificationChannels();
        // Tenant code 100 and extension 1001 form the profile the helper resolves the caller's SIP
        // address against; bob is found by number in extensionsByNumber.
        app.profile.setTenantCode("100").setExtension("1001");
        Extension bob = new Extension();
        bob.setExtension("1002");
        bob.setName("Bob Example");
        app.extensionsByNumber.put("1002", bob);
        // The call is disconnected, and 1002's SIP address is given as the other party; the text
        // assertion below shows the helper writes that entry's name, then its number in
        // parentheses.
        helper.showMissedCallNotification(new CallInfo(0, 0, "c-1", "<sip:1001@127.0.0.1>", "", "<sip:1002@127.0.0.1>",
                "", CallInfo.STATE_DISCONNECTED, 487, "Request Terminated", false, false, false, 0, 0, 0, -1));

        ShadowNotificationManager shadow = shadowOf(manager);
        // Exactly one notification: the missed call, with no other one posted beside it.
        assertEquals(1, shadow.size());
        Notification shown = shadow.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.missed_call), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Example (1002)", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("posted to a channel that exists", manager.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void newVoicemailNamesTheCallersAndGoesWhenNoneIsLeft() {
        helper.createNotificationChannels();
        // Two messages; the text is the "from" string followed by the senders' names in list
        // order, joined by ", ".
        helper.showVoicemailNotification(Arrays.asList(voicemail("Bob Example"), voicemail("Carol Example")));
        // Looks the notification up by the fixed id 5 under which the helper posts voicemail.
        Notification shown = shadowOf(manager).getNotification(5);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.notif_new_voicemail_message),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.from) + " Bob Example, Carol Example",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("posted to a channel that exists", manager.getNotificationChannel(shown.getChannelId()));

        // An empty list must cancel id 5 rather than post a notification with no names.
        helper.showVoicemailNotification(Collections.emptyList());
        assertNull(shadowOf(manager).getNotification(5));
    }

    /** Two calls ring at once: Decline on the first call's notification ends that call, not the second. */
    @Test
    public void declineOnEachRingingCallCarriesItsOwnCall() {
        helper.createNotificationChannels();
        helper.showOngoingCallNotification(ringing(1, "<sip:1002@127.0.0.1>"));
        helper.showOngoingCallNotification(ringing(2, "<sip:1003@127.0.0.1>"));
        // Each ringing notification's id is the hashCode of the caller's SIP address, so the two
        // calls get two notifications instead of the second replacing the first.
        Notification first = shadowOf(manager).getNotification("<sip:1002@127.0.0.1>".hashCode());
        assertEquals(app.getString(R.string.decline), first.actions[1].title.toString());
        // The saved intent of the second action (Decline) carries CALL_ID 1, the first call's id,
        // although call 2 was posted afterwards.
        assertEquals(1, shadowOf(first.actions[1].actionIntent).getSavedIntent().getIntExtra("CALL_ID", -1));
    }

    private static CallInfo ringing(int id, String from) {
        // An incoming call in the ringing state; only the call id, the string built from it and
        // the caller's address vary between calls.
        return new CallInfo(id, 0, "c-" + id, "<sip:1001@127.0.0.1>", "", from, "", CallInfo.STATE_INCOMING, 180,
                "Ringing", false, false, false, 0, 0, 0, -1);
    }

    private static Voicemail voicemail(String from) {
        // Only the sender name is set; the asserted notification text uses nothing else.
        Voicemail voicemail = new Voicemail();
        voicemail.setFromName(from);
        return voicemail;
    }
}
