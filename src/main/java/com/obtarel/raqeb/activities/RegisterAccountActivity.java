/*
 * Collects account details, checks the email and both password fields with Saripaar annotations,
 * and registers the account in a background chain. A valid form reaches onValidationSucceeded,
 * which calls startTask. That fetches a timestamp, hashes the typed password, sends the
 * registration, then sends a verification call built from the first response. On success the new
 * account id is stored on the shared User and the app moves to TanksListActivity, closing this
 * screen. Failures hide the progress dialog and show a field error or an error dialog, and
 * onDestroy cancels the held subscription.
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
import android.widget.TextView;
import android.widget.Toast;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.exceptions.NoInternetException;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.ProgressDialogUtils;
import com.obtarel.raqeb.misc.User;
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

public class RegisterAccountActivity extends InputValidationActivity implements View.OnClickListener,
        Validator.ValidationListener {

    private static final String TAG = "RegisterDeviceActivity";
    private static final String TAG_API = "TAG_API";

    @NotEmpty(messageResId = R.string.required, sequence = 1)
    @Order(1)
    @Email(messageResId = R.string.invalid_email, sequence = 2)
    private TextInputEditText emailText;

    @NotEmpty(messageResId = R.string.required, sequence = 1)
    @Order(2)
    @Password(messageResId = R.string.invalid_password_length, min = 4, sequence = 2)
    private TextInputEditText passwordText;

    @NotEmpty(messageResId = R.string.required, sequence = 1)
    @Order(3)
    @ConfirmPassword(messageResId = R.string.password_not_match, sequence = 2)
    private TextInputEditText confirmPasswordText;

    /**
     * Name and phone have no validation rules, so empty text is passed to the request as it is.
     */
    private TextInputEditText nameText;
    private TextInputEditText phoneText;
    private TextInputLayout nameTil;
    private TextInputLayout emailTil;
    private TextInputLayout passwordTil;
    private TextInputLayout confirmPasswordTil;
    private TextInputLayout phoneTil;
    private Button registerBtn;
    /**
     * Kept so onDestroy can cancel a request that is still running.
     */
    private Subscription registerAccountSubscription;
    private ProgressDialogUtils progressDialogUtils;
    /**
     * Supplies the user id and stored password sent with the request, and receives the new account
     * id on success.
     */
    private User user = null;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        logScreenView(this, "register_account_screen");

        nameText = (TextInputEditText) findViewById(R.id.activityRegisterUserNameTxt);
        emailText = (TextInputEditText) findViewById(R.id.activityRegisterUserEmailTxt);
        phoneText = (TextInputEditText) findViewById(R.id.activityRegisterUserPhoneNoTxt);
        passwordText = (TextInputEditText) findViewById(R.id.activityRegisterUserPasswordTxt);
        confirmPasswordText = (TextInputEditText) findViewById(R.id.activityRegisterUserConfirmPasswordTxt);

        emailTil = (TextInputLayout) findViewById(R.id.activityRegisterUserEmailTil);
        passwordTil = (TextInputLayout) findViewById(R.id.activityRegisterUserPasswordTil);
        confirmPasswordTil = (TextInputLayout) findViewById(R.id.activityRegisterUserConfirmPasswordTil);
        registerBtn = (Button) findViewById(R.id.activityRegisterUserRegisterBtn);
        progressDialogUtils = new ProgressDialogUtils(this,
                getString(R.string.registering),
                getString(R.string.please_wait_register));

        registerBtn.setOnClickListener(this);
        user = new User(this);

        //Validating the form on keyboard done
        confirmPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    beginValidation();
                    return true;
                }
                return false;
            }
        });
        hasInputValidation();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * password is the typed value and is hashed before sending, while userId and userPassword come
     * from User. The progress dialog shown first is hidden by either onCompleted or onError.
     */
    private void startTask(final String userId, final String email, final String password,
                           final String name, final String phone, final String userPassword) {
        progressDialogUtils.showProgressDialog();

        // The timestamp request and everything chained after it run on a new thread. Results
        // arrive on the main thread, so the subscriber can update views and start activities.
        registerAccountSubscription = TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<AccountRegisterPojoModel>>() {
                    @Override
                    public Observable<AccountRegisterPojoModel> call(String timestamp) {
                        try {
                            String passEncrypted = HmacSha256.calculateHashForPassword(password);
                            return AccountsService.getInstance().getRegisterAccountObservable(
                                    Params.Accounts.registerAccount(email, passEncrypted, userId, name, phone, timestamp, userPassword))
                                    .flatMap(new Func1<AccountRegisterPojoModel, Observable<AccountRegisterPojoModel>>() {
                                        @Override
                                        public Observable<AccountRegisterPojoModel> call(AccountRegisterPojoModel accountRegisterPojoModel) {
                                            // The verification call runs only after registration
                                            // emits. It takes that response and the User password
                                            // as read at that moment, and its result is what the
                                            // subscriber receives.
                                            return AccountsService.getInstance().getVerifyAccountResponseObservable(
                                                    accountRegisterPojoModel, user.getPassword());
                                        }
                                    });


                        } catch (Exception e) {
                            // Any failure from hashing or building the request becomes a bare
                            // Exception, so onError falls to its last branch and shows the generic
                            // retry dialog.
                            return Observable.error(new Exception());
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AccountRegisterPojoModel>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "Account registration completed");
                        progressDialogUtils.hideProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "Account registration error", e);
                        progressDialogUtils.hideProgressDialog();
                        if (e instanceof HttpException) {
                            HttpException exception = (HttpException) e;
                            MyLogger.logRetrofitError(TAG, exception.response());
                            // A 406 is treated as the email already being registered, so the error
                            // goes on the email field instead of a dialog. Any other HTTP code is
                            // passed into the retry dialog.
                            if (exception.code() == 406) {
                                emailText.requestFocus();
                                emailText.setError(getString(R.string.email_already_exists));
                            } else {
                                DialogUtils.showErrorDialog(RegisterAccountActivity.this, ErrorTypes.TRY_AGAIN, exception.code());
                            }
                        } else if (e instanceof NoInternetException) {
                            DialogUtils.showErrorDialog(RegisterAccountActivity.this, ErrorTypes.NO_INTERNET);
                        } else {
                            DialogUtils.showErrorDialog(RegisterAccountActivity.this, ErrorTypes.TRY_AGAIN);
                        }
                    }

                    @Override
                    public void onNext(AccountRegisterPojoModel accountRegisterPojoModel) {
                        user.setAccountId(accountRegisterPojoModel.getAccountId());
                        Toast.makeText(RegisterAccountActivity.this, getString(R.string.account_registered_msg), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RegisterAccountActivity.this, TanksListActivity.class);
                        startActivity(intent);
                        // finishAffinity closes this activity and the ones below it in the task,
                        // so Back from the tanks list does not return to registration.
                        ActivityCompat.finishAffinity(RegisterAccountActivity.this);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the callbacks from touching this activity's views and dialog after it
        // is destroyed.
        if (registerAccountSubscription != null && !registerAccountSubscription.isUnsubscribed()) {
            registerAccountSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == registerBtn) {
            // The network is checked before validation, so a tap while offline never reaches
            // startTask.
            if (!Helper.isNetworkConnected(RegisterAccountActivity.this)) {
                DialogUtils.showErrorDialog(RegisterAccountActivity.this, ErrorTypes.NO_INTERNET);
            } else {
                // Clears errors from an earlier attempt, including the 406 email error, so only
                // the new validation result shows.
                emailText.setError(null);
                passwordText.setError(null);
                confirmPasswordText.setError(null);
                beginValidation();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onValidationSucceeded() {
        // Validation has passed here, so the email and both passwords are non-empty and the
        // passwords match. The confirm field itself is not sent.
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        String name = nameText.getText().toString();
        String phone = phoneText.getText().toString();

        startTask(user.getUserId(), email, password, name, phone, user.getPassword());
    }
}
