/*
 * Bundles a ChatMessage with its sender Extension and the message it replies to. equals compares
 * only the wrapped messages. hashCode reads message.uid, so message must be non-null before the
 * object is hashed.
 */
package app.chat;

import java.util.Objects;

public class ChatMessageAndExtension {

    public ChatMessage message;

    public Extension fromExt;

    /**
     * Not part of equals or hashCode.
     */
    public ChatMessage replyMsg;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatMessageAndExtension that = (ChatMessageAndExtension) o;
        return Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(message.uid);
    }

    @Override
    public String toString() {
        return "ChatMessageAndExtension{" +
                "msg=" + message +
                ", fromExt=" + fromExt +
                ", replyMsg=" + replyMsg +
                '}';
    }
}
