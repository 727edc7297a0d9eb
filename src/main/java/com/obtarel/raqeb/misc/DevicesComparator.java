/*
 * Sorts DevicesModel entries by tank title, ignoring case, using the device id when the title is
 * null or empty, and breaks ties by device id; a null id counts as "".
 */
package com.obtarel.raqeb.misc;

import android.text.TextUtils;

import com.obtarel.raqeb.model.DevicesModel;

import java.util.Comparator;

/**
 * Orders devices by title, ignoring case; a device without a title is ordered by its id.
 */
public class DevicesComparator implements Comparator<DevicesModel> {

    @Override
    public int compare(DevicesModel first, DevicesModel second) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(getName(first), getName(second));
        if (result == 0) {
            // Example: titles "Pump" and "pump" tie at 0, so ids "b" and "a" put the second first.
            result = String.CASE_INSENSITIVE_ORDER.compare(nullToEmpty(first.getDeviceId()), nullToEmpty(second.getDeviceId()));
        }
        return result;
    }

    private static String getName(DevicesModel model) {
        return TextUtils.isEmpty(model.getTankTitle()) ? nullToEmpty(model.getDeviceId()) : model.getTankTitle();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
