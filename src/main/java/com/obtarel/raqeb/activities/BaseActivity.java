package com.obtarel.raqeb.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtarel.raqeb.MyApplication;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.model.RemoteConfigInfo;

/**
 * Base of the app's screens: analytics and the app update check.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    protected FirebaseAnalytics analytics;

    private AlertDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    public void logScreenView(Activity activity, String screenName) {
        analytics.setCurrentScreen(activity, screenName, null);
    }

    /**
     * Compares the remote config version info with this app's version code. Below the critical
     * version code the update dialog can't be dismissed; below the latest version it can.
     */
    public void checkForAppUpdate() {
        RemoteConfigInfo remoteConfigInfo = MyApplication.remoteConfigInfo;
        if (remoteConfigInfo == null || (updateDialog != null && updateDialog.isShowing())) {
            return;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package info not found", e);
            return;
        }
        if (packageInfo.versionCode < remoteConfigInfo.getCriticalVersionCode()) {
            showUpdateDialog(true);
        } else if (isOlderThan(packageInfo, remoteConfigInfo.getVersion())) {
            showUpdateDialog(false);
        }
    }

    /**
     * The latest version is a version code ("12") or a version name ("1.8.0"); a name is compared
     * part by part with versionName.
     */
    private static boolean isOlderThan(PackageInfo packageInfo, String latestVersion) {
        if (TextUtils.isEmpty(latestVersion)) {
            return false;
        }
        try {
            return packageInfo.versionCode < Long.parseLong(latestVersion.trim());
        } catch (NumberFormatException e) {
            // not a version code
        }
        if (TextUtils.isEmpty(packageInfo.versionName)) {
            return false;
        }
        String[] current = packageInfo.versionName.trim().split("\\.");
        String[] latest = latestVersion.trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(current.length, latest.length); i++) {
                int currentPart = i < current.length ? Integer.parseInt(current[i]) : 0;
                int latestPart = i < latest.length ? Integer.parseInt(latest[i]) : 0;
                if (currentPart != latestPart) {
                    return currentPart < latestPart;
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Unreadable version: " + latestVersion);
        }
        return false;
    }

    private void showUpdateDialog(boolean critical) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(critical ? R.string.update_critical_message : R.string.update_message)
                .setCancelable(!critical)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                });
        if (!critical) {
            builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        updateDialog = builder.show();
        if (critical) {
            // Replaces the button's handler so that the dialog stays up after the store opens.
            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStorePage();
                }
            });
        }
    }

    private void openStorePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
