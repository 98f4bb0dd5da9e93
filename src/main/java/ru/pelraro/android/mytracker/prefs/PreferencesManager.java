/*
 * A single shared instance wraps one private preferences file. init must run before any getter or
 * setter, because preferences is null until then; later init calls keep the first file. Every
 * setter commits synchronously, so the value is on disk when the setter returns.
 */
package ru.pelraro.android.mytracker.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's own preferences: the install referrer and whether it and the preinstall referrer
 * were handled.
 */
public class PreferencesManager {
	private static final PreferencesManager instance = new PreferencesManager();
	private SharedPreferences preferences;

	public static PreferencesManager getInstance() {
		return instance;
	}

	public synchronized PreferencesManager init(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("mytracker_prefs", Context.MODE_PRIVATE);
		}
		return this;
	}

	public boolean isPreinstallChecked() {
		return preferences.getBoolean("preinstall_checked", false);
	}

	public void setPreinstallChecked(boolean checked) {
		preferences.edit().putBoolean("preinstall_checked", checked).commit();
	}

	public boolean hasReferrer() {
		// This checks the key, not the value; storing a null referrer removes the key, so
		// afterwards this reads false.
		return preferences.contains("referrer");
	}

	public String getReferrer() {
		return preferences.getString("referrer", null);
	}

	public void setReferrer(String referrer) {
		preferences.edit().putString("referrer", referrer).commit();
	}

	public boolean isReferrerTracked() {
		return preferences.getBoolean("referrer_tracked", false);
	}

	public void setReferrerTracked(boolean tracked) {
		preferences.edit().putBoolean("referrer_tracked", tracked).commit();
	}
}
