package app.audio

import app.voice.VoiceMessagePlaybackState

/**
 * Posted on the event bus while a voice message plays, with its playback state.
 */
class VoiceProgressEvent(val data: VoiceMessagePlaybackState)
