package com.obtarel.raqeb.hardware.utils;

/**
 * The device-setup preferences; SharedPreferencesInterface_ gives typed access to each one.
 */
public interface SharedPreferencesInterface {

    /** Devices set up before, as a JSON list of Device. */
    String recentDevices();

    /** Base URL of the device's provisioning server, a setting so it can point at this machine. */
    String deviceAddress();

    /** Start of the SSID of the device's own access point. */
    String deviceSsidPrefix();

    /** Whether the help pages open when the setup screen starts. */
    boolean showHelpOnStart();
}
