package com.lanviza.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the accounts on the device. Without the permission to read them, there are none.
 */
public final class AccountFinder {

    private AccountFinder() {
    }

    /**
     * Also false when reading accounts is not permitted.
     */
    public static boolean hasAccounts(AccountManager accountManager) {
        try {
            return accountManager.getAccounts().length > 0;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Returns the account names that are email addresses, of the given account type or of every
     * type when the type is null.
     */
    public static List<String> getAccounts(Context context, String accountType) {
        // Empty, not null, when there is no permission or no matching account.
        List<String> emails = new ArrayList<String>();
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountType == null ? accountManager.getAccounts() : accountManager.getAccountsByType(accountType);
            for (Account account : accounts) {
                // Only names that look like email addresses are kept, each once, in the order
                // first seen.
                if (account.name != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            // no permission, no accounts
        }
        return emails;
    }
}
