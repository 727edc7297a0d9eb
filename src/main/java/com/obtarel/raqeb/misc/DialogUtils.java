/*
 * Builds the app's alert dialogs with AlertDialog.Builder and shows them at once: errors whose
 * title and message come from an ErrorTypes value, information and confirmation dialogs from
 * resource ids, and the login suggestion with a don't-show-again box. Every public method first
 * calls canShow and does nothing when the context is null or a finishing Activity. The three
 * ErrorTypes overloads share showAlert, getTitle and getMessage, so a new error type needs its own
 * case in getMessage or it falls to the try-again text.
 */
package com.obtarel.raqeb.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;

/**
 * The app's alert dialogs: errors, information, confirmation and the login suggestion.
 */
public class DialogUtils {

    /**
     * Only a container: LoginDialogListener is the callback passed to showLoginDialog.
     */
    public interface DialogUtilsListener {

        interface LoginDialogListener {
            void onLoginClick(DialogInterface dialogInterface);

            /**
             * dontShow is the state of the "don't show again" box.
             */
            void onCancelClick(DialogInterface dialogInterface, boolean dontShow);
        }
    }

    public static void showErrorDialog(Context context, ErrorTypes errorType) {
        if (!canShow(context)) return;
        // The title depends on the type, so NO_INTERNET gets its own title and every other type
        // the generic error title.
        showAlert(context, context.getString(getTitle(errorType)), context.getString(getMessage(errorType)));
    }

    /**
     * Same as showErrorDialog(context, errorType) with the HTTP status code added to the message.
     */
    public static void showErrorDialog(Context context, ErrorTypes errorType, int code) {
        if (!canShow(context)) return;
        // Example: code 500 appends a blank line and error_code formatted with 500 to the type's
        // message.
        String message = context.getString(getMessage(errorType)) + "\n\n" + context.getString(R.string.error_code, code);
        showAlert(context, context.getString(getTitle(errorType)), message);
    }

    /**
     * Same as showErrorDialog(context, errorType) under the given title; returns the dialog, or
     * null when none can be shown.
     */
    public static AlertDialog showErrorDialog(Context context, ErrorTypes errorType, String title) {
        if (!canShow(context)) return null;
        // The caller's title replaces the one getTitle would choose; the message still comes from
        // the type.
        return showAlert(context, title, context.getString(getMessage(errorType)));
    }

    /**
     * A dialog with the title in the given colour, the given icon and an OK button.
     */
    public static void showErrorDialog(Context context, String title, String message, int titleColor, int iconRes) {
        if (!canShow(context)) return;
        SpannableString coloredTitle = new SpannableString(title);
        // The span runs from 0 to the title's length, so the whole title takes titleColor.
        coloredTitle.setSpan(new ForegroundColorSpan(titleColor), 0, coloredTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialog.Builder(context)
                .setTitle(coloredTitle)
                .setIcon(iconRes)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showInformationDialog(Context context, int titleRes, int messageRes) {
        if (!canShow(context)) return;
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Not cancelable: the user answers with one of the two buttons.
     */
    public static void confirmationDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                          DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnClickListener negativeListener, int iconRes) {
        if (!canShow(context)) return;
        // The OK-style buttons in these builders have no listener; pressing one just closes the
        // dialog.
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setIcon(iconRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(positiveRes, positiveListener)
                .setNegativeButton(negativeRes, negativeListener)
                .show();
    }

    /**
     * Suggests creating an account or logging in, with a "don't show again" box whose state is
     * passed to onCancelClick.
     */
    public static void showLoginDialog(Context context, final DialogUtilsListener.LoginDialogListener listener) {
        if (!canShow(context)) return;
        // The box is created here and read only when Cancel is pressed, so its state at that
        // moment reaches onCancelClick.
        final CheckBox dontShowCheckBox = new CheckBox(context);
        dontShowCheckBox.setText(R.string.login_dialog_dont_show);
        LinearLayout container = new LinearLayout(context);
        // 20 dp, turned into pixels by Utils.convertDpsToPixels, pads the left and right of the
        // row holding the box.
        int padding = Utils.convertDpsToPixels(context, 20);
        container.setPadding(padding, 0, padding, 0);
        container.addView(dontShowCheckBox);

        new AlertDialog.Builder(context)
                .setTitle(R.string.login_dialog_title)
                .setMessage(R.string.login_dialog_message)
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(R.string.login_dialog_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets the dialog so it can act on it; the box's state is not
                        // passed on login.
                        listener.onLoginClick(dialog);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelClick(dialog, dontShowCheckBox.isChecked());
                    }
                })
                .show();
    }

    /**
     * Shared by the ErrorTypes overloads: alert icon, the given title and message, and one OK
     * button; the shown dialog is returned.
     */
    private static AlertDialog showAlert(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * A dialog needs a live activity; results that arrive after the screen is gone are dropped.
     */
    private static boolean canShow(Context context) {
        // A context that is not an Activity, such as an application context, passes as long as it
        // is not null.
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    private static int getTitle(ErrorTypes errorType) {
        // Only NO_INTERNET has its own title; every other type, null included, gets
        // R.string.error.
        if (errorType == ErrorTypes.NO_INTERNET) {
            return R.string.no_internet;
        }
        return R.string.error;
    }

    private static int getMessage(ErrorTypes errorType) {
        // A null errorType throws a NullPointerException at this switch, so the ErrorTypes
        // overloads need a non-null type.
        switch (errorType) {
            case NO_INTERNET:
                return R.string.pls_check_internet;
            case ACCOUNT_NOT_EXIST:
                return R.string.error_account_not_exist;
            case INVALID_PUK:
                return R.string.error_invalid_puk;
            case INVALID_CODE:
                return R.string.error_invalid_code;
            case VERIFY_CODE_EXPIRED:
                return R.string.error_verify_code_expired;
            case VERIFY_CODE_LIMIT_EXCEDEED:
                return R.string.error_verify_code_limit_exceeded;
            // TRY_AGAIN and every type without its own case share the try-again message.
            case TRY_AGAIN:
            default:
                return R.string.error_try_again;
        }
    }
}
