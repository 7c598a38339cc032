/*
 * Plain data holder for a chat's last message, whose public fields are read and written directly;
 * its equality rests on uid alone.
 */
package app.chat;

import java.util.Objects;

public class ChatLastMessage {
    public int messageId;
    public String uid;
    public long chatId;
    public String sessionId;
    public String body;
    public boolean isOutgoing;
    public String status;
    public boolean deleted;
    public long sentTimestamp;
    public String senderId;
    public String type;
    public String messageInfo;


    /**
     * Two instances are equal when both are exactly this class and share a uid, even if every
     * other field differs; two null uids also count as equal. hashCode hashes the same uid, so it
     * agrees with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ChatLastMessage.class != o.getClass()) return false;
        ChatLastMessage that = (ChatLastMessage) o;
        return Objects.equals(uid, that.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uid);
    }

    @Override
    public String toString() {
        return "ChatLastMessage{" +
                "id=" + messageId +
                ", uid='" + uid + '\'' +
                ", chatId='" + chatId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", body='" + body + '\'' +
                ", isOutgoing=" + isOutgoing +
                ", status='" + status + '\'' +
                ", deleted='" + deleted + '\'' +
                ", sentTimestamp=" + sentTimestamp +
                ", from='" + senderId + '\'' +
                ", type='" + type + '\'' +
                ", messageInfo='" + messageInfo + '\'' +
                '}';
    }
}
