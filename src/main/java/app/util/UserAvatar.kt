package app.util

/**
 * A user and the file name of the user's avatar (null or empty when the user has none), as read for group chat
 * icons.
 */
data class UserAvatar(
    val userId: String,
    var avatar: String?
)
