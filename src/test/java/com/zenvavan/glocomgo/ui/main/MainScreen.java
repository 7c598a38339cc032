package com.zenvavan.glocomgo.ui.main;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test support for the contacts area's screen tests: the main screen signed in, its tabs and texts. */
public final class MainScreen {

    private MainScreen() {
    }

    /** Signs in as alice through the login screen and opens the main screen that it starts. */
    public static MainActivity signedIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Returns the intent of the screen that the sign-in starts, or null.
        Intent next = StartApp.signIn(login, "127.0.0.1", "alice@example.com", "alice-secret");
        assertNotNull("sign-in opened no screen", next);
        // the main screen starts the connection service (Robolectric runs none by itself): start it as the system would
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The first service the main screen started is taken to be PwService's start.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(PwService.class, service).create().startCommand(0, 1);
        // Waits for the extension list, at most 30 s; after that it goes on without failing.
        for (long until = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < until
                && App.getInstance().extensionsByNumber.size() < 4; ) {
            idle(100);
        }
        idle(300);
        return main;
    }

    /**
     * Pumps the main looper and sleeps 50 ms at a time for at least the given time, so background
     * threads can post their results.
     */
    public static void idle(long millis) throws InterruptedException {
        for (long until = System.currentTimeMillis() + millis; System.currentTimeMillis() < until; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    public static View tab(MainActivity main, String title) {
        View found = find(main.findViewById(R.id.bottom_nav_wrapper), title);
        assertNotNull("no tab " + title, found);
        // A title's text view sits inside the tab item, so the search climbs to the
        // BottomNavigationItemView that takes the click.
        while (!(found instanceof BottomNavigationItemView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    public static View find(View view, String text) {
        // contentEquals compares the text's characters, whatever CharSequence type the view holds.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View f = find(group.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; the order is the depth-first order of the tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
