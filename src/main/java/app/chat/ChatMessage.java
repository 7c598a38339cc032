/*
 * Holds one chat message and converts it to and from other forms: fromJsonObject fills fields from
 * a server JSON object, toSendMessage builds an outgoing event, and toEntity copies fields into a
 * ChatLastMessage. For "file" messages, loadFileInfo parses messageInfo into localFileInfo and
 * body into uploadResponse. isImage, isVideo, hasUploadedFile and the file-name helpers read those
 * two fields, so they return false or null until loadFileInfo (or getPreviewText, for
 * uploadResponse) has run. The static getEventText turns event JSON into display text. equals
 * compares uid and the deleted flag, while hashCode uses uid alone.
 */
package app.chat;

import android.content.Context;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.FileUploadResponse;
import com.zenvavan.glocomgo.pw.events.GroupCreatedEvent;
import com.zenvavan.glocomgo.pw.events.GroupRenamedEvent;
import com.zenvavan.glocomgo.pw.events.MessagePinnedEvent;
import com.zenvavan.glocomgo.pw.events.MessageUnpinnedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantAddedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantJoinedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantKickedEvent;
import com.zenvavan.glocomgo.pw.events.ParticipantLeftEvent;
import com.zenvavan.glocomgo.pw.events.UnhandledChatEvent;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.chat.LocalFileInfo;
import com.snetconnect.mobile6.R;

import util.AccountMode;
import app.util.FileInfoResolver;
import app.util.Logger;

import java.util.Objects;

public class ChatMessage {

    public long rowId;

    public String uid;

    public long chatId;

    public String sessionId;

    public String body;

    public boolean isOutgoing;

    public String status;

    public boolean deleted;

    public long sentTimestamp;

    public String from;

    public String type;

    public String messageInfo;

    public String localFilePath;

    public int fileTransferStatus;

    /**
     * The full constructor sets this to true only when ChatSyncManager reports no fetch in
     * progress; the no-argument constructor leaves it false.
     */
    public boolean isDirty;

    public String replyMessageId;

    public String subtype;

    public boolean mentioned;

    public String parsedDate;
    public String parsedTime;

    /**
     * Parsed from messageInfo by loadFileInfo, and only when type is "file".
     */
    public LocalFileInfo localFileInfo;

    /**
     * Parsed from body by loadFileInfo or lazily by getPreviewText; a parse exception leaves an
     * empty-string FileUploadResponse here instead of null.
     */
    public FileUploadResponse uploadResponse;

    public ChatMessage() {
    }

    public ChatMessage(String uid, long chatId, String sessionId, String body, boolean isOutgoing,
                       String status, long sentTimestamp, String from, String type, String messageInfo, String replyMessageId) {
        this.uid = uid;
        this.chatId = chatId;
        this.sessionId = sessionId;
        this.body = body;
        this.isOutgoing = isOutgoing;
        this.status = status;
        this.sentTimestamp = sentTimestamp;
        this.from = from;
        this.type = type;
        this.messageInfo = messageInfo;
        // A message built while a fetch is running is marked clean, and any other message is
        // marked dirty.
        isDirty = !ChatSyncManager.getInstance().getFetching();
        this.replyMessageId = replyMessageId;
    }

    /**
     * Returns "" for null JSON or a missing "event" key. A known event name goes to its formatter,
     * so "chat_event_group_renamed" goes to GroupRenamedEvent.describeRename. JSON that is not an
     * object makes getAsJsonObject throw.
     */
    public static String getEventText(String eventJson, String myUserName) {
        if (eventJson == null) {
            return "";
        }

        com.google.gson.JsonObject eventObject = App.getInstance().gson.fromJson(eventJson, com.google.gson.JsonElement.class).getAsJsonObject();

        String event = "";
        if (eventObject.has("event")) {
            event = eventObject.get("event").getAsString();
        } else
            return "";

        switch (event) {
            case "chat_event_group_created":
                return GroupCreatedEvent.formatCreatedText(eventObject, myUserName);
            case "chat_event_group_renamed":
                return GroupRenamedEvent.describeRename(eventObject, myUserName);
            case "chat_event_participants_joined":
                return ParticipantJoinedEvent.formatText(eventObject, myUserName);
            case "chat_event_added":
                return ParticipantAddedEvent.describeAdded(eventObject, myUserName);
            case "chat_event_participant_left":
                return ParticipantLeftEvent.formatLeftText(eventObject, myUserName);
            case "chat_event_participant_kicked":
                return ParticipantKickedEvent.formatKickedText(eventObject, myUserName);
            case "chat_event_message_pinned":
                return MessagePinnedEvent.describePin(eventObject, myUserName);
            case "chat_event_message_unpinned":
                return MessageUnpinnedEvent.describeUnpin(eventObject, myUserName);
            // The event is dispatched, then the code falls through and returns "-", as it does for
            // any name not listed.
            case "unhandled_chat_event":
                UnhandledChatEvent.dispatchEvent(eventObject);
                break;
        }
        return "-";
    }

    /**
     * Returns null when sessionId is null or empty, so callers must check for null before sending.
     */
    public PwEvents.SendMessage toSendMessage() {
        if (sessionId == null || sessionId.equals("")) {
            return null;
        }

        return new PwEvents.SendMessage(this);
    }

    /**
     * The keys msg_id, session_id, body, timestamp and msg_type must be present; a missing key
     * makes get return null, and the chained getter then throws. chatId, isOutgoing, status, from
     * and rowId are not touched here.
     */
    public void fromJsonObject(com.google.gson.JsonObject messageObject) {
        Logger.log("ChatMessage", "fromJsonObject: " + messageObject);

        uid = messageObject.get("msg_id").getAsString();
        sessionId = messageObject.get("session_id").getAsString();
        body = messageObject.get("body").getAsString();
        sentTimestamp = messageObject.get("timestamp").getAsLong();
        type = messageObject.get("msg_type").getAsString();

        // An absent reply_msg_id leaves replyMessageId as it was.
        if(messageObject.get("reply_msg_id") != null)
            replyMessageId = messageObject.get("reply_msg_id").getAsString();

        // The subtype overrides msg_type only for "voice" and "mention". For example, msg_type
        // "text" with subtype "voice" gives type "voice"; any other subtype is stored but leaves
        // type unchanged.
        if (messageObject.has("subtype")) {
            subtype = messageObject.get("subtype").getAsString();
            if ("voice".equals(subtype)) {
                type = "voice";
            } else if ("mention".equals(subtype)) {
                type = "mention";
            }
        }

        if (messageObject.has("mentioned")) {
            mentioned = messageObject.get("mentioned").getAsBoolean();
        }
    }

    /**
     * Only "sent", "delivered" and "seen" count; null or any other status, such as "sending",
     * gives false.
     */
    public boolean isSent() {
        return status != null && (status.equals("sent") || status.equals("delivered") || status.equals("seen"));
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + rowId +
                ", uid='" + uid + '\'' +
                ", chatId=" + chatId +
                ", sessionId='" + sessionId + '\'' +
                ", body='" + body + '\'' +
                ", isOutgoing=" + isOutgoing +
                ", status='" + status + '\'' +
                ", deleted=" + deleted +
                ", sentTimestamp=" + sentTimestamp +
                ", from='" + from + '\'' +
                ", type='" + type + '\'' +
                ", messageInfo='" + messageInfo + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", fileTransferStatus=" + fileTransferStatus +
                ", isDirty=" + isDirty +
                ", replyMessageId='" + replyMessageId + '\'' +
                ", subtype='" + subtype + '\'' +
                ", parsedDate='" + parsedDate + '\'' +
                ", parsedTime='" + parsedTime + '\'' +
                ", localFileInfo=" + localFileInfo +
                ", uploadResponse=" + uploadResponse +
                '}';
    }

    /**
     * Two copies with the same uid but different deleted flags compare unequal. They still hash
     * alike, because hashCode uses uid only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatMessage that = (ChatMessage) o;
        return Objects.equals(uid, that.uid) && Objects.equals(deleted, that.deleted);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    /**
     * Only parses when type is "file". A failure while parsing messageInfo is not caught and
     * propagates. A failure while parsing body falls back to an empty-string FileUploadResponse.
     */
    public void loadFileInfo() {
        if ("file".equals(type)) {
            if (messageInfo != null) {
                localFileInfo = App.getInstance().gson.fromJson(messageInfo, LocalFileInfo.class);
            }
            if (body != null) {
                try {
                    uploadResponse = App.getInstance().gson.fromJson(body, FileUploadResponse.class);
                } catch (Exception e) {
                    uploadResponse = new FileUploadResponse("");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when an upload response exists and its thumbnail is non-empty.
     */
    public boolean hasUploadedFile() {
        return uploadResponse != null && !TextUtils.isEmpty(uploadResponse.getThumbnail());
    }

    /**
     * localFileInfo takes precedence: when it is present, uploadResponse is never consulted, even
     * if the local kind is something else. Both "image" and "gif" count as images.
     */
    public boolean isImage() {
        if (localFileInfo != null) {
            String kind = localFileInfo.getKind();
            return "image".equals(kind) || "gif".equals(kind);
        } else if (uploadResponse != null) {
            String type = uploadResponse.getType();
            return "image".equals(type) || "gif".equals(uploadResponse.getType());
        }
        return false;
    }

    public boolean isVideo() {
        if (localFileInfo != null) {
            return "video".equals(localFileInfo.getKind());
        } else if (uploadResponse != null) {
            String type = uploadResponse.getType();
            return "video".equals(type);
        }
        return false;
    }

    /**
     * Filename convention for the local cache; bmp images are stored as jpg.
     */
    public String getImageFileName() {
        // For example, if getExtension yields "bmp" and getBaseName yields "photo", a uid of "m1"
        // gives "m1_photo.jpg". A null extension gives null.
        if (localFileInfo != null && (localFileInfo.getFileName() != null)) {
            String ext = FileInfoResolver.getExtension(localFileInfo.getFileName());
            if (ext == null) {
                return null;
            }
            if (ext.equals("bmp")) {
                ext = "jpg";
            }
            return uid + "_" + FileInfoResolver.getBaseName(localFileInfo.getFileName()) + "." + ext;
        }
        return null;
    }

    public String getVideoFileName() {
        if (localFileInfo != null && (localFileInfo.getFileName() != null)) {
            // The name always ends in ".mp4", whatever the original extension was.
            return uid + "_" + FileInfoResolver.getBaseName(localFileInfo.getFileName()) + ".mp4";
        }
        return null;
    }

    /**
     * Formats the body through AccountMode and adds links only for "mention" messages; a null body
     * gives "".
     */
    public CharSequence getDisplayBody() {
        if (body != null) {
            CharSequence spanned = AccountMode.format(body);
            if ("mention".equals(type)) {
                spanned = App.getInstance()
                        .pjsipManager
                        .getSipController()
                        .formatWithLinks(spanned);
            }
            return spanned;
        }
        return "";
    }

    /**
     * Resolves the name in three steps: the user's own profile name when from matches their user
     * id, then the name of the Extension with that id, then "".
     */
    public String getSenderName() {
        App app = App.getInstance();
        String myUserName = app.profile.getUserId();

        if (myUserName != null && myUserName.equals(from)) {
            return app.profile.getName();
        }

        Extension extension = app.getExtensionById(from);
        if (extension != null) {
            return extension.getName();
        }

        return "";
    }

    /**
     * Checks in a fixed order: deleted, then voice, then file, then plain text. A deleted message
     * always shows the deleted-message text, whatever its type.
     */
    public String getPreviewText(Context context) {
        if (deleted) {
            return context.getString(R.string.message_deleted);
        }

        if ("voice".equals(type)) {
            return context.getString(R.string.voice_message);
        } else if ("file".equals(type)) {
            if (uploadResponse == null) {
                try {
                    // Gson returns null for a null body, so the check below then returns "".
                    uploadResponse = App.getInstance().gson.fromJson(body, FileUploadResponse.class);
                } catch (Exception e) {
                    uploadResponse = new FileUploadResponse("");
                    e.printStackTrace();
                }
            }
            if (uploadResponse != null) {
                return uploadResponse.getMessage(context);
            }
            return "";
        }

        // Other types reuse the formatted display body as plain text.
        return getDisplayBody().toString();
    }

    /**
     * Copies only the summary fields; rowId, localFilePath, replyMessageId, fileTransferStatus and
     * the parsed file objects are not carried over.
     */
    public ChatLastMessage toEntity() {
        ChatLastMessage saveMessage = new ChatLastMessage();
        saveMessage.uid = uid;
        saveMessage.chatId = chatId;
        saveMessage.body = body;
        saveMessage.senderId = from;
        saveMessage.isOutgoing = isOutgoing;
        saveMessage.sentTimestamp = sentTimestamp;
        saveMessage.sessionId = sessionId;
        saveMessage.status = status;

        // A "voice" subtype forces type "voice" even on a message built through the constructor,
        // where type was not remapped.
        if (!TextUtils.isEmpty(subtype) && "voice".equals(subtype)) {
            saveMessage.type = "voice";
        } else {
            saveMessage.type = type;
        }

        saveMessage.messageInfo = messageInfo;
        saveMessage.deleted = deleted;

        return saveMessage;
    }
}
