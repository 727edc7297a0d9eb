/*
 * Wraps an array of DevicesModel, for example a parsed device list, which stays null until set.
 */
package com.obtarel.raqeb.model;

import java.io.Serializable;

public class DevicesPojoModel implements Serializable {

    private DevicesModel[] devices;

    public DevicesModel[] getDevices() {
        return devices;
    }

    public void setDevices(DevicesModel[] devices) {
        this.devices = devices;
    }


}
