/*
 * Creates a RecentDeviceListAdapter for a given context by setting its preferences helper and
 * mContext, then calling setUp. rebind swaps in a new context and repeats the same three steps.
 */
package com.obtarel.raqeb.hardware.utils;

import android.content.Context;

public final class RecentDeviceListAdapter_
    extends RecentDeviceListAdapter {

    private Context context_;

    private RecentDeviceListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static RecentDeviceListAdapter_ getInstance_(Context context) {
        return new RecentDeviceListAdapter_(context);
    }

    private void init_() {
        sharedPreferencesInterface = new SharedPreferencesInterface_(context_);
        mContext = context_;
        // setUp runs only after both fields are assigned, so it can use them.
        setUp();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
