/*
 * Room data-access methods for chat_participant: an insert that skips duplicate session and user
 * pairs, counts and lookups by session or chat, and deletes. The three long queries join each
 * participant of a chat to the current profile's contact_store row. The same joined list can come
 * back as a paging source, as a filtered paging source, or as observed LiveData. Room maps the
 * c-prefixed column aliases onto ParticipantWithExtension by name, so all three queries keep the
 * same aliases.
 */
package app.chat;

import androidx.paging.DataSource;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.participant.ParticipantWithExtension;

import java.util.List;

@Dao
public abstract class ChatParticipantDao {

    /**
     * With IGNORE, a row that would break the unique session_id plus user_id index is dropped
     * instead of throwing. Room then returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract long insertParticipant(ChatParticipant participant);

    @Query("SELECT chat.* FROM chat INNER JOIN chat_participant ON chat.id = chat_participant.chat_id WHERE chat_participant.session_id = :sessionId")
    public abstract List<ChatParticipantInfo> getParticipants(long sessionId);

    @Query("SELECT chat.* FROM chat INNER JOIN chat_participant ON chat.id = chat_participant.chat_id WHERE chat_participant.session_id = :sessionId")
    public abstract List<ChatParticipantInfo> getParticipantInfos(long sessionId);

    @Query("SELECT chat.* FROM chat INNER JOIN chat_participant ON chat.id = chat_participant.chat_id WHERE chat_participant.session_id = :sessionId")
    public abstract LiveData<List<ChatParticipantInfo>> observeParticipantInfos(long sessionId);

    @Query("SELECT user_id FROM chat_participant WHERE chat_id = :chatId")
    public abstract List<String> getUserIds(long chatId);

    /**
     * True when at least one participant row carries this session id; a count of 0 gives false.
     */
    public boolean existsBySessionId(String sessionId) {
        return countBySessionId(sessionId) > 0;
    }

    @Query("SELECT COUNT(x.session_id) FROM chat_participant AS x WHERE x.session_id = :sessionId")
    public abstract long countBySessionId(String sessionId);

    /**
     * For non-null arguments the unique pair index keeps this count at 0 or 1.
     */
    @Query("SELECT COUNT(x.session_id) FROM chat_participant AS x WHERE x.user_id = :account AND x.session_id = :sessionId")
    public abstract long countByUserAndSession(String account, String sessionId);

    /**
     * LEFT JOIN keeps participants that have no contact_store row for the logged-in profile; their
     * c-prefixed columns come back NULL. A NULL like argument turns the filter off. Otherwise a
     * row passes if either the contact name or the raw user id matches the LIKE pattern, e.g.
     * '%10%'. SQLite sorts NULL lowest, so unmatched participants land after those with a
     * live_status.
     */
    @Query("SELECT " +
            "x.session_id, " +
            "x.user_id, " +
            "e.session_id AS cSessionId, " +
            "e.is_registered AS cIsRegistered, " +
            "e.number AS cNumber, " +
            "e.email AS cEmail, " +
            "e.name AS cName," +
            "e.custom_tag AS cCustomTag, " +
            "e.phone_book AS cPhoneBook, " +
            "e.type AS cType, " +
            "e.avatar_uri AS cAvatarUri, " +
            "e.picture AS cPicture, " +
            "e.live_status AS cLiveStatus, " +
            "e.owner AS cOwner, " +
            "e.org_name AS cOrgName, " +
            "e.ext_flags AS cExtFlags " +
            "FROM chat_participant AS x " +
            "LEFT JOIN contact_store AS e ON e.session_id = x.user_id AND e.owner = (SELECT login FROM profile) " +
            "WHERE x.chat_id = :chatId " +
            "AND ((e.name LIKE (:like)) OR (x.user_id LIKE (:like)) OR (:like IS NULL)) " +
            "ORDER BY e.live_status DESC, e.name ASC")
    public abstract DataSource.Factory<Integer, ParticipantWithExtension> getPagedParticipants(long chatId, String like);

    /**
     * Same shape as getPagedParticipants, plus a scalar subquery that keeps only the user id of
     * the participant row whose session_id is room. If no row has that session, the subquery
     * yields NULL and nothing is returned; if several do, SQLite uses just the first.
     */
    @Query("SELECT " +
            "x.session_id, " +
            "x.user_id, " +
            "e.session_id AS cSessionId, " +
            "e.is_registered AS cIsRegistered, " +
            "e.number AS cNumber, " +
            "e.email AS cEmail, " +
            "e.name AS cName," +
            "e.custom_tag AS cCustomTag, " +
            "e.phone_book AS cPhoneBook, " +
            "e.type AS cType, " +
            "e.avatar_uri AS cAvatarUri, " +
            "e.picture AS cPicture, " +
            "e.live_status AS cLiveStatus, " +
            "e.owner AS cOwner, " +
            "e.org_name AS cOrgName, " +
            "e.ext_flags AS cExtFlags " +
            "FROM chat_participant AS x " +
            "LEFT JOIN contact_store AS e ON e.session_id = x.user_id AND e.owner = (SELECT login FROM profile) " +
            "WHERE x.chat_id = :chatId " +
            "AND x.user_id = (SELECT user_id FROM chat_participant WHERE chat_participant.session_id = :room) " +
            "AND ((e.name LIKE (:filter)) OR (x.user_id LIKE (:filter)) OR (:filter IS NULL)) " +
            "ORDER BY e.live_status DESC, e.name ASC")
    public abstract DataSource.Factory<Integer, ParticipantWithExtension> getPagedParticipantsFiltered(long chatId, String room, String filter);

    /**
     * Runs the same query as getPagedParticipantsFiltered but delivers the whole list as LiveData,
     * which Room re-queries when the tables it reads change.
     */
    @Query("SELECT " +
            "x.session_id, " +
            "x.user_id, " +
            "e.session_id AS cSessionId, " +
            "e.is_registered AS cIsRegistered, " +
            "e.number AS cNumber, " +
            "e.email AS cEmail, " +
            "e.name AS cName," +
            "e.custom_tag AS cCustomTag, " +
            "e.phone_book AS cPhoneBook, " +
            "e.type AS cType, " +
            "e.avatar_uri AS cAvatarUri, " +
            "e.picture AS cPicture, " +
            "e.live_status AS cLiveStatus, " +
            "e.owner AS cOwner, " +
            "e.org_name AS cOrgName, " +
            "e.ext_flags AS cExtFlags " +
            "FROM chat_participant AS x " +
            "LEFT JOIN contact_store AS e ON e.session_id = x.user_id AND e.owner = (SELECT login FROM profile) " +
            "WHERE x.chat_id = :chatId " +
            "AND x.user_id = (SELECT user_id FROM chat_participant WHERE chat_participant.session_id = :room) " +
            "AND ((e.name LIKE (:filter)) OR (x.user_id LIKE (:filter)) OR (:filter IS NULL)) " +
            "ORDER BY e.live_status DESC, e.name ASC")
    public abstract LiveData<List<ParticipantWithExtension>> observeParticipants(long chatId, String room, String filter);

    /**
     * Because of the unique pair index, this removes at most one row when room and userId are
     * non-null.
     */
    @Query("DELETE FROM chat_participant WHERE session_id = :room AND user_id = :userId")
    public abstract void deleteParticipant(String room, String userId);

    @Query("DELETE FROM chat_participant WHERE session_id = :room")
    public abstract void deleteBySessionId(String room);

    @Query("DELETE FROM chat_participant")
    public abstract void deleteAllParticipants();
}
