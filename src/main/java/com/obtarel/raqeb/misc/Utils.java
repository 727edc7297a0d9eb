package com.obtarel.raqeb.misc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.MyApplication;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.model.ChartModel;
import com.obtarel.raqeb.rest.ServiceGenerator;
import com.obtarel.raqeb.security.QuickSharedPreferences;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

public class Utils {

    private static final String TAG = "Utils";
    private static final int REACHABILITY_TIMEOUT_MS = 3000;

    /**
     * True when the phone has a network and the backend host (ServiceGenerator.baseUrl) accepts a
     * connection. Blocks for up to a few seconds, so it is called off the main thread (the
     * interceptors).
     */
    public static boolean isRealInternetAvailable() {
        boolean available = false;
        Context context = MyApplication.getContext();
        if (context == null || Helper.isNetworkConnected(context)) {
            HttpUrl url = HttpUrl.parse(ServiceGenerator.baseUrl);
            if (url != null) {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(url.host(), url.port()), REACHABILITY_TIMEOUT_MS);
                    available = true;
                } catch (Exception e) {
                    Log.d(TAG, "Backend not reachable: " + e.getMessage());
                } finally {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return available;
    }

    /**
     * True when a day or more has passed since the push id was last sent
     * ("update_push_notification_time"), or it was never sent.
     */
    public static boolean isNotificationDayFinished(Context context) {
        long lastSent = QuickSharedPreferences.getLong(context, QuickSharedPreferences.UPDATE_PUSH_NOTIFICATION_TIME, 0);
        return System.currentTimeMillis() - lastSent >= TimeUnit.DAYS.toMillis(1);
    }

    /**
     * The id this phone registers with: the IMEI when it can be read, otherwise the Android id,
     * otherwise a random id. The first value found is kept in "mobile_device_id" and returned from
     * then on.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImeiNumber(Context context) {
        String deviceId = QuickSharedPreferences.getString(context, QuickSharedPreferences.MOBILE_DEVICE_ID, "");
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "IMEI not readable: " + e.getMessage());
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }
        QuickSharedPreferences.putString(context, QuickSharedPreferences.MOBILE_DEVICE_ID, deviceId);
        return deviceId;
    }

    public static void startHelpPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.help_page_url)));
        context.startActivity(intent);
    }

    public static void shareHelpPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_help_page_text, context.getString(R.string.help_page_url)));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_help_page_title)));
    }

    /**
     * True when both values are numbers within the latitude / longitude ranges and not the
     * unset point 0,0.
     */
    public static boolean isValidLocation(String latitude, String longitude) {
        if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
            return false;
        }
        try {
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);
            if (lat == 0 && lng == 0) {
                return false;
            }
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static int convertDpsToPixels(Context context, int dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Name and icon of the signal strength in dBm (e.g. "-67"), followed by the connection type
     * when there is one.
     */
    public static Pair<String, Drawable> getWifiSignalStrengthName(Context context, String signalStrength, String connType) {
        int rssi = Integer.parseInt(signalStrength.trim());
        int nameRes;
        int iconRes;
        if (rssi >= -55) {
            nameRes = R.string.signal_excellent;
            iconRes = android.R.drawable.presence_online;
        } else if (rssi >= -67) {
            nameRes = R.string.signal_good;
            iconRes = android.R.drawable.presence_online;
        } else if (rssi >= -80) {
            nameRes = R.string.signal_fair;
            iconRes = android.R.drawable.presence_away;
        } else {
            nameRes = R.string.signal_weak;
            iconRes = android.R.drawable.presence_busy;
        }
        String name = context.getString(nameRes);
        if (!TextUtils.isEmpty(connType)) {
            name = String.format("%s (%s)", name, connType);
        }
        return new Pair<>(name, ContextCompat.getDrawable(context, iconRes));
    }

    public static boolean isArabic() {
        return "ar".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Sorts in place by the epoch-seconds timestamp, oldest first, and returns the same list.
     */
    public static List<ChartModel> sortListbyTimestamp(List<ChartModel> list) {
        Collections.sort(list, new Comparator<ChartModel>() {
            @Override
            public int compare(ChartModel first, ChartModel second) {
                long firstTime = Long.parseLong(first.getTimestampVolume());
                long secondTime = Long.parseLong(second.getTimestampVolume());
                return firstTime < secondTime ? -1 : (firstTime == secondTime ? 0 : 1);
            }
        });
        return list;
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. 2.345f, 2 gives 2.35f.
     */
    public static float RoundFloat(float value, int decimalPlaces) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        bigDecimal = bigDecimal.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * OK and Cancel both call the listener; which is DialogInterface.BUTTON_POSITIVE for OK.
     */
    public static void showDialogOK(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, okListener)
                .create()
                .show();
    }

    /**
     * Opens the system details screen of this app, where its permissions can be granted.
     */
    public static void openSettingsScreen(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
