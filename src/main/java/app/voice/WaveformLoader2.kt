/*
 * Contract for drawing waveforms into seek bars held only weakly, so a row gone from the screen
 * can still be collected. Each request is keyed by the view holder's UUID, which
 * unregisterWaveform later drops.
 */
package app.voice

import app.chat.ChatMessage
import com.masoudss.lib.WaveformSeekBar
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Draws voice message waveforms into the rows that show them, and stores a message whose audio
 * file changed.
 */
interface WaveformLoader2 {

    fun saveChatMessage(chatMessage: ChatMessage)

    fun unregisterWaveform(viewHolderId: UUID)

    fun setAudioWave(waveformSeekBar: WeakReference<WaveformSeekBar>, file: File?, viewHolderId: UUID)
}
