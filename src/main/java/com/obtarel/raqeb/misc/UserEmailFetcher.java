package com.obtarel.raqeb.misc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Reads the e-mail of the phone's Google account; needs the GET_ACCOUNTS permission.
 */
public class UserEmailFetcher {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Returns null when the phone has no Google account.
     */
    public static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);
        if (account == null) {
            return null;
        }
        return account.name;
    }

    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }
}
