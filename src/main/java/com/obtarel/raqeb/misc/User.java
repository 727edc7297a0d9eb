package com.obtarel.raqeb.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obtarel.raqeb.security.QuickSharedPreferences;

/**
 * Credentials are cached at construction; setters write preferences first, then the field.
 */
public class User {

    private final Context context;
    private String userId = "";
    private String accountId = "";
    private String password = "";

    public User(Context context) {
        this.context = context;
        // Without a stored account id the field keeps its "" default.
        if (QuickSharedPreferences.contains(context, "account_id_pref"))
            accountId = QuickSharedPreferences.getString(context, "account_id_pref", "");

        userId = QuickSharedPreferences.getString(context, "user_id_pref", "");
        password = QuickSharedPreferences.getString(context, "user_password_pref", "");
    }

    /**
     * Reads preferences each call, so it can differ from the cached accountId field.
     */
    public boolean isUserAccountBased() {
        return QuickSharedPreferences.contains(context, "account_id_pref")
                && !TextUtils.isEmpty(QuickSharedPreferences.getString(context, "account_id_pref", ""));
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isRegistered() {
        return !TextUtils.isEmpty(userId);
    }

    public void setUserId(String userId) {
        QuickSharedPreferences.putString(context, "user_id_pref", userId);
        this.userId = userId;
    }

    public void setAccountId(String accountId) {
        QuickSharedPreferences.putString(context, "account_id_pref", accountId);
        this.accountId = accountId;
    }

    public void setPassword(String password) {
        QuickSharedPreferences.putString(context, "user_password_pref", password);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Removes the key from default shared preferences, not through QuickSharedPreferences, and
     * leaves the cached field unchanged.
     */
    public void deleteAccount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .remove("account_id_pref")
                .apply();
    }
}
