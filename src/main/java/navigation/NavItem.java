/*
 * Describes one navigation entry by just an id and an icon name and derives everything else from
 * them. The title comes from keyword matches on the icon name, and the icon is the drawable of
 * that name in the app's package. getLabel, getName and getTitle all return the same text, and
 * getIndex and getId return the same id, so lists built on NamedItem and code reading NavItem
 * directly agree.
 */
package navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import app.contacts.NamedItem;

/**
 * One entry of the app's navigation: a bottom tab or a drawer item. The id selects the screen
 * (MainActivity.showTab, DrawerActivity.onNavigationItemSelected); the icon is a drawable name.
 * Stored as JSON inside NavSettings, so only the two fields are kept.
 */
public class NavItem implements NamedItem {
    public int id;
    public String iconName;

    public NavItem(int id, String iconName) {
        this.id = id;
        this.iconName = iconName;
    }

    public int getId() {
        return id;
    }

    /**
     * The title follows the icon, so an item always reads as what it shows.
     */
    public String getTitle() {
        Context context = App.getInstance();
        // Keywords are tried in this order and the first one the icon name contains wins. For
        // example, "ic_nav_recent" gives R.string.recents, a name matching none is returned
        // unchanged, and a null name gives an empty string.
        String icon = iconName == null ? "" : iconName;
        if (icon.contains("keypad")) return context.getString(R.string.phone);
        if (icon.contains("dashboard")) return context.getString(R.string.dashboard);
        if (icon.contains("contacts")) return context.getString(R.string.contacts);
        if (icon.contains("conf")) return "Conferences";
        if (icon.contains("chat")) return context.getString(R.string.chat);
        if (icon.contains("voicemail")) return context.getString(R.string.voicemail);
        if (icon.contains("sms")) return context.getString(R.string.sms);
        if (icon.contains("meeting")) return context.getString(R.string.meetings);
        if (icon.contains("recent")) return context.getString(R.string.recents);
        return icon;
    }

    public String getLabel() {
        return getTitle();
    }

    public int getIconResource(Context context) {
        // A null name yields 0 without a lookup. getIdentifier also returns 0 when no drawable has
        // that name, and getIcon turns 0 into null.
        if (iconName == null) return 0;
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    public Drawable getIcon(Context context) {
        int res = getIconResource(context);
        return res == 0 ? null : ContextCompat.getDrawable(context, res);
    }

    @Override
    public int getIndex() {
        return id;
    }

    @Override
    public String getName() {
        return getTitle();
    }
}
