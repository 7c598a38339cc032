/*
 * Checks the system setting on every key press, turns the key code into a DTMF tone and hands it
 * to one shared TonePlayer on the DTMF stream.
 */
package keytone

import android.content.ContentResolver
import android.media.AudioManager
import android.media.ToneGenerator
import android.provider.Settings
import android.view.KeyEvent
import app.bluetooth.audio.TonePlayer

/**
 * Plays the DTMF tone of each dialer key while the system's "dial pad tones" setting is on.
 */
class KeyTonePlayer(private val contentResolver: ContentResolver) : KeyToneListener {

    private val tonePlayer = TonePlayer(AudioManager.STREAM_DTMF, TONE_VOLUME)

    override fun onKeyTone(keyCode: Int) {
        // A missing setting reads as 1, so tones play unless the user turned them off.
        if (Settings.System.getInt(contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0) return
        val tone = when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> ToneGenerator.TONE_DTMF_0 + (keyCode - KeyEvent.KEYCODE_0)
            KeyEvent.KEYCODE_STAR -> ToneGenerator.TONE_DTMF_S
            KeyEvent.KEYCODE_POUND -> ToneGenerator.TONE_DTMF_P
            else -> return
        }
        tonePlayer.playTone(tone, TONE_LENGTH_MS)
    }

    companion object {
        private const val TONE_VOLUME = 80
        private const val TONE_LENGTH_MS = 150
    }
}
