/*
 * Declares only the abstract search method; the query string passed in is the whole pattern.
 */
package app.chat;

import java.util.List;

/**
 * The dialer's extension search (App.roomDb.getRecentCallDao()): every extension that is not
 * archived whose name or number matches the GLOB pattern ("*ann*"), ordered by name.
 */
public abstract class ExtensionDao2 {
    public abstract List<Extension> searchExtensions(String query);
}
