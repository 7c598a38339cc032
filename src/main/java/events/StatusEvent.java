/*
 * Names only the MMS part whose transfer status changed; listeners read the status themselves.
 */
package events;

/**
 * The transfer status of the MMS part with this key changed; the status is read from SmsUploadDownloadManager.
 */
public class StatusEvent {
    private final String key;

    public StatusEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
