package com.obtarel.raqeb.rest;

import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.security.HmacSha256;

public class SecretHashGenerator {
    private final static String TAG = "SecretHashGenerator";

    /**
     * Every signature is an HMAC-SHA256 of a "METHOD+path+fields" string. The order of the fields
     * must match what the server rebuilds, or verification fails.
     */
    public static String token(User user, String timestamp) throws Exception {
        String format = String.format("GET+/v1/users/%s/token+%s", user.getUserId(), timestamp);
        Log.d(TAG, format);
        String s = HmacSha256.getHashCode(format, user.getPassword());
        return s;
    }

    public static String verifyDevice(String deviceId, String timestamp, String nonce, User user) throws Exception {
        String format = String.format("POST+/v1/devices/verify+%s+%s+%s+%s", deviceId, timestamp, nonce, user.getUserId());
        Log.d(TAG, format);
        String s = HmacSha256.getHashCode(format, user.getPassword());
        return s;
    }

    public static String connectDevice(String deviceId, String timestamp, String nonce, User user) throws Exception {
        String format = String.format("POST+/v1/devices/connect+%s+%s+%s+%s", deviceId, timestamp, nonce, user.getUserId());
        Log.d(TAG, format);
        String s = HmacSha256.getHashCode(format, user.getPassword());
        return s;
    }

    public static String updateDevice(String timestamp, String deviceId, User user) throws Exception {
        String format = String.format("PUT+/v1/devices/%s/update+%s+%s", deviceId, timestamp, user.getUserId());
        Log.d(TAG, format);
        String s = HmacSha256.getHashCode(format, user.getPassword());
        return s;
    }

    public static String disconnectDevice(String timestamp, String nonce, User user) throws Exception {
        String format = String.format("POST+/v1/devices/disconnect+%s+%s+%s", timestamp, nonce, user.getUserId());
        Log.d(TAG, format);
        String s = HmacSha256.getHashCode(format, user.getPassword());
        return s;
    }

    public static String devicesMigration(User user, String devices, String timestamp) throws Exception {
        // The devices string is signed exactly as passed, so its format must match the form sent
        // in the request.
        String format = String.format("POST+/v1/devices/migration+%s+%s+%s+%s", devices, user.getAccountId(), timestamp, user.getUserId());
        Log.d(TAG, format);
        String s = HmacSha256.getHashCode(format, user.getPassword());
        return s;
    }

    /**
     * Signs with the supplied key rather than a user password, since no user exists yet.
     */
    public static String accountRegistration(String timestamp, String nonce, String username, String key) throws Exception {

        String stringToSign = String.format("POST+/v1/accounts/register+%s+%s+%s", username, timestamp, nonce);
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, key);
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String accountLogin(String timestamp, String nonce, String phoneNo, User user) throws Exception {
        String format = String.format("POST+/v1/accounts/login+%s+%s+%s+%s", phoneNo, timestamp, nonce, user.getUserId());
        Log.d(TAG, "Format:" + format);
        String s = HmacSha256.getHashCode(format, user.getPassword());
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String forgotPassword(String timestamp, String phoneNo, User user) throws Exception {
        String stringToSign = String.format("POST+/v1/accounts/forget+%s+%s+%s", phoneNo, timestamp, user.getUserId());
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, user.getPassword());
        Log.d(TAG, "HMAC: " + s);
        return s;
    }

    public static String resetPassword(String timestamp, String phoneNo, User user, String otp, String newUserId) throws Exception {

        String stringToSign = String.format("POST+/v1/accounts/reset+%s+%s+%s+%s+%s", phoneNo, timestamp, user.getUserId(), otp, newUserId);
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
     * Note that timestamp comes before phoneNo here, unlike the account endpoints.
     */
    public static String userRegistration(String timestamp, String phoneNo, String nonce, String password) throws Exception {
        String stringToSign = String.format("POST+/v1/users/register+%s+%s+%s", timestamp, phoneNo, nonce);
        Log.d(TAG, "Format:" + stringToSign);
        String s = HmacSha256.getHashCode(stringToSign, password);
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

    public static String getDeviceSecretHash(DevicesModel deviceModel, User user) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns "" when there is no measurement to sign.
        if (deviceModel.getMeasureModel() == null || TextUtils.isEmpty(deviceModel.getLastMeasurementTime())) {
            return "";
        }
        // The fields are concatenated with no separators, in this fixed order.
        String dataToFetchHash = stringBuilder.append(deviceModel.getDeviceId())
                .append(deviceModel.getMeasureModel().getTank())
                .append(deviceModel.getMeasureModel().getFilled())
                .append(deviceModel.getMeasureModel().getPercentage())
                .append(deviceModel.getLastMeasurementTime())
                .toString();
        String hashCode = HmacSha256.getHashCode(dataToFetchHash, user.getPassword());
        // Only the first 8 characters of the hash are used.
        return hashCode.substring(0, 8);
    }
}
