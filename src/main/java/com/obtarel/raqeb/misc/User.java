/*
 * Holds the user's id, account id and password, loaded from QuickSharedPreferences when the object
 * is built. Each setter writes the preference first and then the cached field. The getters return
 * the cached values, while isUserAccountBased reads the preferences afresh each time.
 */
package com.obtarel.raqeb.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obtarel.raqeb.security.QuickSharedPreferences;

public class User {

    private final Context context;
    private String userId = "";
    private String accountId = "";
    private String password = "";

    public User(Context context) {
        this.context = context;
        // The account id is read only when its key exists; otherwise the field keeps its empty
        // default.
        if (QuickSharedPreferences.contains(context, QuickSharedPreferences.ACCOUNT_USER_ID_PREF))
            accountId = QuickSharedPreferences.getString(context, QuickSharedPreferences.ACCOUNT_USER_ID_PREF, "");

        userId = QuickSharedPreferences.getString(context, QuickSharedPreferences.USER_ID_PREF, "");
        password = QuickSharedPreferences.getString(context, QuickSharedPreferences.USER_PASSWORD_PREF, "");
    }

    /**
     * Returns true only when the account key exists and holds a non-empty value, so this can
     * disagree with the cached accountId after another instance or deleteAccount changes the key.
     */
    public boolean isUserAccountBased() {
        return QuickSharedPreferences.contains(context, QuickSharedPreferences.ACCOUNT_USER_ID_PREF)
                && !TextUtils.isEmpty(QuickSharedPreferences.getString(context, QuickSharedPreferences.ACCOUNT_USER_ID_PREF, ""));
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * A user counts as registered when the cached user id is non-empty.
     */
    public boolean isRegistered() {
        return !TextUtils.isEmpty(userId);
    }

    public void setUserId(String userId) {
        QuickSharedPreferences.putString(context, QuickSharedPreferences.USER_ID_PREF, userId);
        this.userId = userId;
    }

    public void setAccountId(String accountId) {
        QuickSharedPreferences.putString(context, QuickSharedPreferences.ACCOUNT_USER_ID_PREF, accountId);
        this.accountId = accountId;
    }

    public void setPassword(String password) {
        QuickSharedPreferences.putString(context, QuickSharedPreferences.USER_PASSWORD_PREF, password);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Removes the account key from the default SharedPreferences with apply; the cached accountId
     * field keeps its value.
     */
    public void deleteAccount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .remove(QuickSharedPreferences.ACCOUNT_USER_ID_PREF)
                .apply();
    }
}
