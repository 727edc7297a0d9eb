package com.obtarel.raqeb.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of v1/users/register: the new user's id and password, and the secret that proves them.
 */
public class RegisterUserPojoModel {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("password")
    private String password;

    @SerializedName("secret")
    private String secret;

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getSecret() {
        return secret;
    }
}
