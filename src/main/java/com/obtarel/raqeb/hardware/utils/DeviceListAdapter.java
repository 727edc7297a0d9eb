package com.obtarel.raqeb.hardware.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists devices, one row each with the name and the access point's SSID.
 */
public class DeviceListAdapter extends BaseAdapter {

    Context mContext;
    private List<Device> devices = new ArrayList<>();

    public void setDevices(List<Device> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Device getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Device device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.ssid);
        return row;
    }
}
