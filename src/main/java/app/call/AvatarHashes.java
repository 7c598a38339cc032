/*
 * Looks up an extension's avatar hash in a number-keyed map of Extension objects that the caller
 * supplies.
 */
package app.call;

import android.text.TextUtils;

import java.util.Map;

import app.chat.Extension;

/**
 * The avatar hash of each extension, read from the app's extension list: the server names an
 * avatar by its hash, so a changed hash means a changed picture.
 */
public class AvatarHashes {

    private final Map<String, Extension> extensionsByNumber;

    public AvatarHashes(Map<String, Extension> extensionsByNumber) {
        // The map is kept by reference, so later changes to it show up in hashFor.
        this.extensionsByNumber = extensionsByNumber;
    }

    /** The avatar hash of the extension with this number, null if it has none. */
    public String hashFor(String extension) {
        if (extension == null) {
            return null;
        }
        Extension ext = extensionsByNumber.get(extension);
        // An empty avatar is treated like none, so callers get either null or a non-empty hash.
        if (ext == null || TextUtils.isEmpty(ext.getAvatar())) {
            return null;
        }
        return ext.getAvatar();
    }
}
