/*
 * Holds one participant of a chat's info list as unchanging values set in the constructor. The
 * list code reads them through getters and sorts members with compareTo. isSelf is the one getter
 * that looks outside the object: it asks App's profile for the signed-in user id.
 */
package app.chatinfo;

import com.zenvavan.glocomgo.App;

/**
 * A chat participant row, type 4 (ParticipantRenderer.getViewType). The letter shown in the avatar
 * is taken from the name.
 */
public class MemberItem implements ChatInfoItem, Comparable<MemberItem> {

    private final String userId;
    private final String name;
    private final String extensionNumber;
    private final String avatarUrl;
    private final boolean deleted;
    private final boolean admin;

    public MemberItem(String userId, String name, String extensionNumber, String avatarUrl,
                      boolean deleted, boolean admin) {
        this.userId = userId;
        this.name = name;
        this.extensionNumber = extensionNumber;
        this.avatarUrl = avatarUrl;
        this.deleted = deleted;
        this.admin = admin;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getLetter() {
        // Hands back the whole name as stored, so it is null whenever the name is null.
        return name;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Whether this participant is the group's administrator. */
    public boolean isAdmin() {
        return admin;
    }

    /**
     * Whether this row is the signed-in user.
     */
    public boolean isSelf() {
        // A null userId never matches, even if the profile's id is null too.
        return userId != null && userId.equals(App.getInstance().profile.getUserId());
    }

    @Override
    public int getItemType() {
        // The same value for every member, whether admin or deleted.
        return 4;
    }

    /** Members sort by name, ignoring case; rows without a name come last. */
    @Override
    public int compareTo(MemberItem other) {
        // Two nameless members compare equal, and a nameless member sorts after any named one.
        if (name == null) {
            return other.name == null ? 0 : 1;
        }
        if (other.name == null) {
            return -1;
        }
        // Case is ignored. Example: "ann" against "Bob" gives a negative result, so ann comes
        // first, although 'B' has the lower char code. Names that differ only in case compare 0,
        // so a stable sort keeps them in their given order.
        return name.compareToIgnoreCase(other.name);
    }
}
