/*
 * Reads and writes the setup settings in a single private SharedPreferences file, each accessor
 * returning a typed field with its key and the default used when nothing is stored.
 */
package com.obtarel.raqeb.hardware.utils;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Typed access to the SharedPreferencesInterface preferences, kept in one file for the whole app.
 */
public final class SharedPreferencesInterface_
    extends SharedPreferencesHelper
{


    public SharedPreferencesInterface_(Context context) {
        super(context.getSharedPreferences("SharedPreferencesInterface", 0));
    }

    public StringPrefField recentDevices() {
        // The empty JSON array default lets RecentDeviceListAdapter.load parse an empty list
        // before any device is saved.
        return stringField("recentDevices", "[]");
    }

    public StringPrefField deviceAddress() {
        return stringField("deviceAddress", "http://127.0.0.1:8080");
    }

    public StringPrefField deviceSsidPrefix() {
        return stringField("deviceSsidPrefix", "mysimplelink");
    }

    public BooleanPrefField showHelpOnStart() {
        return booleanField("showHelpOnStart", true);
    }

}
