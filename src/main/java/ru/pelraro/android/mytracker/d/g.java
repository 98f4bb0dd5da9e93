/*
 * putParams adds one entry per array element under email1, email2 and so on, in array order,
 * holding the name unchanged. setAccounts replaces the array; until it is called, nothing is
 * added.
 */
package ru.pelraro.android.mytracker.d;

import java.util.Map;

import ru.pelraro.android.mytracker.data.ParamsProvider;

/**
 * Adds the names of the user's accounts to the tracking parameters.
 */
public class g implements ParamsProvider {
	private String[] accounts = new String[0];

	public void setAccounts(String[] accounts) {
		this.accounts = accounts;
	}

	@Override
	public void putParams(Map<String, String> params) {
		for (int i = 0; i < accounts.length; i++) {
			params.put("email" + (i + 1), accounts[i]);
		}
	}
}
