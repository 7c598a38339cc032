/*
 * Streams an InputStream as an octet-stream upload body, reports percentage progress to a
 * listener, and stops early once the owning WorkManager Worker is stopped. The caller hands over
 * the Retrofit Call through setCall, so that writeTo can cancel that call when a stop is seen.
 * writeTo closes the stream once copying ends, whether it finished or was stopped.
 */
package com.zenvavan.glocomgo.api;

import androidx.work.Worker;

import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private String fileName;
    private InputStream stream;
    /**
     * Used only to compute percentages. contentLength() is not overridden, so the body reports the
     * RequestBody default of -1 (unknown length).
     */
    private long contentLength;
    private ProgressListener listener;
    private Worker worker;
    private Call call;

    /**
     * Custom Progress Request body
     *
     * @param fileName - file name
     * @param stream - file stream
     * @param contentLength - content length in bytes
     * @param listener - Progress listener
     * @param worker - Worker
     */
    public ProgressRequestBody(String fileName, InputStream stream, long contentLength, ProgressListener listener,
                               Worker worker) {
        this.stream = stream;
        this.contentLength = contentLength;
        this.listener = listener;
        this.fileName = fileName;
        this.worker = worker;
    }

    /**
     * Set call for cancel
     *
     * @param call call to cancel when the worker stops
     */
    public void setCall(Call call) {
        this.call = call;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long lastSend = System.currentTimeMillis();
        int progress = 0;
        int lastProgress = 0;
        long total = 0;
        int read;
        // The stream is copied in 100 KiB chunks.
        byte[] buffer = new byte[100 * 1024];
        // The stop flag is checked before each read, so a stop takes effect within one chunk.
        while (!worker.isStopped() && (read = stream.read(buffer)) != -1) {
            total += read;
            sink.write(buffer, 0, read);
            // For example, 51200 bytes written of 204800 gives 25. The value stays in 0 to 100
            // only while total does not exceed contentLength.
            progress = (int) (((double) total / (double) contentLength) * 100);
            long nowTime = System.currentTimeMillis();
            // Reports are throttled: at most one every 500 ms, and only when the percentage has
            // changed since the last report.
            if( nowTime > (lastSend + 500) && lastProgress != progress) {
                if (listener != null) {
                    listener.onProgress(fileName, progress);
                    lastProgress = progress;
                    lastSend = nowTime;
                }
            }
        }
        // Cancelling the call ends the upload on the network side as well as ending the copy loop.
        if (worker.isStopped()) {
            if (call != null) {
                call.cancel();
            }
        }
        stream.close();
        // The final report sends the last computed percentage even if throttling skipped it, but
        // only when the worker was not stopped.
        if (listener != null && !worker.isStopped()) {
            listener.onProgress(fileName, progress);
        }
    }

    public interface ProgressListener {
        void onProgress(String fileName, int progress);
    }
}
