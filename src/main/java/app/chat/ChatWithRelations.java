/*
 * Holds one chat conversation joined with details of its last message and its remote party, and
 * turns that last message into a one-line preview for a chat list. getPreviewText chooses one of
 * three outputs: a deleted-message notice, a one-to-one preview when type is "chat", or a general
 * preview for every other type. The two preview builders branch on lastMsgType and read localized
 * strings through the App singleton. A "file" message only gets a media label after
 * loadAttachments has filled lastMsgFile and lastMsgFileInfo from the JSON held in lastMsgInfo and
 * lastMsgBody. Two instances are equal when any one of id, sessionId or remote matches.
 */
package app.chat;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.FileUploadResponse;
import com.zenvavan.glocomgo.ui.chat.LocalFileInfo;
import com.snetconnect.mobile6.R;

import util.AccountMode;

import java.util.Objects;

public class ChatWithRelations {
    public long id;

    public String sessionId;

    public String remote;

    public String remoteExtensionNumber;

    public String remoteExtensionNumberDisplay;

    /**
     * Compared with "chat" in getPreviewText to pick buildChatPreview; any other value, null
     * included, uses buildPreview.
     */
    public String type;

    public long createdAt;

    public boolean active;

    public String admin;

    public String groupName;

    public long lastActivityAt;

    public int isMuted;

    public int unread;

    public boolean markedAsUnread;

    /**
     * A null value means the chat has no last message, and getPreviewText then returns "".
     */
    public String lastMsgId;

    public String lastMsgUid;

    public String lastMsgBody;

    public boolean lastMsgIsOutgoing;

    public String lastMsgStatus;

    public long lastMsgSentTimestamp;

    public String lastMsgExtensionName;

    /**
     * The builders recognise "text", "mention", "event", "file" and "voice"; any other value gives
     * an empty preview.
     */
    public String lastMsgType;

    /**
     * Used in two ways: for events it is passed to ChatMessage.getEventText, and for files
     * loadAttachments parses it as LocalFileInfo JSON.
     */
    public String lastMsgInfo;

    public boolean isDeletedMessage;

    public String lastMsgFrom;

    /**
     * Filled only by loadAttachments; stays null until that method runs on a "file" message.
     */
    public LocalFileInfo lastMsgFile;

    /**
     * Parsed from lastMsgBody by loadAttachments, and takes priority over lastMsgFile when the
     * builders choose a media label.
     */
    public FileUploadResponse lastMsgFileInfo;

    public String remoteExtensionName;

    public String remoteExtensionAvatar;

    public long pinnedTimestamp;

    public boolean extensionDeleted; // the remote extension is archived (e_archived)

    public ChatWithRelations() {
    }

    /**
     * Maps a media kind to a localized label: "image" and "gif" share the photo label, while
     * "video" and "audio" each have their own. Any other kind, null included, falls through to the
     * generic file label. A null kind cannot throw here because each test calls equals on the
     * literal.
     */
    public static String messageLabelForType(String kind)
    {
        if ("image".equals(kind) || "gif".equals(kind))
        {
            return App.getInstance().getApplicationContext().getString(R.string.photo_message);
        }
        else if ("video".equals(kind))
        {
            return App.getInstance().getApplicationContext().getString(R.string.video_message);
        }
        else if ("audio".equals(kind))
        {
            return App.getInstance().getApplicationContext().getString(R.string.audio_message);
        }
        else
        {
            return App.getInstance().getApplicationContext().getString(R.string.file_message);
        }
    }

    /**
     * Reached only from getPreviewText, and only when lastMsgId is set and isDeletedMessage is
     * true. A file gets its own deleted notice; every other type shares the message-deleted text.
     */
    private String deletedMessageText()
    {
        String text;

        if (lastMsgType.equals("file"))
        {
            text = App.getInstance().getString(R.string.chat_file_deleted);
        }
        else
        {
            text = App.getInstance().getString(R.string.chat_message_deleted);
        }

        return text;
    }

    /**
     * Builds the general preview and prefixes the sender: the localized "you" string for outgoing
     * messages, otherwise the extension name when it is known. Example: an incoming "text" message
     * with body "hi" from extension name "Ann" gives "Ann: hi". Mentions go through getBodyText so
     * their links are formatted. Events return ChatMessage.getEventText at once, with no prefix.
     */
    private String buildPreview()
    {
        String preview = "";

        if ("text".equals(lastMsgType) || "mention".equals(lastMsgType))
        {
            if (lastMsgBody != null)
            {
                preview = getBodyText();

                if (lastMsgIsOutgoing)
                {
                    preview = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + preview;
                }
                else if (lastMsgExtensionName != null)
                {
                    preview = lastMsgExtensionName + ": " + preview;
                }
            }
        }
        else if ("event".equals(lastMsgType))
        {
            if (lastMsgInfo != null)
            {
                return ChatMessage.getEventText(lastMsgInfo, lastMsgExtensionName);
            }
        }
        else if ("file".equals(lastMsgType))
        {
            // When neither file record carries a name, preview stays "" but the prefix is still
            // added, so an incoming file from "Ann" gives "Ann: ".
            if (lastMsgFileInfo != null && lastMsgFileInfo.getName() != null)
            {
                preview = messageLabelForType(lastMsgFileInfo.getType());
            }
            else if (lastMsgFile != null && lastMsgFile.getFileName() != null)
            {
                preview = messageLabelForType(lastMsgFile.getKind());
            }

            if (preview != null)
            {
                if (lastMsgIsOutgoing)
                {
                    preview = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + preview;
                }
                else if (lastMsgExtensionName != null)
                {
                    preview = lastMsgExtensionName + ": " + preview;
                }
            }
        }
        else if ("voice".equals(lastMsgType))
        {
            preview = App.getInstance().getApplicationContext().getString(R.string.voice_message);

            if (preview != null)
            {
                if (lastMsgIsOutgoing)
                {
                    preview = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + preview;
                }
                else if (lastMsgExtensionName != null)
                {
                    preview = lastMsgExtensionName + ": " + preview;
                }
            }
        }

        return preview;
    }

    /**
     * One-to-one variant: only outgoing messages get the "you" prefix, and incoming ones show bare
     * text. Unlike buildPreview, this method has no "mention" branch, so a mention yields "".
     */
    private String buildChatPreview()
    {
        String preview = "";

        if ("text".equals(lastMsgType))
        {
            if (lastMsgBody != null)
            {
                if (lastMsgIsOutgoing)
                {
                    preview = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + getBodyText();
                }
                else
                {
                    preview = getBodyText();
                }
            }
        }
        else if ("event".equals(lastMsgType))
        {
            if (lastMsgInfo != null)
            {
                return ChatMessage.getEventText(lastMsgInfo, lastMsgExtensionName);
            }
        }
        else if ("file".equals(lastMsgType))
        {
            if (lastMsgFileInfo != null && lastMsgFileInfo.getName() != null)
            {
                preview = messageLabelForType(lastMsgFileInfo.getType());
            }
            else if (lastMsgFile != null && lastMsgFile.getFileName() != null)
            {
                preview = messageLabelForType(lastMsgFile.getKind());
            }

            // An outgoing file with no name information becomes the "you" string followed by ": "
            // and nothing else.
            if (lastMsgIsOutgoing)
            {
                preview = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + preview;
            }
        }
        else if ("voice".equals(lastMsgType))
        {
            preview = App.getInstance().getApplicationContext().getString(R.string.voice_message);

            if (lastMsgIsOutgoing)
            {
                preview = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + preview;
            }
        }

        return preview;
    }
    /**
     * Returns lastMsgBody as display text. A mention is first run through the SIP controller's
     * link formatter, then every non-null body goes through AccountMode.format. A null body gives
     * "".
     */
    public String getBodyText()
    {
        CharSequence cs = lastMsgBody;

        if (cs != null)
        {
            if ("mention".equals(lastMsgType))
            {
                cs = App.getInstance().pjsipManager.getSipController().formatWithLinks(cs);
            }

            cs = AccountMode.format(cs);
        }
        else
        {
            cs = "";
        }

        return cs.toString();
    }

    /**
     * Entry point for list previews. It returns "" when there is no last message id, and a deleted
     * message takes priority over both type-based builders.
     */
    public String getPreviewText()
    {
        String preview = "";

        if (lastMsgId != null)
        {
            if (isDeletedMessage)
            {
                preview = deletedMessageText();
            }
            else if ("chat".equals(type))
            {
                preview =  buildChatPreview();
            }
            else
            {
                preview =  buildPreview();
            }
        }

        return preview;
    }

    /**
     * Requires the exact class, so subclasses never compare equal. After that, one matching
     * identifier is enough: a positive id, a non-null sessionId or a non-null remote. Example: two
     * rows that both have id 0 and sessionId "s1" are equal through the session, although an id of
     * 0 never matches by itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || ChatWithRelations.class != obj.getClass()) return false;
        ChatWithRelations that = (ChatWithRelations) obj;

        if (that.id > 0 && that.id == id)
            return true;

        if (that.sessionId != null && Objects.equals(that.sessionId, sessionId))
            return true;
        if (that.remote != null && Objects.equals(that.remote, remote))
            return true;
        return false;
    }

    /**
     * Only "file" messages are parsed. lastMsgInfo becomes a LocalFileInfo, and lastMsgBody
     * becomes a FileUploadResponse. If the body fails to parse, the raw body string goes to the
     * FileUploadResponse constructor instead, so lastMsgFileInfo is still set.
     */
    public void loadAttachments()
    {
        if ("file".equals(lastMsgType))
        {
            if (lastMsgInfo != null)
            {
                lastMsgFile = App.getInstance().gson.fromJson(lastMsgInfo, LocalFileInfo.class);
            }
            if (lastMsgBody != null)
            {
                try
                {
                    lastMsgFileInfo = App.getInstance().gson.fromJson(lastMsgBody, FileUploadResponse.class);
                }
                catch (Exception e)
                {
                    lastMsgFileInfo = new FileUploadResponse(lastMsgBody);

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mixes id, sessionId and remote into a single hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, sessionId, remote);
    }

    @Override
    public String toString() {
        return "ChatWithRelations{" +
                "id=" + id +
                ", sessionId='" + sessionId + '\'' +
                ", remote='" + remote + '\'' +
                ", remoteExtensionNumber='" + remoteExtensionNumberDisplay + '\'' +
                ", type='" + type + '\'' +
                ", admin='" + admin + '\'' +
                ", groupName='" + groupName + '\'' +
                ", isMuted=" + isMuted +
                ", unread=" + unread +
                ", markedAsUnread=" + markedAsUnread +
                ", lastMsgId='" + lastMsgId + '\'' +
                ", lastMsgUid='" + lastMsgUid + '\'' +
                ", lastMsgBody='" + lastMsgBody + '\'' +
                ", lastMsgIsOutgoing=" + lastMsgIsOutgoing +
                ", lastMsgStatus='" + lastMsgStatus + '\'' +
                ", lastMsgSentTimestamp=" + lastMsgSentTimestamp +
                ", lastMsgExtensionName='" + lastMsgExtensionName + '\'' +
                ", lastMsgType='" + lastMsgType + '\'' +
                ", lastMsgInfo='" + lastMsgInfo + '\'' +
                ", remoteExtensionName='" + remoteExtensionName + '\'' +
                ", remoteExtensionAvatar='" + remoteExtensionAvatar + '\'' +
                '}';
    }
}
