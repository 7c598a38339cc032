/*
 * Maps an Extension to a participant with the given role, copying its extension, avatar and name;
 * email stays null.
 */
package app.meeting

import app.chat.Extension

fun Extension.toRequestParticipant(role: Int): RequestParticipant
{
    return RequestParticipant(
            email = null,
            extension = this.extension,
            role = role,
            avatarFileName = this.avatar,
            name = this.name)
}
