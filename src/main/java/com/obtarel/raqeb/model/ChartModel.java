/*
 * Holds one chart point as parsed by Gson from short JSON keys: "t" fills timestampVolume, "i"
 * slotVolume and "v" tankVolume. All three are kept as strings and start as null, so a key missing
 * from the JSON leaves null and callers parse any numbers themselves.
 */
package com.obtarel.raqeb.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChartModel implements Serializable {

    @SerializedName("t")
    private String timestampVolume = null;

    @SerializedName("i")
    private String slotVolume = null;

    @SerializedName("v")
    private String tankVolume = null;

    public String getTimestampVolume() {
        return timestampVolume;
    }

    public void setTimestampVolume(String timestampVolume) {
        this.timestampVolume = timestampVolume;
    }

    public String getSlotVolume() {
        return slotVolume;
    }

    public void setSlotVolume(String slotVolume) {
        this.slotVolume = slotVolume;
    }

    public String getTankVolume() {
        return tankVolume;
    }

    public void setTankVolume(String tankVolume) {
        this.tankVolume = tankVolume;
    }
}
