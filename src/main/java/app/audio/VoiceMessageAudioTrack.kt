/*
 * Holds a voice message's details and builds a fresh AudioTrack from them each time trackInfo is
 * read, with a fixed localized subtitle.
 */
package app.audio

import android.content.Context
import com.snetconnect.mobile6.R
import model.AudioTrack

/**
 * A voice message to play: the message it belongs to (null for the recording being previewed),
 * who sent it, the extension whose avatar shows as artwork, and the audio URI.
 */
class VoiceMessageAudioTrack(
    context: Context,
    val messageId: String?,
    val ownerName: String?,
    val ownerAvatarId: String?,
    val uri: String
) {
    /**
     * Looked up once at construction, so the Context is used there and not kept by the object.
     */
    private val subtitle: String = context.getString(R.string.voice_message)

    /**
     * What the playback service shows and plays. The recording preview, which has no message id,
     * uses its URI as the track id.
     */
    val trackInfo: AudioTrack
        get() = AudioTrack(messageId ?: uri, ownerName, subtitle, ownerAvatarId, uri)
}
