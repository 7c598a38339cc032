package app.call;

/**
 * Posted on the EventBus when the list of active calls should be fetched again.
 */
public class CallsRefreshEvent {
}
