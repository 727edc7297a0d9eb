/*
 * Shows one tank's current reading and its level history. It reads a tank model from the fragment
 * arguments and draws the level in an animated wave view with a threshold marker, signal and
 * status badges, a line chart for a day, week or month, and a map of the tank's location.
 * onCreateView wires the views, then onActivityCreated fills them from the argument model and
 * calls refreshDevice. refreshDevice fetches the server copy on an IO thread, checks its secret
 * and processes it for the chosen range. On the main thread it replaces devicesModel, refreshes
 * the UI and chart, notifies the tanks list and saves the model. Built chart data is cached per
 * range and reused by the range buttons for a few hours.
 */
package com.obtarel.raqeb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.activities.MapActivity;
import com.obtarel.raqeb.activities.TankSettingsActivity;
import com.obtarel.raqeb.exceptions.InvalidSecretException;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.ColorUtil;
import com.obtarel.raqeb.misc.Constants;
import com.obtarel.raqeb.misc.DeviceStatusCode;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.DisplayHelper;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.ProgressDialogUtils;
import com.obtarel.raqeb.misc.TimeUtils;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.Utils;
import com.obtarel.raqeb.misc.WaveHelper;
import com.obtarel.raqeb.misc.WaveView;
import com.obtarel.raqeb.misc.chart.DayAxisValueFormatter;
import com.obtarel.raqeb.misc.chart.MonthAxisValueFormatter;
import com.obtarel.raqeb.misc.chart.WeekAxisValueFormatter;
import com.obtarel.raqeb.model.ChartModel;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.DevicesPojoModel;
import com.obtarel.raqeb.model.MeasureModel;
import com.obtarel.raqeb.rest.SecretHashGenerator;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.security.QuickSharedPreferences;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Listens to the floating action menu to dim the screen while the menu is open, and to the map
 * fragment to place the tank marker once the map is ready.
 */
public class TankFragment extends Fragment implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, OnMapReadyCallback {

    /**
     * onActivityResult compares against this code to recognise the result coming back from
     * TankSettingsActivity.
     */
    private static final int SETTINGS_REQ_CODE = 12;
    private static final String TAG = "TankFragment";
    /**
     * The fetch in flight, if any. refreshDevice unsubscribes it before starting a new one, and
     * onDestroy unsubscribes it so no callback touches views that are gone.
     */
    private Subscription refreshDeviceSubscription;
    /**
     * The tank being shown. It comes from the arguments, the settings result or each successful
     * refresh, and every UI, chart and map step reads it.
     */
    private DevicesModel devicesModel;
    private View thresholdView;
    private TextView tankLastUpdatedView;
    private TextView tankPercentageView;
    private TextView tankLevelView;
    private TextView tankLevelTitleView;
    private ImageView overflowAlertImageView;
    private User user;
    private ProgressDialogUtils progressDialogUtils;
    private WaveHelper mWaveHelper;
    private LineChart mChart;
    private String deviceId;
    private FloatingActionsMenu actionMenu;
    /**
     * Selected chart range. It starts at WEEK and is changed only by the range buttons.
     * refreshDevice reads it for the request type, processFreshData passes it to TimeUtils, and
     * setChartData uses it to choose axis formatting and a cache slot.
     */
    private Constants.ChartType chartType = Constants.ChartType.WEEK;
    private String[] chartTypeArray;
    /**
     * Chart model arrays last drawn for each range, recorded by setChartData. A null array makes
     * the matching range button fetch from the network. The refresh menu item clears all three.
     */
    private ChartModel[] lastDayChartsModel;
    private ChartModel[] lastWeekChartsModel;
    private ChartModel[] lastMonthChartsModel;
    /**
     * Built chart data per range, reused by setChartData. onNext sets all three to null so fresh
     * readings are drawn again.
     */
    private LineData lastDayLineData = null;
    private LineData lastWeekLineData = null;
    private LineData lastMonthLineData = null;
    /**
     * Time in milliseconds of the last refresh that reached onNext while attached. Zero means none
     * yet, and isRefreshTimeExpired treats that as expired.
     */
    private long lastRefreshTime = 0;
    private static final String TAG_API = "TAG_API";
    private Subscription chartUpdateLocallySubscription;
    /**
     * Set to UTC here, but getLineDataSet replaces it with a default-zone instance for each
     * day-range entry.
     */
    private Calendar calendar;
    private ProgressBar pbChartProgress;
    private LinearLayout layoutSignalStrength;
    private WaveView waveView;
    private ImageView imgSignalStrength;
    private RelativeLayout chartsContainer;
    private RelativeLayout mapsContainer;
    private ImageView imgDeviceStatus;
    private TextView txtSignalStrength;
    private RelativeLayout layoutDeviceStatus;
    private View rootView;
    private TextView txtDeviceStatusTitle;
    private GoogleMap mMap;
    private Toolbar toolbar;
    private TextView lblChartInfo;
    private View noLocationView;
    private Double latitude=24.0, longitude=45.0;
    /**
     * Zoom passed to the camera update when addMarker centres the map on the tank.
     */
    private float zoomLevel = 15.0f;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception after inflation is printed, and the view inflated so far is still
        // returned.
        try {
            rootView = inflater.inflate(R.layout.fragment_tank_layout, container, false);
            user = new User(getActivity());
            deviceId = QuickSharedPreferences.getString(getActivity(), QuickSharedPreferences.MOBILE_DEVICE_ID, "");
            // The model must be read before init, because initWaveView colours the wave from it.
            devicesModel = (DevicesModel) getArguments().getSerializable("tankModel");
            init();
            // A placeholder until setTankHeight writes the localized percentage. Because
            // setTankHeight compares against this text, the first real reading always starts the
            // wave animation.
            tankPercentageView.setText(getString(R.string.not_available));

            // The toolbar becomes the action bar so the menu_detail items and the up arrow appear
            // on it.
            toolbar = (Toolbar) rootView.findViewById(R.id.tool_bar);

            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);


            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for
            // this fragment.
            setHasOptionsMenu(true);

            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Wires the four action buttons. Each range button hides the map, shows the range label and
     * sets chartType. It then fetches from the network when the cache is stale or empty, or else
     * puts the cached array back on the model and redraws locally. The location button shows the
     * map instead of the chart.
     */
    private void initFabMenu() {
        actionMenu = (FloatingActionsMenu) rootView.findViewById(R.id.multiple_actions);
        actionMenu.setOnFloatingActionsMenuUpdateListener(this);

        FloatingActionButton lastDayAction = (FloatingActionButton) rootView.findViewById(R.id.fab_24_hrs);
        lastDayAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapsContainer.setVisibility(View.GONE);
                lblChartInfo.setVisibility(View.VISIBLE);
                actionMenu.collapse();
                chartType = Constants.ChartType.DAY;
                // chartType is set first because refreshDevice reads it to choose the request
                // type. For example, with a week fetched an hour ago but no day array yet, this
                // path goes to the network.
                if (isRefreshTimeExpired() || lastDayChartsModel == null || lastDayChartsModel.length == 0) {
                    refreshDevice();
                } else {
                    // setChartData reads the array from the model, so the cached one must be put
                    // back before redrawing. Otherwise the chart would be built from whichever
                    // range was loaded last.
                    devicesModel.setListChartModel(lastDayChartsModel);
                    changeChartDataLocally();
                }


            }
        });

        FloatingActionButton lastWeekAction = (FloatingActionButton) rootView.findViewById(R.id.fab_last_week);
        lastWeekAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenu.collapse();
                mapsContainer.setVisibility(View.GONE);
                lblChartInfo.setVisibility(View.VISIBLE);
                chartType = Constants.ChartType.WEEK;
                if (isRefreshTimeExpired() || lastWeekChartsModel == null || lastWeekChartsModel.length == 0) {
                    refreshDevice();
                } else {
                    devicesModel.setListChartModel(lastWeekChartsModel);
                    changeChartDataLocally();
                }
            }
        });

        FloatingActionButton lastMonthAction = (FloatingActionButton) rootView.findViewById(R.id.fab_last_month);
        lastMonthAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapsContainer.setVisibility(View.GONE);
                lblChartInfo.setVisibility(View.VISIBLE);
                actionMenu.collapse();
                chartType = Constants.ChartType.MONTH;
                if (isRefreshTimeExpired() || lastMonthChartsModel == null || lastMonthChartsModel.length == 0) {
                    refreshDevice();
                } else {
                    devicesModel.setListChartModel(lastMonthChartsModel);
                    changeChartDataLocally();
                }
            }
        });
        // The map container covers the chart area while the range label is hidden. A range button
        // swaps them back.
        FloatingActionButton fabTankLocation = (FloatingActionButton) rootView.findViewById(R.id.fab_tank_location);
        fabTankLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenu.collapse();
                mapsContainer.setVisibility(View.VISIBLE);
                lblChartInfo.setVisibility(View.GONE);
                // Rechecks the coordinates on each tap, because the settings screen may have
                // changed them since the map was first set up.
                checkForValidLocation();
            }
        });

    }

    /**
     * Shows the no-location overlay over the map when Utils.isValidLocation rejects the model's
     * coordinates, and hides it otherwise.
     */
    private void checkForValidLocation(){
        if(!Utils.isValidLocation(devicesModel.getTankLatitude(), devicesModel.getTankLongitude())){
            noLocationView.setVisibility(View.VISIBLE);
        }else{
            noLocationView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds every view before initWaveView, initChart and initFabMenu run, because those steps and
     * their click handlers use the fields set here.
     */
    private void init() {
        pbChartProgress = (ProgressBar) rootView.findViewById(R.id.pbChartProgress);
        mapsContainer = (RelativeLayout) rootView.findViewById(R.id.fragmentTankLayoutMapsContainer);
        chartsContainer = (RelativeLayout) rootView.findViewById(R.id.fragmentTankLayoutChartsContainer);
        tankLastUpdatedView = (TextView) rootView.findViewById(R.id.activityMainLastUpdated);
        tankPercentageView = (TextView) rootView.findViewById(R.id.activityMainTankPercentage);
        tankLevelView = (TextView) rootView.findViewById(R.id.activityMainTankLevel);
        tankLevelTitleView = (TextView) rootView.findViewById(R.id.fragmentTankLevelMessageView);
        thresholdView = rootView.findViewById(R.id.fragmentTankLayoutThresholdViewN);
        overflowAlertImageView = (ImageView) rootView.findViewById(R.id.fragmentTankLevelAlertIcon);
        noLocationView = rootView.findViewById(R.id.fragmentTankNoLocationView);
        lblChartInfo = (TextView)rootView.findViewById(R.id.lblChartInfo);

        // Tapping the overflow icon, which updateUiWithMeasurementData shows only for an overflow
        // reading, explains it in a short snackbar.
        overflowAlertImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(rootView.findViewById(R.id.myCoordinatorLayout), R.string.notify_tank_overflow_msg, Snackbar.LENGTH_SHORT).show();
            }
        });
        layoutSignalStrength = (LinearLayout) rootView.findViewById(R.id.layoutSignalStrength);
        imgSignalStrength = (ImageView) rootView.findViewById(R.id.imgSignalStrength);
        txtSignalStrength = (TextView) rootView.findViewById(R.id.txtSignalStrength);

        layoutDeviceStatus = (RelativeLayout) rootView.findViewById(R.id.layoutDeviceStatus);
        imgDeviceStatus = (ImageView) rootView.findViewById(R.id.imgDeviceStatus);
        txtDeviceStatusTitle = (TextView) rootView.findViewById(R.id.txtDeviceStatusTitle);

        // The status badge stays hidden until updateUiWithMeasurementData finds a status that
        // needs showing.
        layoutDeviceStatus.setVisibility(View.GONE);

        initWaveView();
        initChart();
        initFabMenu();

        setUpMapIfNeeded();
    }

    /**
     * Asks the child map fragment for its map. onMapReady then stores it in mMap, so later calls
     * make no second request. If the fragment is not found, the call on null throws and the
     * exception is printed.
     */
    public void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        try {
            if (mMap == null) {
                // Try to obtain the map from the SupportMapFragment.
                ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentTankMaps))
                        .getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Redraws the chart from the model's current array and any cached data for the range, with no
     * network call.
     */
    private void changeChartDataLocally() {
        Log.d(TAG, "changeChartDataLocally");
        setChartData();

    }

    /**
     * toHours truncates. A gap of 2 h 59 min gives 2 and is still fresh, while 3 h 0 min gives 3
     * and is expired. With lastRefreshTime at 0 the result is always expired.
     */
    private boolean isRefreshTimeExpired() {
        boolean refreshExpired = true;
        long diff = (System.currentTimeMillis() - lastRefreshTime);

        long diffHour = TimeUnit.MILLISECONDS.toHours(diff);
        if (lastRefreshTime != 0 && diffHour <= 2) {
            refreshExpired = false;
        }
        Log.d(TAG, "Refresh Time Expired: " + refreshExpired);
        return refreshExpired;
    }

    /**
     * Sets a 5 dp grey border and a square shape, then colours the wave. The WaveHelper created
     * here animates the level that setTankHeight sets later.
     */
    private void initWaveView() {
        waveView = (WaveView) rootView.findViewById(R.id.wave);
        int borderColor = Color.parseColor("#B2BABB");
        waveView.setBorder(Utils.convertDpsToPixels(getContext(), 5), borderColor);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);

        setWaveViewColor();

        mWaveHelper = new WaveHelper(waveView);
    }

    /**
     * The back wave uses the tank's progress colour lightened by half, and the front wave uses the
     * colour itself. It runs again on each UI update so the colour follows a changed reading or
     * threshold.
     */
    private void setWaveViewColor() {

        int tankProgressColor = DisplayHelper.getTankProgressColor(getActivity(), devicesModel);
        int color = ColorUtil.lighten(tankProgressColor, 0.5);

        waveView.setWaveColor(color, tankProgressColor);
    }


    /**
     * Configures the history chart once. Axis range and threshold are placeholders here, which
     * setLimitLineToChart replaces from the model whenever data is drawn.
     */
    private void initChart() {

        mChart = (LineChart) rootView.findViewById(R.id.volumeChart);
        mChart.setDrawGridBackground(false);

        // no description text
        mChart.getDescription().setEnabled(false);

        // enable touch gestures
        mChart.setTouchEnabled(true);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        // Only horizontal zoom is allowed, so the volume axis stays fixed to the tank's capacity
        // range.
        mChart.setScaleEnabled(false);
        mChart.setScaleXEnabled(true);

        mChart.setPinchZoom(true);
        LimitLine upperLimit = new LimitLine(10f, "Index 10");
        upperLimit.setLineWidth(4f);
        upperLimit.enableDashedLine(10f, 10f, 0f);
        upperLimit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        upperLimit.setTextSize(10f);


        XAxis xAxis = mChart.getXAxis();

        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = mChart.getAxisLeft();
        // Clears any limit lines before the axis is set up.
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines

        leftAxis.setAxisMaximum(200f);
        leftAxis.setAxisMinimum(-50f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);

        // A custom legend replaces the automatic one. Each chart segment is its own unlabeled data
        // set, so the legend instead shows one red entry for the dashed missing-data segments
        // built in getLineDataSet.
        Legend mLegend = mChart.getLegend();
        LegendEntry informationLineEntry = new LegendEntry();
        informationLineEntry.label = getString(R.string.missing_data);
        informationLineEntry.formColor = Color.RED;
        List<LegendEntry> customLegendList = new ArrayList<>();
        customLegendList.add(informationLineEntry);
        mLegend.setCustom(customLegendList);

        leftAxis.setDrawLimitLinesBehindData(true);
        mChart.setTouchEnabled(true);
        mChart.setDoubleTapToZoomEnabled(true);
        mChart.getAxisRight().setEnabled(false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * On a settings result, the returned model replaces the current one. When the reload flag is
     * set the tank is fetched again. Otherwise the visible fields, threshold and axis are redrawn
     * from the returned model. In both cases the list is told of the change and the location
     * overlay is rechecked. A missing intent or extra raises an exception, which is printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_REQ_CODE && resultCode == Activity.RESULT_OK) {
            try {
                devicesModel = (DevicesModel) data.getSerializableExtra(TankSettingsActivity.UPDATED_DEVICE_MODEL);
                if(data.hasExtra(TankSettingsActivity.EDIT_TANK_RELOAD)
                        && data.getBooleanExtra(TankSettingsActivity.EDIT_TANK_RELOAD,false)){
                    refreshDevice();
                }else {
                    updateUiWithMeasurementData(true);
                    // Redraws the threshold line and axis range, because the threshold, unit or
                    // capacity may have changed in settings.
                    setLimitLineToChart();
                    mChart.invalidate();
                }
                updateToDevicesList();
                checkForValidLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the whole current model to TanksListFragment through a local broadcast, so the list
     * shows the same values without its own fetch.
     */
    private void updateToDevicesList() {
        Intent intent = new Intent(TanksListFragment.UPDATE_BROADCAST);
        intent.putExtra(TanksListFragment.CHANGED_DEVICE_DATA, devicesModel);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Started for a result so onActivityResult can receive the edited model under
            // SETTINGS_REQ_CODE.
            Intent tankSettingsIntent = new Intent(getActivity(), TankSettingsActivity.class);
            tankSettingsIntent.putExtra(TankSettingsActivity.DEVICE_MODEL, devicesModel);
            startActivityForResult(tankSettingsIntent, SETTINGS_REQ_CODE);
            return true;
        } else if (id == R.id.action_refresh) {
            // Clearing the arrays makes every range button fetch again, even within the freshness
            // window. The built chart data is cleared when the fetch succeeds.
            lastDayChartsModel = null;
            lastWeekChartsModel = null;
            lastMonthChartsModel = null;
            refreshDevice();
        } else if (id == android.R.id.home) {
            getActivity().onBackPressed();
        }else if (id == R.id.action_tank_location) {
            // The map screen opens only for coordinates Utils.isValidLocation accepts. Otherwise
            // an information dialog explains that no location is set.
            if(Utils.isValidLocation(devicesModel.getTankLatitude(), devicesModel.getTankLongitude())) {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                intent.putExtra(MapActivity.TANK_DATA, devicesModel);
                startActivity(intent);
            }
            else{
                DialogUtils.showErrorDialog(getActivity(), getString(R.string.location_not_found), getString(R.string.no_location_map_text), ContextCompat.getColor(getActivity(), R.color.red), android.R.drawable.ic_dialog_info);
            }
        }


        // Settings returns true directly. Every other item, handled or not, falls through to the
        // superclass result.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Shows the chart spinner, then fetches this tank for the range in chartType. "week" is the
     * default when no branch matches.
     */
    private void refreshDevice() {
        showProgressChart();
        Log.d(TAG, "refreshDevice");

        String chartDataRequestType = "week";/*"day,week,month"*/
        if (chartType.equals(Constants.ChartType.DAY)) {
            chartDataRequestType = "day";
        } else if (chartType.equals(Constants.ChartType.WEEK)) {
            chartDataRequestType = "week";
        } else if (chartType.equals(Constants.ChartType.MONTH)) {
            chartDataRequestType = "month";
        }

        // The device list is fetched for this one tank and the chosen chart range. The first
        // device is accepted only if its secret matches the locally generated hash, or if no hash
        // could be generated. An empty device array, a mismatch or any exception along the way all
        // end in InvalidSecretException, which onError reports as a generic try-again dialog. A
        // fetch still running for another range is dropped first.
        if (refreshDeviceSubscription != null) refreshDeviceSubscription.unsubscribe();
        // The network call, the secret check and processFreshData run on an IO thread. Only the
        // subscriber's callbacks run on the main thread, where views may be touched.
        refreshDeviceSubscription = DevicesService.getInstance().getDeviceObservable(user.getUserId(), devicesModel.getDeviceId(), chartDataRequestType).flatMap(new Func1<DevicesPojoModel, Observable<DevicesModel>>() {
            @Override
            public Observable<DevicesModel> call(DevicesPojoModel userDevicesResultModel) {
                try {
                    if (userDevicesResultModel.getDevices().length > 0) {
                        final DevicesModel dataModel = userDevicesResultModel.getDevices()[0];
                        String secretHash = SecretHashGenerator.getDeviceSecretHash(dataModel, user);
                        if (TextUtils.isEmpty(secretHash) || dataModel.getSecret().equals(secretHash)) {
                            return Observable.just(dataModel);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                throw Exceptions.propagate(new InvalidSecretException());
            }
        }).flatMap(new Func1<DevicesModel, Observable<DevicesModel>>() {
            @Override
            public Observable<DevicesModel> call(DevicesModel devicesModel) {
                Log.d(TAG, "getGraphLineDataObservable refreshData");
                // processFreshData reads chartType while it runs on the IO thread, so a range
                // button tapped during the fetch can affect how this result is processed.
                return Observable.just(processFreshData(devicesModel));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DevicesModel>() {
            @Override
            public void onCompleted() {
                // Hides the progress dialog at the end of the stream. The chart spinner was
                // already hidden by setChartData in onNext.
                progressDialogUtils.hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                // HTTP failures log the response and show a try-again dialog with the status code.
                // A NoInternetException shows the no-internet dialog, and every other error,
                // including a rejected secret, shows a plain try-again dialog.
                Log.d(TAG, "onError: ", e);
                progressDialogUtils.hideProgressDialog();
                hideProgressChart();
                if (e instanceof HttpException) {
                    HttpException httpException = (HttpException) e;
                    MyLogger.logRetrofitError(TAG, httpException.response());
                    DialogUtils.showErrorDialog(getActivity(), ErrorTypes.TRY_AGAIN, httpException.code());
                } else if (e instanceof NoInternetException) {
                    DialogUtils.showErrorDialog(getActivity(), ErrorTypes.NO_INTERNET);
                } else {
                    DialogUtils.showErrorDialog(getActivity(), ErrorTypes.TRY_AGAIN);
                }

            }

            @Override
            public void onNext(DevicesModel devicesModel) {
                // The model is replaced even when the fragment is detached. The UI steps need an
                // attached fragment for getActivity and getString, so they run only when it is
                // added.
                TankFragment.this.devicesModel = devicesModel;
                if (isAdded()) {
                    updateToDevicesList();
                    updateUiWithMeasurementData(true);
                    // Fresh readings: the chart lines are built again from them.
                    lastDayLineData = lastWeekLineData = lastMonthLineData = null;
                    setChartData();
                    // Stamped only after a drawn refresh, so the range buttons' two-hour check
                    // counts from data actually shown.
                    lastRefreshTime = System.currentTimeMillis();
                }
                // The server's copy carries no owner ids; keep the stored row this user's (or
                // account's), as the list stores it, so the offline list still finds it.
                if (user.isUserAccountBased())
                    TankFragment.this.devicesModel.setDeviceAccountId(user.getAccountId());
                else
                    TankFragment.this.devicesModel.setDeviceUserId(user.getUserId());
                // Persists the fetched model, with owner ids set, whether or not the UI was
                // updated.
                TankFragment.this.devicesModel.save();

            }
        });
    }


    /**
     * Shows the argument model's reading at once, then refreshes from the server.
     * progressDialogUtils must exist before refreshDevice, because the subscriber's callbacks hide
     * it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        updateUiWithMeasurementData(true);
        progressDialogUtils = new ProgressDialogUtils(getActivity(), getString(R.string.app_name), getString(R.string.please_wait));
        Log.d(TAG, "onActivityCreated refreshDevice");
        refreshDevice();

    }

    /**
     * Builds and shows a simple dialog with a title, a message and an OK button that dismisses it.
     */
    private void showInfoDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
                .setTitle(title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

// Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unsubscribes pending work so the subscriber does not update views or dialogs after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshDeviceSubscription != null && !refreshDeviceSubscription.isUnsubscribed())
            refreshDeviceSubscription.unsubscribe();
        if (chartUpdateLocallySubscription != null && !chartUpdateLocallySubscription.isUnsubscribed())
            chartUpdateLocallySubscription.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * The wave level is set and the animation restarted only when the displayed percentage text
     * differs from the new one, so repeated refreshes with the same reading do not restart it. A
     * non-numeric percentage throws NumberFormatException to the caller.
     */
    public void setTankHeight(MeasureModel measureModel) throws Exception {
        // The percentage string is parsed as a float. For example, "63.7" gives a level of 63.7,
        // which the percentage text shows as 63 after truncation to int and the wave shows as
        // 0.637.
        final float level = Float.parseFloat(measureModel.getPercentage());
        if (!tankPercentageView.getText().toString().equals(DisplayHelper.getLocalizedPercentage(getActivity(), (int) level))) {
            mWaveHelper.setWaterlevel(level / 100);
            mWaveHelper.start();
        }
        // Posted to the wave view so the threshold marker is placed after layout, when the heights
        // it reads are measured.
        waveView.post(new Runnable() {
            @Override
            public void run() {
                changeProgressBarValue(level);
            }
        });

        tankPercentageView.setText(DisplayHelper.getLocalizedPercentage(getActivity(), ((int) level)));
    }


    /**
     * Positions the threshold marker against the wave view. The threshold percent comes from the
     * model, or the default when there is none. It is clamped to 4..97 so the marker stays inside
     * the tank. For example, a wave height of 400 px and a threshold of 25 give a threshold height
     * of 100. A percentage text height of 60 then gives 60 + 400 - 100 = 360 as the marker's Y.
     */
    private void changeProgressBarValue(float value) {
        try {
            float thresholdPercent = DevicesModel.DEFAULT_ALERT_THRESHOLD;
            if (devicesModel != null) {
                thresholdPercent = devicesModel.getAlertThreshold();
            }

            if (devicesModel != null) {
                devicesModel.getAlertWhen();
            }

            if (thresholdPercent < 4f) {
                thresholdPercent = 4f;
            } else if (thresholdPercent > 97f) {
                thresholdPercent = 97f;
            }

            float thresholdHeight = (waveView.getHeight() * thresholdPercent / 100f);
            float markerY = (tankPercentageView.getHeight() + waveView.getHeight()) - thresholdHeight;
            thresholdView.setY(markerY);

            // The marker becomes visible half a second after being moved. Any exception here is
            // printed and the marker is left as it was.
            thresholdView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    thresholdView.setVisibility(View.VISIBLE);
                }
            }, 500);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With true, fills the title, wave colour, level, last-update time, percentage, unit title,
     * overflow icon, signal badge and status badge from devicesModel. With false, it only writes
     * "not available" into the level and time fields.
     */
    private void updateUiWithMeasurementData(boolean showDialog) {

        if (showDialog) {
            try {
                // The title changes only when the tank has a non-empty title.
                if (devicesModel != null && !TextUtils.isEmpty(devicesModel.getTankTitle())) {
                    if (getActivity() != null && isAdded()) {
                        getActivity().setTitle(devicesModel.getTankTitle());
                    } else {
                        getActivity().setTitle(devicesModel.getDeviceId());
                    }
                }
                setWaveViewColor();
                // An empty level or time string from DisplayHelper is shown as "not available"
                // rather than blank.
                String tankLevel = DisplayHelper.getLevelForUi(devicesModel.getTankUnit(), devicesModel.getMeasureModel());
                if (!TextUtils.isEmpty(tankLevel)) {
                    tankLevelView.setText(tankLevel);
                } else {
                    tankLevelView.setText(R.string.not_available);
                }

                String updatedTime = DisplayHelper.getTimeForUi(getActivity(), devicesModel.getLastMeasurementTime());
                if (!TextUtils.isEmpty(updatedTime)) {
                    tankLastUpdatedView.setText(updatedTime);
                } else {
                    tankLastUpdatedView.setText(R.string.not_available);
                }

                // Without a measure model, the percentage, unit title and overflow icon keep their
                // previous values.
                if (devicesModel.getMeasureModel() != null) {
                    setTankHeight(devicesModel.getMeasureModel());
                    // A tank unit of "l" labels volumes in litres. Any other unit uses cubic
                    // metres. A reading that is not a volume is titled in centimetres.
                    String unit = devicesModel.getTankUnit().equals("l") ? getString(R.string.ltr) : getString(R.string.m_cube);
                    if (devicesModel.getMeasureModel().isVolume()) {
                        tankLevelTitleView.setText(getString(R.string.level_in_volume, unit));
                    } else {
                        tankLevelTitleView.setText(R.string.level_in_cms);
                    }

                    if (devicesModel.getMeasureModel().isOverflow()) {
                        overflowAlertImageView.setVisibility(View.VISIBLE);
                    } else {
                        overflowAlertImageView.setVisibility(View.GONE);
                    }

                }

                // A strength that parses to 0 hides the badge, and any other number shows the name
                // and icon from Utils. A non-numeric strength throws and lands in the catch below.
                if (devicesModel.getSignalStrength() != null) {
                    if (Math.abs(Integer.parseInt(devicesModel.getSignalStrength())) == 0) {
                        layoutSignalStrength.setVisibility(View.GONE);
                    } else {
                        layoutSignalStrength.setVisibility(View.VISIBLE);
                        Pair<String, Drawable> wifiSignalStrengthName = Utils.getWifiSignalStrengthName(getActivity(), devicesModel.getSignalStrength(), devicesModel.getConnType());
                        txtSignalStrength.setText(wifiSignalStrengthName.first);
                        imgSignalStrength.setImageDrawable(wifiSignalStrengthName.second);
                    }
                }

                // No-status and connected states hide the badge. Any other code shows the image
                // and text from DisplayHelper, and the badge stays as it was if DisplayHelper
                // returns null.
                if (devicesModel.getDeviceStatus() == DeviceStatusCode.NO_STATUS.getValue()) {
                    layoutDeviceStatus.setVisibility(View.GONE);
                } else if (devicesModel.getDeviceStatus() == DeviceStatusCode.CONNECTED.getValue()) {
                    layoutDeviceStatus.setVisibility(View.GONE);
                } else {
                    Pair<Drawable, String> errorImageAndText = DisplayHelper.getErrorImageAndText(getActivity(), devicesModel.getDeviceStatus());
                    if (errorImageAndText != null) {
                        layoutDeviceStatus.setVisibility(View.VISIBLE);
                        imgDeviceStatus.setImageDrawable(errorImageAndText.first);
                        txtDeviceStatusTitle.setText(errorImageAndText.second);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                tankLevelView.setText(getString(R.string.not_available));
                tankLastUpdatedView.setText(getString(R.string.not_available));
            }
        } else {
            tankLevelView.setText(getString(R.string.not_available));
            tankLastUpdatedView.setText(getString(R.string.not_available));
        }

    }


    /**
     * Runs on the IO thread inside refreshDevice and passes the current chartType, so the model's
     * chart array is prepared for that range.
     */
    private DevicesModel processFreshData(DevicesModel devicesModel) {
        return TimeUtils.getProcessedData(devicesModel, chartType);
    }

    /**
     * Sets the axis range and threshold line from the current model, replacing the previous line,
     * so a changed threshold, unit or capacity shows. They replace the placeholder -50..200 range
     * from initChart.
     */
    private void setLimitLineToChart() {
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines();
        //limit line on chart for drawing threshold
        float tankCapacity = Float.parseFloat(devicesModel.getMeasureModel().getTank());
        // Volume readings for a tank in unit "m" are scaled down by 1000. For example, a tank
        // value of 5000 gives an axis maximum of 5.
        if (devicesModel.getMeasureModel().isVolume() && devicesModel.getTankUnit().equalsIgnoreCase("m")) {
            tankCapacity = tankCapacity / 1000f;
        }
        leftAxis.setAxisMaximum(tankCapacity);
        leftAxis.setAxisMinimum(0f);


        // The threshold is a percentage of capacity. For example, a threshold of 20 on a capacity
        // of 5 puts the line at 1.0.
        float lowerLimitValue = devicesModel.getAlertThreshold() * tankCapacity / 100f;

        LimitLine lowerLimitLine = new LimitLine(lowerLimitValue, getString(R.string.lower_limit));
        lowerLimitLine.setLineWidth(2f);
        lowerLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        lowerLimitLine.setLineColor(Color.GRAY);
        lowerLimitLine.setTextSize(10f);
        leftAxis.addLimitLine(lowerLimitLine);

        // From here on the threshold line is drawn over the data, unlike the behind-data setting
        // from initChart.
        leftAxis.setDrawLimitLinesBehindData(false);
    }


    /**
     * Each range keeps its LineData once it is built, until fresh data from the server clears it.
     * The chart model array for the range is recorded too, so the range buttons can skip the
     * network while the cache is fresh.
     */
    private void setChartData() {

        Log.d(TAG, "setChartData");
        // Resets any horizontal zoom, so a newly drawn range starts fully visible.
        mChart.fitScreen();
        XAxis xAxis = mChart.getXAxis();


        // The axis range and threshold are set before the data, so each range is drawn against the
        // current capacity.
        setLimitLineToChart();

        ChartModel[] listChartModel = devicesModel.getListChartModel();
        // A mutable copy of the model's array is made. A null array throws here, before any range
        // branch runs.
        ArrayList<ChartModel> chartModelArrayList = new ArrayList(Arrays.asList(listChartModel));
        LineData lineData = null;
        if (chartType.equals(Constants.ChartType.DAY)) {
            // The second argument forces exactly 12, 7 or 10 evenly spaced labels for day, week
            // and month.
            xAxis.setLabelCount(12, true);
            xAxis.setValueFormatter(new DayAxisValueFormatter());
            // A cached day chart is reused instead of rebuilt. For example, week, then day, then
            // week within the freshness window builds the week data only once.
            if (lastDayLineData == null)
                lastDayLineData = new LineData(getLineDataSet(chartModelArrayList, chartType));
            lineData = lastDayLineData;
            mChart.setData(lineData);
            // Records which array produced this chart, so the range buttons can restore it without
            // the network.
            lastDayChartsModel = listChartModel;
            lblChartInfo.setText(getString(R.string.last_day));
        } else if (chartType.equals(Constants.ChartType.WEEK)) {
            xAxis.setLabelCount(7, true);
            Log.d("WeekAxisValueFormatter", "WeekAxisValueFormatter");
            xAxis.setValueFormatter(new WeekAxisValueFormatter());
            if (lastWeekLineData == null)
                lastWeekLineData = new LineData(getLineDataSet(chartModelArrayList, chartType));
            lineData = lastWeekLineData;
            mChart.setData(lineData);
            lastWeekChartsModel = listChartModel;
            lblChartInfo.setText(getString(R.string.last_week));
        } else if (chartType.equals(Constants.ChartType.MONTH)) {
            xAxis.setLabelCount(10, true);
            xAxis.setValueFormatter(new MonthAxisValueFormatter());
            if (lastMonthLineData == null)
                lastMonthLineData = new LineData(getLineDataSet(chartModelArrayList, chartType));
            lineData = lastMonthLineData;
            mChart.setData(lineData);
            lastMonthChartsModel = listChartModel;
            lblChartInfo.setText(getString(R.string.last_month));
        }
        // The spinner shown by refreshDevice is hidden once data is set. notifyDataSetChanged and
        // invalidate make the chart recompute its bounds and redraw.
        hideProgressChart();
        mChart.notifyDataSetChanged();
        mChart.invalidate();
    }

    /**
     * Builds one data set per reading, each joining that reading to the next, so every segment can
     * be coloured on its own. Three readings give the sets [0,1], [1,2] and [2]. An empty list
     * gives no sets. A segment starts red and dashed when its first reading has no slot volume,
     * and uses the primary colour otherwise. Y is the tank volume.
     */
    private ArrayList<ILineDataSet> getLineDataSet(List<ChartModel> chartModelArrayList, Constants.ChartType chartType) {
        Log.d(TAG, "getLineDataSet chartModelArrayList.size()=" + chartModelArrayList.size());

        ArrayList<Entry> yValues = new ArrayList<Entry>();
        for (int i = 0; i < chartModelArrayList.size(); i++) {

            // For week and month, X is the raw timestamp value. A non-numeric timestamp or volume
            // throws to the caller.
            float val = Float.parseFloat(chartModelArrayList.get(i).getTimestampVolume());
            Log.d(TAG, "getLineDataSet=" + chartModelArrayList.get(i).getTankVolume());
            Log.d(TAG, "getLineDataSet index=" + i);
            float tankVolume = Float.parseFloat(chartModelArrayList.get(i).getTankVolume());
            if (chartType.equals(Constants.ChartType.DAY)) {
                // Day entries use milliseconds from seconds, rounded down to the hour in the
                // device's default time zone. For example, a reading at 10:42:17 local becomes
                // 10:00:00.000.
                calendar = Calendar.getInstance();
                long timestampMillis = Long.valueOf(chartModelArrayList.get(i).getTimestampVolume()) * 1000;
                calendar.setTimeInMillis(timestampMillis);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                yValues.add(new Entry(calendar.getTimeInMillis(), tankVolume));
            } else {
                yValues.add(new Entry(val, tankVolume));
            }

        }

        ArrayList<ILineDataSet> lineDataSetList = new ArrayList<>();
        for (int i = 0; i < chartModelArrayList.size(); i++) {
            ArrayList<Entry> yValuesN = new ArrayList<Entry>();
            yValuesN.add(yValues.get(i));
            // The last reading has no following point, so its set holds a single entry.
            if (i < chartModelArrayList.size() - 1) {
                yValuesN.add(yValues.get(i + 1));
            }
            LineDataSet set1 = new LineDataSet(yValuesN, "");
            if (chartModelArrayList.get(i).getSlotVolume() == null) {
                set1.setColor(Color.RED);
                set1.enableDashedLine(10f, 5f, 0f);
                set1.enableDashedHighlightLine(10f, 5f, 0f);
                set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
                set1.setFormSize(15.f);
            } else {
                set1.setColor(ContextCompat.getColor(getActivity(), R.color.primary));
            }

            set1.setLineWidth(2.5f);
            set1.setDrawValues(false);
            set1.setDrawCircles(true);
            set1.setDrawFilled(true);


            lineDataSetList.add(set1);
        }
        return lineDataSetList;
    }


    /**
     * Shown when a fetch starts. Hidden by setChartData on success or by onError on failure.
     */
    private void showProgressChart() {
        pbChartProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgressChart() {
        pbChartProgress.setVisibility(View.GONE);
    }


    /**
     * Dims the background while the action menu is open, and onMenuCollapsed restores
     * transparency.
     */
    @Override
    public void onMenuExpanded() {
        actionMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black_semi_transparent));
    }

    @Override
    public void onMenuCollapsed() {
        actionMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));

    }

    /**
     * Stores the map so setUpMapIfNeeded does not request it again, then places the tank marker
     * and switches to hybrid imagery.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        addMarker(devicesModel.getTankLatitude(), devicesModel.getTankLongitude());
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

    }

    /**
     * Parses the stored coordinate strings and puts a marker titled with the tank name, then
     * animates the camera to zoomLevel. Null or non-numeric strings throw, and the exception is
     * printed, leaving the map with no marker and an unmoved camera.
     */
    private void addMarker(String lat, String lng){
        try{
            double latitude = Double.parseDouble(lat);
            double longitude = Double.parseDouble(lng);
            LatLng latLng = new LatLng(latitude, longitude);
            mMap.addMarker(new MarkerOptions().position(latLng).title(devicesModel.getTankTitle()));
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
            mMap.animateCamera(cameraUpdate);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
