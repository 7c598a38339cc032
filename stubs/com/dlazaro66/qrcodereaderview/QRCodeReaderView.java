// Stand-in for QRCodeReaderView (com.dlazaro66.qrcodereaderview), which is not served by the registry and needs a
// camera. The view keeps the reader's state (decoding on/off, camera started/stopped, back camera, autofocus
// interval); a decoded text handed to onDecoded() reaches the listener only while the camera runs and decoding is on,
// as with the real reader.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private boolean decodingEnabled = true;
    private boolean started;
    private boolean backCamera;
    private long autofocusInterval;

    public QRCodeReaderView(Context context) {
        super(context);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        this.decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
        this.autofocusInterval = intervalMs;
    }

    public void setBackCamera() {
        this.backCamera = true;
    }

    /**
     * Only sets a flag here; the real view opens the camera and starts its preview.
     */
    public void startCamera() {
        started = true;
    }

    public void stopCamera() {
        started = false;
    }

    public boolean isCameraStarted() {
        return started;
    }

    /**
     * A frame decoded to text: the four corners are the view's, as no camera geometry exists here.
     */
    public void onDecoded(String text) {
        if (!started || !decodingEnabled || listener == null || text == null) return;
        PointF[] points = {new PointF(0, 0), new PointF(getWidth(), 0),
                new PointF(getWidth(), getHeight()), new PointF(0, getHeight())};
        listener.onQRCodeRead(text, points);
    }
}
