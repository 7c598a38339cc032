/*
 * Supplies waveform samples to voice message seek bars and saves chat messages. saveChatMessage
 * hands the DAO insert to the given executor. setAudioWave stores the seek bar weakly under its
 * view-holder id, decodes the file with Amplituda on a private single-thread scope, and applies
 * the samples on the main dispatcher. unregisterWaveform clears and drops that entry.
 */
package app.voice

import android.content.Context
import app.chat.ChatMessage
import app.chat.ChatMessageDao
import app.util.Logger
import com.masoudss.lib.WaveformSeekBar
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import linc.com.amplituda.Amplituda
import linc.com.amplituda.exceptions.AmplitudaException

class WaveformLoader(
    context: Context,
    private val chatExecutor: Executor,
    private val chatMessageDao: ChatMessageDao
) : WaveformLoader2 {

    private val scope = CoroutineScope(newSingleThreadContext("voice-message-utils"))

    private val amplituda = Amplituda(context)

    /**
     * Entries are added by setAudioWave and removed by unregisterWaveform. Views are held weakly
     * so the map does not keep them alive.
     */
    private val waveformViews = HashMap<UUID, WeakReference<WaveformSeekBar>>()

    // Placeholder wave shown when there is no audio file.
    private val samples = IntArray(100) { if (it == 99) 10 else 1 }

    private fun persistMessage(
        chatMessage: ChatMessage
    ) {
        chatMessageDao.insert(chatMessage)
    }

    override fun saveChatMessage(chatMessage: ChatMessage) {
        chatExecutor.execute { persistMessage(chatMessage) }
    }

    override fun unregisterWaveform(viewHolderId: UUID) {
        // The decode coroutine holds this same reference, so clearing it makes a pending get()
        // return null and the samples are never applied to the view.
        waveformViews[viewHolderId]?.clear()
        waveformViews.remove(viewHolderId)
    }

    override fun setAudioWave(
        waveformSeekBar: WeakReference<WaveformSeekBar>,
        file: File?,
        viewHolderId: UUID
    ) {
        waveformViews[viewHolderId] = waveformSeekBar
        scope.launch {
            try {
                if (file == null) {
                    launch(Dispatchers.Main) {
                        waveformSeekBar.get()?.setSampleFrom(samples)
                    }
                } else {
                    val amplitudes: MutableList<Int> = mutableListOf()
                    // Decoding runs synchronously on the scope's single thread, so requests for
                    // several views are processed one after another.
                    val result = amplituda.processAudio(file).get()

                    amplitudes.addAll(result.amplitudesAsList())
                    // For example, decoded amplitudes [2, 5] become [2, 5, 10], which ends on the
                    // same 10 as the placeholder samples.
                    amplitudes.add(10)

                    val wave = amplitudes.toIntArray()
                    launch(Dispatchers.Main) {
                        waveformSeekBar.get()?.setSampleFrom(wave)
                    }
                }
            } catch (e: NullPointerException) {
                // A NullPointerException is logged as a canceled generation without printing a
                // stack trace.
                Logger.log("VoiceMessageUtils", "Voice wave generation canceled")
            } catch (e: UnsupportedOperationException) {
                e.printStackTrace()
                Logger.log("VoiceMessageUtils", "Unsupported operation exception")
            } catch (e: AmplitudaException) {
                e.printStackTrace()
                Logger.log("VoiceMessageUtils", "Audio decoding failed")
            }
        }
    }
}
