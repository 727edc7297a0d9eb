// Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.Highlight: the highlighted
// value, handed to a marker (nothing is highlighted here, as nothing is drawn).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
