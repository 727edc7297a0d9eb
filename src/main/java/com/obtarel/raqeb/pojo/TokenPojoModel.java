/*
 * Gson fills the single field from the JSON key "token"; it stays null when the key is absent.
 */
package com.obtarel.raqeb.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of v1/users/{user_id}/token.
 */
public class TokenPojoModel {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
