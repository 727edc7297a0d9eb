/*
 * Formats an x-axis value as day and month, reading the value as seconds since the epoch.
 */
package com.obtarel.raqeb.misc.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MonthAxisValueFormatter implements IAxisValueFormatter {

    private static final String TAG = MonthAxisValueFormatter.class.getSimpleName();
    private Calendar calendar;
    private long timestamp;


    public MonthAxisValueFormatter() {
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    }


    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The float is cast to long before multiplying, so any fraction of a second is dropped;
        // 86400f becomes 86,400,000 ms, one day after the epoch.
        long longValue = (long) value * 1000;
        calendar.setTimeInMillis(longValue);

        // This formatter uses the default time zone; the calendar's UTC zone does not affect the
        // text, since only the instant from getTime reaches it.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM");
        return dateFormatter.format(calendar.getTime());
    }
}
