/*
 * Shows the push filtration menu. Each time it resumes, it sets the summaries of the folder,
 * social and coupon entries from their stored on/off flags, which default to off.
 */
package ru.pelraro.fragments.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.my.mail.R;

public class PushFilterSettingsActivity extends BaseSettingsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.push_filter_preference);
		setTitle(R.string.mapp_settings_filtration);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSummaries();
	}

	private void updateSummaries() {
		// Each entry's on/off flag is stored under the same key as the entry itself.
		boolean isFoldersOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_folder_screen",false);
		boolean isSocialOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_social_screen",false);
		boolean isCouponOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_coupon_screen",false);

		Preference folders = findPreference("push_filtration_folder_screen");
		Preference social = findPreference("push_filtration_social_screen");
		Preference coupons = findPreference("push_filtration_coupon_screen");

		folders.setSummary(getStateSummary(isFoldersOn,this));
		social.setSummary(getStateSummary(isSocialOn, this));
		coupons.setSummary(getStateSummary(isCouponOn,this));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Social and coupon filters need the social networks settings to be loaded
		if(prefs.getString("push_social_networks_and_services_id", null) == null){
			// Only the case of a missing setting is handled here; when the id is present, the
			// entries' enabled state is left as it is.
			social.setEnabled(false);
			coupons.setEnabled(false);
		}

	}
}
