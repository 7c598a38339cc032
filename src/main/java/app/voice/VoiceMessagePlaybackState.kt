/*
 * Holds one voice message's audio track, duration and mutable progress, elapsed time and
 * playing/paused/stopped status.
 */
package app.voice

import app.audio.VoiceMessageAudioTrack

data class VoiceMessagePlaybackState(
    val voiceMessageAudioTrack: VoiceMessageAudioTrack,
    var progress: Float,
    val duration: Float,
    var timeProgress: Float,
    var state: PlaybackStatus,
) {
    enum class PlaybackStatus {
        PLAYING,
        PAUSED,
        STOPPED
    }
}
