package app.contacts;

import com.zenvavan.glocomgo.ui.main.GroupChatCreateSheet;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;

/**
 * Forwards the group chat creation result, a created flag and group name, from the group chat
 * sheet to the picking activity's returnGroupChatResult.
 */
public final class PickContactsCallback implements GroupChatCreateSheet.GroupChatCreateCallback {
    public final PickContactsActivity activity;

    public PickContactsCallback(PickContactsActivity pickContactsActivity) {
        this.activity = pickContactsActivity;
    }

    @Override
    public final void onGroupChatCreate(boolean created, String groupName) {
        this.activity.returnGroupChatResult(created, groupName);
    }
}
