/*
 * Keeps the GCM registration token as one string entry in a private shared-preferences file, which
 * load, save and clear all address under the same key.
 */
package ru.pelraro.util.push.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesTokenStorage implements GcmPushTransport.TokenStorage {

	private final static String STORAGE_NAME = "com.google.android.gcm";
	private final static String PROPERTY_REG_ID = "regId";

	private final Context mContext;

	public SharedPreferencesTokenStorage(Context context) {
		mContext = context;
	}

	@Override
	public String loadToken() {
		// Returns null when no token has been saved.
		return getPreferences().getString(PROPERTY_REG_ID, null);
	}

	@Override
	public void saveToken(String token) {
		// apply writes to disk asynchronously, so the call returns before the value is persisted.
		getPreferences().edit().putString(PROPERTY_REG_ID, token).apply();
	}

	@Override
	public void clearToken() {
		getPreferences().edit().remove(PROPERTY_REG_ID).apply();
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
	}
}
