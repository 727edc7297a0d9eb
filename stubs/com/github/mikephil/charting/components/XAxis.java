// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis: an axis plus its
// position (dropped, as nothing is drawn).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    public void setPosition(XAxisPosition position) {
    }
}
