/*
 * Links a device to the app's server account: the user enters a device id and PUK code, and the
 * screen checks them with the server. On a fresh launch with no calling activity, it goes straight
 * to the tanks list when the user is account based or tanks already exist, and otherwise opens the
 * intro. In onCreate it silently registers the app user with the server if that has not happened
 * yet. Continue (or Done on the keyboard) validates the two required fields, then verifyPukCode
 * registers first if needed and sends an HMAC of the PUK keyed with the stored password. The two
 * subscription fields hold the running Rx chains, so a new chain can replace a silent registration
 * and onDestroy can cancel both.
 */
package com.obtarel.raqeb.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.analytics.AnalyticsEvents;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.ProgressDialogUtils;
import com.obtarel.raqeb.misc.RemoteConfigUtils;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.Utils;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.pojo.RegisterUserPojoModel;
import com.obtarel.raqeb.pojo.VerifyPukPojoModel;
import com.obtarel.raqeb.randomizer.Generator;
import com.obtarel.raqeb.randomizer.ObfuscationLogic;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.rest.services.UsersService;
import com.obtarel.raqeb.security.HmacSha256;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.util.List;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click, validation and remote-config listener; the validator calls back into
 * onValidationSucceeded, which is the only way verifyPukCode is reached.
 */
public class RegisterDeviceActivity extends InputValidationActivity
        implements View.OnClickListener, RemoteConfigUtils.FetchedListener,
        Validator.ValidationListener {

    private static final String TAG = "RegisterDeviceActivity";

    /**
     * The validator checks the fields in Order sequence, device id first; an empty field shows the
     * R.string.required message.
     */
    @NotEmpty(messageResId = R.string.required)
    @Order(1)
    private TextInputEditText deviceIdText;

    @NotEmpty(messageResId = R.string.required)
    @Order(2)
    private TextInputEditText pukCodeText;

    private TextInputLayout deviceIdTil, pukCodeTil;

    private LinearLayout registerUserBtn, loginLayout;

    private User user;

    private String mobileDeviceId;

    /**
     * Kept so onDestroy can cancel a verification still in flight.
     */
    private Subscription verifyPukSubscription;

    /**
     * Kept so a newer registration or a PUK verification can cancel the silent one before
     * starting, and so onDestroy can cancel it.
     */
    private Subscription registerUserSubscription;

    private ProgressDialogUtils progressDialogUtils;

    private RemoteConfigUtils remoteConfigUtils;

    private Button continueButton, helpButton;

    private Toolbar toolbar;

    private long startScreenTime;

    String placeholderText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device);
        logScreenView(this, "verify_puk_screen");
        user = new User(this);
        remoteConfigUtils = new RemoteConfigUtils();
        // The listener is set right after the fetch is started; valuesUpdated is the callback it
        // receives.
        remoteConfigUtils.fetch(this);
        remoteConfigUtils.setValuesFetchedListener(this);

        helpButton = (Button) findViewById(R.id.activityRegisterDeviceNeedHelpBtn);
        // Initialize toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // getCallingActivity is null unless the screen was opened with startActivityForResult, so
        // this branch means the screen is the entry point rather than an "add device" step from
        // elsewhere.
        if (getCallingActivity() == null) {
            if (user.isUserAccountBased()) {
                // startMainActivity calls finish, but onCreate still runs to its end, including
                // the silent registration below.
                startMainActivity();
            } else if (DevicesModel.getTanksCount() > 0) {
                startMainActivity();
            } else {
                checkAndStartIntro();
            }
            helpButton.setVisibility(View.VISIBLE);
        }  else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            helpButton.setVisibility(View.GONE);
        }

        deviceIdText = (TextInputEditText) findViewById(R.id
                .activityRegisterDeviceNoTxt);
        pukCodeText = (TextInputEditText) findViewById(R.id
                .activityRegisterDevicePukCodeTxt);

        continueButton = (Button) findViewById(R.id
                .activityRegisterDeviceContinueBtn);

        registerUserBtn = (LinearLayout) findViewById(R.id
                .activityRegisterDeviceRegLyt);

        loginLayout = (LinearLayout) findViewById(R.id
                .activityRegisterDeviceLoginLayout);

        continueButton.setOnClickListener(this);

        helpButton.setOnClickListener(this);

        progressDialogUtils = new ProgressDialogUtils(this,
                getString(R.string.please_wait),
                getString(R.string.verifying_puk_msg));

        deviceIdTil = (TextInputLayout) findViewById(R.id
                .activityRegisterDeviceNoTil);

        pukCodeTil = (TextInputLayout) findViewById(R.id
                .activityRegisterDevicePukTil);


        registerUserBtn.setOnClickListener(this);

        deviceIdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the device id field submits the form; returning true consumes the
                // action. This path skips the network check in onClick, so a lack of connection
                // surfaces later as NoInternetException.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    beginValidation();
                    return true;
                }
                return false;
            }
        });

        hasInputValidation();

        if (getCallingActivity() != null) {
            loginLayout.setVisibility(View.GONE);
        }

        user = new User(this);
        // openLogin is false here, so on success no login screen opens, and on failure only a
        // missing connection produces a dialog.
        if (!user.isRegistered()) {
            registerUserOnServer(false);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops the subscribers from touching the dialog or starting activities after
        // this activity is gone.
        if ((registerUserSubscription != null) && (!registerUserSubscription.isUnsubscribed())) {
            registerUserSubscription.unsubscribe();
        }

        if ((verifyPukSubscription != null) && (!verifyPukSubscription.isUnsubscribed())) {
            verifyPukSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == continueButton) {
            // The connection is checked only for Continue; the register button relies on the chain
            // reporting NoInternetException instead.
            if (!Helper.isNetworkConnected(this)) {
                DialogUtils.showErrorDialog(this, ErrorTypes.NO_INTERNET);
            } else {
                beginValidation();
            }
        } else if (view == registerUserBtn) {
            // An already registered user just goes to login; otherwise the dialog is shown here
            // and hidden by the registration subscriber on completion or error.
            if (user.isRegistered()) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                progressDialogUtils.showProgressDialog();
                registerUserOnServer(true);
            }
        } else if (view == helpButton) {
            Utils.startHelpPage(this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkForAppUpdate();
    }


    /**
     * Gets a server timestamp, derives a key, and sends the registration request with the IMEI and
     * timestamp. The reply is accepted only if its secret equals the first 8 characters of
     * HMAC-SHA256 over userId followed by password, keyed with that same key. For example, userId
     * "42" and password "pw" are hashed as "42pw". An empty secret, a mismatch or an exception
     * while hashing all end in a RuntimeException, so no reply reaches a subscriber's onNext
     * unchecked.
     */
    private Observable<RegisterUserPojoModel> getRegisterUserObservable() {
        return TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<RegisterUserPojoModel>>() {
                    @Override
                    public Observable<RegisterUserPojoModel> call(final String timestamp) {
                        try {
                            Generator token = new Generator();
                            final String accessToken = "aSDy9IJxDBr6M5ORQJp9z4vjtWEbWjFeiu7Q2xxPA0624yMRske4wKVPFZ8eKcr6";
                            // The key is derived from the fixed string and the two shift arrays
                            // each time the chain runs. It is passed to the request parameters and
                            // also keys the reply check at the next step.
                            final String generatedKey = token.generate(accessToken,
                                    ObfuscationLogic.arrShiftCount,
                                    ObfuscationLogic.arrShiftType);
                            return UsersService.getInstance(false)
                                    .getRegisterUserObservable(Params.Users
                                            .registerUser(Utils
                                                    .getImeiNumber(RegisterDeviceActivity.this),
                                                    timestamp, generatedKey))
                                    .flatMap(new Func1<RegisterUserPojoModel, Observable<RegisterUserPojoModel>>() {
                                        @Override
                                        public Observable<RegisterUserPojoModel> call(RegisterUserPojoModel response) {
                                            // verify the secret returned by the server
                                            try {
                                                if (!TextUtils.isEmpty(response.getSecret()) &&
                                                        HmacSha256.getHashCode(response.getUserId() +
                                                                response.getPassword(), generatedKey)
                                                                .substring(0, 8)
                                                                .equals(response.getSecret())) {
                                                    Log.d(TAG, "Secret Verified");
                                                    return Observable.just(response);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Throwing inside flatMap turns into onError
                                            // downstream; the subscribers treat it as the generic
                                            // TRY_AGAIN case.
                                            throw Exceptions.propagate(new RuntimeException());
                                        }
                                    });
                        } catch (Exception e) {
                            // This try only covers building the request; HttpException or
                            // NoInternetException emitted later by the network call itself pass
                            // through to subscribers unchanged.
                            throw Exceptions.propagate(new RuntimeException());
                        }
                    }
                });
    }


    /**
     * The PUK is hashed with HMAC-SHA256 keyed by the user's stored password and cut to 8
     * characters; only that hash, not the typed PUK, is given to the params builder. The password
     * is read when the timestamp arrives, so in the chained case it is the one just saved by
     * registration.
     */
    private Observable<VerifyPukPojoModel> getVerifyPukObservable(final String deviceId,
                                                                  final String puk) {
        return TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<VerifyPukPojoModel>>() {
                    @Override
                    public Observable<VerifyPukPojoModel> call(final String timestamp) {
                        try {
                            String pukHash = HmacSha256.getHashCode(puk,
                                    user.getPassword()).substring(0, 8);
                            return DevicesService.getInstance()
                                    .getVerifyPukCodeObservable(Params.Devices
                                            .verifyPuk(deviceId, pukHash, user, timestamp));
                        } catch (Exception e) {
                            throw Exceptions.propagate(new RuntimeException());
                        }
                    }
                });
    }


    /**
     * Order matters: registration must finish and its id and password must be saved before
     * verification starts, because the PUK hash and the params use them. The save runs on the
     * chain's background thread.
     */
    private Observable<VerifyPukPojoModel> getRegisterUserAndVerifyPukObservable(
            final String deviceId, final String puk) {
        return getRegisterUserObservable()
                .flatMap(new Func1<RegisterUserPojoModel, Observable<VerifyPukPojoModel>>() {
                    @Override
                    public Observable<VerifyPukPojoModel> call(RegisterUserPojoModel
                                                                       registerUserResponse) {
                        Log.d(TAG, "User registered successfully");
                        saveRegisteredUserData(registerUserResponse);
                        Log.d(TAG, "Proceeding for PUK verification");
                        return getVerifyPukObservable(deviceId, puk);
                    }
                });

    }


    /**
     * openLogin is true only from the register button. Then a failure shows TRY_AGAIN and success
     * opens LoginActivity; when false, the call is silent apart from the no-internet dialog.
     */
    private void registerUserOnServer(final boolean openLogin) {
        // A registration still running, such as the silent one, is replaced by this one.
        if (registerUserSubscription != null) registerUserSubscription.unsubscribe();
        registerUserSubscription = getRegisterUserObservable()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RegisterUserPojoModel>() {
                    @Override
                    public void onCompleted() {
                        progressDialogUtils.hideProgressDialog();
                        Log.d(TAG, "User registration task completed.");
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialogUtils.hideProgressDialog();
                        // HTTP failures also have their response logged before the dialog choice
                        // below.
                        if (e instanceof HttpException) {
                            MyLogger.logRetrofitError(TAG, ((HttpException) e).response());
                        }

                        if (e instanceof NoInternetException) {
                            DialogUtils.showErrorDialog(RegisterDeviceActivity.this, ErrorTypes
                                    .NO_INTERNET);
                        } else if (openLogin) {
                            DialogUtils.showErrorDialog(RegisterDeviceActivity.this, ErrorTypes
                                    .TRY_AGAIN);
                        }
                        Log.e(TAG, "Error occurred while registering user", e);
                    }

                    @Override
                    public void onNext(RegisterUserPojoModel registerUserResponse) {
                        saveRegisteredUserData(registerUserResponse);
                        if (openLogin) {
                            startActivity(new Intent(RegisterDeviceActivity.this,
                                    LoginActivity.class));
                        }
                        Log.d(TAG, "User registered successfully: " +
                                registerUserResponse.getUserId());
                    }
                });
    }


    private void verifyPukCode() {
        // The id is lowercased before hashing, sending and passing on, so "AB12" is sent as
        // "ab12"; the PUK is used exactly as typed.
        final String deviceId = deviceIdText.getText().toString().toLowerCase();
        final String puk = pukCodeText.getText().toString();

        progressDialogUtils.showProgressDialog();
        // A silent registration still running is dropped; the chain below registers if needed, and
        // a late answer of the other would overwrite the id and password that the PUK hash uses.
        if (registerUserSubscription != null) registerUserSubscription.unsubscribe();
        // Starting from just(user) moves the isRegistered check into the chain, so it runs on the
        // background thread at subscribe time, after any earlier registration has saved its data.
        verifyPukSubscription = Observable.just(user)
                .flatMap(new Func1<User, Observable<VerifyPukPojoModel>>() {
                    @Override
                    public Observable<VerifyPukPojoModel> call(User user) {
                        if (user.isRegistered()) {
                            Log.d(TAG, "User is registered. Proceeding for PUK verification");
                            return getVerifyPukObservable(deviceId, puk);
                        } else {
                            Log.d(TAG, "User is not registered. Proceeding for registration");
                            return getRegisterUserAndVerifyPukObservable(deviceId, puk);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<VerifyPukPojoModel>() {
                    @Override
                    public void onCompleted() {
                        // The analytics event is logged only when the chain completes, which
                        // follows a successful onNext; errors log nothing.
                        recordVerifyPukEvent();
                        Log.d(TAG, "User registration task completed.");
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialogUtils.hideProgressDialog();
                        if (e instanceof HttpException) {
                            HttpException httpError = (HttpException) e;
                            // 404 and 405 are shown as an invalid id or PUK; any other HTTP code
                            // is shown as a retryable error. The code is passed to the dialog in
                            // both cases.
                            if (httpError.code() == 404 || httpError.code() == 405) {
                                DialogUtils.showErrorDialog(RegisterDeviceActivity.this, ErrorTypes
                                        .INVALID_PUK, httpError.code());
                                Log.e(TAG, "Invalid input for verify puk: " + httpError.code());
                            } else {
                                DialogUtils.showErrorDialog(RegisterDeviceActivity.this, ErrorTypes
                                        .TRY_AGAIN, httpError.code());
                                Log.e(TAG, "Invalid response for verify PUK " + httpError.code());
                            }

                        } else if (e instanceof NoInternetException) {
                            DialogUtils.showErrorDialog(RegisterDeviceActivity.this, ErrorTypes
                                    .NO_INTERNET);
                        } else {
                            Log.e(TAG, "Error occurred while registering user", e);
                            DialogUtils.showErrorDialog(RegisterDeviceActivity.this, ErrorTypes
                                    .TRY_AGAIN);
                        }
                    }

                    @Override
                    public void onNext(VerifyPukPojoModel verifyPukResponse) {
                        // The dialog is hidden here rather than in onCompleted, which leaves it
                        // alone.
                        progressDialogUtils.hideProgressDialog();
                        Log.d(TAG, "In OnNext: verify PUK");
                        Log.d(TAG, "Input data verified successfully");
                        Intent intent = new Intent(RegisterDeviceActivity.this,
                                TankTypeActivity.class);
                        intent.putExtra("deviceIdExtra", deviceId);
                        intent.putExtra("pukExtra", puk);
                        // The device model extra is added only when the server returned one, so
                        // TankTypeActivity must handle its absence.
                        if (verifyPukResponse.getDevicesModel() != null) {
                            intent.putExtra("deviceModel", verifyPukResponse.getDevicesModel());
                        }
                        startActivity(intent);
                    }
                });
    }


    private void recordVerifyPukEvent() {
        Bundle params = new Bundle();
        // Logs the id as typed in the field, not the lowercased value that was sent.
        params.putString("device_id",
                deviceIdText.getText().toString());
        analytics.logEvent(AnalyticsEvents.VERIFY_ID_PUK, params);
    }


    @Override
    public void valuesUpdated(boolean updated) {}


    @Override
    public void onValidationSucceeded() {
        verifyPukCode();
    }


    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        super.onValidationFailed(errors);
    }


    private void saveRegisteredUserData(RegisterUserPojoModel registerUserResponse) {
        // The saved password later becomes the HMAC key for the PUK hash in
        // getVerifyPukObservable.
        user.setUserId(registerUserResponse.getUserId());
        user.setPassword(registerUserResponse.getPassword());
    }


    private void checkAndStartIntro() {
        startActivity(new Intent(RegisterDeviceActivity.this, AppIntroActivity.class));
    }


    private void startMainActivity() {
        Log.d(TAG, "Starting main activity");
        Intent intent = new Intent(RegisterDeviceActivity.this,
                TanksListActivity.class);
        // Clearing the task removes this screen and anything below it, so Back from the tanks list
        // leaves the app instead of returning here; finish covers the current instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
