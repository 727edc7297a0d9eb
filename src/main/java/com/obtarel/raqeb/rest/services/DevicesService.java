/*
 * Wraps the device endpoints behind one lazily created instance: verifying a PUK, connecting and
 * disconnecting devices, reading all devices or one, updating settings and migrating devices.
 * Requests go through an authenticated Rx proxy built by the shared service generator. Every
 * getter hands back a cold Observable that sends nothing until it is subscribed.
 */
package com.obtarel.raqeb.rest.services;

import com.obtarel.raqeb.model.DevicesPojoModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.pojo.VerifyPukPojoModel;
import com.obtarel.raqeb.rest.ServiceGenerator;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public class DevicesService {

    private static final String GET_DEVICES = "v1/users/{id}/devices";
    private static final String GET_SINGLE_DEVICES = "v1/devices/data";
    private static final String CONNECT_DEVICE = "v1/devices/connect";
    private static final String DISCONNECT_DEVICE = "v1/devices/disconnect";
    private static final String UPDATE_DEVICE = "v1/devices/{device_id}/update";
    private static final String VERIFY_PUK_CODE = "v1/devices/verify";
    private static final String DEVICE_MIGRATION = "v1/devices/migration";
    private static DevicesWebServices devicesWebServices;
    private static DevicesService instance = null;

    /**
     * The constructor already builds the proxy, so after the first call both fields are set. The
     * null check makes sure the proxy exists before the instance is returned.
     */
    public static DevicesService getInstance() {
        if (instance == null)
            instance = new DevicesService();
        if (devicesWebServices == null)
            devicesWebServices = ServiceGenerator.createServiceForRx(DevicesWebServices.class, true);
        return instance;
    }

    private DevicesService() {
        devicesWebServices = ServiceGenerator.createServiceForRx(DevicesWebServices.class, true);
    }

    private interface DevicesWebServices {
        @FormUrlEncoded
        @POST(VERIFY_PUK_CODE)
        Observable<VerifyPukPojoModel> verifyPukCode(@FieldMap Map<String, String> fields);

        @FormUrlEncoded
        @POST(CONNECT_DEVICE)
        Observable<MessageResponsePojoModel> connectDevice(@FieldMap Map<String, String> params);

        @FormUrlEncoded
        @POST(DISCONNECT_DEVICE)
        Observable<MessageResponsePojoModel> disconnectDevice(@FieldMap Map<String, String> fields);

        /**
         * The user id fills the {id} segment of the path.
         */
        @GET(GET_DEVICES)
        Observable<DevicesPojoModel> getAllDevices(@Path("id") String userId);

        @GET(GET_SINGLE_DEVICES)
        Observable<DevicesPojoModel> getDevice(@Query("user_id") String userId, @Query("devices") String deviceId, @Query("chart") String chart);

        /**
         * PUT with a form body. The device id goes in the path, not in the fields.
         */
        @FormUrlEncoded
        @PUT(UPDATE_DEVICE)
        Observable<MessageResponsePojoModel> updateDeviceSettings(@Path("device_id") String deviceId, @FieldMap Map<String, String> fields);

        /**
         * Wrapped in Response, so non-2xx replies are emitted as values with their status code
         * instead of arriving as an HttpException through onError.
         */
        @FormUrlEncoded
        @POST(DEVICE_MIGRATION)
        Observable<Response<MessageResponsePojoModel>> deviceMigration(@FieldMap Map<String, String> fields);
    }

    // Verify PUK code
    public Observable<VerifyPukPojoModel> getVerifyPukCodeObservable(Map<String, String> fields) {
        return devicesWebServices.verifyPukCode(fields);
    }

    // Connect Device
    public Observable<MessageResponsePojoModel> getConnectDeviceObservable(Map<String, String> fields) {
        return devicesWebServices.connectDevice(fields);
    }

    // Disconnect Device
    public Observable<MessageResponsePojoModel> getDisconnectDeviceObservable(Map<String, String> fields) {
        return devicesWebServices.disconnectDevice(fields);
    }

    // Get all Devices
    public Observable<DevicesPojoModel> getAllDevicesObservable(String userId) {
        return devicesWebServices.getAllDevices(userId);
    }

    // Get single Device
    public Observable<DevicesPojoModel> getDeviceObservable(String userId, String deviceId, String chartPeriod) {
        return devicesWebServices.getDevice(userId, deviceId, chartPeriod);
    }

    // Update Device Settings
    public Observable<MessageResponsePojoModel> getUpdateDeviceSettingsObservable(String deviceId, Map<String, String> fields) {
        return devicesWebServices.updateDeviceSettings(deviceId, fields);
    }

    // Devices Migration
    public Observable<Response<MessageResponsePojoModel>> getDeviceMigrationObservable(Map<String, String> fields) {
        return devicesWebServices.deviceMigration(fields);
    }
}
