/*
 * Plain chat record whose public fields carry one conversation's identity, group details, unread
 * and pin state, draft and sharing flag. Repositories load and save these rows, and the two
 * methods below derive a display name and a shared flag from the fields. Two chats count as the
 * same conversation when either their local id or their session id matches.
 */
package app.chat;

import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

public class Chat {

    public long id;

    public String sessionId;

    public String remote;

    public String type; // Chat type, e.g. "group_chat"

    public String admin; // Group chat administrator

    public String groupName; // Group chat name

    public boolean muted;

    public int unreadCount;

    public String lastMsgId;

    public long createdTime;

    public boolean groupActive; // is group active or not

    public int participantCount;

    public String lastError = null;

    public long pinnedTimestamp;

    public String pinnedMsgEventUid;

    public String pinnedNote;

    public String draftText;

    public boolean markedUnread; // Mark chat as unread for user

    public String label;

    public String sharing;

    public Chat() {}

    @Override
    public String toString() {
        return "Chat{" +
                "id=" + id +
                ", sessionId='" + sessionId + '\'' +
                ", remote='" + remote + '\'' +
                ", type='" + type + '\'' +
                ", admin='" + admin + '\'' +
                ", groupName='" + groupName + '\'' +
                ", isMuted=" + muted +
                ", unread=" + unreadCount +
                ", lastMsgId=" + lastMsgId +
                ", groupActive=" + groupActive +
                ", participantCount=" + participantCount +
                ", pinnedTimestamp=" + pinnedTimestamp +
                ", pinnedMsgEventUid=" + pinnedMsgEventUid +
                ", markedUnread=" + markedUnread +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        Chat chat = (Chat) o;

        // Equal when the ids match or the sessionIds match; a null sessionId matches none.
        return (this.id == chat.id || (this.sessionId != null && this.sessionId.equals(chat.sessionId)));
    }

    /**
     * Starts from the unknown string resource. A non-null remote is looked up as a user id in the
     * extensions DAO, and the extension's name is used if a row is found. The group branch is only
     * reached when remote is null, so a chat with remote set and no matching extension shows
     * unknown even if its type is "group_chat".
     */
    public String getDisplayName() {
        String displayName = App.getInstance().getString(R.string.unknown);
        if (this.remote != null) {
            Extension ext = App.getInstance().roomDb.getExtensionsDao().getByUserId(this.remote);
            if (ext != null) {
                displayName = ext.getName();
            }
        } else if (this.type.equals("group_chat")) {
            // A group without a stored name falls back to the generic group string.
            displayName = this.groupName != null ? this.groupName : App.getInstance().getString(R.string.group);
        }
        return displayName;
    }

    /**
     * Null or empty sharing gives false; otherwise only the exact value "shared" gives true, so
     * "Shared" gives false.
     */
    public Boolean isShared() {
        if(TextUtils.isEmpty(sharing)) {
            return false;
        } else {
            return sharing.equals("shared");
        }
    }
}
