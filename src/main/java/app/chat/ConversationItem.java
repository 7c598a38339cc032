/*
 * Extends Recent with an unread count and builds a conversation's display label from Recent's
 * name, number and conference flag.
 */
package app.chat;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

public class ConversationItem extends Recent {

    private int unreadCount;

    /**
     * An empty name falls back to the number, and a conference shows a string resource instead of
     * its name. A count above 1 is appended, so Bob with 3 unread gives "Bob (3)", while 0 or 1
     * adds nothing.
     */
    public String getDisplayName() {
        String name;
        if (super.getName().isEmpty()) {
            name = super.getNumber();
        } else {
            name = super.isConference() ? App.getInstance().getString(R.string.dynamic_conference) : super.getName();
        }

        if (unreadCount > 1)
            name += " (" + unreadCount + ")";

        return name;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
