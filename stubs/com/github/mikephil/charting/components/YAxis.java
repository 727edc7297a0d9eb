// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis: an axis plus its
// zero-line flag (dropped, as nothing is drawn).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public void setDrawZeroLine(boolean enabled) {
    }
}
