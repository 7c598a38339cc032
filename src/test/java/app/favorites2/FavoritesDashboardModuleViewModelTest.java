/*
 * Fills the Room database with twelve extensions and fourteen favorites, then builds
 * FavoritesDashboardModuleViewModel through the app's ViewModelFactory and compares the names it
 * lists. The expected list shows that the module takes the first ten favorites in insertion order
 * before dropping the two that resolve to nothing, which leaves eight.
 */
package app.favorites2;

import static org.junit.Assert.assertEquals;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.chat.Extension;
import app.dashboard2.ViewModelFactory;
import app.favorites.Favorite;

/** The dashboard's favorites module: the favorites in the order they were added, as the dashboard lists them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesDashboardModuleViewModelTest {

    @Test
    public void showsTheFirstTenInTheOrderAddedLeavingOutThoseThatNoLongerResolve() throws Exception {
        List<Extension> extensions = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Extension e = new Extension();
            e.setUserId("u" + i);
            // Extension numbers run from 2010 to 2021, one for each i from 0 to 11; none is 2999,
            // so that favorite resolves to nothing.
            e.setExtension("20" + (10 + i));
            e.setName("User" + i + " Surname");
            extensions.add(e);
        }
        App.getInstance().getRoomDb().getExtensionsDao().insertAll(extensions);
        App.getInstance().getRoomDb().getAttachmentDao().insert(new Favorite("2999", Favorite.FavoriteType.EXTENSION));
        App.getInstance().getRoomDb().getAttachmentDao().insert(new Favorite("not-a-contact-id", Favorite.FavoriteType.CONTACT));
        // Inserted from i = 11 downward, so User11 is added first; with the two unresolvable
        // favorites ahead, the first ten end at i = 4.
        for (int i = 11; i >= 0; i--) {
            App.getInstance().getRoomDb().getAttachmentDao().insert(new Favorite("20" + (10 + i), Favorite.FavoriteType.EXTENSION));
        }
        // the first ten favorites: two that resolve to nothing (a removed extension, a contact id that isn't one), then eight
        for (int i = 11; i >= 4; i--) expected.add("User" + i);
        assertEquals(expected, shownFavorites());
    }

    /** The favorites module's list as the dashboard builds it (the app's view model factory). */
    private static List<String> shownFavorites() throws Exception {
        // The factory takes the conference service, which must be initialised first.
        App.getInstance().pjsipManager.initConferenceService();
        FavoritesDashboardModuleViewModel model = new ViewModelFactory(App.getInstance().pjsipManager.getConferenceService())
                .create(FavoritesDashboardModuleViewModel.class);
        List<String> names = new ArrayList<>();
        // Polls for up to ten seconds, idling the main looper, because the list fills
        // asynchronously; a list still empty at the deadline fails the assertion.
        for (long until = System.currentTimeMillis() + 10_000; names.isEmpty() && System.currentTimeMillis() < until; ) {
            MainScreen.idle(100);
            for (FavoriteItem item : model.getFavorites().getValue()) names.add(item.getName());
        }
        return names;
    }
}
