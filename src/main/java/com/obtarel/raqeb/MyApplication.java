package com.obtarel.raqeb;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.activeandroid.ActiveAndroid;
import com.google.firebase.FirebaseApp;
import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.misc.RemoteConfigUtils;
import com.obtarel.raqeb.model.RemoteConfigInfo;

public class MyApplication extends Application {

    /**
     * Access token of the backend; empty until TimeAndTokenHelper fetches one.
     */
    public static String TOKEN = "";

    /**
     * Whether the phone has a connected network; follows the connectivity broadcasts.
     */
    public static boolean IS_INTERNET_AVAILABLE = true;

    /**
     * Version info read by BaseActivity.checkForAppUpdate; set by RemoteConfigUtils.
     */
    public static RemoteConfigInfo remoteConfigInfo;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ActiveAndroid.initialize(this);
        IS_INTERNET_AVAILABLE = Helper.isNetworkConnected(this);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IS_INTERNET_AVAILABLE = Helper.isNetworkConnected(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        FirebaseApp.initializeApp(this);
        // Sets remoteConfigInfo from the cached copy or the defaults, then fetches in the background.
        new RemoteConfigUtils().fetch(this);
    }

    public static Context getContext() {
        return context;
    }
}
