/*
 * Contract for a voice-message recorder whose state, progress and waveform are published as
 * LiveData, so screens observe changes instead of polling. startRecording takes the target file
 * name, and getLastRecordedFile may return null.
 */
package app.voice

import android.content.Context
import androidx.lifecycle.LiveData
import java.io.File

/**
 * Records a voice message to a file, counting the seconds recorded and giving the waveform of the
 * last recording.
 */
interface VoiceRecorder {

    enum class RecorderState {
        STOPPED,
        RECORDING
    }

    fun getWaveform(): LiveData<Array<Int>>

    fun getLastRecordedFile(): File?

    fun startRecording(context: Context, fileName: String)

    fun isRecording(): Boolean

    fun stopRecording()

    fun getState(): LiveData<RecorderState>

    fun clearLastRecordedVoiceMessage(wasSentSuccessful: Boolean)

    fun getProgress(): LiveData<Int>

    fun calculateLastRecordedMessageAmplitudes(context: Context)
}
