/*
 * Adds view binding and main-thread dispatch to DevicesFragment, the screen with a nearby-devices
 * list and a recent-devices list. Creation registers it with its own notifier and obtains the
 * preferences helper and both list adapters. When the view is created, the refresh button, spinner
 * and two list views are bound. Clicks on list rows are turned into Device callbacks, and loadData
 * runs once everything is in place. Four display methods are overridden so their superclass bodies
 * are queued on the main thread.
 */
package com.obtarel.raqeb.hardware_ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.Device;
import com.obtarel.raqeb.hardware.utils.DeviceListAdapter_;
import com.obtarel.raqeb.hardware.utils.RecentDeviceListAdapter_;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DevicesFragment_
    extends DevicesFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration done in init_ targets it, then
        // restores the previous one after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // No content view before onCreateView or after onDestroyView, so lookups return null
        // during those periods.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the superclass returned no view.
            contentView_ = inflater.inflate(R.layout.tab_devices_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clears the view references after the superclass has finished, so the destroyed hierarchy
        // is not retained; the adapters are not cleared and survive into the next view.
        super.onDestroyView();
        contentView_ = null;
        refreshButton = null;
        refreshSpinner = null;
        devicesListView = null;
        recentListView = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new SharedPreferencesInterface_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters are fetched from the activity before super.onCreate, so they are available
        // to the superclass from its first lifecycle call.
        deviceListAdapter = DeviceListAdapter_.getInstance_(getActivity());
        recentDeviceListAdapter = RecentDeviceListAdapter_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DevicesFragment_.FragmentBuilder_ builder() {
        return new DevicesFragment_.FragmentBuilder_();
    }

    /**
     * Binds the four views, attaches listeners, then calls loadData, so the lists and adapters are
     * ready when loading starts.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshButton = ((ImageView) hasViews.internalFindViewById(R.id.devices_refresh_button));
        refreshSpinner = ((ProgressBar) hasViews.internalFindViewById(R.id.devices_refresh_spinner));
        devicesListView = ((ListView) hasViews.internalFindViewById(R.id.devices_list_listview));
        recentListView = ((ListView) hasViews.internalFindViewById(R.id.devices_recent_listview));
        if (refreshButton!= null) {
            refreshButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DevicesFragment_.this.refresh();
                }

            });
        }
        if (devicesListView!= null) {
            devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's adapter item is cast to Device; an adapter returning
                    // another type would throw ClassCastException here.
                    DevicesFragment_.this.onDeviceClicked(((Device) parent.getAdapter().getItem(position)));
                }

            });
        }
        if (recentListView!= null) {
            recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Same row-to-Device conversion as above, but routed to the recent-devices
                    // handler.
                    DevicesFragment_.this.onRecentDeviceClicked(((Device) parent.getAdapter().getItem(position)));
                }

            });
        }
        loadData();
    }

    @Override
    void onRefreshStart() {
        // Queued on the main thread with no delay so refresh progress can be reported from
        // background work; the other overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DevicesFragment_.super.onRefreshStart();
            }

        }
        , 0L);
    }

    @Override
    void showRecentDevices() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DevicesFragment_.super.showRecentDevices();
            }

        }
        , 0L);
    }

    @Override
    void showNearbyDevices() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DevicesFragment_.super.showNearbyDevices();
            }

        }
        , 0L);
    }

    @Override
    void hideSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DevicesFragment_.super.hideSpinner();
            }

        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<DevicesFragment_.FragmentBuilder_, DevicesFragment>
    {


        @Override
        public DevicesFragment build() {
            // Creates this subclass rather than DevicesFragment so bindings and threading wrappers
            // apply, then attaches the builder's arguments.
            DevicesFragment_ fragment_ = new DevicesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
