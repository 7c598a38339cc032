/*
 * Names only the message whose file transfer moved, so listeners look up the current progress
 * themselves.
 */
package events;

/**
 * The upload or download progress of a chat message's file changed; the value is read from ChatFileWorkerManager.
 */
public class ChatFileProgressEvent {
    private final String msgUid;

    public ChatFileProgressEvent(String msgUid) {
        this.msgUid = msgUid;
    }

    public String getMsgUid() {
        return msgUid;
    }
}
