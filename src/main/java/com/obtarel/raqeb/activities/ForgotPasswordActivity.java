/*
 * Drives a two-step password reset. The first step validates only the email and asks for a
 * verification code. The second step validates every annotated field and sends the code with the
 * new password. onClick records the requested step in validationTypes before starting Saripaar
 * validation, and onValidationSucceeded reads it to pick the network task. Both tasks first take a
 * string from TimeAndTokenHelper, then chain the account calls on a background scheduler and
 * deliver results on the main thread. Which container is visible is the only record of the current
 * step, and both back paths check it.
 */
package com.obtarel.raqeb.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.ProgressDialogUtils;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.pojo.AccountRegisterPojoModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.AccountsService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.security.HmacSha256;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ForgotPasswordActivity extends InputValidationActivity implements View.OnClickListener {

    private String TAG = "ForgotPasswordActivity";

    /**
     * Saripaar runs a field's rules in ascending sequence, so a blank email reports the required
     * message before the email-format rule is tried. Order(1) makes this the first field, which is
     * what lets validateTill(emailText) check it alone.
     */
    @Email(messageResId = R.string.invalid_email, sequence = 2)
    @NotEmpty(messageResId = R.string.required, sequence = 1)
    @Order(1)
    private TextInputEditText emailText;

    /**
     * Order(2) places the code after the email, so the send-code step, which validates only up to
     * the email, never checks it.
     */
    @NotEmpty(messageResId = R.string.required)
    @Order(2)
    private TextInputEditText codeText;

    /**
     * Empty input fails with the required message before the minimum length of 4 is tested. The
     * plain text is validated, and it is only passed through calculateHashForPassword later, in
     * beginChangePasswordTask.
     */
    @NotEmpty(messageResId = R.string.required, sequence = 1)
    @Password(messageResId = R.string.invalid_password_length, min = 4, sequence = 2)
    @Order(3)
    private TextInputEditText passwordText;

    /**
     * ConfirmPassword compares this text with the field carrying the Password rule, so a mismatch
     * blocks the reset step even when both fields are long enough.
     */
    @ConfirmPassword(messageResId = R.string.password_not_match)
    @Order(4)
    private TextInputEditText confirmPasswordText;

    private Button sendVerificationCodeBtn;
    private Button changePasswordBtn;
    private User user;

    /**
     * The email container being visible is treated as the first step.
     * beginSendVerificationCodeTask hides it and shows the code container, and both back handlers
     * reverse that swap.
     */
    private View enterEmailContainer;
    private View enterCodeContainer;

    private Toolbar toolbar;

    private ProgressDialogUtils progressDialogUtils;


    /**
     * Kept so onDestroy can unsubscribe a request still in flight; each new request overwrites the
     * earlier reference.
     */
    private Subscription sendCodeSubscription;
    private Subscription changePasswordSubscription;

    /**
     * Set by onClick just before validation starts and read in onValidationSucceeded; it stays
     * null until a button has been pressed.
     */
    private ValidationTypes validationTypes;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        logScreenView(this, "forgot_password_screen");
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        emailText = (TextInputEditText) findViewById(R.id.activityLoginEmailTxt);
        codeText = (TextInputEditText) findViewById(R.id.activityForgotPasswordCodeTxt);
        passwordText = (TextInputEditText) findViewById(R.id.activityForgotPasswordNewPTxt);
        confirmPasswordText = (TextInputEditText) findViewById(R.id.activityForgotPasswordCfmNewPTxt);

        sendVerificationCodeBtn = (Button) findViewById(R.id.activityForgotPasswordSendCodeBtn);
        changePasswordBtn = (Button) findViewById(R.id.activityForgotPasswordChangeBtn);

        sendVerificationCodeBtn.setOnClickListener(this);
        changePasswordBtn.setOnClickListener(this);

        enterEmailContainer = findViewById(R.id.layoutForgotPasswordEmailLayout);
        enterCodeContainer = findViewById(R.id.layoutForgotPasswordCodeLayout);


        // IMMEDIATE mode stops at the first failing field, so one error is shown per attempt. The
        // validator must exist before any click reaches getValidator() or beginValidation().
        hasInputValidation(Validator.Mode.IMMEDIATE);

        // The same User is passed into every request's parameters and later receives the account
        // id. The verify step receives user.getPassword(), not the typed value.
        user = new User(this);
        progressDialogUtils = new ProgressDialogUtils(this, getString(R.string.app_name), getString(R.string.processing_request_msg));

    }

    @Override
    public void onValidationSucceeded() {
        // Any value other than SendCode, null included, runs the reset task. For example, pressing
        // the change button sets ResetPassword, so a fully valid form ends in
        // beginChangePasswordTask.
        if (validationTypes == ValidationTypes.SendCode)
            beginSendVerificationCodeTask();
        else
            beginChangePasswordTask();
    }


    /**
     * Handle back press button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow uses the same step-aware logic as the back key. Every item is
        // reported as handled because true is returned whatever the id.
        if (item.getItemId() == android.R.id.home)
            checkAndHandleBackButton();

        return true;
    }

    private void checkAndHandleBackButton() {
        // On the email step this delegates to onBackPressed, which repeats the visibility check
        // and then closes the screen. On the code step it only swaps the containers back.
        if (enterEmailContainer.getVisibility() == View.VISIBLE)
            onBackPressed();
        else {
            enterEmailContainer.setVisibility(View.VISIBLE);
            enterCodeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // On the code step, back returns to the email step so another address can be entered. A
        // second back, from the email step, then finishes the activity.
        if (enterEmailContainer.getVisibility() == View.VISIBLE)
            super.onBackPressed();
        else {
            enterEmailContainer.setVisibility(View.VISIBLE);
            enterCodeContainer.setVisibility(View.GONE);
        }
    }

    private void beginChangePasswordTask() {
        try {
            // The fields are read on the main thread before subscribing, because the chain runs on
            // an io thread. The password leaves this screen only as the result of
            // calculateHashForPassword.
            final String email = emailText.getText().toString();
            final String newPassword = HmacSha256.calculateHashForPassword(passwordText.getText().toString());
            final String code = codeText.getText().toString();
            // If anything above throws, the outer catch shows TRY_AGAIN before this dialog is ever
            // shown.
            progressDialogUtils.showProgressDialog();

            // concatMap waits for the string emitted by getTimestampObservable and hands it to
            // Params.Accounts.resetPassword, so the reset request is never built before that value
            // exists.
            changePasswordSubscription = TimeAndTokenHelper.getTimestampObservable()
                    .concatMap(new Func1<String, Observable<AccountRegisterPojoModel>>() {
                        @Override
                        public Observable<AccountRegisterPojoModel> call(String s) {
                            // An exception while building the parameters becomes Observable.error,
                            // so it reaches onError like a failed request.
                            try {
                                Log.d(TAG, "Timestamp fetched");
                                return AccountsService
                                        .getInstance()
                                        .getResetPasswordObservable(Params.Accounts.resetPassword(user, email, s, code, newPassword))
                                        .flatMap(new Func1<AccountRegisterPojoModel, Observable<AccountRegisterPojoModel>>() {
                                            @Override
                                            public Observable<AccountRegisterPojoModel> call(AccountRegisterPojoModel accountRegisterPojoModel) {
                                                // The reset response goes with user.getPassword() to
                                                // a second account call, and only that call's result
                                                // reaches onNext. A failure in either call goes to
                                                // onError.
                                                return AccountsService.getInstance().getVerifyAccountResponseObservable(accountRegisterPojoModel, user.getPassword());
                                            }
                                        });
                            } catch (Exception e) {
                                return Observable.error(e);
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<AccountRegisterPojoModel>() {
                        @Override
                        public void onCompleted() {
                            // Only dismisses the dialog; onNext has already navigated away when a
                            // result arrived.
                            progressDialogUtils.hideProgressDialog();
                            Log.d(TAG, "OnCompleted()");

                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialogUtils.hideProgressDialog();
                            Log.d(TAG, "On Error()", e);
                            // HTTP failures are mapped by status: 406 gives INVALID_CODE, 407
                            // VERIFY_CODE_EXPIRED and 408 VERIFY_CODE_LIMIT_EXCEDEED. Any other
                            // status, e.g. 500, gives TRY_AGAIN with that code passed along.
                            // NoInternetException and other errors show dialogs without a code.
                            if (e instanceof HttpException) {
                                HttpException error = (HttpException) e;
                                MyLogger.logRetrofitError(TAG, error.response());
                                if (error.code() == 406)
                                    DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.INVALID_CODE, error.code());
                                else if (error.code() == 407)
                                    DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.VERIFY_CODE_EXPIRED, error.code());
                                else if (error.code() == 408)
                                    DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.VERIFY_CODE_LIMIT_EXCEDEED, error.code());
                                else
                                    DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.TRY_AGAIN, error.code());

                            } else if (e instanceof NoInternetException)
                                DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.NO_INTERNET);
                            else
                                DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.TRY_AGAIN);
                        }

                        @Override
                        public void onNext(AccountRegisterPojoModel accountRegisterPojoModel) {
                            // The account id from the verified response is stored before leaving.
                            // finishAffinity then finishes this screen and the activities below it
                            // in the task that share its affinity, so back from TanksListActivity
                            // does not return to the reset or login screens.
                            user.setAccountId(accountRegisterPojoModel.getAccountId());
                            Toast.makeText(ForgotPasswordActivity.this, getString(R.string.password_changed_successfully), Toast.LENGTH_SHORT).show();
                            Intent homeIntent = new Intent(ForgotPasswordActivity.this, TanksListActivity.class);
                            startActivity(homeIntent);
                            ActivityCompat.finishAffinity(ForgotPasswordActivity.this);
                        }
                    });
        } catch (Exception e) {
            // Reached only for failures before the subscription exists, such as reading the fields
            // or computing the password value; no request has been sent in that case.
            e.printStackTrace();
            DialogUtils.showErrorDialog(this, ErrorTypes.TRY_AGAIN);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops pending callbacks from touching the dialog and views of a destroyed
        // activity. The null checks cover a screen closed before either request started.
        if (changePasswordSubscription != null && !changePasswordSubscription.isUnsubscribed())
            changePasswordSubscription.unsubscribe();
        if (sendCodeSubscription != null && !sendCodeSubscription.isUnsubscribed())
            sendCodeSubscription.unsubscribe();
    }

    @Override
    public void onClick(View v) {
        if (v == sendVerificationCodeBtn) {
            // The type must be set before validation starts, since onValidationSucceeded reads it
            // to choose the task.
            validationTypes = ValidationTypes.SendCode;
            // validateTill checks only the ordered fields up to and including emailText, so the
            // code and password fields, ordered after it, are ignored on this step.
            getValidator().validateTill(emailText);
        } else if (v == changePasswordBtn) {
            validationTypes = ValidationTypes.ResetPassword;
            // Validates all four ordered fields; in IMMEDIATE mode the first failing one ends the
            // pass.
            beginValidation();
        }
    }

    private void beginSendVerificationCodeTask() {
        try {
            // Only the email is needed here; the code field is read only in
            // beginChangePasswordTask.
            final String email = emailText.getText().toString();
            progressDialogUtils.showProgressDialog();
            // Same pattern as the reset task, but with a single call and no verify step. The user,
            // the email and the emitted string build the forgot-password parameters.
            sendCodeSubscription = TimeAndTokenHelper.getTimestampObservable()
                    .concatMap(new Func1<String, Observable<MessageResponsePojoModel>>() {
                        @Override
                        public Observable<MessageResponsePojoModel> call(String s) {
                            try {
                                Log.d(TAG, "Timestamp fetched");
                                return AccountsService
                                        .getInstance()
                                        .getForgotPasswordObservable(Params.Accounts.forgotPassword(user, email, s));
                            } catch (Exception e) {
                                return Observable.error(e);
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<MessageResponsePojoModel>() {
                        @Override
                        public void onCompleted() {
                            // The switch to the code step happens on completion, after onNext has
                            // shown its dialog. A failed request leaves the email step on screen
                            // so the user can retry.
                            progressDialogUtils.hideProgressDialog();
                            enterEmailContainer.setVisibility(View.GONE);
                            enterCodeContainer.setVisibility(View.VISIBLE);
                            Log.d(TAG, "OnCompleted()");
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialogUtils.hideProgressDialog();
                            Log.d(TAG, "On Error()", e);
                            // Unlike the reset flow, every HTTP status here maps to TRY_AGAIN,
                            // with the status code passed to the dialog.
                            if (e instanceof HttpException) {
                                HttpException error = (HttpException) e;
                                MyLogger.logRetrofitError(TAG, error.response());
                                DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.TRY_AGAIN, error.code());
                            } else if (e instanceof NoInternetException)
                                DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.NO_INTERNET);
                            else
                                DialogUtils.showErrorDialog(ForgotPasswordActivity.this, ErrorTypes.TRY_AGAIN);
                        }

                        @Override
                        public void onNext(MessageResponsePojoModel messageResponsePojoModel) {
                            DialogUtils.showInformationDialog(ForgotPasswordActivity.this, R.string.app_name, R.string.send_code_success_msg);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showErrorDialog(this, ErrorTypes.TRY_AGAIN);
        }
    }

    /**
     * Names the button that started the current validation pass: SendCode covers only the email,
     * ResetPassword the whole form.
     */
    private enum ValidationTypes {
        SendCode, ResetPassword
    }
}
