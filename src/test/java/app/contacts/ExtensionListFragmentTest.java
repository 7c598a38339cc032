package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.main.MainScreen;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.chat.Extension;

/** The company directory (Contacts tab, first page) and the extension search that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionListFragmentTest {

    @Test
    public void listsCompanyExtensionsAndSearchFiltersThem() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            MainScreen.tab(main, "Contacts").performClick();
            MainScreen.idle(1000);
            MainFragment directory = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            // Pager item 0 is the extension directory page; item 1, used further down, is the
            // phone book.
            ExtensionListFragment page = (ExtensionListFragment) directory.pagerAdapter.getItem(0);
            RecyclerView list = page.getView().findViewById(R.id.fragment_main_recycler);
            // the signed-in user is left out; the others in alphabetical order
            assertEquals(Arrays.asList("Bob Baker", "Carol Chen", "Dave Diaz"), names(list));

            Toolbar toolbar = directory.getView().findViewById(R.id.toolbar);
            SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_glocom_search).getActionView();
            // The false argument only updates the query without submitting it. The mixed-case
            // query "cAR" matches only one name, which shows that matching ignores case.
            search.setQuery("cAR", false);
            // The list is checked right after setQuery with no waiting, so filtering takes effect
            // within the call.
            assertEquals(Arrays.asList("Carol Chen"), names(list));
        } finally {
            server.destroy();
        }
    }

    /** In the list view, a row's call button calls that extension. */
    @Test
    public void callButtonOfARowInTheListViewCallsThatExtension() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            MainScreen.tab(main, "Contacts").performClick();
            MainScreen.idle(1000);
            // The right drawer's list-view option switches the directory to rows that have a call
            // button.
            main.findViewById(R.id.glocom_right_drawer_viewList).performClick();
            MainFragment directory = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            ViewGroup list = ((ExtensionListFragment) directory.pagerAdapter.getItem(0)).getView().findViewById(R.id.fragment_main_recycler);
            // The list is laid out by hand so its rows exist as views before the search.
            shown(list);
            View row = MainScreen.find(list, "Carol Chen");
            while (row.getParent() != list) row = (View) row.getParent();
            View callButton = row.findViewById(R.id.list_item_call_button);
            assertEquals(View.VISIBLE, callButton.getVisibility());
            callButton.performClick();

            // Robolectric records the started activity instead of launching it. The intent must
            // target the call screen, with extension 1003 in the callee extra.
            Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(OngoingCallActivity.class.getName(), call.getComponent().getClassName());
            assertEquals("1003", call.getStringExtra("EXTRA_CALLEE"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void contactsPageShowsTheServersPhoneBookAndSearchFindsOneByName() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainActivity main = MainScreen.signedIn();
            MainScreen.tab(main, "Contacts").performClick();
            MainScreen.idle(1000);
            MainFragment directory = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            // Switches to the phone book page and idles 500 ms so the page can attach before its
            // view is read.
            directory.viewPager.setCurrentItem(1);
            MainScreen.idle(500);
            ViewGroup page = (ViewGroup) directory.pagerAdapter.getItem(1).requireView();
            // The entries come from the server, so they are polled for. "Erin J Evans" is the form
            // with the middle name included.
            StartApp.waitFor("the phone book", () -> shown(page).containsAll(Arrays.asList("Grace Hopper", "Front Desk", "Erin J Evans")));

            Toolbar toolbar = directory.getView().findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.menu_item_search).getActionView()).setQuery("hopP", false);
            // the page searches once typing has paused for half a second
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            // The search is done once a non-matching entry has dropped out. The matching entry
            // must still be shown.
            StartApp.waitFor("the search", () -> !shown(page).contains("Front Desk"));
            assertTrue(shown(page).contains("Grace Hopper"));
        } finally {
            server.destroy();
        }
    }

    /** What the page shows, laid out as a device would draw it. */
    private static List<String> shown(ViewGroup page) {
        // An exact 1080 by 4000 size is forced, so the page lays out its rows as a device would
        // before texts collects them.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 4000);
        return MainScreen.texts(page);
    }

    @Test
    public void searchMatchesPartOfNameOrNumberInAnyCaseWithinTheDepartment() {
        App app = App.getInstance();
        app.profile.setUserId("101");
        put(app, "101", "1001", "Alice Archer", 1, "Sales");
        put(app, "102", "1002", "Bob Baker", 1, "Support");
        put(app, "103", "1003", "Carol Chen", 1, "Sales");
        put(app, "104", "2100", "Dave Diaz", 0, "Sales");
        // The final record has a lowercase name, so the case-insensitive matching applies to it as
        // well.
        put(app, "105", "1005", "erin evans", 1, "Sales");

        // An empty query with no department returns every record marked shown, minus the signed-in
        // user. Dave Diaz is left out because he is stored with shown 0.
        assertEquals(Arrays.asList("Bob Baker", "Carol Chen", "erin evans"), names(app.filterExtensions("", "", 2, false, true)));
        // a part of the name in any case; the signed-in user (Alice) is left out
        assertEquals(Arrays.asList("Carol Chen"), sorted(app.filterExtensions("aR", "", 2, false, true)));
        assertEquals(Arrays.asList("erin evans"), sorted(app.filterExtensions("EVA", "", 2, false, true)));
        // a part of the number, anywhere in it; a user not shown in the app is never found
        assertEquals(Arrays.asList("Bob Baker", "Carol Chen", "erin evans"), sorted(app.filterExtensions("10", "", 2, false, true)));
        // With department "Sales" and the last flag false, the signed-in user is kept and the
        // Support record is dropped. The hidden 2100 record is still left out.
        assertEquals(Arrays.asList("Alice Archer", "Carol Chen", "erin evans"), sorted(app.filterExtensions("0", "Sales", 2, false, false)));
        assertEquals(Arrays.asList("Carol Chen", "erin evans"), names(app.filterExtensions("", "Sales", 2, false, true)));
        // A query matching no name and no number gives an empty list, not null.
        assertEquals(Arrays.asList(), names(app.filterExtensions("zed", "", 2, false, true)));
    }

    /**
     * Stores one extension in the app's map, keyed by its number. shown is passed to setShowInApp
     * as 1 or 0, and the extension gets a single-department list.
     */
    private static void put(App app, String userId, String number, String name, int shown, String department) {
        Extension e = new Extension();
        e.setUserId(userId);
        e.setExtension(number);
        e.setName(name);
        e.setShowInApp(shown);
        e.setDepartments(new ArrayList<>(Arrays.asList(department)));
        app.extensionsByNumber.put(number, e);
    }

    private static List<String> names(RecyclerView list) {
        return names(((ExtensionAdapter) list.getAdapter()).getExtensions());
    }

    private static List<String> names(List<Extension> extensions) {
        List<String> names = new ArrayList<>();
        for (Extension e : extensions) names.add(e.getName());
        return names;
    }

    /** Search results come unsorted. */
    private static List<String> sorted(List<Extension> extensions) {
        List<String> names = names(extensions);
        // Passing null to sort sorts by natural String order, so the comparison does not depend on
        // the order search returns.
        names.sort(null);
        return names;
    }
}
