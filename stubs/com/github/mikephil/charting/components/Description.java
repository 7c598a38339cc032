// Stand-in for MPAndroidChart (com.github.mikephil.charting), published only on JitPack, not on Maven Central.
// Only the members CallStatsActivity calls; LineChart draws each data set as a plain line.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
