/*
 * Carries the target number and the call's id from whoever asks for a blind transfer to the
 * service, both fixed at construction.
 */
package events;

/**
 * Asks the service to transfer call callId to the number destination (a direct, blind transfer).
 */
public class CallTransferEvent {
    private final String destination;
    private final int callId;

    public CallTransferEvent(String destination, int callId) {
        this.destination = destination;
        this.callId = callId;
    }

    public String getDestination() {
        return destination;
    }

    public int getCallId() {
        return callId;
    }
}
