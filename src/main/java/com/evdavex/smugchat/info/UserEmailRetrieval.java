/*
 * Scans AccountManager's accounts in the order they are returned and picks the first name matching
 * Android's email pattern.
 */
package com.evdavex.smugchat.info;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

/**
 * Finds the user's email address among the accounts on the device.
 */
public class UserEmailRetrieval {

	/**
	 * The name of the first device account that is an email address, or null when there is none.
	 */
	public static String getEmail(Context ctx) {
		for (Account account : AccountManager.get(ctx).getAccounts()) {
			// matches() needs the whole name to fit the pattern, so names that only contain an
			// address are skipped.
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return null;
	}
}
