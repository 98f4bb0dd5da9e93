/*
 * Buffers user-data pairs; commit then adds the account to AccountManager with a null password
 * and, only if that succeeds, writes each pair onto it.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builder for {@link android.accounts.Account}.
 *
 * */
public class AccountBuilder {

	private final AccountManager accountManager;

	final Account accountObject;

	/**
	 * A repeated key keeps only its last value, and nothing is written to AccountManager before
	 * commit.
	 */
	private final Map<String, String> userData = new HashMap<String, String>();

	final String accountType;

	public AccountBuilder(AccountManager accountManager, Account accountObject, String accountType) {
		this.accountManager = accountManager;
		this.accountObject = accountObject ;
		this.accountType = accountType ;
	}

	public AccountBuilder withUserData(String key, String data) {
		userData.put(key, data);
		return this;
	}

	public boolean commit() {
		// A false result, for example when the account already exists, means no user data is set
		// and commit returns false.
		boolean success = accountManager.addAccountExplicitly(accountObject, accountType, null);
		if (success) {
			Set<String> keys = userData.keySet() ;
			for (String key : keys) {
				String data = userData.get(key) ;
				accountManager.setUserData(accountObject, key, data);
			}

		}
		return success ;
	}

}
