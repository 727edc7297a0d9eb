/*
 * OkHttp interceptor that throws NoInternetException before the request proceeds when
 * Utils.isRealInternetAvailable reports no connection, and otherwise passes the request on
 * unchanged.
 */
package com.obtarel.raqeb.rest;

import android.util.Log;

import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.Utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class InternetInterceptor implements Interceptor {

    private final static String TAG = "InternetInterceptor";
    
    @Override
    public Response intercept(Chain chain) throws IOException {
        Log.d(TAG, "Inside interceptor");
        // The check runs on the calling thread each time this interceptor is reached, before
        // chain.proceed.
        if(!Utils.isRealInternetAvailable()){
            Log.d(TAG,"No internet, throwing exception");
            throw new NoInternetException("No Internet");
        }
        return chain.proceed(chain.request());
    }
}
