// Stand-in for com.masoudss.lib.WaveformSeekBar (the WaveformSeekBar library, published only outside
// Maven Central). Only the members the app calls: the samples drawn as bars, and the progress in
// percent (0..100).
package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformSeekBar extends View {

    private int[] sample = new int[0];
    private float progress;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformSeekBar(Context context) {
        this(context, null);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.DKGRAY);
    }

    public void setSampleFrom(int[] samples) {
        this.sample = samples == null ? new int[0] : samples.clone();
        invalidate();
    }

    public int[] getSample() {
        return sample;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Only set from code: this stub handles no touch, unlike the library, where dragging across
     * the bar moves the progress.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sample.length == 0 || getWidth() == 0) return;
        int max = 1;
        for (int s : sample) max = Math.max(max, s);
        float barWidth = (float) getWidth() / sample.length;
        float progressX = getWidth() * progress / 100f;
        int height = getHeight();
        for (int i = 0; i < sample.length; i++) {
            float barHeight = Math.max(1f, height * (float) sample[i] / max);
            float left = i * barWidth;
            float top = (height - barHeight) / 2f;
            canvas.drawRect(left, top, left + barWidth * 0.6f, top + barHeight,
                    left < progressX ? progressPaint : backgroundPaint);
        }
    }
}
