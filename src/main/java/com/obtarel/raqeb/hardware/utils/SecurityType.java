package com.obtarel.raqeb.hardware.utils;

/**
 * Security of a Wi-Fi network, read from a scan result's capabilities string.
 */
public enum SecurityType {
    OPEN, WEP, WPA;

    public static SecurityType fromCapabilities(String capabilities) {
        if (capabilities == null) {
            return OPEN;
        }
        if (capabilities.contains("WPA")) {
            return WPA;
        }
        if (capabilities.contains("WEP")) {
            return WEP;
        }
        return OPEN;
    }
}
