/*
 * Room access to group chat icon rows and their participant rows, plus lookups in start_chat and
 * user_avatar. The default methods chain the generated calls: saveIconAndParticipants inserts both
 * kinds of row, while saveSessionParticipants replaces only the participant rows of one session.
 */
package app.chat

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import app.util.UserAvatar

@Dao
interface GroupChatIconStore {

    /**
     * The icon goes in first; under Room's default abort strategy an existing sessionId makes
     * saveIcon throw, and the participants are then not inserted.
     */
    fun saveIconAndParticipants(groupChatIcon: GroupChatIcon, participants: List<GroupChatIconParticipant>) {
        saveIcon(groupChatIcon)
        saveParticipants(participants)
    }

    /**
     * Deletes the participant rows stored for the session, then inserts participants. The icon
     * row stays.
     */
    fun saveSessionParticipants(sessionId: String, participants: List<GroupChatIconParticipant>) {
        clearSession(sessionId)
        saveParticipants(participants)
    }

    @Insert
    fun saveIcon(groupChatIcon: GroupChatIcon)

    /**
     * A repeated sessionId and participantId pair aborts the insert.
     */
    @Insert
    fun saveParticipants(participants: List<GroupChatIconParticipant>)

    @Delete
    fun deleteIcon(groupChatIcon: GroupChatIcon)

    /**
     * Returns null when no start_chat row has the id.
     */
    @Query("SELECT chat.* FROM start_chat AS chat WHERE chat.id = :id LIMIT 1")
    fun getSessionDetails(id: Long): Chat?

    @Query("SELECT group_chat_icons.* FROM group_chat_icons WHERE group_chat_icons.sessionId = :sessionId LIMIT 1")
    fun getIconBySession(sessionId: String): GroupChatIcon?

    @Query(
            "SELECT DISTINCT user_avatar.* FROM group_chat_icons " +
                    "LEFT JOIN group_chat_icon_participants ON group_chat_icons.sessionId = group_chat_icon_participants.sessionId " +
                    "LEFT JOIN user_avatar ON group_chat_icon_participants.participantId = user_avatar.user_id " +
                    "WHERE group_chat_icons.sessionId = :sessionId"
    )
    /**
     * Through the LEFT JOINs, participants without a user_avatar row give null avatar columns, and
     * a session with no icon row gives an empty list.
     */
    fun getParticipantsBySessionId(sessionId: String): List<UserAvatar>

    @Query(
            "SELECT DISTINCT user_avatar.* FROM user_avatar WHERE user_avatar.user_id IN (:lastParticipantIds)"
    )
    fun findContacts(lastParticipantIds: List<String>) : List<UserAvatar>

    @Query("DELETE FROM group_chat_icons WHERE group_chat_icons.sessionId = :sessionId")
    fun removeIcon(sessionId: String)

    @Query("SELECT group_chat_icons.* FROM group_chat_icons")
    fun getAllIcons(): MutableList<GroupChatIcon>

    @Query("UPDATE group_chat_icons SET isDirty = :isDirty, reloadParticipants = :reloadParticipants WHERE sessionId = :sessionId")
    fun updateIcon(isDirty: Boolean, sessionId: String, reloadParticipants: Boolean): Int

    @Query("DELETE FROM group_chat_icons WHERE sessionId = :sessionId")
    fun removeSessionEntries(sessionId: String)

    @Query("DELETE FROM group_chat_icons")
    fun clearAll()

    @Query("DELETE FROM group_chat_icon_participants WHERE sessionId = :sessionId")
    fun clearSession(sessionId: String)
}
