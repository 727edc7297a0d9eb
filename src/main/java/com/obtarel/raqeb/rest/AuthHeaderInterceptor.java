/*
 * OkHttp interceptor that fails each call with NoInternetException when
 * Utils.isRealInternetAvailable reports no connection. Otherwise it adds an Authorization header
 * holding MyApplication.TOKEN, first refreshing that token through TimeAndTokenHelper when it is
 * empty.
 */
package com.obtarel.raqeb.rest;

import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.MyApplication;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.Utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthHeaderInterceptor implements Interceptor {

    private final static String TAG = "AuthHeaderInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Log.d(TAG, "Inside interceptor");
        if(!Utils.isRealInternetAvailable()){
            Log.d(TAG,"No internet, throwing exception");
            throw new NoInternetException("No Internet");
        }
        Request request = chain.request();
        String token = MyApplication.TOKEN;

        // A null or empty shared token triggers a blocking refresh on the calling thread before
        // the request goes out.
        if(TextUtils.isEmpty(token)){
            token = TimeAndTokenHelper.refreshToken(MyApplication.getContext());
            if(token == null){
                // Fails the call as an I/O error; an interceptor must not return null.
                throw new IOException("Token refresh failed");
            }
        }

        // header() replaces any Authorization value already on the request rather than adding a
        // second one.
        Request authorised = request.newBuilder()
                .header("Authorization", token)
                .build();
        return chain.proceed(authorised);
    }

}
