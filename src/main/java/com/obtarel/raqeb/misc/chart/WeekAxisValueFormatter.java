/*
 * Turns an x-axis value, read as seconds since the epoch, into the short weekday name in the
 * default locale.
 */
package com.obtarel.raqeb.misc.chart;

import android.util.Log;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WeekAxisValueFormatter implements IAxisValueFormatter {

    private static final String TAG = WeekAxisValueFormatter.class.getSimpleName();
    private Calendar calendar;
    private long timestamp;


    public WeekAxisValueFormatter() {
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    }


    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        long longValue = (long) value * 1000;
        calendar.setTimeInMillis(longValue);

        // Unlike the month formatter, the weekday here is taken from the UTC calendar's own
        // fields. For example, 0f is the epoch, a Thursday, which gives "Thu" in an English
        // locale.
        String displayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

        Log.d(TAG, "Day: " + displayName);

        return displayName;
    }
}
