package com.obtarel.raqeb.ccx3000;

import android.app.Activity;
import android.app.AlertDialog;

import com.obtarel.raqeb.R;

/**
 * Shows the CC3X setup's result dialogs: 6 success, 7 failure, 8 time-out.
 */
public class CC3XDialogManager {

    public static final int DIALOG_SUCCESS = 6;
    public static final int DIALOG_FAILURE = 7;
    public static final int DIALOG_TIMEOUT = 8;

    private final Activity mActivity;
    private AlertDialog mDialog = null;

    public CC3XDialogManager(Activity activity) {
        mActivity = activity;
    }

    public void showCustomAlertDialog(int dialogId) {
        int message;
        switch (dialogId) {
            case DIALOG_SUCCESS:
                message = R.string.hw_cc3x_success;
                break;
            case DIALOG_FAILURE:
                message = R.string.hw_cc3x_failure;
                break;
            case DIALOG_TIMEOUT:
                message = R.string.hw_cc3x_timeout;
                break;
            default:
                return;
        }
        if (mActivity.isFinishing()) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.alert_cc3x_title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        mDialog.show();
    }
}
