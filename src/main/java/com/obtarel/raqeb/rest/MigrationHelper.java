/*
 * Finds the user's devices that still need migration and sends a migration request for them,
 * reporting through MigrationListener on the main thread. checkForMigration queries DevicesModel
 * off the main thread with a quoted list of device IDs. When any devices are found, it stores them
 * and passes their plain comma-joined IDs to isMigrationNeeded. proceedWithMigration fetches a
 * timestamp, calls the devices service and maps the response to onSuccess or onFailure. destroy
 * cancels only the request held in migrateSubscription.
 */
package com.obtarel.raqeb.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MigrationHelper {

    private String TAG = MigrationHelper.class.getSimpleName();

    private final Context context;
    private final User user;
    /**
     * Devices found by the last checkForMigration; the list is written on the main thread in its
     * subscriber and read by getUserDevices.
     */
    private List<DevicesModel> devicesModels;
    private Subscription migrateSubscription;
    private MigrationListener listener;

    public interface MigrationListener {
        void isMigrationNeeded(String deviceIds);

        void onSuccess();

        void onFailure();
    }

    public MigrationHelper(Context context) {
        this.context = context;
        // The User is built from the context; its user ID feeds the query, and the User itself is
        // passed to Params.Devices.migrateDevices.
        this.user = new User(context);
        this.devicesModels = new ArrayList<>();
    }

    public void setMigrationListener(MigrationListener listener) {
        this.listener = listener;
    }

    public void checkForMigration(final ArrayList<DevicesModel> listModel) {
        String devices[];

        // Each ID is wrapped in single quotes with inner quotes doubled, so IDs 12 and 3'4 give
        // '12','3''4'. An empty list yields '' so deviceIds is never empty.
        if (listModel.size() > 0) {
            devices = new String[listModel.size()];
            for (int i = 0; i < listModel.size(); i++) {
                String deviceId = String.valueOf(listModel.get(i).getDeviceId());
                devices[i] = String.format("'%s'", deviceId.replace("'", "''"));
            }
        } else {
            devices = new String[]{"''"};
        }
        String deviceIds = TextUtils.join(",", devices);
        // fromCallable runs the query on the io thread that subscribeOn gives. The subscriber has
        // no error handler, and listener must be set before calling.
        Observable.fromCallable(() -> DevicesModel.getUnMigratedUserDevices(user.getUserId(), deviceIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devicesList -> {
                    // A non-empty result passes the IDs without quotes, for example 12,34, while
                    // no result passes null.
                    if (devicesList.size() > 0) {
                        // Results replace those of an earlier call.
                        devicesModels.clear();
                        devicesModels.addAll(devicesList);
                        listener.isMigrationNeeded(getUserDevices());
                    } else {
                        listener.isMigrationNeeded(null);
                    }
                });
    }

    /**
     * Only the migration request is cancelled; the subscription from checkForMigration is not
     * stored, so its callback can still reach the listener.
     */
    public void destroy() {
        if (migrateSubscription != null && !migrateSubscription.isUnsubscribed()) {
            migrateSubscription.unsubscribe();
        }
    }

    public void proceedWithMigration(final String devices) {
        // Stored so destroy can unsubscribe. A second call overwrites the field, and destroy can
        // then no longer cancel the earlier request.
        this.migrateSubscription = TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<Response<MessageResponsePojoModel>>>() {
                    @Override
                    public Observable<Response<MessageResponsePojoModel>> call(String timestamp) {
                        try {
                            // Any exception while building the parameters or the observable
                            // becomes an error that reaches onError and so onFailure.
                            return DevicesService.getInstance().getDeviceMigrationObservable(
                                    Params.Devices.migrateDevices(user, devices, timestamp));
                        } catch (Exception e) {
                            // The original exception is kept as the cause.
                            throw Exceptions.propagate(new RuntimeException("While returning observable", e));
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<MessageResponsePojoModel>>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "OnCompleted()");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError()", e);
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public void onNext(Response<MessageResponsePojoModel> messageResponsePojoModelResponse) {
                        // A non-2xx HTTP result still arrives in onNext, so isSuccessful decides
                        // the outcome; network and thrown errors go to onError instead.
                        if (messageResponsePojoModelResponse.isSuccessful()) {
                            Log.d(TAG, "Devices migrated successfully");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            MyLogger.logRetrofitError(TAG, messageResponsePojoModelResponse);
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }
                    }
                });
    }

    /**
     * Joins the stored device IDs with commas and trims the trailing comma, so IDs 5 and 7 give
     * 5,7. Returns null when no devices are stored or joining fails.
     */
    private String getUserDevices() {

        try {
            StringBuilder filteredDeviceIDStr = new StringBuilder("");

            if (devicesModels.size() > 0) {

                for (DevicesModel devicesModel : devicesModels) {
                    filteredDeviceIDStr.append(devicesModel.getDeviceId()).append(",");
                }

                //Trimming the last comma
                filteredDeviceIDStr = new StringBuilder(filteredDeviceIDStr.substring(0, filteredDeviceIDStr.length() - 1));

                return filteredDeviceIDStr.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
