/*
 * Pairs chat participant identifiers with an extension's name, number, avatar and archived flag;
 * only those four fields are mutable.
 */
package app.participant

data class ParticipantWithExtension(

    val id: Long? = null,
    val chatId: Long? = null,
    val sessionId: String? = null,
    val userId: String? = null,
    var participantExtensionName: String? = null,
    var participantExtensionNumber: String? = null,
    var participantExtensionAvatar: String? = null,
    var participantExtensionArchived: Boolean = false
) {
    companion object
}
