package com.obtarel.raqeb.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.MeasureModel;

import java.util.Locale;

/**
 * Turns device values into the texts, colours and icons the list and the detail show.
 */
public class DisplayHelper {

    /**
     * Gray without a usable reading, orange on overflow, red at or below the alert threshold,
     * otherwise the primary colour.
     */
    public static int getTankProgressColor(Context context, DevicesModel devicesModel) {
        MeasureModel measureModel = devicesModel.getMeasureModel();
        if (measureModel == null || TextUtils.isEmpty(measureModel.getPercentage())) {
            return ContextCompat.getColor(context, R.color.gray_background);
        }
        float percentage;
        try {
            percentage = Float.parseFloat(measureModel.getPercentage());
        } catch (NumberFormatException e) {
            return ContextCompat.getColor(context, R.color.gray_background);
        }
        if (measureModel.isOverflow()) {
            return ContextCompat.getColor(context, R.color.orange);
        } else if (percentage <= devicesModel.getAlertThreshold()) {
            return ContextCompat.getColor(context, R.color.red);
        }
        return ContextCompat.getColor(context, R.color.primary);
    }

    /**
     * e.g. "42 %", digits in the phone's locale.
     */
    public static String getLocalizedPercentage(Context context, int percentage) {
        return String.format(Locale.getDefault(), "%d %s", percentage, context.getString(R.string.percentage_symbol));
    }

    /**
     * e.g. "42%", the short form for the list's ring.
     */
    public static String getLocalizedPercentageForList(Context context, int percentage) {
        return String.format(Locale.getDefault(), "%d%s", percentage, context.getString(R.string.percentage_symbol));
    }

    /**
     * "filled / tank" of the reading; volumes of a tank in unit "m" are shown in cubic metres
     * (the backend sends litres). Empty without a reading.
     */
    public static String getLevelForUi(String tankUnit, MeasureModel measureModel) {
        if (measureModel == null || TextUtils.isEmpty(measureModel.getFilled())) {
            return "";
        }
        boolean toCubicMetres = measureModel.isVolume() && "m".equalsIgnoreCase(tankUnit);
        String filled = formatLevel(measureModel.getFilled(), toCubicMetres);
        if (TextUtils.isEmpty(measureModel.getTank())) {
            return filled;
        }
        return filled + " / " + formatLevel(measureModel.getTank(), toCubicMetres);
    }

    private static String formatLevel(String value, boolean toCubicMetres) {
        try {
            float level = Float.parseFloat(value);
            if (toCubicMetres) {
                level = level / 1000f;
            }
            level = Utils.RoundFloat(level, 2);
            if (level == (long) level) {
                return String.format(Locale.getDefault(), "%d", (long) level);
            }
            return String.format(Locale.getDefault(), "%.2f", level);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Date and time of a reading given in epoch seconds (milliseconds are accepted too); a value
     * that is not a number is shown as it is, an empty one gives "".
     */
    public static String getTimeForUi(Context context, String lastMeasurementTime) {
        if (TextUtils.isEmpty(lastMeasurementTime)) {
            return "";
        }
        try {
            long time = Long.parseLong(lastMeasurementTime.trim());
            if (time < 100000000000L) {
                time = time * 1000;
            }
            return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
        } catch (NumberFormatException e) {
            return lastMeasurementTime;
        }
    }

    /**
     * Icon and text of a device status that needs attention; null for no status, connected and
     * unknown codes.
     */
    public static Pair<Drawable, String> getErrorImageAndText(Context context, int deviceStatus) {
        if (deviceStatus == DeviceStatusCode.DISCONNECTED.getValue()) {
            return new Pair<>(ContextCompat.getDrawable(context, android.R.drawable.stat_sys_warning),
                    context.getString(R.string.device_status_disconnected));
        } else if (deviceStatus == DeviceStatusCode.SENSOR_ERROR.getValue()) {
            return new Pair<>(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert),
                    context.getString(R.string.device_status_sensor_error));
        }
        return null;
    }
}
