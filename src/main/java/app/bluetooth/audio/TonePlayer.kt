/*
 * Plays one tone at a time: each tone gets a fresh ToneGenerator, which a main-looper callback
 * stops and releases once the duration has passed.
 */
package app.bluetooth.audio

import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

class TonePlayer(private val streamType: Int, private val volume: Int) {

	private var toneGenerator: ToneGenerator? = null

	private fun releaseTone(tonePlayer: TonePlayer) = with(tonePlayer) {
		toneGenerator?.stopTone()
		toneGenerator?.release()
		toneGenerator = null
	}

	fun playTone(tone: Int, durationMs: Int) {
		try {
			// A call made while a tone is still pending is dropped.
			if (toneGenerator == null) {
				toneGenerator = ToneGenerator(streamType, volume).apply {
					startTone(tone, durationMs)
				}
				Handler(Looper.getMainLooper()).postDelayed({ releaseTone(this) }, durationMs.toLong())
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
}
