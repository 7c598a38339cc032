/*
 * Room entity for the chat_participant table; each row links a chat id, a session id and a user
 * id. The unique index on session_id plus user_id rejects a second row for the same pair, and
 * ChatParticipantDao's ignore-on-conflict insert relies on that. Equality compares chatId,
 * sessionId and userId and leaves out the generated id.
 */
package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Objects;

@Entity(tableName = "chat_participant",
        indices = {@Index(value = {"session_id", "user_id"}, unique = true)})
public class ChatParticipant {
    // Leaving it at 0 before insert lets Room assign the next row id.
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "chat_id")
    public long chatId;

    @ColumnInfo(name = "session_id", index = true)
    public String sessionId;

    @ColumnInfo(name = "user_id", index = true)
    public String userId;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || ChatParticipant.class != obj.getClass()) return false;

        ChatParticipant that = (ChatParticipant) obj;

        return Objects.equals(this.sessionId, that.sessionId) &&
                Objects.equals(this.chatId, that.chatId) &&
                Objects.equals(this.userId, that.userId);
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatParticipant{" +
                "id=" + id +
                "chatId=" + chatId +
                ", sessionId='" + sessionId + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
