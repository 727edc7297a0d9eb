// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend: takes the custom
// entries; a legend only matters to a drawn chart, so they are dropped.
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend extends ComponentBase {

    public void setCustom(List<LegendEntry> entries) {
    }
}
