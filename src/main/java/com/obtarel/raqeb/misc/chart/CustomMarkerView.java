/*
 * Shows the y value of a highlighted chart entry in a text view that floats above the touched
 * point. The chart calls refreshContent before each draw of the marker. The text is set before the
 * superclass call, so the marker is measured with the new content, and getOffset then places it.
 */
package com.obtarel.raqeb.misc.chart;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Custom implementation of the MarkerView.
 */
public class CustomMarkerView extends MarkerView implements IMarker {

    private TextView tvContent;
    private String TAG = CustomMarkerView.class.getSimpleName();

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        tvContent = findViewById(R.id.txtMarketView);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        Log.d(TAG, "refreshContent");
        // The y value is turned into text by string concatenation, so 12.5f shows as "12.5".
        tvContent.setText("" + e.getY());

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifting left by half the width and up by the full height centres the marker on the
        // point with its bottom edge on it; a 100 by 40 view starts drawing at (-50, -40).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
