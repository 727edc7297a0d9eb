package com.obtarel.raqeb.misc;

public class Constants {

    /**
     * Chart period; the value is the number of points a full chart of that period has
     * (hours of a day, days of a week, days of a month).
     */
    public enum ChartType {
        DAY(24),
        WEEK(7),
        MONTH(30);

        private final int value;

        ChartType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
