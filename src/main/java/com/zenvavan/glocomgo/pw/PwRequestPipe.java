/*
 * Writes request strings to the TLS socket on one background thread, so writes from any caller
 * reach the socket in the order they were submitted and the caller never blocks on IO. Each
 * request gets a newline, which matches the line-by-line reading on the receive side.
 */
package com.zenvavan.glocomgo.pw;

import app.util.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public class PwRequestPipe {
    private static final String TAG = "e";
    private SSLSocket socket;
    private Executor writerExecutor;

    public PwRequestPipe(SSLSocket socket) {
        // A single thread keeps concurrent sends from interleaving their bytes on the stream.
        writerExecutor = Executors.newSingleThreadExecutor();
        this.socket = socket;
    }

    public void send(String request, WriteCallback callback) {
        writerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The newline ends the message for the receiver's line reader; the bytes use
                    // the platform default charset.
                    socket.getOutputStream().write(request.concat("\n").getBytes());
                    socket.getOutputStream().flush();
                    callback.onWritten();
                    // requests carrying credentials are not logged in full
                    Logger.debug(TAG, "sent:\n" + (request.contains("\"password\"") ? "<request with credentials>" : request));
                } catch (Exception e) {
                    Logger.debug(TAG, "failed to write to socket:\n" + socket);
                    e.printStackTrace();
                    // Every failure, including a closed socket, is reported through the callback
                    // and never thrown to the sender.
                    callback.onError(e);
                }
            }
        });
    }

    public static interface WriteCallback {
        void onWritten();

        void onError(Throwable e);
    }
}
