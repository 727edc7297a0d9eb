package com.obtarel.raqeb.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of v1/timestamp: the server's unix time in seconds.
 */
public class TimestampPojoModel {

    @SerializedName("timestamp")
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
