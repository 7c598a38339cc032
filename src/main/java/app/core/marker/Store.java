/*
 * Declares a store of jobs keyed by long ids and tagged with markers, which event routers attach
 * to and detach from; implementations supply all behavior.
 */
package app.core.marker;

import app.core.job.Job;

import java.util.Map;

public interface Store {
    long count();

    EventRouter attach(EventRouter eventRouter);

    void detach(EventRouter eventRouter);

    void expire(long id);

    boolean submit(Job job, long id, long timestamp, boolean flag, Marker marker);

    void clear();

    Map<Long, StoreEntry> entries();

    void remove(long id);

    void put(Job job, long id, Marker marker);

    void release(long id);
}
