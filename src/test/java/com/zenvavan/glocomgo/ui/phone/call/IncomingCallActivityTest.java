package com.zenvavan.glocomgo.ui.phone.call;

import static com.zenvavan.glocomgo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.Pjsua;
import org.pjsip.call.CallInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;


/** Incoming call job: a call reaching the SIP stack rings on the incoming-call screen, which answers it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    /**
     * Signs alice in through the login screen and starts the service that keeps her connection and SIP account,
     * as the app does; waits until the account is registered. Returns the login screen (a context to start from).
     */
    public static LoginActivity signInWithPhone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device's network has internet access, as the system reports it
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull("sign-in failed", StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret"));
        PwService service = Robolectric.buildService(PwService.class).create().startCommand(0, 1).get();
        // activities that bind the service get its binder, as Android hands it out
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PwService.class), service.onBind(new Intent()));
        waitFor("the connection to sign in", service::isConnected);
        waitFor("the SIP account to register", () -> App.getInstance().settingsManagerQ.isSipRegistered());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started while signing in are not the ones a test looks for
        }
        return login;
    }

    /** alice signed in with her phone as signInWithPhone does, on the main screen that the sign-in opens. */
    public static MainActivity signedInOnMainScreen() throws Exception {
        signInWithPhone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the extensions", () -> App.getInstance().extensionsByNumber.size() >= 4);
        MainScreen.idle(500);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the main screen's own start-up screens
        }
        return main;
    }

    /** The activity that the app started last (from any context), built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Class<T> type) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            int callId = sip.receiveCall(0, "\"Bob Baker\" <sip:1002@127.0.0.1>", "");

            IncomingCallActivity ringing = ringing();
            ShadowLooper.idleMainLooper();
            assertEquals("Bob Baker", ((TextView) ringing.findViewById(R.id.activity_incoming_call_caller)).getText().toString());
            assertEquals("1002", ((TextView) ringing.findViewById(R.id.activity_incoming_call_number)).getText().toString());

            ringing.findViewById(R.id.activity_incoming_call_answer).performClick();
            waitFor("the call to connect", () -> state(sip, callId) == CallInfo.STATE_CONFIRMED);
            assertTrue(ringing.isFinishing());
            Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(OngoingCallActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals(callId, shown.getIntExtra("EXTRA_CALL_ID", -1));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** A call that the PBX marks for auto-answer (answer-after=0 in its Call-Info) connects without a tap. */
    @Test
    public void callMarkedForAutoAnswerConnectsAtOnce() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            signInWithPhone();
            Pjsua sip = App.getInstance().getPjsua();
            int callId = sip.receiveCall(0, "\"Bob Baker\" <sip:1002@127.0.0.1>", "Call-Info: <sip:127.0.0.1>;answer-after=0\r\n");
            waitFor("the call to connect", () -> state(sip, callId) == CallInfo.STATE_CONFIRMED);
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /** The incoming-call screen, once the app has started it for a call that reached the SIP stack (up to 10 s). */
    public static IncomingCallActivity ringing() throws Exception {
        IncomingCallActivity ringing = null;
        for (long until = System.currentTimeMillis() + 10_000; ringing == null && System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null) ringing = startNext(IncomingCallActivity.class);
        }
        assertNotNull("the incoming-call screen did not open", ringing);
        return ringing;
    }

    public static int state(Pjsua sip, int callId) {
        try {
            return sip.callGetInfo(callId).getInvState();
        } catch (Exception gone) {
            return CallInfo.STATE_DISCONNECTED;
        }
    }
}
