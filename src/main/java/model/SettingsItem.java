/*
 * Holds a settings row in mostly immutable fields; the summary is the one value that can change
 * after creation. The fields are parcelled in a fixed order. The static themeName turns the
 * profile's stored night mode into the label shown for the theme row.
 */
package model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

/**
 * One row of the settings list: its type (which screen it opens; also its id), title, summary and
 * icon. Parcelable, so SubSettingsActivity can hand the tapped row to its SettingsFragment.
 */
public class SettingsItem implements Parcelable {
    private final int type;
    private final String title;
    private String description;
    private final int iconRes;

    public SettingsItem(int type, String title, String description, int iconRes) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
    }

    /**
     * Must read in the order writeToParcel writes, or fields land in the wrong places.
     */
    protected SettingsItem(Parcel in) {
        type = in.readInt();
        title = in.readString();
        description = in.readString();
        iconRes = in.readInt();
    }

    /**
     * The id is the type itself, so two rows of the same type share an id.
     */
    public int getId() {
        return type;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces the description, which getDescription then returns; it is the only way the row
     * changes.
     */
    public void setSummary(String summary) {
        this.description = summary;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * The name of the theme the profile stores: light, dark, or the system's.
     */
    public static String themeName(Context context) {
        // Read through the App singleton, so this needs the application to be set up.
        int mode = App.getInstance().profile.getThemeMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return context.getString(R.string.light);
        } else if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return context.getString(R.string.dark);
        }
        // Any other mode, such as MODE_NIGHT_FOLLOW_SYSTEM, falls back to the system label.
        return context.getString(R.string.system_default);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(iconRes);
    }

    public static final Creator<SettingsItem> CREATOR = new Creator<SettingsItem>() {
        @Override
        public SettingsItem createFromParcel(Parcel in) {
            return new SettingsItem(in);
        }

        @Override
        public SettingsItem[] newArray(int size) {
            return new SettingsItem[size];
        }
    };
}
