// Stand-in for MPAndroidChart (com.github.mikephil.charting), published only on JitPack, not on Maven Central.
// Only the members CallStatsActivity calls; LineChart draws each data set as a plain line.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;
    /**
     * One range over all sets. MPAndroidChart also keeps separate ranges for the left and right
     * axes.
     */
    private float xMin, xMax, yMin, yMax;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<>();
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Recomputes the value ranges after entries were added. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE; xMax = -Float.MAX_VALUE; yMin = Float.MAX_VALUE; yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
            }
        }
    }

    public float getXMin() { return xMin; }
    public float getXMax() { return xMax; }
    public float getYMin() { return yMin; }
    public float getYMax() { return yMax; }
}
