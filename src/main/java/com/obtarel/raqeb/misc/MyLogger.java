/*
 * Writes a failed Retrofit response's error body to the debug log, prefixed by the caller's
 * message.
 */
package com.obtarel.raqeb.misc;

import android.util.Log;

import java.io.IOException;

import retrofit2.Response;

public class MyLogger {
    private final static String TAG = "MyLogger";

    public static void logRetrofitError(String message, Response response) {
        try {
            Log.d(TAG, message + response.errorBody().string());
        } catch (IOException e) {
            // If the body cannot be read, this logs the status code instead, using the message as
            // the tag.
            Log.d(message, "Code: " + response.code() + " " + response.errorBody().toString());
        }
    }
}
