/*
 * Reports either a search result or a failure for a named work.
 */
package app.listener;

import app.work.SearchResult;

public interface ResultListener {
    void onResult(String workName, SearchResult result);
    void onFailure(String workName);
}
