/*
 * Reports the two id lists of a processed SMS batch to listeners, holding the very lists the
 * poster passed rather than copies.
 */
package events;

import java.util.List;

/**
 * A batch of SMS events fetched from the server has been processed.
 */
public class FetchedSmsEvents {
    private final List<Integer> eventIds;
    private final List<Integer> serverIds;

    /**
     * Later changes to the caller's lists show through both getters.
     */
    public FetchedSmsEvents(List<Integer> eventIds, List<Integer> serverIds) {
        this.eventIds = eventIds;
        this.serverIds = serverIds;
    }

    /** The ids of every fetched SMS event, to acknowledge to the server. */
    public List<Integer> getEventIds() {
        return eventIds;
    }

    /** The server ids of the received messages among them. */
    public List<Integer> getServerIds() {
        return serverIds;
    }
}
