/*
 * Declares the queries over the favorites table, keyed by reference id. Observers get a whole-list
 * flow and a limited flow, and single lookup, insert and delete calls cover the rest.
 */
package app.favorites;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

/**
 * The favorites table: extensions and contacts the user marked, oldest first.
 */
public interface AttachmentDao {

    Flow<List<Favorite>> observeFavorites();

    /**
     * The first favorites, at most limit of them, as they change.
     */
    Flow<List<Favorite>> getFavorites(int limit);

    Favorite getFavorite(String referenceId);

    long insert(Favorite favorite);

    int delete(String referenceId);

    void deleteAll();
}
