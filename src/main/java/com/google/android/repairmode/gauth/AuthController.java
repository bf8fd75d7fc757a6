package com.google.android.repairmode.gauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.repairmode.ui.RepairModeExitFragment;

/**
 * Lets the user confirm the credentials of the device's Google account, as the other way to exit
 * repair mode. The outcome goes to {@link RepairModeExitFragment#onAuthenticate}.
 */
public final class AuthController {
    public static final String ACCOUNT_TYPE = "com.google";

    /** Without a Google account on the device, the authentication fails at once. */
    public void authenticate(RepairModeExitFragment fragment) {
        Activity activity = fragment.requireActivity();
        AccountManager accountManager = activity.getSystemService(AccountManager.class);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            fragment.onAuthenticate(false, new IllegalStateException("No Google account"));
            return;
        }
        accountManager.confirmCredentials(accounts[0], null, activity, future -> {
            try {
                fragment.onAuthenticate(
                        future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT), null);
            } catch (Exception e) {
                fragment.onAuthenticate(false, e);
            }
        }, null);
    }
}
