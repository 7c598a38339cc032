/*
 * Drives the app under Robolectric by hand. start builds the manifest's launcher activity and
 * follows the activities it starts at once. When start.user is given and the login form is on
 * screen, it signs in and follows the started screen the same way. show, follow and print build
 * each activity, idle the main looper, then dump its visible texts and a PNG screenshot. Other
 * tests also call the static helpers signIn, waitFor and startStandIn. startStandIn launches
 * StandInServer in a separate JVM and points the JSSE trust-store properties at its certificate
 * file, so it must run before any HTTPS client is built.
 */
package com.zenvavan.glocomgo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.snetconnect.mobile6.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (README, "Start the app"): App from the manifest, then the launcher
 * activity; prints what each screen shows and saves a screenshot in target/screens. With -Dstart.user and
 * -Dstart.password it signs in through the login screen to -Dstart.server (default 127.0.0.1, where it starts
 * the stand-in server unless -Dstart.standin=false) and shows the main screen.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With -Dstart.log=true, Robolectric's log output is written to standard out.
        if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        String server = System.getProperty("start.server", "127.0.0.1");
        String user = System.getProperty("start.user");
        Process standIn = null;
        // The server process is started only for the local address, and start.standin=false skips
        // it, for example when one is already running there.
        if ("127.0.0.1".equals(server) && !"false".equals(System.getProperty("start.standin"))) {
            standIn = startStandIn();
        }
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = show(Class.forName(launch.getComponent().getClassName()), launch, "launcher");
            // The launcher may at once start another screen, such as login for a signed-out user,
            // so the activity kept is the last one reached.
            activity = follow(activity);
            // Sign-in is tried only when the current screen has the login email field; otherwise
            // the run only shows what it reached.
            if (user != null && activity.findViewById(R.id.fragment_login_email) != null) {
                // A missing start.password is typed as an empty password.
                Intent next = signIn(activity, server, user, System.getProperty("start.password", ""));
                print("after sign-in", activity);
                if (next != null) {
                    activity = follow(show(Class.forName(next.getComponent().getClassName()), next, "signed-in"));
                }
            }
        } finally {
            if (standIn != null) standIn.destroy();
        }
    }

    /**
     * Types the server, user and password into the login screen, presses done and waits (up to a minute) for the
     * screen that the login starts; null when none starts.
     */
    public static Intent signIn(Activity login, String server, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.fragment_login_serverAddress)).setText(server);
        ((EditText) login.findViewById(R.id.fragment_login_email)).setText(user);
        ((EditText) login.findViewById(R.id.fragment_login_password)).setText(password);
        login.findViewById(R.id.fragment_login_done).performClick();
        Intent next = null;
        // Each pass idles the main looper and sleeps 100 ms, for up to 60 s; the loop ends at the
        // first started intent.
        for (long until = System.currentTimeMillis() + 60_000; next == null && System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            next = shadowOf(login).getNextStartedActivity();
        }
        return next;
    }

    /** Idles the main looper until done holds, for up to 30 s (the app's work answers on its own threads). */
    public static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // done is checked before each idle, so a condition that already holds returns at once
        // without idling.
        for (long until = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            // Throwing AssertionError makes a timeout count as a failed assertion in the calling
            // test.
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Where the stand-in server writes its certificate (a server already running there has written it). */
    public static final File TRUST_STORE = new File(System.getProperty("java.io.tmpdir"), "standin-trust.p12");

    /** Where the stand-in server appends what it records that no client reads back (reset mails, feedback). */
    public static final File RECORDS = new File(TRUST_STORE.getParentFile(), "standin-records.jsonl");

    /**
     * Kept across calls so the next startStandIn can kill this process and wait for it before the
     * same ports are bound again.
     */
    private static Process lastStandIn;

    /**
     * The stand-in server runs in its own JVM: inside Robolectric's sandbox the JDK's TLS server can't start
     * (the sandbox's security provider lacks parts of elliptic-curve support).
     */
    public static Process startStandIn() throws Exception {
        // the last test's server may still hold the ports (destroy() does not wait): the probe below would reach it
        if (lastStandIn != null) lastStandIn.destroyForcibly().waitFor();
        // Uses the same java binary and class path as the tests; the numbers after the trust store
        // path are passed to StandInServer as arguments, and 10009 is also the port probed below
        // to detect startup.
        Process process = lastStandIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dstandin.identity=" + new File(TRUST_STORE.getParentFile(), "standin-identity.p12"),
                "-Dstandin.records=" + RECORDS, "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file", ""),
                "-cp", System.getProperty("java.class.path"), StandInServer.class.getName(), "-truststore", TRUST_STORE.getPath(),
                "10009", "443", "80", "5060").inheritIO().start();
        // HTTPS clients built from here on (OkHttp, Glide) trust the stand-in's own certificate
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        long until = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < until) {
            // A connection accepted on 10009 counts as the server being ready; a refused one is
            // retried every 200 ms for up to 30 s.
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 10009)) {
                return process;
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        // On timeout the process is stopped before throwing, so it does not keep running after the
        // failed test.
        process.destroy();
        throw new IllegalStateException("the stand-in server did not start");
    }

    /** Follows the activities that a screen starts at once (the main screen sends a signed-out user to login). */
    private Activity follow(Activity activity) throws Exception {
        // At most three hops, so two screens that start each other cannot loop forever.
        for (int i = 0; i < 3; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An intent with no component names no activity class to build, so following stops
            // there.
            if (next == null || next.getComponent() == null) break;
            activity = show(Class.forName(next.getComponent().getClassName()), next, "then");
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private Activity show(Class<?> type, Intent intent, String step) throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        // Twenty rounds of idling with 50 ms sleeps, about one second, let posted work and answers
        // from other threads reach the screen before it is printed.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Activity activity = controller.get();
        print(step, activity);
        return activity;
    }

    private void print(String step, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        texts(root, out);
        System.out.println("== " + step + ": " + activity.getClass().getSimpleName() + "\n" + out);
        // A view not yet laid out has width or height 0, and createBitmap rejects zero sizes, so
        // each side is raised to at least 1.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the activity class, so showing the same class again overwrites
        // its earlier screenshot.
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private void texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so empty login fields still show what they
            // ask for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("  ").append(shown).append('\n');
        }
        // Recurses depth-first through the children, so texts are printed in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
