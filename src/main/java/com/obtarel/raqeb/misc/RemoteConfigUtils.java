/*
 * Loads version info (a version string and a critical version code) from Firebase Remote Config
 * into MyApplication.remoteConfigInfo and caches it as JSON in shared preferences. fetch stores
 * the context and runs the whole flow. If a cached copy exists and parses, it is published at
 * once; otherwise built-in defaults are set and read. A background fetch then activates new
 * values, rebuilds the info, caches it and notifies the optional listener. The listener hears
 * about the result only if setValuesFetchedListener was called before that fetch completes.
 */
package com.obtarel.raqeb.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.MyApplication;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.model.RemoteConfigInfo;
import com.obtarel.raqeb.security.QuickSharedPreferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class RemoteConfigUtils {
    private static final String TAG = "ServerUtils";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    RemoteConfigInfo objVersionInfo = null;
    private Context mContext;

    /**
     * Called only after a successful fetch whose values were read and cached, always with true; a
     * failed fetch does not call it.
     */
    public interface FetchedListener {
        void valuesUpdated(boolean valuesUpdated);
    }

    private FetchedListener listener;

    public RemoteConfigUtils() {
    }

    public void fetch(Context context) {
        mContext = context;
        getVersionInfoFireBaseRemoteConfig();
    }


    public void setValuesFetchedListener(FetchedListener listener) {
        this.listener = listener;
    }

    private void getVersionInfoFireBaseRemoteConfig() {
        try {
            Log.d(TAG, "getVersionInfoFirebaseRemoteConfig");

            // Get Remote Config instance.
            if (!FirebaseApp.getApps(mContext).isEmpty()) {
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            } else {
                Log.d(TAG, "FirebaseApp.getApps(context).isEmpty()");
            }

            if (mFirebaseRemoteConfig == null) {
                Log.d(TAG, "mFirebaseRemoteConfig == null");
            }

            // Developer mode stays disabled.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);

            // 21600 s = 6 h × 3600 s; fetch reuses values younger than this instead of asking the
            // server.
            long cacheExpiration = 21600; // 6 hours in seconds.

            // If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes to the
            // server.
            if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }

            try {
                // The empty default means nothing is cached. Malformed JSON is caught, leaving
                // objVersionInfo as it was, so defaults are used when it is still null.
                String cachedJson = QuickSharedPreferences.getString(mContext, QuickSharedPreferences.REMOTE_CONFIG_INFO, "");
                if (!TextUtils.isEmpty(cachedJson)) {
                    objVersionInfo = new Gson().fromJson(cachedJson,
                            RemoteConfigInfo.class);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            // Defaults are set only when no cached info was loaded, so processVersionInfo can
            // publish usable values before the network fetch finishes.
            if (objVersionInfo == null) {
                mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
                objVersionInfo = processVersionInfo();
            } else {
                MyApplication.remoteConfigInfo = objVersionInfo;
            }

            // The fetch is asynchronous and this method returns before onComplete runs, so callers
            // learn of new values only through the listener.
            mFirebaseRemoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "Firebase Fetch Succeeded");
                                // Fetched values become visible to getString and getLong only
                                // after activation, so this call must come before
                                // processVersionInfo.
                                mFirebaseRemoteConfig.activateFetched();
                                RemoteConfigInfo objResult = processVersionInfo();
                                // A null result means reading the values threw; in that case
                                // nothing is cached and the listener is not called.
                                if (objResult != null) {
                                    QuickSharedPreferences.putString(mContext, QuickSharedPreferences.REMOTE_CONFIG_INFO, new Gson().toJson(objResult));

                                    if (listener != null) {
                                        listener.valuesUpdated(true);
                                    }
                                }
                            } else {
                                Log.d(TAG, "Firebase Fetch Failed");
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new RemoteConfigInfo from the and_version and and_critical_version keys, publishes
     * it to MyApplication.remoteConfigInfo and returns it. If reading throws, it returns null
     * without updating MyApplication.remoteConfigInfo.
     */
    private RemoteConfigInfo processVersionInfo() {

        try {

            Log.d(TAG, "Firebase processVersionInfo");

            objVersionInfo = new RemoteConfigInfo();

            final String and_version = mFirebaseRemoteConfig.getString("and_version");
            final long and_critical_version = mFirebaseRemoteConfig.getLong("and_critical_version");

            objVersionInfo.setVersion(and_version);
            objVersionInfo.setCriticalVersionCode(and_critical_version);


            MyApplication.remoteConfigInfo = objVersionInfo;
            return objVersionInfo;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
