package com.obtarel.raqeb.misc;

/**
 * The device_status code the backend sends for a device.
 */
public enum DeviceStatusCode {
    NO_STATUS(0),
    CONNECTED(1),
    DISCONNECTED(2),
    SENSOR_ERROR(3);

    private final int value;

    DeviceStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
