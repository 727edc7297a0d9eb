package com.obtarel.raqeb.hardware.utils;

import android.content.Context;

/**
 * Adapter created through getInstance_ with its context set.
 */
public final class DeviceListAdapter_
    extends DeviceListAdapter {

    private Context context_;

    private DeviceListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DeviceListAdapter_ getInstance_(Context context) {
        return new DeviceListAdapter_(context);
    }

    private void init_() {
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
