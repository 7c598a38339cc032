/*
 * Adds two extensions to MessageType: a readable label for each type, and a test of whether a
 * type's bit is set in a Long mask. JvmName gives Java callers a fixed class name for these
 * functions.
 */
@file:JvmName("MessageTypeKt")

package chat.message

/**
 * Matches on the numeric code rather than the constant. A constant without a branch gets an empty
 * string.
 */
fun MessageType.toDisplayName() =
    when (this.code) {
        MessageType.TEXT_MESSAGE.code -> "Text message"
        MessageType.FILE_MESSAGE.code -> "File message"
        MessageType.VOICE_MESSAGE.code -> "Voice message"
        MessageType.REPLY.code -> "Reply"
        MessageType.CREATE_GROUP.code -> "Create group"
        MessageType.ADD_PARTICIPANTS_TO_GROUP.code -> "Add participants to group"
        MessageType.LEAVE_GROUP.code -> "Leave group"
        MessageType.REMOVE_FROM_GROUP.code -> "Remove from group"
        MessageType.TYPING.code -> "Typing"
        MessageType.MUTE_GROUP.code -> "Mute group"
        MessageType.PIN_SESSION.code -> "Pin session"
        MessageType.REORDER_PINNED_SESSIONS.code -> "Reorder pinned sessions"
        MessageType.MARK_SESSION_UNREAD.code -> "Mark session unread"
        MessageType.PIN_MESSAGE.code -> "Pin message"
        MessageType.RENAME_GROUP.code -> "Rename group"
        MessageType.ASSIGN_ADMIN.code -> "Assign admin"
        MessageType.DELETE_SESSIONS.code -> "Delete sessions"
        MessageType.DELETE_MESSAGES.code -> "Delete messages"
        MessageType.MESSAGE_INFO.code -> "Message Info"
        MessageType.MENTION.code -> "Mention"
        MessageType.SHARED_GROUPS.code -> "Shared groups"
        else -> ""
    }

/**
 * The infix and binds tighter than !=, so the mask is masked before the comparison. For MENTION,
 * code 20 gives 1L shl 19, which is 524288, so any mask with that bit set returns true.
 */
fun MessageType.isInMask(mask: Long) = mask and (1L shl (this.code - 1)) != 0L
