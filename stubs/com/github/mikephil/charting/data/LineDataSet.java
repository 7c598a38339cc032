// Stand-in for MPAndroidChart (com.github.mikephil.charting), published only on JitPack, not on Maven Central.
// Only the members CallStatsActivity calls; LineChart draws each data set as a plain line.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    private List<Entry> values;
    private String label;
    private int color = 0xFF8CEAFF;
    private float lineWidth = 1f;
    /**
     * Stored only: the chart here draws neither values, circles nor highlights, which
     * MPAndroidChart draws by default.
     */
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private boolean highlightEnabled = true;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values != null ? values : new ArrayList<>();
        this.label = label;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }
}
