/*
 * Signs a user in. The login button checks connectivity and clears old layout errors, then
 * validates the email and password; success runs proceedForLogin. That method takes a string from
 * TimeAndTokenHelper, sends the login request with it and passes the response through an
 * account-verify call. This runs on a new thread, with results on the main thread. A verified
 * response stores the account id and replaces the task with TanksListActivity, while failures
 * become error dialogs. The register and forgot-password links only start those activities.
 */
package com.obtarel.raqeb.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.ProgressDialogUtils;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.pojo.AccountRegisterPojoModel;
import com.obtarel.raqeb.rest.MigrationHelper;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.AccountsService;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.rest.services.TimestampService;
import com.obtarel.raqeb.security.HmacSha256;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginActivity extends InputValidationActivity implements View.OnClickListener, Validator.ValidationListener {
    private static final String TAG = "LoginActivity";
    private static final int REQ_MIGRATION = 100;
    /**
     * NotEmpty is checked before Email by sequence, so a blank field shows the required message.
     * Order(1) keeps the email ahead of the password during validation.
     */
    @Email(messageResId = R.string.invalid_email, sequence = 2)
    @NotEmpty(messageResId = R.string.required, sequence = 1)
    @Order(1)
    private TextInputEditText emailText;

    /**
     * Only emptiness is checked here, unlike the reset screen, which also enforces a minimum
     * length of 4.
     */
    @NotEmpty(messageResId = R.string.required)
    @Order(2)
    private TextInputEditText passwordText;

    private Button loginBtn;
    private LinearLayout registerBtn;
    private TextInputLayout emailTil;
    private TextInputLayout passwordTil;
    private User user;

    private TextView forgotPassword;
    private Toolbar toolbar;

    //UI Helpers
    private ProgressDialogUtils progressDialogUtils;
    /**
     * Held so onDestroy can cancel a login still in flight; each attempt overwrites it.
     */
    private Subscription loginSubscription;

    private TimestampService timestampService;
    private MigrationHelper migrationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        logScreenView(this,"login_screen");
        emailText = (TextInputEditText) findViewById(R.id.activityLoginEmailTxt);
        passwordText = (TextInputEditText) findViewById(R.id.activityLoginPasswordTxt);
        loginBtn = (Button) findViewById(R.id.activityLoginDoneBtn);
        registerBtn = (LinearLayout) findViewById(R.id.activityLoginRegisterLyt);
        emailTil = (TextInputLayout) findViewById(R.id.activityLoginEmailTil);
        passwordTil = (TextInputLayout) findViewById(R.id.activityLoginPasswordTil);
        forgotPassword = (TextView) findViewById(R.id.activityLoginForgotPassword);


        loginBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);

        // Pressing Done on the keyboard starts validation directly, skipping the network check and
        // error clearing that the login button performs. Other editor actions return false, so
        // default handling still runs.
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    beginValidation();
                    return true;
                }
                return false;
            }
        });

        // IMMEDIATE mode stops at the first failing field, so an empty email hides any password
        // error until the email passes.
        hasInputValidation(Validator.Mode.IMMEDIATE);
        progressDialogUtils = new ProgressDialogUtils(this, getString(R.string.logging_in), getString(R.string.please_wait_credentials_verify));
        // Passed into the login parameters and later given the account id. Its getPassword()
        // value, not the typed one, goes to the verify step.
        user = new User(this);
        timestampService = new TimestampService();
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the subscriber from updating the dialog or starting activities after this screen
        // is gone.
        if (loginSubscription != null && !loginSubscription.isUnsubscribed())
            loginSubscription.unsubscribe();

    }

    @Override
    public void onClick(View v) {
        if (v == loginBtn) {
            // Without a connection, no validation or request happens; only the NO_INTERNET dialog
            // is shown.
            if(!Helper.isNetworkConnected(this))
                DialogUtils.showErrorDialog(this,ErrorTypes.NO_INTERNET);
            else {
                // Clears errors left on the layouts from an earlier attempt, so they do not stay
                // after a corrected entry passes.
                emailTil.setError(null);
                passwordTil.setError(null);
                beginValidation();
            }
        } else if (v == registerBtn)
            startActivity(new Intent(this, RegisterAccountActivity.class));
        else if (v == forgotPassword)
            startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onValidationSucceeded() {
        proceedForLogin();
    }

    private void proceedForLogin() {
        try {
            // The fields are read here on the main thread, because the chain below runs on a new
            // thread. The password is sent only as the result of calculateHashForPassword.
            final String email = emailText.getText().toString();
            final String password = HmacSha256.calculateHashForPassword(passwordText.getText().toString());
            progressDialogUtils.showProgressDialog();
            // concatMap waits for the emitted string and passes it to Params.Accounts.login with
            // the email, password and user, so the login request never runs before that value
            // exists.
            loginSubscription = TimeAndTokenHelper.getTimestampObservable()
                    .concatMap(new Func1<String, Observable<AccountRegisterPojoModel>>() {
                        @Override
                        public Observable<AccountRegisterPojoModel> call(String s) {
                            // A failure while building the request becomes Observable.error, so it
                            // reaches onError and shows the TRY_AGAIN dialog like any other
                            // unrecognised error.
                            try {
                                Log.d(TAG, "Timestamp fetched");
                                return AccountsService
                                        .getInstance()
                                        .getLoginObservable(Params.Accounts.login(email, password, s, user))
                                        .flatMap(new Func1<AccountRegisterPojoModel, Observable<AccountRegisterPojoModel>>() {
                                            @Override
                                            public Observable<AccountRegisterPojoModel> call(AccountRegisterPojoModel accountRegisterPojoModel) {
                                                // The login response and user.getPassword() go to a
                                                // second account call, and only that call's result
                                                // reaches onNext.
                                                return AccountsService.getInstance().getVerifyAccountResponseObservable(accountRegisterPojoModel, user.getPassword());
                                            }
                                        });
                            } catch (Exception e) {
                                return Observable.error(e);
                            }
                        }
                    })
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<AccountRegisterPojoModel>() {
                        @Override
                        public void onCompleted() {
                            // Only dismisses the dialog; when a result arrived, onNext has already
                            // navigated away.
                            progressDialogUtils.hideProgressDialog();
                            Log.d(TAG, "OnCompleted()");

                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialogUtils.hideProgressDialog();
                            Log.d(TAG, "On Error()", e);
                            // Status 402 or 404 gives ACCOUNT_NOT_EXIST. Any other status, e.g.
                            // 401 or 500, gives TRY_AGAIN with the code passed along.
                            // NoInternetException gives NO_INTERNET without a code.
                            if (e instanceof HttpException) {
                                HttpException error = (HttpException) e;
                                MyLogger.logRetrofitError(TAG, error.response());
                                if(error.code() == 402 || error.code() == 404)
                                    DialogUtils.showErrorDialog(LoginActivity.this, ErrorTypes.ACCOUNT_NOT_EXIST, error.code());
                                else
                                    DialogUtils.showErrorDialog(LoginActivity.this, ErrorTypes.TRY_AGAIN, error.code());
                            } else if (e instanceof NoInternetException)
                                DialogUtils.showErrorDialog(LoginActivity.this, ErrorTypes.NO_INTERNET);
                            else
                                DialogUtils.showErrorDialog(LoginActivity.this, ErrorTypes.TRY_AGAIN);
                        }

                        @Override
                        public void onNext(AccountRegisterPojoModel accountRegisterPojoModel) {
                            // The account id is saved before navigating. finishAffinity finishes
                            // this screen and the activities below it with the same affinity, so
                            // back from TanksListActivity does not return here.
                            user.setAccountId(accountRegisterPojoModel.getAccountId());
                            Intent homeIntent = new Intent(LoginActivity.this, TanksListActivity.class);
                            startActivity(homeIntent);
                            ActivityCompat.finishAffinity(LoginActivity.this);
                        }
                    });
        } catch (Exception e) {
            // Reached only for failures before subscribing, such as reading the fields or
            // computing the password value; no request has been sent then.
            e.printStackTrace();
            DialogUtils.showErrorDialog(this, ErrorTypes.TRY_AGAIN);
        }

    }
}
