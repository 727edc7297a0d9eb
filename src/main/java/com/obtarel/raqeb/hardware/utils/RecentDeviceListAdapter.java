package com.obtarel.raqeb.hardware.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the devices set up before, as kept in the preferences, newest first.
 */
public class RecentDeviceListAdapter extends DeviceListAdapter {

    SharedPreferencesInterface_ sharedPreferencesInterface;

    public void setUp() {
        setDevices(load(sharedPreferencesInterface));
    }

    public static List<Device> load(SharedPreferencesInterface_ prefs) {
        List<Device> devices = new Gson().fromJson(prefs.recentDevices().get(),
                new TypeToken<List<Device>>() { }.getType());
        return devices != null ? devices : new ArrayList<Device>();
    }

    /**
     * Puts the device first in the stored list, replacing an older entry with the same name.
     */
    public static void add(SharedPreferencesInterface_ prefs, Device device) {
        List<Device> devices = load(prefs);
        Iterator<Device> it = devices.iterator();
        while (it.hasNext()) {
            Device old = it.next();
            if (old.name != null && old.name.equals(device.name)) {
                it.remove();
            }
        }
        devices.add(0, device);
        prefs.recentDevices().put(new Gson().toJson(devices));
    }
}
