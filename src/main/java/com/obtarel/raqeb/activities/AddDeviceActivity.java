package com.obtarel.raqeb.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.ProgressDialogUtils;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.Utils;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.model.TankTypeModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.security.HmacSha256;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Last step of adding a tank: title, liquid type, density and location, then the device is
 * connected with the id and PUK from RegisterDeviceActivity and the shape and sizes from
 * TankTypeActivity ("tank_type_data"). A "deviceModel" extra (a device set up before) fills the
 * fields with its earlier values.
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceActivity";
    private static final int PLACE_PICKER_REQUEST = 100;

    private TextInputEditText titleText, liquidTypeText, densityText;
    private TextView locationText;
    private Button locationBtn, connectBtn;
    private Toolbar toolbar;
    private String deviceId, puk, latitude, longitude;
    private TankTypeModel tankTypeModel;
    private User user;
    private ProgressDialogUtils progressDialogUtils;
    private Subscription connectSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        logScreenView(this, "add_device_screen");
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleText = (TextInputEditText) findViewById(R.id.activityAddDeviceTitleTxt);
        liquidTypeText = (TextInputEditText) findViewById(R.id.activityAddDeviceLiquidTypeTxt);
        densityText = (TextInputEditText) findViewById(R.id.activityAddDeviceDensityTxt);
        locationText = (TextView) findViewById(R.id.activityAddDeviceLocationTxt);
        locationBtn = (Button) findViewById(R.id.activityAddDeviceLocationBtn);
        connectBtn = (Button) findViewById(R.id.activityAddDeviceConnectBtn);
        locationBtn.setOnClickListener(this);
        connectBtn.setOnClickListener(this);

        user = new User(this);
        deviceId = getIntent().getStringExtra("deviceIdExtra");
        puk = getIntent().getStringExtra("pukExtra");
        tankTypeModel = (TankTypeModel) getIntent().getSerializableExtra("tank_type_data");
        if (tankTypeModel == null) {
            tankTypeModel = new TankTypeModel();
        }
        if (getIntent().hasExtra("deviceModel")) {
            DevicesModel deviceModel = (DevicesModel) getIntent().getSerializableExtra("deviceModel");
            titleText.setText(deviceModel.getTankTitle());
            liquidTypeText.setText(deviceModel.getTankLiquidType());
            densityText.setText(deviceModel.getTankDensity());
            if (Utils.isValidLocation(deviceModel.getTankLatitude(), deviceModel.getTankLongitude())) {
                latitude = deviceModel.getTankLatitude();
                longitude = deviceModel.getTankLongitude();
            }
        }
        locationText.setText(TextUtils.isEmpty(latitude) ? R.string.not_selected_yet : R.string.location_set);

        progressDialogUtils = new ProgressDialogUtils(this, getString(R.string.please_wait),
                getString(R.string.connecting_device_msg));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
            connectSubscription.unsubscribe();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == locationBtn) {
            try {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view == connectBtn) {
            if (!Helper.isNetworkConnected(this)) {
                DialogUtils.showErrorDialog(this, ErrorTypes.NO_INTERNET);
            } else {
                connectDevice();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(data, this);
            if (place != null) {
                latitude = String.valueOf(place.getLatLng().latitude);
                longitude = String.valueOf(place.getLatLng().longitude);
                CharSequence address = place.getAddress();
                if (TextUtils.isEmpty(address)) {
                    locationText.setText(R.string.location_set);
                } else {
                    locationText.setText(address);
                }
            }
        }
    }

    private void connectDevice() {
        final String title = titleText.getText().toString().trim();
        final String liquidType = liquidTypeText.getText().toString().trim();
        final String density = densityText.getText().toString().trim();

        progressDialogUtils.showProgressDialog();
        connectSubscription = TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<MessageResponsePojoModel>>() {
                    @Override
                    public Observable<MessageResponsePojoModel> call(String timestamp) {
                        try {
                            // The PUK is sent hashed with the user password, as in the verify call.
                            String pukHash = HmacSha256.getHashCode(puk, user.getPassword())
                                    .substring(0, 8);
                            return DevicesService.getInstance()
                                    .getConnectDeviceObservable(Params.Devices.connectDevice(user,
                                            tankTypeModel, deviceId, pukHash, title, density,
                                            liquidType, latitude, longitude, timestamp));
                        } catch (Exception e) {
                            return Observable.error(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MessageResponsePojoModel>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "Connect device completed");
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialogUtils.hideProgressDialog();
                        Log.e(TAG, "Connect device error", e);
                        if (e instanceof HttpException) {
                            HttpException httpError = (HttpException) e;
                            MyLogger.logRetrofitError(TAG, httpError.response());
                            // As for verify: an unknown device or a wrong PUK is 404 or 405.
                            if (httpError.code() == 404 || httpError.code() == 405) {
                                DialogUtils.showErrorDialog(AddDeviceActivity.this,
                                        ErrorTypes.INVALID_PUK, httpError.code());
                            } else {
                                DialogUtils.showErrorDialog(AddDeviceActivity.this,
                                        ErrorTypes.TRY_AGAIN, httpError.code());
                            }
                        } else if (e instanceof NoInternetException) {
                            DialogUtils.showErrorDialog(AddDeviceActivity.this, ErrorTypes.NO_INTERNET);
                        } else {
                            DialogUtils.showErrorDialog(AddDeviceActivity.this, ErrorTypes.TRY_AGAIN);
                        }
                    }

                    @Override
                    public void onNext(MessageResponsePojoModel messageResponsePojoModel) {
                        progressDialogUtils.hideProgressDialog();
                        // The list is opened as the only screen; it loads the new tank from the
                        // server.
                        Intent intent = new Intent(AddDeviceActivity.this, TanksListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
    }
}
