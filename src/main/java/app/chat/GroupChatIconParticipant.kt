/*
 * Room row linking a participant to a session; the composite key allows each pair only once.
 */
package app.chat

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "group_chat_icon_participants", primaryKeys = ["sessionId", "participantId"])
data class GroupChatIconParticipant(
        /**
         * The session id assigned to the chat.
         */
        val sessionId: String,
        val participantId: String
) {

    /**
     * Declared in the body, so it is left out of equals and copy.
     */
    @ColumnInfo
    var lastSeen: Long = 0

    companion object
}
