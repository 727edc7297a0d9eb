package com.obtarel.raqeb.hardware.utils;

import android.net.wifi.ScanResult;

/**
 * A device (or network) to set up: its name, the SSID and BSSID of its access point and the
 * access point's security.
 */
public class Device {
    public String name;
    public String ssid;
    public String bssid;
    public SecurityType securityType;

    public Device(String name, String ssid, String bssid, SecurityType securityType) {
        this.name = name;
        this.ssid = ssid;
        this.bssid = bssid;
        this.securityType = securityType;
    }

    public static Device fromScanResult(ScanResult result) {
        return new Device(result.SSID, result.SSID, result.BSSID, SecurityType.fromCapabilities(result.capabilities));
    }

    /**
     * True when the SSID starts with the prefix of the device's own access point, ignoring case.
     */
    public static boolean isDeviceSsid(String ssid, String prefix) {
        return ssid != null && prefix != null
                && ssid.toLowerCase().startsWith(prefix.toLowerCase());
    }
}
