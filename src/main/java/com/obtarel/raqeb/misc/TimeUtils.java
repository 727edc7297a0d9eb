/*
 * Prepares a device's chart readings for display. getProcessedData chooses an hourly pass for day
 * charts and a daily pass for week and month charts. Both passes sort the readings by timestamp
 * and turn each volume into a string rounded to two decimals, dividing by 1000 when the device
 * measures volume and the tank unit is "m". When there are few enough readings, they also insert
 * synthetic points for each missing hour or day in the window that ends now, with getMissingValue
 * averaging the neighbouring volumes. The DevicesModel passed in is modified and returned.
 */
package com.obtarel.raqeb.misc;

import android.util.Log;

import com.obtarel.raqeb.model.ChartModel;
import com.obtarel.raqeb.model.DevicesModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    private static String TAG = "TimeUtils";

    public static final long SECOND_IN_MILLIS = 1000L;
    private static SimpleDateFormat FULL_DATE_FORMAT;

    /**
     * Seconds since the epoch, truncated by integer division.
     */
    public static long getCurrentUnixTime() throws Exception {
        return System.currentTimeMillis() / SECOND_IN_MILLIS;
    }

    public static long getCurrentTimeLong() throws Exception {
        return System.currentTimeMillis();
    }

    /**
     * The chart type's value is used as the number of hour or day slots in the window; any chart
     * type other than these three returns null.
     */
    public static DevicesModel getProcessedData(DevicesModel devicesModel, Constants.ChartType chartType) {
        if (chartType.equals(Constants.ChartType.DAY)) {
            return fillMissingValuesHours(devicesModel, Constants.ChartType.DAY.getValue());
        } else if (chartType.equals(Constants.ChartType.WEEK)) {
            return fillMissingValues(devicesModel, Constants.ChartType.WEEK.getValue());
        } else if (chartType.equals(Constants.ChartType.MONTH)) {
            return fillMissingValues(devicesModel, Constants.ChartType.MONTH.getValue());
        }
        return null;
    }

    /**
     * The hourly pass fills gaps only when there are fewer readings than limit; otherwise it just
     * sorts and converts the volumes. If the reading array is null, the model is returned
     * untouched.
     */
    private static DevicesModel fillMissingValuesHours(DevicesModel devicesModel, int limit) {
        Log.d(TAG, "fillMissingValuesHours");
        if (devicesModel.getListChartModel() == null) return devicesModel;
        Log.d(TAG, "devicesModel.getListChartModel ().length=" + devicesModel.getListChartModel().length);

        // case we have new data
        if (devicesModel.getListChartModel().length < limit) {
            List<ChartModel> chartModelArrayList = Utils.sortListbyTimestamp(new ArrayList<>(Arrays.asList(devicesModel.getListChartModel())));//sort list
            for (int index = 0; index < chartModelArrayList.size(); index++) {
                float tankVolume = Float.parseFloat(chartModelArrayList.get(index).getTankVolume());
                // Conversion example: a volume of "2500" with unit "m" becomes 2.5 and is stored
                // as "2.5"; an unparseable volume throws NumberFormatException.
                if (devicesModel.getMeasureModel().isVolume() && devicesModel.getTankUnit().equalsIgnoreCase("m")) {
                    tankVolume = tankVolume / 1000;
                }
                tankVolume = Utils.RoundFloat(tankVolume, 2);
                chartModelArrayList.get(index).setTankVolume(String.valueOf(tankVolume));
                Log.d(TAG, "fillMissingValuesHours getTankVolume" + chartModelArrayList.get(index).getTankVolume());
                Log.d(TAG, "fillMissingValuesHours getTimestampVolume" + chartModelArrayList.get(index).getTimestampVolume());
            }
            // duplicate list
            List<ChartModel> tempChartModelArrayList = new ArrayList<>(chartModelArrayList);
            // Slot index covers the time limit-index hours before now, oldest first. With limit 24
            // and the time 15:40, index 0 is 15:40 yesterday and index 23 is 14:40 today.
            for (int index = 0; index < limit; index++) {
                Calendar calendar = Calendar.getInstance();
                calendar.get(Calendar.HOUR_OF_DAY);
                calendar.add(Calendar.HOUR_OF_DAY, -limit + index);
                int importantHour = calendar.get(Calendar.HOUR_OF_DAY);

                // check time of chart model and begin from important hour
                // tempChartModelArrayList.size() > 0 case we call tempChartModelArrayList.remove (0) at the end
                if (tempChartModelArrayList.size() > 0) {
                    Calendar calendarTankVolume = Calendar.getInstance();
                    // Timestamps are seconds, hence the * SECOND_IN_MILLIS; unparseable values throw
                    // NumberFormatException.
                    calendarTankVolume.setTimeInMillis(Long.valueOf(tempChartModelArrayList.get(0).getTimestampVolume()) * SECOND_IN_MILLIS);
                    int chartHour = calendarTankVolume.get(Calendar.HOUR_OF_DAY);
                    if (tempChartModelArrayList.size() > 0 && importantHour == chartHour) {
                        tempChartModelArrayList.remove(0);
                        continue;
                    }
                }
                ChartModel chartModel = new ChartModel();
                chartModel.setTimestampVolume(String.valueOf(calendar.getTimeInMillis() / SECOND_IN_MILLIS));
                // getMissingValue runs before the insert, so position index still holds the next
                // point and index-1 the previous one.
                chartModel.setTankVolume(getMissingValue(index, chartModelArrayList, devicesModel));
                chartModelArrayList.add(index, chartModel);
                Log.d(TAG, "chartModelArrayList.add (CHART_MISSING_VALUE) index=" + index);
            }
            devicesModel.setListChartModel(chartModelArrayList.toArray(new ChartModel[chartModelArrayList.size()]));
        } else {
            List<ChartModel> chartModelArrayList = Utils.sortListbyTimestamp(new ArrayList<>(Arrays.asList(devicesModel.getListChartModel())));//sort list
            for (int index = 0; index < chartModelArrayList.size(); index++) {
                float tankVolume = Float.parseFloat(chartModelArrayList.get(index).getTankVolume());
                if (devicesModel.getMeasureModel().isVolume() && devicesModel.getTankUnit().equalsIgnoreCase("m")) {
                    tankVolume = tankVolume / 1000;
                }
                tankVolume = Utils.RoundFloat(tankVolume, 2);
                chartModelArrayList.get(index).setTankVolume(String.valueOf(tankVolume));
            }
            devicesModel.setListChartModel(chartModelArrayList.toArray(new ChartModel[chartModelArrayList.size()]));
        }
        Log.d(TAG, "After filling devicesModel.getListChartModel().length=" + devicesModel.getListChartModel().length);
        return devicesModel;
    }

    /**
     * The daily pass for week and month charts works like the hourly one, but it matches readings
     * by calendar date and fills gaps when there are at most limit readings.
     */
    private static DevicesModel fillMissingValues(DevicesModel devicesModel, int limit) {
        Log.d(TAG, "fillMissingValues");
        if (devicesModel.getListChartModel() == null) return devicesModel;
        Log.d(TAG, "devicesModel.getListChartModel ().length=" + devicesModel.getListChartModel().length);
        // case we have new data
        if (devicesModel.getListChartModel().length <= limit) {
            List<ChartModel> chartModelArrayList = Utils.sortListbyTimestamp(new ArrayList<>(Arrays.asList(devicesModel.getListChartModel())));//sort list
            for (int index = 0; index < chartModelArrayList.size(); index++) {
                float tankVolume = Float.parseFloat(chartModelArrayList.get(index).getTankVolume());
                if (devicesModel.getMeasureModel().isVolume() && devicesModel.getTankUnit().equalsIgnoreCase("m")) {
                    tankVolume = tankVolume / 1000;
                }
                tankVolume = Utils.RoundFloat(tankVolume, 2);
                chartModelArrayList.get(index).setTankVolume(String.valueOf(tankVolume));
                Log.d(TAG, "fillMissingValues getTankVolume" + chartModelArrayList.get(index).getTankVolume());
                Log.d(TAG, "fillMissingValues getTimestampVolume" + chartModelArrayList.get(index).getTimestampVolume());
            }
            // duplicate list
            List<ChartModel> tempChartModelArrayList = new ArrayList<>(chartModelArrayList);
            for (int index = 0; index < limit; index++) {
                Calendar calendar = Calendar.getInstance();
                // Slot index is limit-index-1 days before today, so the last slot is today; with
                // limit 7, index 0 is six days ago.
                calendar.add(Calendar.DAY_OF_YEAR, -limit + index + 1);
                String importantDay = formatDateFull(calendar.getTimeInMillis());
                String chartDay = "";
                // check time of chart model and begin from important day
                // tempChartModelArrayList.size() > 0 case we call tempChartModelArrayList.remove (0) at the end
                if (tempChartModelArrayList.size() > 0) {
                    chartDay = formatDateFull(Long.valueOf(tempChartModelArrayList.get(0).getTimestampVolume()) * SECOND_IN_MILLIS);
                    // Both strings are dd-MM-yyyy dates of the same length, so contains here
                    // amounts to equality.
                    if (tempChartModelArrayList.size() > 0 && importantDay.contains(chartDay)) {
                        tempChartModelArrayList.remove(0);
                        continue;
                    }
                }
                ChartModel chartModel = new ChartModel();
                chartModel.setTimestampVolume(String.valueOf(calendar.getTimeInMillis() / SECOND_IN_MILLIS));
                chartModel.setTankVolume(getMissingValue(index, chartModelArrayList, devicesModel));
                chartModelArrayList.add(index, chartModel);
                Log.d(TAG, "chartModelArrayList.add (CHART_MISSING_VALUE) index=" + index);
            }
            devicesModel.setListChartModel(chartModelArrayList.toArray(new ChartModel[chartModelArrayList.size()]));
        } else {
            List<ChartModel> chartModelArrayList = Utils.sortListbyTimestamp(new ArrayList<>(Arrays.asList(devicesModel.getListChartModel())));//sort list
            for (int index = 0; index < chartModelArrayList.size(); index++) {
                float tankVolume = Float.parseFloat(chartModelArrayList.get(index).getTankVolume());
                if (devicesModel.getMeasureModel().isVolume() && devicesModel.getTankUnit().equalsIgnoreCase("m")) {
                    tankVolume = tankVolume / 1000;
                }
                tankVolume = Utils.RoundFloat(tankVolume, 2);
                chartModelArrayList.get(index).setTankVolume(String.valueOf(tankVolume));
            }
            devicesModel.setListChartModel(chartModelArrayList.toArray(new ChartModel[chartModelArrayList.size()]));
        }
        Log.d(TAG, "After filling devicesModel.getListChartModel().length=" + devicesModel.getListChartModel().length);
        return devicesModel;
    }

    /**
     * Finds the first point at or after index whose volume is not "-1" and returns the rounded
     * mean of that point and the point before index. At index 0 there is no earlier point, so the
     * mean equals the found point. Example: a previous 4.0 and a next 6.0 give "5.0". If no such
     * point exists, it returns the previous volume, or "0.0" at index 0.
     */
    private static String getMissingValue(int index, List<ChartModel> chartModelArrayList, DevicesModel devicesModel) {
        Log.d(TAG, "getMissingValue index=" + index);
        float fillMissingValue = 0F;

        for (int i = index; i < chartModelArrayList.size(); i++) {
            if (chartModelArrayList.get(i).getTankVolume().equals("-1")/*the volume of missing day*/) {
                Log.d(TAG, "getMissingValue find next non missing value");
                continue;
            }
            float tempVolume = Float.parseFloat(chartModelArrayList.get(i).getTankVolume());

            // At index 0 there is no previous point, so the result is the next value.
            if (index != 0) {
                fillMissingValue = Float.parseFloat(chartModelArrayList.get(index - 1).getTankVolume());
            } else {
                fillMissingValue = tempVolume;
            }

            fillMissingValue += tempVolume;
            fillMissingValue /= 2;
            fillMissingValue = Utils.RoundFloat(fillMissingValue, 2);
            Log.d(TAG, "getMissingValue CHART_MISSING_VALUE=" + fillMissingValue);
            return String.valueOf(fillMissingValue);
        }
        if (index != 0) {
            fillMissingValue = Float.parseFloat(chartModelArrayList.get(index - 1).getTankVolume());
        }

        return String.valueOf(fillMissingValue);
    }

    /**
     * Formats epoch milliseconds as a day in dd-MM-yyyy order, always in UTC, creating a new
     * formatter on each call.
     */
    public static String formatDateFull(long dateTime) {
        FULL_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        FULL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        return FULL_DATE_FORMAT.format(new Date(dateTime));
    }

}
