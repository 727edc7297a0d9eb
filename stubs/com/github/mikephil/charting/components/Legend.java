// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend: keeps the custom
// entries it is given.
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend extends ComponentBase {

    private LegendEntry[] mEntries = new LegendEntry[0];
    private boolean mIsLegendCustom = false;

    public void setCustom(List<LegendEntry> entries) {
        mEntries = entries.toArray(new LegendEntry[0]);
        mIsLegendCustom = true;
    }

    public LegendEntry[] getEntries() {
        return mEntries;
    }

    public boolean isLegendCustom() {
        return mIsLegendCustom;
    }
}
