package app.conference

import com.bumptech.glide.load.model.GlideUrl

/**
 * One participant as a conference row shows it: avatar first, then its URI, then the default icon.
 */
data class ConferenceParticipantModel(
    val name: String,
    val cid: String,
    val avatarUri: String?,
    val avatar: GlideUrl?,
)
