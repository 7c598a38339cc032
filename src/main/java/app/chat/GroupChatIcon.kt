/*
 * Room row for group_chat_icons, one per sessionId; new rows start dirty and without a participant
 * reload.
 */
package app.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "group_chat_icons")
data class GroupChatIcon(
        /**
         * The session id which uniquely identifies the chat.
         */
        @PrimaryKey
        val sessionId: String,
        var isDirty: Boolean = true,
        var reloadParticipants: Boolean = false,
) {

    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    @ColumnInfo
    var lastUpdated: Long = 0L

    companion object
}
