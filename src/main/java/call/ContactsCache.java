/*
 * Keeps extension avatar URLs in a ConcurrentHashMap that mirrors a private SharedPreferences
 * file. The constructor loads every stored String entry, and put writes to both the map and the
 * file. The read methods consult only the map, so after create this instance never reads the file
 * again.
 */
package call;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Avatar URLs by extension number, as the server last sent them. Kept in memory and in a
 * preferences file, so avatars show before the first extension list arrives after a restart.
 */
public class ContactsCache {
    private static final String PREFS = "contacts_avatar_cache";
    /**
     * ConcurrentHashMap rejects null keys and values, which is why null numbers are refused and a
     * null URL is stored as "".
     */
    private final Map<String, String> avatars = new ConcurrentHashMap<>();
    private final SharedPreferences prefs;

    private ContactsCache(SharedPreferences prefs) {
        this.prefs = prefs;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Entries of any other preference type are skipped.
            if (entry.getValue() instanceof String) {
                avatars.put(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    public static ContactsCache create(Context context) {
        return new ContactsCache(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    /**
     * A null avatar is stored as "", so the number is still known.
     */
    public void put(String number, String avatarUrl) {
        if (number == null) return;
        String value = avatarUrl == null ? "" : avatarUrl;
        avatars.put(number, value);
        // apply() writes the file in the background, but the map is already updated, so reads see
        // the new value at once.
        prefs.edit().putString(number, value).apply();
    }

    /**
     * True when this number is already stored with this very avatar.
     */
    public boolean contains(String number, String avatarUrl) {
        if (number == null) return false;
        String stored = avatars.get(number);
        // A null avatarUrl matches a stored "": put("1001", null) followed by contains("1001",
        // null) is true, while an unknown number is always false.
        return stored != null && stored.equals(avatarUrl == null ? "" : avatarUrl);
    }

    /**
     * The avatar URL of the number, or "" when none is known.
     */
    public String getAvatarUrl(String number) {
        if (number == null) return "";
        // An unknown number and one stored with a null avatar both give "" here; only contains
        // tells them apart.
        String url = avatars.get(number);
        return url == null ? "" : url;
    }

    public String findByNumber(String number) {
        return getAvatarUrl(number);
    }
}
