// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.ComponentBase: the
// enabled flag and text size shared by axes, legend, description and limit lines; they only
// matter to a drawn chart and are accepted and dropped.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }
}
