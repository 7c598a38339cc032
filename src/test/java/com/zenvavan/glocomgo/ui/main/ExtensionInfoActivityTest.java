package com.zenvavan.glocomgo.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.Extension;
import app.favorites.Favorite;

/** An extension's info screen, signed in as alice: starring bob as a favorite and unstarring him. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionInfoActivityTest {

    @Test
    public void starringAnExtensionStoresItAsFavoriteAndUnstarringRemovesIt() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainScreen.signedIn();
            Extension bob = App.getInstance().getRoomDb().getExtensionsDao().getByExtension("1002");
            assertNotNull("bob's extension is not in the database", bob);
            ExtensionInfoActivity info = Robolectric.buildActivity(ExtensionInfoActivity.class,
                    ExtensionInfoActivity.createExtensionIntent(RuntimeEnvironment.getApplication(), bob)).setup().get();
            View star = info.findViewById(R.id.activity_extension_info_favorite);
            assertFalse(star.isSelected());

            star.performClick();
            MainScreen.idle(200);
            assertTrue(star.isSelected());
            Favorite stored = App.getInstance().getRoomDb().getAttachmentDao().getFavorite("1002");
            assertNotNull("the favorite was not stored", stored);
            assertEquals(Favorite.FavoriteType.EXTENSION, stored.getType());

            star.performClick();
            MainScreen.idle(200);
            assertFalse(star.isSelected());
            assertNull(App.getInstance().getRoomDb().getAttachmentDao().getFavorite("1002"));
        } finally {
            server.destroy();
        }
    }
}
