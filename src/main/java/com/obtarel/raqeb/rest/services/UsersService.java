/*
 * Gives access to user registration and user update through one shared instance whose proxy is
 * replaced on each getInstance call. Callers must obtain the instance through getInstance before
 * using a getter, since the proxy field is set only there. The getters return cold Observables.
 */
package com.obtarel.raqeb.rest.services;

import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.pojo.RegisterUserPojoModel;
import com.obtarel.raqeb.rest.ServiceGenerator;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;

public class UsersService {
    private static final String REGISTER = "v1/users/register";
    private static final String UPDATE_USER = "v1/users/{id}/update";
    private static UsersService instance = null;
    private static UserWebServices userWebServices;

    private interface UserWebServices {
        @FormUrlEncoded
        @POST(REGISTER)
        Observable<RegisterUserPojoModel> registerUser(@FieldMap Map<String, String> params);

        /**
         * The user id fills the {id} path segment. Wrapping in Response emits non-2xx replies as
         * values instead of errors.
         */
        @FormUrlEncoded
        @PUT(UPDATE_USER)
        Observable<Response<MessageResponsePojoModel>> updateUser(@Path("id") String userId, @FieldMap Map<String, String> fields);
    }

    /**
     * Rebuilds the web service on every call, so the authenticated flag of the latest call decides whether
     * all later requests from the shared instance are authenticated.
     */
    public static UsersService getInstance(boolean authenticated) {
        if (instance == null)
            instance = new UsersService();
        userWebServices = ServiceGenerator.createServiceForRx(UserWebServices.class, authenticated);
        return instance;
    }

    private UsersService() {
    }

    // Register User
    public Observable<RegisterUserPojoModel> getRegisterUserObservable(Map<String, String> params) {
        return userWebServices.registerUser(params);
    }

    // Update User
    public Observable<Response<MessageResponsePojoModel>> getUpdateUserObservable(String userID, Map<String, String> fields) {
        return userWebServices.updateUser(userID, fields);
    }
}
