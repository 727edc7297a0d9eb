package com.obtarel.raqeb.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the account register, login and reset calls.
 */
public class AccountRegisterPojoModel {

    @SerializedName("account_id")
    private String accountId;

    @SerializedName("secret")
    private String secret;

    public String getAccountId() {
        return accountId;
    }

    public String getSecret() {
        return secret;
    }
}
