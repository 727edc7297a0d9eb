/*
 * Single access point for the account endpoints: registration, login, logout, password recovery
 * and listing an account's devices. getInstance lazily creates the one instance and an
 * authenticated Rx proxy. That proxy keeps the client it was built with, even if other services
 * rebuild the shared client later. Each getter returns a cold Observable, so no request is sent
 * until subscription. Login and register responses can be checked with
 * getVerifyAccountResponseObservable before use.
 */
package com.obtarel.raqeb.rest.services;

import android.text.TextUtils;
import android.util.Log;

import com.obtarel.raqeb.model.DevicesPojoModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.pojo.AccountRegisterPojoModel;
import com.obtarel.raqeb.rest.ServiceGenerator;
import com.obtarel.raqeb.security.HmacSha256;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.exceptions.Exceptions;

public class AccountsService {
    private static final String TAG = "AccountsService";
    private static AccountsWebServices accountsWebServices;
    private static AccountsService instance;
    private Params params;

    private static final String REGISTER = "v1/accounts/register";
    private static final String LOGIN = "v1/accounts/login";
    private static final String GET_DEVICES = "v1/accounts/{id}/devices";
    private static final String LOGOUT = "v1/accounts/logout";
    private static final String FORGOT_PASSWORD = "v1/accounts/forget";
    private static final String RESET_PASSWORD = "v1/accounts/reset";

    private AccountsService () {

    }

    public static AccountsService getInstance() {
        if (instance == null)
            instance = new AccountsService();
        if (accountsWebServices == null) {
            accountsWebServices = ServiceGenerator.createServiceForRx(AccountsWebServices.class, true);
        }
        return instance;
    }

    private interface AccountsWebServices {
        @FormUrlEncoded
        @POST(REGISTER)
        Observable<AccountRegisterPojoModel> registerAccount(@FieldMap Map<String, String> fields);

        /**
         * The account id fills the {id} path segment and the user id goes in the query string.
         * Retrofit drops a null user id from the query.
         */
        @GET(GET_DEVICES)
        Observable<DevicesPojoModel> getAllDevices(@Path("id") String id, @Query("user_id") String userID);

        @FormUrlEncoded
        @POST(LOGIN)
        Observable<AccountRegisterPojoModel> login(@FieldMap Map<String, String> fields);

        @FormUrlEncoded
        @POST(LOGOUT)
        Observable<MessageResponsePojoModel> logout(@FieldMap Map<String, String> fields);

        @FormUrlEncoded
        @POST(FORGOT_PASSWORD)
        Observable<MessageResponsePojoModel> forgotPassword(@FieldMap Map<String, String> fields);

        @FormUrlEncoded
        @POST(RESET_PASSWORD)
        Observable<AccountRegisterPojoModel> resetPassword(@FieldMap Map<String, String> fields);
    }

    public Observable<AccountRegisterPojoModel> getRegisterAccountObservable(Map<String, String> map) {
        return accountsWebServices.registerAccount(map);
    }

    // Login service
    public Observable<AccountRegisterPojoModel> getLoginObservable(Map<String, String> map) {
        return accountsWebServices.login(map);
    }

    // Get devices observable
    public Observable<DevicesPojoModel> getAllDevicesObservable(String accountId, String userId) {
        return accountsWebServices.getAllDevices(accountId, userId);
    }

    // Logout service
    public Observable<MessageResponsePojoModel> getLogoutObservable(Map<String, String> map) {
        return accountsWebServices.logout(map);
    }

    // Forgot password service observable
    public Observable<MessageResponsePojoModel> getForgotPasswordObservable(Map<String, String> map) {
        return accountsWebServices.forgotPassword(map);
    }

    // Reset Password
    public Observable<AccountRegisterPojoModel> getResetPasswordObservable(Map<String, String> map) {
        return accountsWebServices.resetPassword(map);
    }

    // Verify Server response data using secret
    public Observable<AccountRegisterPojoModel> getVerifyAccountResponseObservable(AccountRegisterPojoModel accountRegisterPojoModel, String password) {
        try {
            if (!TextUtils.isEmpty(accountRegisterPojoModel.getSecret())) {
                if (((HmacSha256.getHashCode(accountRegisterPojoModel.getAccountId(), password)).substring(0, 8)).equals(accountRegisterPojoModel.getSecret())) {
                    Log.d(TAG, "Secret Verified");
                    return Observable.just(accountRegisterPojoModel);
                }
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        // Every failed check ends here. The exception is thrown straight from this method, not
        // emitted, so when this runs inside an operator such as flatMap, RxJava delivers it as
        // onError.
        throw Exceptions.propagate(new RuntimeException());
    }
}
