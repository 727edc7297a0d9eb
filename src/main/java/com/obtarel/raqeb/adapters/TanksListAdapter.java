/*
 * Builds one ListView row per DevicesModel: the device id, an optional tank name, a donut ring
 * with the fill percentage, the last measurement time, and a status icon with text. getView reuses
 * recycled rows through a holder kept in the view tag. It sets or resets every shown field,
 * because a reused row still carries the previous device's values. DisplayHelper supplies the
 * colors, the time text and the status pair, and this adapter decides which parts are visible.
 */
package com.obtarel.raqeb.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.misc.DisplayHelper;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.view.DonutProgress;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.ArrayList;

/**
 * The adapter class to hold and parse tank model list
 *
 */
public class TanksListAdapter extends BaseAdapter {
    private static final String TAG = "TanksListAdapter";
    private final Context context;
    /**
     * Held by reference, not copied; getCount and getItem read it on every call.
     */
    private final ArrayList<DevicesModel> tankList;
    private LayoutInflater inflater;

    public TanksListAdapter(Context context, ArrayList<DevicesModel> tankList) {
        this.context = context;
        this.tankList = tankList;
        inflater = LayoutInflater.from(this.context);
        Log.d(TAG, "Test");
    }

    @Override
    public int getCount() {
        return tankList.size();
    }

    @Override
    public Object getItem(int position) {
        return tankList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder myViewHolder;
        // A row is inflated only when none is recycled, and its holder is cached in the tag; a
        // recycled row gets its holder back from that tag.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_list_activity_layout, parent,
                    false);
            myViewHolder = new MyViewHolder(convertView);
            convertView.setTag( myViewHolder );
        }
        else{
            myViewHolder = (MyViewHolder) convertView.getTag();
        }

        DevicesModel devicesModel = (DevicesModel) getItem(position);

        myViewHolder.deviceIdText.setText(devicesModel.getDeviceId());
        String name = devicesModel.getTankTitle();
        // TextUtils.isEmpty also treats null as empty, so a missing title hides the name line
        // instead of leaving it blank.
        if (!TextUtils.isEmpty(name)) {
            myViewHolder.deviceNameText.setText(name);
            myViewHolder.deviceNameText.setVisibility(View.VISIBLE);
        }
        else{
            myViewHolder.deviceNameText.setVisibility(View.GONE);
        }

        // Reset the ring to zero and the default track color first, since a recycled row may still
        // show the last device's value or its gray track.
        myViewHolder.progress.setProgress(0);
        myViewHolder.progress.setUnfinishedStrokeColor(ContextCompat.getColor(context, R.color.unfinished_def));

        // Without a measurement, or when its tank or filled value is empty or its percentage is not
        // a number, the ring is hidden and the no-measure alert is shown.
        if(devicesModel.getMeasureModel() == null || TextUtils.isEmpty(devicesModel.getMeasureModel().getTank()) ||
                TextUtils.isEmpty(devicesModel.getMeasureModel().getFilled()) ||
                !NumberUtils.isParsable(devicesModel.getMeasureModel().getPercentage())) {
            myViewHolder.progress.setVisibility(View.GONE);
            myViewHolder.noMeasureAlert.setVisibility(View.VISIBLE);
        }
        else{
            myViewHolder.progress.setVisibility(View.VISIBLE);
            myViewHolder.noMeasureAlert.setVisibility(View.GONE);

            // The percentage string is parsed as a float. The cast drops the fraction, so 42.9 shows
            // as 42.
            float percentage = Float.valueOf(devicesModel.getMeasureModel().getPercentage());
            int percent = (int)percentage;
            myViewHolder.progress.setProgress(percent);
            // A zero or negative reading paints the unfinished track gray; a positive one instead
            // takes its finished color from DisplayHelper for this device.
            if (percentage <= 0) {
                myViewHolder.progress.setUnfinishedStrokeColor(ContextCompat.getColor(context, R.color.gray_background));
            } else {
                myViewHolder.progress.setFinishedStrokeColor(DisplayHelper.getTankProgressColor(context, devicesModel));
            }

            // The label is built from the truncated int, so it matches the ring value.
            myViewHolder.progress.setText(DisplayHelper.getLocalizedPercentageForList(context, percent));
        }


        // An empty or null time string hides the time line.
        String time = DisplayHelper.getTimeForUi(context, devicesModel.getLastMeasurementTime());
        Log.d(TAG, "Time check: " + devicesModel.getDeviceId() + " " + devicesModel.getLastMeasurementTime());
        if (!TextUtils.isEmpty(time)) {
            myViewHolder.timeText.setText(time);
            myViewHolder.timeText.setVisibility(View.VISIBLE);
        } else {
            myViewHolder.timeText.setVisibility(View.GONE);
        }

        // A null pair means there is no status to show, so the block is hidden; otherwise the pair
        // gives the icon first and the text second.
        Pair<Drawable, String> errorMessage = DisplayHelper.getErrorImageAndText(context, devicesModel.getDeviceStatus());
        if (errorMessage == null) {
            myViewHolder.deviceStatusLayout.setVisibility(View.GONE);
        } else {
            myViewHolder.deviceStatusLayout.setVisibility(View.VISIBLE);
            myViewHolder.deviceStatusImage.setImageDrawable(errorMessage.first);
            myViewHolder.deviceStatusTitle.setText(errorMessage.second);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    private class MyViewHolder {
        TextView deviceIdText,deviceNameText,timeText;
        DonutProgress progress;
        ImageView noMeasureAlert;
        LinearLayout deviceStatusLayout;
        ImageView deviceStatusImage;
        TextView deviceStatusTitle;

        public MyViewHolder(View view) {
            deviceIdText = (TextView) view.findViewById(R.id.itemListActivityDeviceId);
            deviceNameText = (TextView) view.findViewById(R.id.itemListActivityDeviceName);
            progress = (DonutProgress) view.findViewById(R.id.itemListActivityProgress);
            timeText = (TextView) view.findViewById(R.id.itemListActivityTime);
            noMeasureAlert = (ImageView) view.findViewById(R.id.itemListActivityNoMeasureAlert);
            deviceStatusLayout = (LinearLayout) view.findViewById(R.id.layoutDeviceStatus);
            deviceStatusImage = (ImageView) view.findViewById(R.id.imgDeviceStatus);
            deviceStatusTitle = (TextView) view.findViewById(R.id.txtDeviceStatusTitle);
        }
    }
}
