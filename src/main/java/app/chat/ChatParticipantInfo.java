package app.chat;

import androidx.room.Embedded;
import androidx.room.Relation;

/**
 * Combines a chat participant with its extension.
 */

public class ChatParticipantInfo {
    @Embedded
    public ChatParticipant participant;

    /**
     * Matches the participant's user_id against the owner column of Extension.
     */
    @Relation(parentColumn = "user_id", entityColumn = "owner", entity = Extension.class)
    public Extension contact;
}
