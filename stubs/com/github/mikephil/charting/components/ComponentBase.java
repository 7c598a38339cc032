// Stand-in for MPAndroidChart (com.github.mikephil.charting), published only on JitPack, not on Maven Central.
// Only the members CallStatsActivity calls; LineChart draws each data set as a plain line.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean enabled = true;
    protected int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
