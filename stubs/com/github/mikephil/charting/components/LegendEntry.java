// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.LegendEntry: one label
// and colour of a legend.
package com.github.mikephil.charting.components;

public class LegendEntry {

    public String label;
    public int formColor;

    public LegendEntry() {
    }
}
