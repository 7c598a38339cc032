package com.zenvavan.glocomgo.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.chat.ChatListFragment;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.contacts.MainFragment;
import app.drawer.DrawerActivity;
import app.drawer.model.DrawerItem;
import app.sms.SmsListFragment;
import navigation.NavItem;

/** The main screen, signed in as alice: its bottom tabs and its drawer's items switch the screens; signing out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsAndDrawerItemsOpenTheirScreens() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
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
            drawerLayout.openDrawer(Gravity.LEFT, false);
            ListView drawer = (ListView) field(main, "drawerList");
            int sms = -1;
            for (int i = 0; i < drawer.getCount(); i++) {
                Object item = drawer.getItemAtPosition(i);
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
            main.onNavigationItemSelected(7);
            MainScreen.idle(300);
            assertEquals(Arrays.asList("Chat", "Phone", "Contacts", "Conferences", "Voicemail"),
                    MainScreen.texts(main.findViewById(R.id.bottom_nav_wrapper)).subList(0, 5));
            assertEquals(5, ((BottomNavigationView) ((ViewGroup) main.findViewById(R.id.bottom_nav_wrapper)).getChildAt(0)).getMenu().size());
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

    private static Object field(MainActivity main, String name) throws Exception {
        java.lang.reflect.Field f = DrawerActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(main);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
    }
}
