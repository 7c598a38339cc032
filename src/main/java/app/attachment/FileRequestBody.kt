/*
 * Streams an InputStream as a multipart/form-data OkHttp request body from inside a WorkManager
 * Worker. writeTo copies the stream to the sink chunk by chunk and checks the worker's stopped
 * flag before every read, so stopping the work ends the copy early. The stream is closed after the
 * loop.
 */
package app.attachment

import androidx.work.Worker
import app.util.AppLogger
import retrofit2.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.BufferedSink
import java.io.IOException
import java.io.InputStream

class FileRequestBody(mWorker: Worker, mInputStream: InputStream): RequestBody() {

    companion object {
        private const val TAG = "FileWorkRequestBody"
        private const val BUFFER_SIZE: Int = 100 * 1024
    }

    private val worker = mWorker

    private val inputStream = mInputStream

    private var call : Call<ResponseBody>? = null

    override fun contentType(): MediaType? {
        return "multipart/form-data".toMediaTypeOrNull()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        AppLogger.log(TAG, "writeTo()")

        // One 102400-byte buffer is reused, and each chunk writes only the count read, so a final
        // read of 300 bytes writes 300 bytes.
        val buffer = ByteArray(BUFFER_SIZE)

        while (!worker.isStopped) {
            val read: Int = inputStream.read(buffer)

            if (read == -1) break

            AppLogger.log(TAG, "writing:")

            sink.write(buffer, 0, read)
        }

        // Cancel the pending call once the worker has been stopped
        if (worker.isStopped) {
            AppLogger.log(TAG, "stopped!")
            call?.cancel()
        }

        AppLogger.log(TAG, "closeInputStream")
        inputStream.close()
    }
}
