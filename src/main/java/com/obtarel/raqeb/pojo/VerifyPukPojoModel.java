package com.obtarel.raqeb.pojo;

import com.google.gson.annotations.SerializedName;
import com.obtarel.raqeb.model.DevicesModel;

/**
 * Answer of v1/devices/verify; the device's stored settings are present only for a device that
 * was set up before.
 */
public class VerifyPukPojoModel {

    @SerializedName("device")
    private DevicesModel devicesModel;

    public DevicesModel getDevicesModel() {
        return devicesModel;
    }
}
