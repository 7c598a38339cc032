/*
 * Pairs a chat with its resolved extension and derives the name shown for it, preferring the
 * extension over the chat's group name.
 */
package app.chat;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

public class ChatDisplay {
    public Chat chat;

    public Extension extension;

    public ChatDisplay(){

    }


    /**
     * An archived extension gets the deleted-extension prefix, a space and then its name. Group
     * names apply only when no extension is attached, and the unknown string applies when neither
     * case holds.
     */
    public String getDisplayName() {
        String displayName = App.getInstance().getString(R.string.unknown);
        if (this.extension != null) {
            if(extension.isArchived()) {
                displayName = App.getInstance().getString(R.string.extension_deleted) + " " + this.extension.getName();
            } else {
                displayName = this.extension.getName();
            }
        } else if(this.chat != null && this.chat.type.equals("group_chat")) {
            displayName = this.chat.groupName != null ? this.chat.groupName : App.getInstance().getString(R.string.group);
        }
        return displayName;
    }
}
