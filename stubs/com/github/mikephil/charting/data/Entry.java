// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry: one x/y point, of which
// the y value is read.
package com.github.mikephil.charting.data;

public class Entry {

    private final float y;

    public Entry(float x, float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }
}
