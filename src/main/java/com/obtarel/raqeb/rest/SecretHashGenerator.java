/*
 * Builds HMAC-SHA256 request signatures for the account, user and device endpoints. Each method
 * formats a plus-joined string of HTTP method, path, timestamp and request fields in a fixed
 * order, logs it, and signs it with HmacSha256.getHashCode. The key is user.getPassword(), except
 * in accountRegistration and userRegistration, which take the key as an argument.
 * getDeviceSecretHash instead signs a device's latest measurement and keeps only a short prefix.
 */
package com.obtarel.raqeb.rest;

import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.security.HmacSha256;

public class SecretHashGenerator {
    private final static String TAG = "SecretHashGenerator";

    /**
     * For user ID 42 and timestamp ts, the signed string is GET+/v1/users/42/token+ts. %s formats
     * a null argument as the text null, which is then signed as is.
     */
    public static String token(User user, String timestamp) throws Exception {
        String stringToSign = String.format("GET+/v1/users/%s/token+%s", user.getUserId(), timestamp);
        Log.d(TAG, stringToSign);
        return HmacSha256.getHashCode(stringToSign, user.getPassword());
    }

    public static String verifyDevice(String timestamp, String deviceId, String puk, User user) throws Exception {
        // Field order differs per endpoint and is part of the signed bytes. Here it is timestamp,
        // deviceId, puk, then user ID, so swapping two arguments yields a different hash.
        String stringToSign = String.format("POST+/v1/devices/verify+%s+%s+%s+%s", timestamp, deviceId, puk, user.getUserId());
        Log.d(TAG, stringToSign);
        return HmacSha256.getHashCode(stringToSign, user.getPassword());
    }

    public static String connectDevice(String timestamp, String deviceId, String puk, User user) throws Exception {
        String stringToSign = String.format("POST+/v1/devices/connect+%s+%s+%s+%s", timestamp, deviceId, puk, user.getUserId());
        Log.d(TAG, stringToSign);
        return HmacSha256.getHashCode(stringToSign, user.getPassword());
    }

    public static String updateDevice(String timestamp, String deviceId, User user) throws Exception {
        // Unlike the POST device calls, this puts the device ID inside the path, and only
        // timestamp and user ID follow it.
        String stringToSign = String.format("PUT+/v1/devices/%s/update+%s+%s", deviceId, timestamp, user.getUserId());
        Log.d(TAG, stringToSign);
        return HmacSha256.getHashCode(stringToSign, user.getPassword());
    }

    public static String disconnectDevice(String timestamp, String deviceId, User user) throws Exception {
        String stringToSign = String.format("POST+/v1/devices/disconnect+%s+%s+%s", timestamp, deviceId, user.getUserId());
        Log.d(TAG, stringToSign);
        return HmacSha256.getHashCode(stringToSign, user.getPassword());
    }

    public static String devicesMigration(User user, String timestamp, String devices) throws Exception {
        // devices is embedded verbatim, so any change in its formatting, such as spacing around
        // commas, changes the hash.
        String stringToSign = String.format("POST+/v1/devices/migration+%s+%s+%s+%s", timestamp, user.getAccountId(), devices, user.getUserId());
        Log.d(TAG, stringToSign);
        return HmacSha256.getHashCode(stringToSign, user.getPassword());
    }

    /**
     * Keyed by the userPassword argument rather than a User, and the account password itself is
     * part of the signed string.
     */
    public static String accountRegistration(String email, String password, String timestamp, String userPassword) throws Exception {

        String stringToSign = String.format("POST+/v1/accounts/register+%s+%s+%s", timestamp, email, password);
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, userPassword);
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String accountLogin(String email, String password, String timestamp, User user) throws Exception {
        String stringToSign = String.format("POST+/v1/accounts/login+%s+%s+%s+%s", timestamp, email, password, user.getUserId());
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, user.getPassword());
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String forgotPassword(String email, String timestamp, User user) throws Exception {
        String stringToSign = String.format("POST+/v1/accounts/forget+%s+%s+%s", timestamp, email, user.getUserId());
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, user.getPassword());
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String resetPassword(String email, String timestamp, User user, String otp, String newPassword) throws Exception {

        String stringToSign = String.format("POST+/v1/accounts/reset+%s+%s+%s+%s+%s", timestamp, email, user.getUserId(), otp, newPassword);
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, user.getPassword());
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String accountLogout(String timestamp, User user) throws Exception {

        String stringToSign = String.format("POST+/v1/accounts/logout+%s+%s+%s", timestamp, user.getAccountId(), user.getUserId());
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, user.getPassword());
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    /**
     * Keyed by the key argument, with timestamp, client type and IMEI as the signed fields; no
     * User is involved.
     */
    public static String userRegistration(String timestamp, String clientType, String imei, String key) throws Exception {
        String stringToSign = String.format("POST+/v1/users/register+%s+%s+%s", timestamp, clientType, imei);
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, key);
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String userUpdate(String timestamp, User user) throws Exception {

        String stringToSign = String.format("PUT+/v1/users/%s/update+%s", user.getUserId(), timestamp);
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, user.getPassword());
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    /**
     * Returns an empty string when there is no measure model or no last measurement time.
     * Otherwise it concatenates device ID, tank, filled, percentage and measurement time with no
     * separators, signs that, and keeps the first 8 characters, which needs a hash of at least 8.
     */
    public static String getDeviceSecretHash(DevicesModel deviceModel, User user) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        if (deviceModel.getMeasureModel() == null || TextUtils.isEmpty(deviceModel.getLastMeasurementTime())) {
            return "";
        }
        String dataToFetchHash = stringBuilder.append(deviceModel.getDeviceId())
                .append(deviceModel.getMeasureModel().getTank())
                .append(deviceModel.getMeasureModel().getFilled())
                .append(deviceModel.getMeasureModel().getPercentage())
                .append(deviceModel.getLastMeasurementTime())
                .toString();
        String hashCode = HmacSha256.getHashCode(dataToFetchHash, user.getPassword());
        return hashCode.substring(0, 8);
    }
}
