/*
 * Wraps one styled ProgressDialog that is given its title and message when the object is built.
 * The show, update and hide methods each check whether the dialog is showing first, so repeated
 * calls do nothing extra.
 */
package com.obtarel.raqeb.misc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.obtarel.raqeb.R;

public class ProgressDialogUtils {
    private static final String TAG = "ProgressDialogUtils";
    private final Context context;
    private ProgressDialog progressDialog;
    private Resources resources;

    public ProgressDialogUtils(Context context, String title, String message) {
        this.context = context;
        resources = context.getResources();

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        }

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
    }

    /**
     * Takes a string resource id rather than text, and changes the message only while the dialog
     * is visible.
     */
    public void updateProgressDialog(int message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(resources.getString(message));
        }
    }

    public void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Any exception from dismissing is logged here, not passed to the caller.
     */
    public void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
