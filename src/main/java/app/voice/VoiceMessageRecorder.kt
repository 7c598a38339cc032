/*
 * Records microphone audio to an AAC file in MPEG-4 format, kept in the app-private
 * "voice-messages" directory, and publishes recorder state, elapsed seconds and a waveform through
 * LiveData. startRecording configures and starts a MediaRecorder, stores it and the file path,
 * posts a placeholder waveform, starts the per-second timer and posts RECORDING. stopRecording
 * releases the recorder and posts STOPPED. The timer, the file deletion and the amplitude
 * extraction are all launched on one single-thread coroutine scope. After recording,
 * calculateLastRecordedMessageAmplitudes decodes the saved file and replaces the waveform, and
 * clearLastRecordedVoiceMessage forgets the path.
 */
package app.voice

import android.content.Context
import android.media.MediaRecorder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.voice.VoiceRecorder.RecorderState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import linc.com.amplituda.Amplituda
import linc.com.amplituda.AmplitudaResult
import linc.com.amplituda.exceptions.AmplitudaException

class VoiceMessageRecorder : VoiceRecorder {

    private var recorder: MediaRecorder? = null

    private var filePath: String? = null

    private val progressLiveData: MutableLiveData<Int> = MutableLiveData(0)

    private val progress: LiveData<Int> = progressLiveData

    private val stateLiveData: MutableLiveData<RecorderState> = MutableLiveData(RecorderState.STOPPED)

    private val state: LiveData<RecorderState> = stateLiveData

    private val waveformLiveData: MutableLiveData<Array<Int>> =
        MutableLiveData(Array(100) { 1 })

    private val waveform: LiveData<Array<Int>> = waveformLiveData

    /**
     * Every coroutine this class launches runs on this one dedicated thread.
     */
    private val scope = CoroutineScope(newSingleThreadContext("VoiceMessageRecorderUtils"))

    private fun buildFilePath(context: Context, fileName: String): String {
        return resolveAudioFile(context, fileName)
    }

    private fun resolveAudioFile(context: Context, fileName: String): String {
        val audioDirectory = context.getDir("voice-messages", Context.MODE_PRIVATE).absolutePath
        // For example, fileName "abc" resolves to an absolute path ending in "/abc.m4a" inside the
        // app's private "voice-messages" directory.
        return File("$audioDirectory/$fileName.m4a").absolutePath
    }

    // Counts recorded seconds and stops the recording once 119 seconds are reached.
    private fun startRecordingTimer(context: Context) {
        scope.launch {
            progressLiveData.postValue(0)
            // The loop also ends as soon as stopRecording sets recorder to null.
            while (recorder != null && progressLiveData.value != 119) {
                delay(1000L)
                progressLiveData.postValue(progressLiveData.value!!.plus(1))

                if (progressLiveData.value == 119) {
                    stopRecording()
                }
            }
        }
    }

    override fun getWaveform(): LiveData<Array<Int>> {
        return waveform
    }

    override fun getLastRecordedFile(): File? {
        if (filePath == null) return null
        return File(filePath!!)
    }

    /**
     * If prepare or start throws, the exception propagates before recorder and state are updated,
     * but filePath has already been replaced by the new path.
     */
    @Throws(IOException::class, IllegalStateException::class)
    override fun startRecording(context: Context, fileName: String) {
        val mediaRecorder = MediaRecorder()
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioChannels(1)
        mediaRecorder.setAudioSamplingRate(44100)
        mediaRecorder.setAudioEncodingBitRate(96000)
        filePath = buildFilePath(context, fileName)
        mediaRecorder.setOutputFile(filePath)
        mediaRecorder.prepare()
        mediaRecorder.start()
        // The recorder is stored before the timer starts because the timer loop exits as soon as
        // recorder is null.
        recorder = mediaRecorder
        waveformLiveData.postValue(Array(100) { if (it == 99) 10 else 1 })
        startRecordingTimer(context)
        stateLiveData.postValue(RecorderState.RECORDING)
    }

    override fun isRecording(): Boolean {
        return recorder != null
    }

    override fun stopRecording() {
        // When no recorder is held, the field is still set to null and STOPPED is still posted.
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
        stateLiveData.postValue(RecorderState.STOPPED)
    }

    override fun getState(): LiveData<RecorderState> {
        return state
    }

    override fun clearLastRecordedVoiceMessage(wasSentSuccessful: Boolean) {
        // After a failed send the path is dropped but the file stays on disk. After a successful
        // send the file is deleted on the scope's thread.
        if (!wasSentSuccessful) {
            filePath = null
        } else {
            scope.launch {
                if (!filePath.isNullOrEmpty()) {
                    File(filePath!!).delete()
                    filePath = null
                }
            }
        }
    }

    override fun getProgress(): LiveData<Int> {
        return progress
    }

    companion object {

        private fun updateWaveform(messageRecorder: VoiceMessageRecorder, result: AmplitudaResult<String>) {
            // At least two amplitudes are required, and the last one is overwritten with 1 before
            // posting, so [3, 7, 5] becomes [3, 7, 1].
            if (result.amplitudesAsList().size > 1) {
                val amplitudes = result.amplitudesAsList()
                amplitudes[amplitudes.size - 1] = 1
                messageRecorder.waveformLiveData.postValue(amplitudes.toTypedArray())
            }
        }

        private fun logError(e: AmplitudaException) {
            e.printStackTrace()
        }
    }

    override fun calculateLastRecordedMessageAmplitudes(context: Context) {
        scope.launch {
            val amplituda = Amplituda(context)
            // Nothing happens when no file path is held. The first callback receives a decoded
            // result and the second receives a decoding error.
            if (!filePath.isNullOrEmpty()) {
                amplituda.processAudio(filePath).get(
                    { result -> updateWaveform(this@VoiceMessageRecorder, result) },
                    { e -> logError(e) }
                )
            }
        }
    }
}
