// Stand-in for MPAndroidChart (com.github.mikephil.charting), published only on JitPack, not on Maven Central.
// Only the members CallStatsActivity calls; LineChart draws each data set as a plain line.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

    protected Float axisMaximum;
    protected Float axisMinimum;
    protected float granularity;
    protected boolean drawLabels = true;
    protected boolean drawLimitLinesBehindData;
    protected float[] gridDash;

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public Float getAxisMaximum() {
        return axisMaximum;
    }

    public Float getAxisMinimum() {
        return axisMinimum;
    }

    /** No limit lines are kept, so there is nothing to remove. */
    public void removeAllLimitLines() {
    }

    /**
     * Only kept: no grid, labels or granularity are drawn here, unlike MPAndroidChart.
     */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[]{lineLength, spaceLength, phase};
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }
}
