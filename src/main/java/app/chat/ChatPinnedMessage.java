package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zenvavan.glocomgo.App;

import util.AccountMode;

import java.util.Objects;

@Entity(tableName = "chat_pinned_message")
public class ChatPinnedMessage {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "event_uid")
    public String eventUid;
    /**
     * The Java field sessionId is stored in the chat_uid column, so SQL against this table must
     * use chat_uid.
     */
    @ColumnInfo(name = "chat_uid")
    public String sessionId;
    @ColumnInfo(name = "msg_uid")
    public String msgUid;
    @ColumnInfo(name = "msg_type")
    public String msgType;
    @ColumnInfo(name = "pin_content")
    public String pinContent;
    @ColumnInfo(name = "deleted")
    public boolean deleted;
    @ColumnInfo(name = "event_timestamp")
    public long eventTimestamp;
    @ColumnInfo(name = "user_id")
    public String userId;

    public ChatPinnedMessage(String eventUid, String sessionId, String msgUid, String msgType, String pinContent, boolean deleted, long eventTimestamp, String userId) {
        this.eventUid = eventUid;
        this.sessionId = sessionId;
        this.msgUid = msgUid;
        this.msgType = msgType;
        this.pinContent = pinContent;
        this.deleted = deleted;
        this.eventTimestamp = eventTimestamp;
        this.userId = userId;
    }

    @NonNull
    public CharSequence getDisplayContent() {
        // A null pin yields an empty string so the @NonNull return holds.
        if(pinContent != null) {
            CharSequence spanned = AccountMode.format(pinContent);
            if("mention".equals(msgType)) {
                return App.getInstance().pjsipManager.getSipController().formatWithLinks(spanned);
            } else {
                return spanned;
            }
        }
        return "";
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || ChatPinnedMessage.class != obj.getClass()) {
            return false;
        }

        ChatPinnedMessage that = (ChatPinnedMessage) obj;

        // Only eventUid decides equality, so two rows for the same event with different ids or
        // deleted flags count as equal.
        return Objects.equals(this.eventUid, that.eventUid);

    }

    @NonNull
    @Override
    public String toString() {
        return "ChatPinnedMessage{" +
                "id=" + id +
                ", eventUid='" + eventUid + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", msgUid='" + msgUid + '\'' +
                ", msgType='" + msgType + '\'' +
                ", pinContent='" + pinContent + '\'' +
                ", deleted=" + deleted +
                ", eventTimestamp=" + eventTimestamp +
                ", userId='" + userId + '\'' +
                '}';
    }
}
