/*
 * Holds a device's latest fill reading as display-ready text: tank capacity, filled amount and
 * percentage, each already carrying its unit as in the sample below, plus the volume and overflow
 * flags. The text fields start empty rather than null, so a reading missing a key still gives a
 * string.
 */
package com.obtarel.raqeb.model;

import java.io.Serializable;

public class MeasureModel implements Serializable {

    private boolean volume;
    private String tank = "";
    private String filled = "";
    private String percentage = "";
    private boolean overflow;

    /* "measure": {
         "volume": true,
         "tank": "6.0 m^3",
         "filled": "0.6 m^3",
         "percentage": "10.0%",
         "overflow": false
}*/

    public boolean isVolume() {
        return volume;
    }

    public void setVolume(boolean volume) {
        this.volume = volume;
    }

    public String getTank() {
        return tank;
    }

    public void setTank(String tank) {
        this.tank = tank;
    }

    public String getFilled() {
        return filled;
    }

    public void setFilled(String filled) {
        this.filled = filled;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    /**
     * Both boolean flags default to false when the JSON leaves them out.
     */
    public boolean isOverflow() {
        return overflow;
    }

    public void setOverflow(boolean overflow) {
        this.overflow = overflow;
    }
}
