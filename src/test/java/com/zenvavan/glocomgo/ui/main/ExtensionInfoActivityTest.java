package com.zenvavan.glocomgo.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.chat.Extension;
import app.settings.PhoneNumber;
import app.conference.FavoritesFragment;

/** An extension's info screen, signed in as alice: starring and unstarring favorites, the last-seen line. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionInfoActivityTest {

    @Test
    public void starredBobAndDaveShowAsNamedFavoritesOnTheDashboardAndTheFavoritesPage() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            // Starring goes through a fresh info screen each time; each tap toggles, so the second
            // tap on 1004 below removes Dave again.
            star("1002");
            star("1004");
            // the dashboard's tiles carry first names
            assertEquals(Arrays.asList("Bob", "Dave"), dashboardFavorites(main));
            assertEquals(Arrays.asList("Bob Baker", "Dave Diaz"), favoritesPage(main));

            star("1004");
            assertEquals(Arrays.asList("Bob"), dashboardFavorites(main));
            assertEquals(Arrays.asList("Bob Baker"), favoritesPage(main));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void carolsLastSeenLineSaysTheDayTheServerLastSawHer() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainScreen.signedIn();
            TextView lastSeen = info("1003").get().findViewById(R.id.textview_activity_extension_info_last_seen);
            // the server last saw her two days ago
            String day = new SimpleDateFormat("MMM dd").format(new Date(System.currentTimeMillis() - 2880 * 60_000L));
            // The expected line is one string resource filled with another that is filled with the
            // day.
            assertEquals(App.getInstance().getString(R.string.presence_last_seen_, App.getInstance().getString(R.string.presence_last_seen_on, day)),
                    lastSeen.getText().toString());
        } finally {
            server.destroy();
        }
    }

    /** A phone number stored without a label, as the server may give it, is read back with the extension. */
    @Test
    public void aPhoneNumberWithoutALabelIsReadBackWithItsExtension() {
        Extension erin = new Extension();
        erin.setExtension("1005");
        erin.setUserId("105");
        // The empty label is the case under test; both fields must come back unchanged from the
        // database.
        erin.setPhoneNumbers(Arrays.asList(new PhoneNumber("201", "")));
        App.getInstance().getRoomDb().getExtensionsDao().insertAll(Arrays.asList(erin));
        PhoneNumber stored = App.getInstance().getRoomDb().getExtensionsDao().getByExtension("1005").getPhoneNumbers().get(0);
        assertEquals("201", stored.phoneNumber);
        assertEquals("", stored.label);
    }

    private static ActivityController<ExtensionInfoActivity> info(String number) throws InterruptedException {
        Extension extension = App.getInstance().getRoomDb().getExtensionsDao().getByExtension(number);
        // Fails with the number when the extension is not stored, for example before signedIn has
        // loaded the extensions.
        assertNotNull(number + " is not in the database", extension);
        // setup() runs create, start and resume; the 300 ms idle lets the screen's loads finish
        // before it is read or tapped.
        ActivityController<ExtensionInfoActivity> info = Robolectric.buildActivity(ExtensionInfoActivity.class,
                ExtensionInfoActivity.createExtensionIntent(RuntimeEnvironment.getApplication(), extension)).setup();
        MainScreen.idle(300);
        return info;
    }

    /** Taps the star on the extension's info screen and leaves the screen. */
    private static void star(String number) throws InterruptedException {
        ActivityController<ExtensionInfoActivity> info = info(number);
        info.get().findViewById(R.id.activity_extension_info_favorite).performClick();
        MainScreen.idle(300);
        // The screen is fully torn down so the next star call starts a new one.
        info.pause().stop().destroy();
    }

    private static List<String> dashboardFavorites(MainActivity main) throws InterruptedException {
        // Switching to the dashboard tab and idling 1 s lets the favorites module reload after the
        // changes.
        MainScreen.tab(main, "Dashboard").performClick();
        MainScreen.idle(1000);
        return names(main.findViewById(R.id.favoritesDashboardModuleRecyclerViewFavorites));
    }

    /** The favorites page, opened from the dashboard's favorites module as a user does. */
    private static List<String> favoritesPage(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.favoritesDashboardModuleTextViewShowAll).performClick();
        MainScreen.idle(1000);
        // The content fragment holds the pages as children; isMenuVisible picks the page that is
        // currently showing, not one kept in the background.
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content).getChildFragmentManager().getFragments()) {
            if (page instanceof FavoritesFragment && page.isMenuVisible()) return names(page.requireView().findViewById(R.id.fragment_favorites_recycler));
        }
        throw new AssertionError("the favorites page is not shown");
    }

    /** The names in the list's rows, laid out as a device would draw them. */
    private static List<String> names(RecyclerView list) {
        // The list is measured 1080 wide and at most 2000 tall, then laid out; without this the
        // RecyclerView has no child rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.list_item_favorite_name);
            // Rows without a name view and rows that are not visible are skipped.
            if (name != null && list.getChildAt(i).getVisibility() == View.VISIBLE) names.add(name.getText().toString());
        }
        return names;
    }
}
