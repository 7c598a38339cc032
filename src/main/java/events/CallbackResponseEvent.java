/*
 * Hands the outcome of a callback request to event-bus listeners as three fixed values; the error
 * fields are whatever the poster passed, even when the request succeeded.
 */
package events;

/**
 * The server's answer to a callback request: success, or the error code and message.
 */
public class CallbackResponseEvent {
    private final boolean successful;
    private final String errorMessage;
    private final int errorCode;

    public CallbackResponseEvent(boolean successful, String errorMessage, int errorCode) {
        this.successful = successful;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // A null errorMessage prints as the text null, as string concatenation does.
        return "CallbackResponseEvent{successful=" + successful + ", errorMessage=" + errorMessage
                + ", errorCode=" + errorCode + '}';
    }
}
