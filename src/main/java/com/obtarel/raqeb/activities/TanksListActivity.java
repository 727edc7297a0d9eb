/*
 * Shows the user's tanks in a list fragment. When the layout includes a detail container, the
 * chosen tank is shown beside the list; otherwise a tap opens TankDetailActivity. While the screen
 * is resumed, a Handler reruns the list refresh every 20 seconds whenever the internet flag is
 * set. On creation it also syncs two things with the user record on the server, through the same
 * timestamp-then-update chain. The first is a JSON summary of the device, sent only when it
 * differs from the last one stored. The second is the Firebase messaging token, sent when it is
 * not yet marked sent or when Utils reports the notification day finished. Warning messages passed
 * under "notifyMessage" are shown as dialogs both at creation and on a new intent.
 */
package com.obtarel.raqeb.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.MyApplication;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.fcm.QuickstartPreferences;
import com.obtarel.raqeb.fragments.TankFragment;
import com.obtarel.raqeb.fragments.TanksListFragment;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.UserEmailFetcher;
import com.obtarel.raqeb.misc.Utils;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.rest.services.UsersService;
import com.obtarel.raqeb.security.QuickSharedPreferences;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Locale;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TanksListActivity extends BaseActivity implements TanksListFragment.Callbacks {

    private static final String TAG = "TanksListActivity";
    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    public static final String TANK_INFO_NOTIFY = "tank_info_notify";
    /**
     * 20 * 1000 = 20,000 ms, used both for the first refresh after onResume and for every repeat.
     */
    private static final long INITIAL_DELAY = 20 * 1000;

    TanksListFragment tanksListFragment;
    private Handler mHandler;

    /**
     * Refreshes the list only when the internet flag is set, but reschedules itself every time.
     * Polling therefore continues while offline and refreshing resumes once the flag is set again.
     * The loop stops only when onPause removes it.
     */
    private final Runnable m_Runnable = new Runnable() {
        @Override
        public void run() {
            if (MyApplication.IS_INTERNET_AVAILABLE)
                tanksListFragment.refreshTanksList(false);
            mHandler.postDelayed(m_Runnable, INITIAL_DELAY);
        }
    };
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        logScreenView(this, "tanks_list_screen");
        user = new User(this);
        tanksListFragment = (TanksListFragment)
                getSupportFragmentManager().findFragmentById(R.id.item_list);

        if (getIntent().hasExtra("notifyMessage")) {
            String notifyMsg = getIntent().getStringExtra("notifyMessage");
            DialogUtils.showErrorDialog(this, getString(R.string.warning), notifyMsg,
                    ContextCompat.getColor(this, R.color.red), android.R.drawable.ic_dialog_alert);
        }

        if (findViewById(R.id.item_detail_container) != null) {
            // The detail container view is present only in the two-pane layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            tanksListFragment.setActivateOnItemClick(true);
        }
        // Created here, before onResume first posts the runnable onto it.
        mHandler = new Handler();
        updatePushNotification();
        updateDeviceInfo();
    }

    /**
     * Sends the device summary only when nothing is stored yet or it differs from the stored JSON.
     * The stored copy is written only after a successful response, so an error or failed request
     * leaves it unchanged and the send is tried again on the next onCreate.
     */
    private void updateDeviceInfo() {
        final String deviceDetails = getDeviceDetailsJson();
        String deviceSharePref = QuickSharedPreferences.getString(this,
                QuickSharedPreferences.DEVICE_INFO_JSON, "");
        if (TextUtils.isEmpty(deviceSharePref) || !deviceDetails.equals(deviceSharePref)) {
            // The timestamp and the update request run on a new thread, and the subscriber
            // callbacks run on the main thread, where the preference is written.
            TimeAndTokenHelper.getTimestampObservable()
                    .flatMap(new Func1<String, Observable<Response<MessageResponsePojoModel>>>() {
                        @Override
                        public Observable<Response<MessageResponsePojoModel>> call(String timestamp) {
                            try {
                                Log.d(TAG, "Timestamp: " + timestamp);
                                // Token and language are passed as empty strings, so this update
                                // carries only the device details. An exception while building the
                                // request becomes an error event instead of escaping the flatMap.
                                return UsersService.getInstance(true).getUpdateUserObservable(user.getUserId(),
                                        Params.Users.updateUser(timestamp, user, "", "", deviceDetails));
                            } catch (Exception ex) {
                                return Observable.error(ex);
                            }
                        }
                    })
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<MessageResponsePojoModel>>() {
                        @Override
                        public void onCompleted() {
                            Log.d(TAG, "Update device info onCompleted()");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.d(TAG, "Update device info onError()");
                        }

                        @Override
                        public void onNext(Response<MessageResponsePojoModel> messageResponsePojoModelResponse) {
                            Log.d(TAG, "Update Device Info onNext(): " + messageResponsePojoModelResponse.code());
                            if (messageResponsePojoModelResponse.isSuccessful()) {
                                QuickSharedPreferences.putString(TanksListActivity.this, QuickSharedPreferences.DEVICE_INFO_JSON, deviceDetails);
                            } else
                                MyLogger.logRetrofitError(TAG, messageResponsePojoModelResponse);
                        }
                    });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callbacks stops the self-rescheduling loop, so no refresh runs while the
        // screen is paused; onResume starts it again.
        if (mHandler != null && m_Runnable != null)
            mHandler.removeCallbacks(m_Runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //First time start after an interval.
        mHandler.postDelayed(m_Runnable, INITIAL_DELAY);
    }

    /**
     * The token is fetched and sent when the sent flag is false or Utils.isNotificationDayFinished
     * reports true, and only if Helper.checkPlayServices passes; oldToken is read only for
     * logging. The success listener is bound to this activity, so it is dropped if the activity
     * stops before the token arrives.
     */
    private void updatePushNotification() {
        boolean isTokenSent = QuickSharedPreferences.getBoolean(this, QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
        boolean isDayFinished = Utils.isNotificationDayFinished(this);
        Log.d(TAG, String.valueOf(isTokenSent));
        String oldToken = QuickSharedPreferences.getString(this, QuickSharedPreferences.PUSH_NOTIFICATION_ID, "NA");
        Log.d(TAG, "Id: " + oldToken);
        if (!isTokenSent || isDayFinished) {
            if (Helper.checkPlayServices(this)) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                String refreshedToken = instanceIdResult.getToken();
                                sendPushNotificationIdToServer(refreshedToken);
                            }
                        });

            }
        } else {
            Log.d(TAG, "Push Notification Id already sent to server.");
        }
    }

    /**
     * Sends the token together with the device's default language code and an empty device-details
     * argument, through the same timestamp-then-update chain as updateDeviceInfo.
     */
    private void sendPushNotificationIdToServer(final String newToken) {
        TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<Response<MessageResponsePojoModel>>>() {
                    @Override
                    public Observable<Response<MessageResponsePojoModel>> call(String timestamp) {
                        try {
                            Log.d(TAG, "Timestamp: " + timestamp);
                            return UsersService.getInstance(true).getUpdateUserObservable(user.getUserId(),
                                    Params.Users.updateUser(timestamp, user, newToken, Locale.getDefault().getLanguage(), ""));
                        } catch (Exception ex) {
                            return Observable.error(ex);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<MessageResponsePojoModel>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request clears the sent flag, so the next
                        // updatePushNotification call fetches and sends the token again.
                        QuickSharedPreferences.putBoolean(TanksListActivity.this, QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                    }

                    @Override
                    public void onNext(Response<MessageResponsePojoModel> messageResponsePojoModelResponse) {
                        // Only a successful response counts as sent: the send time, flag and token
                        // are recorded. An error code leaves the token to be sent again.
                        if (messageResponsePojoModelResponse.isSuccessful()) {
                            Log.d(TAG, "Success");
                            QuickSharedPreferences.putLong(TanksListActivity.this, QuickSharedPreferences.UPDATE_PUSH_NOTIFICATION_TIME, System.currentTimeMillis());
                            QuickSharedPreferences.putBoolean(TanksListActivity.this, QuickstartPreferences.SENT_TOKEN_TO_SERVER, true);
                            QuickSharedPreferences.putString(TanksListActivity.this, QuickSharedPreferences.PUSH_NOTIFICATION_ID, newToken);
                        } else
                            MyLogger.logRetrofitError(TAG, messageResponsePojoModelResponse);
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an intent delivered to this existing instance the same way onCreate handles the
        // starting intent.
        if (intent.hasExtra("notifyMessage")) {
            String notifyMsg = intent.getStringExtra("notifyMessage");
            DialogUtils.showErrorDialog(this, getString(R.string.warning), notifyMsg,
                    ContextCompat.getColor(this, R.color.red), android.R.drawable.ic_dialog_alert);
        }
    }

    /**
     * Callback from the tanks list fragment indicating that the given tank was selected.
     */
    @Override
    public void onItemSelected(DevicesModel model) {
        setSelectedTankFragment(model);
    }

    /**
     * Both paths pass the tank under the "tankModel" key. In two-pane mode it becomes a fragment
     * argument and replaces any previous detail fragment; otherwise it becomes an intent extra.
     */
    private void setSelectedTankFragment(DevicesModel model) {
        if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("tankModel", model);
            TankFragment fragment = new TankFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();

        } else {
            Intent detailIntent = new Intent(this, TankDetailActivity.class);
            detailIntent.putExtra("tankModel", model);

            startActivity(detailIntent);
        }
    }

    /**
     * Builds the JSON that updateDeviceInfo compares with the stored copy. The email is filled
     * only when GET_ACCOUNTS is granted, and Gson leaves null fields out by default. Granting the
     * permission later therefore changes the JSON and causes a resend.
     */
    private String getDeviceDetailsJson() {
        DeviceDetailsModel model = new DeviceDetailsModel();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
            model.email = UserEmailFetcher.getEmail(this);
        model.manufacturer = Build.MANUFACTURER;
        model.model = Build.MODEL;
        model.os = Build.VERSION.RELEASE;
        model.sdk = String.valueOf(Build.VERSION.SDK_INT);
        model.app = "1.7";
        return new Gson().toJson(model);
    }


    /**
     * Plain field holder for Gson; the public field names become the JSON keys.
     */
    public class DeviceDetailsModel implements Serializable {
        public String model, os, manufacturer, sdk, app;
        public String email = null;
    }

}
