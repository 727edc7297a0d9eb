/*
 * Serializable holder for a remote config version string and a critical version code; the fields
 * start as an empty string and 0, so an instance that is never set reads as those values.
 */
package com.obtarel.raqeb.model;

import java.io.Serializable;

public class RemoteConfigInfo implements Serializable {

    private String version = "";
    private long criticalVersionCode = 0;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getCriticalVersionCode() {
        return criticalVersionCode;
    }

    public void setCriticalVersionCode(long criticalVersionCode) {
        this.criticalVersionCode = criticalVersionCode;
    }
}
