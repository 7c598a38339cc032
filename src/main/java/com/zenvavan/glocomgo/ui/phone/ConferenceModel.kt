/*
 * Turns a Conference into an immutable display model with a participant list ready for the UI.
 * Each participant gets a name and an avatar from CallDisplayInfo. A participant whose extension
 * starts with "meeting-" is first linked to a user id when exactly one known extension has the
 * same name. Participants with an avatar are listed first, and the numeric conference type is
 * mapped to STATIC or INSTANT.
 */
package com.zenvavan.glocomgo.ui.phone

import com.zenvavan.glocomgo.pw.model.Conference
import com.bumptech.glide.load.model.GlideUrl
import app.conference.ConferenceParticipantModel
import calls.CallDisplayInfo
import app.chat.Extension
import java.util.concurrent.ConcurrentHashMap

data class ConferenceModel(
    val uid: String,
    val number: String,
    val name: String,
    val participantCount: Int,
    val type: ConferenceType,
    val participants: List<ConferenceParticipantModel>,
) {
    enum class ConferenceType {
        STATIC, INSTANT
    }

    fun hasParticipant(userId: String, userExtension: String): Boolean {
        // True when either the user id or the extension equals a participant's cid.
        return participants.any { it.cid == userId || it.cid == userExtension }
    }

    companion object {
        fun fromConference(conference: Conference, allExtensions: ConcurrentHashMap<String, Extension>?): ConferenceModel {
            val participants = conference.participants.map { conferenceParticipant: Conference.Participant ->
                if (allExtensions != null) {
                    val participantCid = conferenceParticipant.extension
                    // A meeting participant takes the user id of the only extension with the same name
                    if (participantCid.startsWith("meeting-")) {
                        val tmpExtensions = allExtensions.values.filter { ext ->
                            ext.name == conferenceParticipant.name
                        }

                        // With no match, or with two extensions sharing the name, the extension
                        // stays as it was. setExtension changes the source participant, not a
                        // copy.
                        if (tmpExtensions.size == 1) {
                            conferenceParticipant.setExtension(tmpExtensions[0].userId)
                        }
                    }
                }
                val callDisplayInfo = CallDisplayInfo(conferenceParticipant.name, conferenceParticipant.extension)
                val displayObj = callDisplayInfo.avatar
                // The avatar can be a GlideUrl or a String. A String is used as the URI as it is,
                // a GlideUrl is turned into its URL string, and any other type gives null for
                // both.
                val glideObj = if (displayObj is GlideUrl) {
                    displayObj
                }else {
                    null
                }
                val avatarUri = if (displayObj is String) {
                    displayObj
                }else {
                    glideObj?.toStringUrl()
                }
                ConferenceParticipantModel(callDisplayInfo.name, conferenceParticipant.extension, avatarUri,
                    glideObj
                )
            }.sortedBy { it.avatarUri.isNullOrEmpty() }
            // A type of 0 or less is STATIC, and 1 or more is INSTANT.
            val type = if (conference.type < 1) ConferenceType.STATIC else ConferenceType.INSTANT
            return ConferenceModel(conference.uid, conference.number, conference.name, conference.participants.size, type, participants)
        }
    }
}
