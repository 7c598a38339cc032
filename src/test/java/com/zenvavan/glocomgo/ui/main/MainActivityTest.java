package com.zenvavan.glocomgo.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.ChatListFragment;
import com.zenvavan.glocomgo.ui.settings.ProfileActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.BottomNavEditActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.contacts.MainFragment;
import app.drawer.DrawerActivity;
import app.drawer.model.DrawerItem;
import app.sms.SmsListFragment;
import navigation.NavItem;

/**
 * The main screen, signed in as alice: its bottom tabs and its drawer's items switch the screens; the drawer's
 * bottom-navigation editor, profile and presence; signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsAndDrawerItemsOpenTheirScreens() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            // Only the first five texts are compared; the wrapper may hold further visible texts
            // after the tab titles.
            assertEquals(Arrays.asList("Phone", "Dashboard", "Contacts", "Conferences", "Chat"),
                    MainScreen.texts(main.findViewById(R.id.bottom_nav_wrapper)).subList(0, 5));

            MainScreen.tab(main, "Contacts").performClick();
            MainScreen.idle(300);
            assertTrue(shown(main) instanceof MainFragment);
            MainScreen.tab(main, "Chat").performClick();
            MainScreen.idle(300);
            assertTrue(shown(main) instanceof ChatListFragment);

            // the drawer's SMS item (the default layout's second drawer item)
            DrawerLayout drawerLayout = (DrawerLayout) field(main, "drawerLayout");
            // Opened without animation, so the list's items are at hand at once.
            drawerLayout.openDrawer(Gravity.LEFT, false);
            ListView drawer = (ListView) field(main, "drawerList");
            int sms = -1;
            for (int i = 0; i < drawer.getCount(); i++) {
                Object item = drawer.getItemAtPosition(i);
                // Leaves sms at -1 if no item has id 10; the click below then uses position -1.
                if (item instanceof DrawerItem && ((DrawerItem) item).getId() == 10) sms = i;
            }
            drawer.performItemClick(null, sms, sms);
            // the drawer's closing animation ends (Robolectric draws no frames to run it)
            drawerLayout.closeDrawer(Gravity.LEFT, false);
            MainScreen.idle(1500);
            assertTrue(String.valueOf(shown(main)), shown(main) instanceof SmsListFragment);

            // a layout of six tabs: the bar shows the first five and opens the first
            App.getInstance().navSettings.setPrimaryItems(Arrays.asList(new NavItem(8, "sht_ic_chat"), new NavItem(0, "sht_ic_keypad"),
                    new NavItem(1, "sht_ic_contacts"), new NavItem(2, "sht_ic_conf"), new NavItem(3, "sht_ic_voicemail"),
                    new NavItem(10, "sht_ic_sms")));
            // Selecting item 7 rebuilds the main screen after the stored layout changed; the
            // assertions expect the bar to follow the new six-item layout.
            main.onNavigationItemSelected(7);
            MainScreen.idle(300);
            assertEquals(Arrays.asList("Chat", "Phone", "Contacts", "Conferences", "Voicemail"),
                    MainScreen.texts(main.findViewById(R.id.bottom_nav_wrapper)).subList(0, 5));
            // The menu holds exactly five items, although six are stored.
            assertEquals(5, ((BottomNavigationView) ((ViewGroup) main.findViewById(R.id.bottom_nav_wrapper)).getChildAt(0)).getMenu().size());
            // The first item, Chat, is the one opened.
            assertTrue(shown(main) instanceof ChatListFragment);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void signingOutFromTheDrawerOpensTheLoginScreen() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            main.findViewById(R.id.view_main_drawer_quit).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

            String opened = null;
            // Each round drains the queue of started activities and keeps the last component name.
            // Other screens may start before the login screen, so the loop stops only when
            // LoginActivity is seen or after 10 s.
            for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until
                    && !LoginActivity.class.getName().equals(opened); ) {
                MainScreen.idle(100);
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null) opened = next.getComponent().getClassName();
                }
            }
            assertEquals(LoginActivity.class.getName(), opened);
            assertTrue(App.getInstance().profile.isLoggedOut());
            assertTrue(main.isFinishing());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void movingATabInTheBottomNavEditorChangesTheMainScreensTabs() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            // Drawer item 6 starts the bottom-navigation editor; its intent builds the editor
            // here.
            BottomNavEditActivity editor = Robolectric.buildActivity(BottomNavEditActivity.class, drawerItem(main, 6)).setup().get();
            MainScreen.idle(300);
            // the user drags the first row (Phone) by its row down over the second (Dashboard)
            RecyclerView rows = editor.findViewById(R.id.recycler_view);
            View phone = rows.getChildAt(0);
            // The touch starts at the middle of the first row.
            float x = phone.getWidth() / 2f, y = phone.getHeight() / 2f;
            // Down, four moves of 0.3 row heights each, then up at 1.2 row heights below the
            // start. That carries the row past the middle of the second row, so the two swap; the
            // event times rise 0, 20 … 80, 100.
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 4; step++) {
                rows.dispatchTouchEvent(MotionEvent.obtain(0, 20 * step, MotionEvent.ACTION_MOVE, x, y + phone.getHeight() * 0.3f * step, 0));
            }
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y + phone.getHeight() * 1.2f, 0));
            editor.finish();

            // the main screen comes back to the front
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            MainScreen.idle(300);
            assertEquals(Arrays.asList("Dashboard", "Phone", "Contacts", "Conferences", "Chat"),
                    MainScreen.texts(main.findViewById(R.id.bottom_nav_wrapper)).subList(0, 5));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void profileShowsAlicesDetailsPresenceAndRegisteredDevices() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            ((View) field(main, "avatarView")).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
            RecyclerView devices = profile.findViewById(R.id.activityProfileRecyclerViewRegisteredDevices);
            // The list needs at least two rows, because the second row is read below.
            StartApp.waitFor("the registered devices", () -> devices.getChildCount() >= 2);

            // her presence, chosen from its row (the seed's second custom status, the sixth)
            profile.findViewById(R.id.linear_layout_view_my_profile_info_entry_presence).performClick();
            // Index 5 is the sixth entry in the spinner.
            choosePresence(profile, "fragment_edit_presence", 5);
            TextView presence = profile.findViewById(R.id.view_my_profile_info_entry_presence_msg);
            StartApp.waitFor("the presence", () -> "Working from home".contentEquals(presence.getText()));

            List<String> shown = MainScreen.texts(profile.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Alice Archer", "1001", "alice@example.com",
                    "+15557770001", "Yealink SIP-T46U 66.86.0.15")));
            // The second device row's first visible text names the app's own registration.
            assertTrue(MainScreen.texts(devices.getChildAt(1)).get(0).startsWith("glocom_android"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void presenceChosenInTheDrawerShowsInItsHeader() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            // The drawer header's presence text, a private field of DrawerActivity.
            TextView header = (TextView) field(main, "presenceText");
            header.performClick();
            // the seed's custom statuses follow the four built-in ones: "In a meeting" is the fifth
            choosePresence(main, "EditPresenceDialogFragm", 4);

            // The header updates asynchronously, so it is polled rather than read at once.
            StartApp.waitFor("the header's presence", () -> "In a meeting".contentEquals(header.getText()));
        } finally {
            server.destroy();
        }
    }

    /** Picks the status at that place in the presence dialog that the screen shows under that tag, and confirms it. */
    private static void choosePresence(FragmentActivity screen, String tag, int status) throws InterruptedException {
        MainScreen.idle(300);
        // The dialog is a framework AlertDialog, not the appcompat one; the cast fails if no
        // fragment carries the tag.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_status)).setSelection(status);
        // The positive button sends the chosen status.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the drawer's item with that id, as a tap does, and returns the screen that it starts. */
    private static Intent drawerItem(MainActivity main, int id) throws Exception {
        DrawerLayout drawerLayout = (DrawerLayout) field(main, "drawerLayout");
        drawerLayout.openDrawer(Gravity.LEFT, false);
        ListView drawer = (ListView) field(main, "drawerList");
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            // Every matching item is clicked; there is no break.
            if (item instanceof DrawerItem && ((DrawerItem) item).getId() == id) drawer.performItemClick(null, i, i);
        }
        drawerLayout.closeDrawer(Gravity.LEFT, false);
        MainScreen.idle(500);
        // Returns null if the item started no screen.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Object field(MainActivity main, String name) throws Exception {
        // The fields are declared on DrawerActivity, so they are looked up there; getDeclaredField
        // on MainActivity would not find them.
        java.lang.reflect.Field f = DrawerActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(main);
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in the main content area.
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
    }
}
