// Stand-in for MPAndroidChart (com.github.mikephil.charting), published only on JitPack, not on Maven Central.
// Only the members CallStatsActivity calls; LineChart draws each data set as a plain line.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) {
        position = pos;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
