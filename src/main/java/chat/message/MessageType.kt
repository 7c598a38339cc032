/*
 * Assigns each chat message or session action a fixed integer code from 1 to 21 and offers a
 * reverse lookup from code to constant. The codes also serve as bit positions: isInMask tests bit
 * code-1, so each code must stay unique and within 1 to 64.
 */
package chat.message

enum class MessageType(val code: Int) {
    FILE_MESSAGE(1),
    TEXT_MESSAGE(2),
    VOICE_MESSAGE(3),
    REPLY(4),
    CREATE_GROUP(5),
    ADD_PARTICIPANTS_TO_GROUP(6),
    LEAVE_GROUP(7),
    REMOVE_FROM_GROUP(8),
    TYPING(9),
    MUTE_GROUP(10),
    PIN_SESSION(11),
    REORDER_PINNED_SESSIONS(12),
    MARK_SESSION_UNREAD(13),
    PIN_MESSAGE(14),
    RENAME_GROUP(15),
    ASSIGN_ADMIN(16),
    DELETE_SESSIONS(17),
    DELETE_MESSAGES(18),
    MESSAGE_INFO(19),
    MENTION(20),
    SHARED_GROUPS(21);

    companion object {
        /**
         * Returns MessageType?, which is null for any unknown code such as 0 or 22. A new constant
         * needs its own branch here, or its code looks up as null.
         */
        fun fromCode(code: Int) =
            when (code) {
                FILE_MESSAGE.code -> FILE_MESSAGE
                TEXT_MESSAGE.code -> TEXT_MESSAGE
                VOICE_MESSAGE.code -> VOICE_MESSAGE
                REPLY.code -> REPLY
                CREATE_GROUP.code -> CREATE_GROUP
                ADD_PARTICIPANTS_TO_GROUP.code -> ADD_PARTICIPANTS_TO_GROUP
                LEAVE_GROUP.code -> LEAVE_GROUP
                REMOVE_FROM_GROUP.code -> REMOVE_FROM_GROUP
                TYPING.code -> TYPING
                MUTE_GROUP.code -> MUTE_GROUP
                PIN_SESSION.code -> PIN_SESSION
                REORDER_PINNED_SESSIONS.code -> REORDER_PINNED_SESSIONS
                MARK_SESSION_UNREAD.code -> MARK_SESSION_UNREAD
                PIN_MESSAGE.code -> PIN_MESSAGE
                RENAME_GROUP.code -> RENAME_GROUP
                ASSIGN_ADMIN.code -> ASSIGN_ADMIN
                DELETE_SESSIONS.code -> DELETE_SESSIONS
                DELETE_MESSAGES.code -> DELETE_MESSAGES
                MESSAGE_INFO.code -> MESSAGE_INFO
                MENTION.code -> MENTION
                SHARED_GROUPS.code -> SHARED_GROUPS
                else -> null
            }
    }
}
