/*
 * OkHttp Authenticator that answers an authentication challenge by refreshing the token through
 * TimeAndTokenHelper and retrying the same request with the new Authorization header. Returning
 * null makes OkHttp stop and hand back the failed response.
 */
package com.obtarel.raqeb.rest;

import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.MyApplication;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * If user token has expired, regenerate, refresh and fire request again
 */
public class AuthenticatorInterceptor implements Authenticator {

    private static final String TAG = "AuthInterceptor";

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Log.d(TAG, "authenticate()");
        if (responseCount(response) >= 3) {
            return null; // If we've failed 3 times, give up.
        }

        String token = TimeAndTokenHelper.refreshToken(MyApplication.getContext());
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        return response.request().newBuilder()
                .header("Authorization", token)
                .build();
    }

    /**
     * Counts this response plus each priorResponse. The first failure gives 1 and the first
     * retry's failure gives 2, so a third failure reaches 3 and ends retries after two attempts.
     */
    private int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

}
