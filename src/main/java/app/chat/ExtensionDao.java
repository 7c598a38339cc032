/*
 * Extension storage contract; its one concrete step replaces the whole table and then announces it
 * on the default EventBus.
 */
package app.chat;

import com.zenvavan.glocomgo.pw.model.PwEvents;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class ExtensionDao {

    public abstract List<Extension> getAll();

    public abstract Extension getByExtension(String extension);

    public abstract Extension getByUserId(String userId);

    public abstract List<Extension> getByUserIds(ArrayList<String> userIds);

    public abstract Extension getByName(String extension);

    public abstract List<Extension> getByExtensionList(ArrayList<String> extensions);

    public abstract void insertAll(List<Extension> extensions);

    /**
     * Clears all rows first, then inserts each non-null list in turn. ExtensionsLoaded is posted
     * even when both lists are null and the table ends up empty.
     */
    public void replaceAll(List<Extension> gcmLiteExtensionList, List<Extension> pwLiteExtensionList) {
        clearAll();
        if (gcmLiteExtensionList != null)
            insertAll(gcmLiteExtensionList);
        if (pwLiteExtensionList != null)
            insertAll(pwLiteExtensionList);

        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

    public abstract void clearAll();

    public abstract void updateUserName(String userId, String name);
}
