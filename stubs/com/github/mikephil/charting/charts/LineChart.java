// Stand-in for MPAndroidChart (com.github.mikephil.charting), published only on JitPack, not on Maven Central.
// Only the members CallStatsActivity calls; LineChart draws each data set as a plain line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    private LineData data;
    /**
     * Never drawn here. MPAndroidChart draws the description text unless it is disabled.
     */
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private int maxVisibleCount = 100;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, pinchZoom;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Takes in what the data sets now hold; the caller invalidates. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
    }

    public void setMaxVisibleValueCount(int count) { maxVisibleCount = count; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public Description getDescription() { return description; }
    /**
     * Only stored: this stub handles no touch, so dragging, scaling and pinch zoom do nothing,
     * unlike MPAndroidChart.
     */
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float textSize = 12 * density;
        // Labels are drawn as plain text lines above the plot. MPAndroidChart draws legend entries
        // with colored forms, by default below the chart.
        float top = legend.isEnabled() ? textSize * (data.getDataSetCount() + 0.5f) : 0;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom() - top;
        if (w <= 0 || h <= 0) return;
        float xMin = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : Math.min(0, data.getXMin());
        float xMax = Math.max(xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : 0, data.getXMax());
        // A set axis limit here only widens the range and never clips data. MPAndroidChart fixes
        // the axis at the set value.
        float yMin = axisLeft.getAxisMinimum() != null ? Math.min(axisLeft.getAxisMinimum(), data.getYMin()) : data.getYMin();
        float yMax = axisLeft.getAxisMaximum() != null ? Math.max(axisLeft.getAxisMaximum(), data.getYMax()) : data.getYMax();
        if (xMax <= xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMax = yMin + 1;
        textPaint.setTextSize(textSize);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            linePaint.setColor(set.getColor());
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getValues()) {
                float px = getPaddingLeft() + (e.getX() - xMin) / (xMax - xMin) * w;
                float py = getPaddingTop() + top + h - (e.getY() - yMin) / (yMax - yMin) * h;
                if (first) path.moveTo(px, py); else path.lineTo(px, py);
                first = false;
            }
            canvas.drawPath(path, linePaint);
            if (legend.isEnabled() && set.getLabel() != null) {
                textPaint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), getPaddingLeft(), getPaddingTop() + textSize * (i + 1), textPaint);
            }
        }
    }
}
