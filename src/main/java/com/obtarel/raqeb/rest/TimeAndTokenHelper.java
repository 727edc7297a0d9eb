/*
 * Keeps the app's clock in step with the server and fetches a new auth token. Every server
 * timestamp fetch rebuilds the unauthenticated endpoint proxy and records the offset between
 * server and local seconds. getCalculatedTimeLocally then applies that offset without a network
 * call. refreshToken relies on the fetch running first, since the fetch is what sets the proxy
 * used for the token request. All network calls here block the calling thread.
 */
package com.obtarel.raqeb.rest;

import android.content.Context;
import android.util.Log;

import com.obtarel.raqeb.MyApplication;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.pojo.TimestampPojoModel;
import com.obtarel.raqeb.pojo.TokenPojoModel;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Fetches the server timestamp and refreshes the auth token.
 */
public class TimeAndTokenHelper {
    private static final String TAG = "TimeAndTokenHelper";
    public static final String TIMESTAMP = "v1/timestamp";
    private static final String TOKEN = "v1/users/{user_id}/token";
    /**
     * Server seconds minus local seconds from the last successful fetch, and null until then.
     * Example: server 1000 and local 990 give 10.
     */
    private static Long TIMESTAMP_DIFF;
    private static TokenTimestampService service;
    /**
     * Cold and deferred: nothing runs until subscription, and each subscriber triggers a fresh
     * blocking fetch, so subscribe on a background scheduler.
     */
    private static Observable<String> timestampObservable = Observable.fromCallable(new Callable<String>() {
        @Override
        public String call() throws Exception {
            return getTimestamp();
        }
    });

    /**
     * Returns the new token, or null if any step fails; failures are printed, not thrown. On
     * success the token is also stored in MyApplication.TOKEN, where other code can read it.
     */
    public static String refreshToken(Context ctx) {
        String timestamp = null, secret, token = null;
        try {
            User user = new User(ctx);
            timestamp = getTimestampFromServer();
            secret = SecretHashGenerator.token(user, timestamp);
            Log.d(TAG, "U, A: " + user.getUserId() + " , " + user.getAccountId());
            // execute() runs the request synchronously on this thread. The service field was set
            // just before, by getTimestampFromServer.
            Response<TokenPojoModel> response = service.token(user.getUserId(), timestamp, secret).execute();
            if (!response.isSuccessful())
                throw new Exception("Token error: " + response.code());
            TokenPojoModel tokenPojoModel = response.body();
            token = tokenPojoModel.getToken();
            MyApplication.TOKEN = token;
            Log.d(TAG, "Token refreshed");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Unix time in seconds: the local clock, corrected by the server offset once a server
     * timestamp has been fetched.
     */
    public static long getCalculatedTimeLocally() {
        long newTime = 0;
        // Both branches yield Unix seconds, since Calendar.getTimeInMillis is epoch-based whatever
        // the time zone. With a diff of 10 and local 1050, the result is 1060.
        if (TIMESTAMP_DIFF == null) {
            newTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000L;
        } else {
            // Local time corrected by the last known offset to the server
            newTime = getCurrentUnixTime();
            Log.d(TAG, "Unix Time: " + getCurrentUnixTime());
            Log.d(TAG, "Diff: " + TIMESTAMP_DIFF);
            Log.d(TAG, "Returning Local timestamp: " + (newTime + TIMESTAMP_DIFF));
            newTime = newTime + TIMESTAMP_DIFF;
        }
        return newTime;
    }

    private static String getTimestampFromServer() throws Exception {
        service = ServiceGenerator.createService(TokenTimestampService.class, false);
        Response<TimestampPojoModel> response = service.timestamp().execute();
        if (!response.isSuccessful()) {
            throw new Exception("Timestamp error: " + response.code());
        }
        TimestampPojoModel timestampPojoModel = response.body();
        long time = timestampPojoModel.getTimestamp();
        // Both values are whole seconds because integer division drops milliseconds, so the offset
        // can be off by up to one second.
        TIMESTAMP_DIFF = time - getCurrentUnixTime();
        return String.valueOf(time);
    }

    public static Observable<String> getTimestampObservable() {
        return timestampObservable;
    }

    // Related to UnixTime
    private static long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    public static String getTimestamp() throws Exception {
            String serverTimestamp = getTimestampFromServer();
            Log.d(TAG, "Returning server timestamp: " + serverTimestamp);
            return serverTimestamp;
    }

    private interface TokenTimestampService {
        @GET(TIMESTAMP)
        Call<TimestampPojoModel> timestamp();

        @GET(TIMESTAMP)
        Observable<Response<TimestampPojoModel>> timestampObservable();

        @GET(TOKEN)
        Call<TokenPojoModel> token(@Path("user_id") String userID, @Query("timestamp") String timeStamp, @Query("secret") String secret);
    }
}
