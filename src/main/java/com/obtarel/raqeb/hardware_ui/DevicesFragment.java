/*
 * Fills the devices tab. refresh shows the spinner and requests a Wi-Fi scan. It then lists the
 * access points in range whose SSID Device.isDeviceSsid accepts for the stored prefix, reloads the
 * recent list from the preferences and hides the spinner again. A tap on either list hands the
 * device to MainActivity.
 */
package com.obtarel.raqeb.hardware_ui;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obtarel.raqeb.hardware.utils.Device;
import com.obtarel.raqeb.hardware.utils.DeviceListAdapter;
import com.obtarel.raqeb.hardware.utils.RecentDeviceListAdapter;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices tab: the devices whose access point is in range (from the Wi-Fi scan) and the devices
 * set up before; choosing one takes it to the configuration tab.
 */
public class DevicesFragment extends Fragment {

    SharedPreferencesInterface_ prefs;
    ImageView refreshButton;
    ProgressBar refreshSpinner;
    ListView devicesListView;
    ListView recentListView;
    DeviceListAdapter deviceListAdapter;
    RecentDeviceListAdapter recentDeviceListAdapter;

    void loadData() {
        devicesListView.setAdapter(deviceListAdapter);
        recentListView.setAdapter(recentDeviceListAdapter);
        refresh();
    }

    void refresh() {
        onRefreshStart();
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only requests a scan; showNearbyDevices reads whatever results the manager holds right
        // after the request.
        wifiManager.startScan();
        showNearbyDevices();
        showRecentDevices();
        hideSpinner();
    }

    void onRefreshStart() {
        if (getView() == null) {
            return;
        }
        refreshButton.setVisibility(View.INVISIBLE);
        refreshSpinner.setVisibility(View.VISIBLE);
    }

    void hideSpinner() {
        if (getView() == null) {
            return;
        }
        refreshSpinner.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    void showNearbyDevices() {
        // Skipped once the fragment is detached, since the Wi-Fi service is reached through the
        // activity.
        if (getActivity() == null) {
            return;
        }
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String prefix = prefs.deviceSsidPrefix().get();
        List<Device> devices = new ArrayList<>();
        List<ScanResult> results = wifiManager.getScanResults();
        // A null result list leaves an empty device list, which clears earlier entries.
        if (results != null) {
            for (ScanResult result : results) {
                if (Device.isDeviceSsid(result.SSID, prefix)) {
                    devices.add(Device.fromScanResult(result));
                }
            }
        }
        deviceListAdapter.setDevices(devices);
    }

    void showRecentDevices() {
        // setUp reloads the stored JSON list, where RecentDeviceListAdapter.add puts each new
        // device first.
        recentDeviceListAdapter.setUp();
    }

    /**
     * Both click handlers cast the host to MainActivity, so this fragment has to be hosted there.
     */
    void onDeviceClicked(Device device) {
        ((MainActivity) getActivity()).onDeviceChosen(device);
    }

    void onRecentDeviceClicked(Device device) {
        ((MainActivity) getActivity()).onDeviceChosen(device);
    }
}
