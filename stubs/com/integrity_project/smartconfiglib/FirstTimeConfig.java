// Stand-in for TI SmartConfig's com.integrity_project.smartconfiglib.FirstTimeConfig and the
// CC3x00 device it talks to: transmitSettings() hands the Wi-Fi settings to a simulated device,
// which answers the listener from a background thread after a short delay (FTC_SUCCESS when the
// SSID is not empty, FTC_ERROR otherwise); after stopTransmitting() it does not answer.
package com.integrity_project.smartconfiglib;

public class FirstTimeConfig {

    /** How long the simulated device takes to answer, in milliseconds. */
    static final long DEVICE_ANSWER_DELAY_MS = 500;

    private final FirstTimeConfigListener listener;
    private final String ssid;
    private Thread device;

    public FirstTimeConfig(FirstTimeConfigListener listener, String password, byte[] encryptionKey,
                           String gatewayIp, String ssid, String deviceName) {
        this.listener = listener;
        this.ssid = ssid;
    }

    public synchronized void transmitSettings() {
        stopTransmitting();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(DEVICE_ANSWER_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (FirstTimeConfig.this) {
                    if (device != Thread.currentThread()) {
                        return;
                    }
                    device = null;
                }
                if (ssid != null && !ssid.isEmpty()) {
                    listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_SUCCESS, null);
                } else {
                    listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_ERROR,
                            new IllegalArgumentException("The device got no SSID"));
                }
            }
        }, "SmartConfig device");
        device = thread;
        thread.start();
    }

    public synchronized void stopTransmitting() {
        if (device != null) {
            device.interrupt();
            device = null;
        }
    }
}
