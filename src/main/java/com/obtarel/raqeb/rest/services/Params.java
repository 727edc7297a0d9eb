/*
 * Builds the form field maps sent to the users, accounts and devices endpoints. Each builder puts
 * the request values, a timestamp and a secret from SecretHashGenerator computed over some of
 * those same values. updateUser, connectDevice and disconnectDevice add their optional fields only
 * when they are neither null nor empty. Every builder returns a new HashMap except updateDevice,
 * which fills in and returns the caller's map. Any exception from secret generation propagates to
 * the caller.
 */
package com.obtarel.raqeb.rest.services;

import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.TankTypeModel;
import com.obtarel.raqeb.rest.SecretHashGenerator;

import java.util.HashMap;
import java.util.Map;

public class Params {

    public static class Users {
        private static final String TAG = "Params.Users";

        /**
         * client_type is fixed to android, and the same literal feeds the secret along with time,
         * imei and deviceKey. deviceKey is signed but never sent.
         */
        static public Map<String, String> registerUser(String imei, String time, String deviceKey) throws Exception {
            Map<String, String> map = new HashMap<>();
            map.put("imei", imei);
            map.put("client_type", "android");
            map.put("timestamp", time);
            map.put("secret", SecretHashGenerator.userRegistration(time, "android", imei, deviceKey));
            Log.d(TAG, "Register User: " + map);
            return map;
        }

        /**
         * Only non-empty optional fields are sent, so passing null or an empty string leaves that
         * setting out. The secret covers just the timestamp and the user. No user id is put here,
         * since UsersService carries it in the path.
         */
        static public Map<String, String> updateUser(String timeStamp, User user, String pushNotificationId, String language, String deviceInfo) throws Exception {
            Map<String, String> map = new HashMap<>();
            if (!TextUtils.isEmpty(pushNotificationId)) {
                map.put("push_notification_id", pushNotificationId);

            }
            if (!TextUtils.isEmpty(language)) {
                map.put("language", language);
            }
            if (!TextUtils.isEmpty(deviceInfo)) {
                map.put("device_info", deviceInfo);
            }
            map.put("timestamp", timeStamp);
            map.put("secret", SecretHashGenerator.userUpdate(timeStamp, user));
            return map;
        }
    }

    public static class Accounts {
        private static final String TAG = "Params.Accounts";

        /**
         * userPassword is used only in the secret and is not sent. name and phone are put as
         * given, with no emptiness check.
         */
        static public Map<String, String> registerAccount(String email, String password, String userId, String name, String phone, String time, String userPassword) throws Exception {
            Map<String, String> map = new HashMap<>();
            map.put("email", email);
            map.put("password", password);
            map.put("user_id", userId);
            map.put("timestamp", time);
            map.put("secret", SecretHashGenerator.accountRegistration(email, password, time, userPassword));
            map.put("name", name);
            map.put("phone", phone);
            return map;
        }

        /**
         * The user id comes from the stored User rather than from a parameter, and the same User
         * feeds the secret.
         */
        static public Map<String, String> login(String emailAddress, String password, String time, User user) throws Exception {
            Map<String, String> map = new HashMap<>();
            map.put("email", emailAddress);
            map.put("password", password);
            map.put("user_id", user.getUserId());
            map.put("timestamp", time);
            map.put("secret", SecretHashGenerator.accountLogin(emailAddress, password, time, user));
            return map;
        }

        /**
         * Account id and user id both come from the User. Unlike connectDevice, this builder puts
         * the account id even when it is empty.
         */
        static public Map<String, String> logout(User user, String time) throws Exception {
            Map<String, String> map = new HashMap<>();
            map.put("account_id", user.getAccountId());
            map.put("user_id", user.getUserId());
            map.put("timestamp", time);
            map.put("secret", SecretHashGenerator.accountLogout(time, user));
            return map;
        }

        static public Map<String, String> forgotPassword(User user, String emailAddress, String time) throws Exception {
            Map<String, String> map = new HashMap<>();
            map.put("email", emailAddress);
            map.put("user_id", user.getUserId());
            map.put("timestamp", time);
            map.put("secret", SecretHashGenerator.forgotPassword(emailAddress, time, user));
            Log.d(TAG, map.toString());
            return map;
        }

        /**
         * The code and the new password are both sent and signed. Only the key names are logged.
         */
        static public Map<String, String> resetPassword(User user, String emailAddress, String time, String code, String password) throws Exception {
            Map<String, String> map = new HashMap<>();
            map.put("email", emailAddress);
            map.put("user_id", user.getUserId());
            map.put("timestamp", time);
            map.put("code", code);
            map.put("password", password);
            map.put("secret", SecretHashGenerator.resetPassword(emailAddress, time, user, code, password));
            Log.d(TAG, map.keySet().toString());
            return map;
        }
    }

    public static class Devices {
        private static final String TAG = "Params.Devices";

        // Verify PUK
        public static Map<String, String> verifyPuk(String deviceID, String puk, User user, String time) throws Exception {
            Map<String, String> map = new HashMap<>();
            map.put("device_id", deviceID);
            map.put("puk", puk);
            map.put("user_id", user.getUserId());
            map.put("timestamp", time);
            map.put("secret", SecretHashGenerator.verifyDevice(time, deviceID, puk, user));
            return map;
        }

        // Connect Device
        public static Map<String, String> connectDevice(User user, TankTypeModel tankDimensions,
                                                        String deviceID, String puk, String title,
                                                        String density, String liquidType, String lat,
                                                        String lng, String timeStamp) throws Exception {
            // Required fields are put unconditionally, height among them; everything else is added
            // only when non-empty. Shape is sent from getTankTypeParameter. The secret covers only
            // time, device id, PUK and user, so the optional fields are not signed.
            Map<String, String> map = new HashMap<>();
            map.put("user_id", user.getUserId());
            map.put("puk", puk);
            map.put("device_id", deviceID);
            map.put("height", tankDimensions.getHeight());
            map.put("timestamp", timeStamp);
            map.put("secret", SecretHashGenerator.connectDevice(timeStamp, deviceID, puk, user));

            // The account id is taken from the User here, unlike disconnectDevice, which takes it
            // as a parameter.
            if (!TextUtils.isEmpty(user.getAccountId()))
                map.put("account_id", user.getAccountId());
            if (!TextUtils.isEmpty(title))
                map.put("title", title);
            if (!TextUtils.isEmpty(density))
                map.put("density", density);
            if (!TextUtils.isEmpty(liquidType))
                map.put("liquid_type", liquidType);
            if (!TextUtils.isEmpty(lat))
                map.put("latitude", lat);
            if (!TextUtils.isEmpty(lng))
                map.put("longitude", lng);
            if (!TextUtils.isEmpty(tankDimensions.getWidth()))
                map.put("width", tankDimensions.getWidth());
            if (!TextUtils.isEmpty(tankDimensions.getLength()))
                map.put("length", tankDimensions.getLength());
            if (!TextUtils.isEmpty(tankDimensions.getTankTypeParameter()))
                map.put("shape", tankDimensions.getTankTypeParameter());
            Log.d(TAG, "Connect Device: " + map.keySet().toString());
            return map;
        }

        // Disconnect Device
        public static Map<String, String> disconnectDevice(User user, String deviceID, String accountId, String time) throws Exception {
            // The account id is sent only when non-empty and is left out of the secret.
            Map<String, String> map = new HashMap<>();
            map.put("user_id", user.getUserId());
            map.put("device_id", deviceID);
            map.put("timestamp", time);
            map.put("secret", SecretHashGenerator.disconnectDevice(time, deviceID, user));
            if (!TextUtils.isEmpty(accountId))
                map.put("account_id", accountId);

            return map;
        }

        //Update Device Settings
        public static Map<String, String> updateDevice(User user, String deviceID, String time,
                                                       Map<String, String> params) throws Exception {
            // Mutates the caller's map: existing user_id, timestamp or secret entries are
            // overwritten, and the returned map is the same object. The device id is used only in
            // the secret; DevicesService places it in the path.
            params.put("user_id", user.getUserId());
            params.put("timestamp", time);
            params.put("secret", SecretHashGenerator.updateDevice(time, deviceID, user));
            Log.d(TAG, "Update Params: " + params);
            return params;
        }

        // Device Migration
        public static Map<String, String> migrateDevices(User user, String devicesArray, String time) throws Exception {
            // devicesArray is sent as one string field, and the same string goes into the secret
            // together with the User and time.
            Map<String, String> map = new HashMap<>();
            map.put("account_id", user.getAccountId());
            map.put("user_id", user.getUserId());
            map.put("timestamp", time);
            map.put("devices", devicesArray);
            map.put("secret", SecretHashGenerator.devicesMigration(user, time, devicesArray));
            Log.d(TAG, "Migration Params:" + map.toString());
            return map;
        }
    }
}
