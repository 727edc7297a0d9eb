/*
 * Formats an x-axis value as a two-digit hour of the day, in the device's default time zone.
 */
package com.obtarel.raqeb.misc.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayAxisValueFormatter implements IAxisValueFormatter {

    private static final String TAG = DayAxisValueFormatter.class.getName();
    private Calendar calendar;
    public DayAxisValueFormatter() {
        this.calendar = Calendar.getInstance();
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // The value is read directly as milliseconds since the epoch, with no scaling; 3600000f is
        // one hour after the epoch.
        calendar.setTimeInMillis((long) value);

        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH");
        return dateFormatter.format(calendar.getTime());
    }
}
