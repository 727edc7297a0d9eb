/*
 * Static helpers that share no mutable state: a network check through ConnectivityManager, a
 * byte-to-hex encoder, a Google Play services check that may show a resolution dialog, and the
 * notification icon resource. Each method works on its own. checkPlayServices needs an Activity
 * because the error dialog is shown on it.
 */
package com.obtarel.raqeb.misc;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtarel.raqeb.R;

public class Helper {

    /**
     * Log tag for the message that checkPlayServices writes.
     */
    private static final String TAG = "Helper";
    /**
     * Request code given to the resolution dialog; the activity gets the dialog's outcome back
     * under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, giving its hex digit.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * True when the phone has a connected network; it does not check that the backend answers
     * (see Utils.isRealInternetAvailable).
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, which is treated as no network.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte gives exactly two characters, so an empty array gives "" and a null array
        // throws NullPointerException.
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a negative byte into 0..255, so (byte) -1 becomes 255 and gives "ff"
            // instead of a negative index.
            int v = bytes[i] & 0xFF;
            // High nibble first: 0xA7 >>> 4 is 0xA, giving 'a', and the next line gives '7' from
            // 0x7.
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns false when Google Play services are missing; if the user can fix that, the
     * resolution dialog is shown.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            // False is returned even when the dialog was shown, because the user's fix only
            // completes later.
            return false;
        }
        return true;
    }

    public static int getNotificationIcon() {
        return R.drawable.ic_launcher;
    }
}
