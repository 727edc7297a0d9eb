// Stand-in for TI SmartConfig's com.integrity_project.smartconfiglib.FirstTimeConfigListener:
// receives the outcome of a SmartConfig transmission.
package com.integrity_project.smartconfiglib;

public interface FirstTimeConfigListener {

    enum FtcEvent {
        FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT
    }

    /**
     * Called from a background thread; e is null on success.
     */
    void onFirstTimeConfigEvent(FtcEvent ftcEvent, Exception e);
}
