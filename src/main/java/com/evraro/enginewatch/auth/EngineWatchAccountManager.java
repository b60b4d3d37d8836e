/*
 * Wraps the platform AccountManager, which is passed as Object and cast, so any other argument
 * fails here with ClassCastException. The constructor logs every authenticator type and records
 * whether the com.google type is registered. getAuthToken finds an account of that type by name
 * and requests a token for it. The bundle helpers return null for a null bundle.
 */
package com.evraro.enginewatch.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class EngineWatchAccountManager {

	private final AccountManager am;

	private final boolean valid;

	public EngineWatchAccountManager(final Object manager) {
		this.am = (AccountManager) manager;
		boolean found = false;
		final AuthenticatorDescription[] desc = am.getAuthenticatorTypes();
		for (final AuthenticatorDescription d : desc) {
			Log.i("EngineWatch", "Account type: " + d.type);
			if ("com.google".equals(d.type))
				found = true;
		}

		valid = found;
	}

	public boolean isValid() {
		return valid;
	}

	public String getTokenFromBundle(final Bundle b) {
		return b == null ? null : b.getString(AccountManager.KEY_AUTHTOKEN);
	}

	public Intent getIntentFromBundle(final Bundle b) {
		return b == null ? null : (Intent) b.getParcelable(AccountManager.KEY_INTENT);
	}

	public Bundle getAuthToken(final String email, final boolean update) throws Exception {

		Account selected = null;

		final Account[] accounts = am.getAccountsByType("com.google");
		// The search runs from the end, so if names repeat, the last matching account wins.
		for (int i = accounts.length - 1; i >= 0; i--) {
			if (email.equals(accounts[i].name)) {
				selected = accounts[i];
				break;
			}
		}

		Bundle bundle = null;

		// A null return means no account of that type has the given name.
		if (selected == null) {
			return null;
		} else {
			final AccountManagerFuture<Bundle> future = am.getAuthToken(selected, "ah", true, null, null);
			// getResult blocks until the account manager answers.
			bundle = future.getResult();
			// With update set, the token just obtained is invalidated and a second request returns
			// a freshly issued one. Invalidation errors are printed and ignored. A bundle without
			// a token, such as one holding an intent, is returned unchanged.
			if (update && bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				try {
					am.invalidateAuthToken("com.google", bundle.getString(AccountManager.KEY_AUTHTOKEN));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return am.getAuthToken(selected, "ah", true, null, null).getResult();

			}
			return bundle;
		}

	}

	/**
	 * This form always forces a refreshed token.
	 */
	public Bundle getAuthToken(final String email) throws Exception {
		return getAuthToken(email, true);
	}
}
