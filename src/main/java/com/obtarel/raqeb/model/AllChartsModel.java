/*
 * Groups the chart points for the last day, week and month, each as an array of ChartModel. The
 * arrays are kept and returned exactly as passed, with no copy, and stay null until they are set.
 */
package com.obtarel.raqeb.model;

import java.io.Serializable;

public class AllChartsModel implements Serializable{

    private ChartModel[] lastDayChart;
    private ChartModel[] lastWeekChart;
    private ChartModel[] lastMonthChart;

    public ChartModel[] getLastDayChart() {
        return lastDayChart;
    }

    public void setLastDayChart(ChartModel[] lastDayChart) {
        this.lastDayChart = lastDayChart;
    }


    public ChartModel[] getLastWeekChart() {
        return lastWeekChart;
    }

    public void setLastWeekChart(ChartModel[] lastWeekChart) {
        this.lastWeekChart = lastWeekChart;
    }

    public ChartModel[] getLastMonthChart() {
        return lastMonthChart;
    }

    public void setLastMonthChart(ChartModel[] lastMonthChart) {
        this.lastMonthChart = lastMonthChart;
    }

}
