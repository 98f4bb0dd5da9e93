/*
 * Main push settings screen. A switch placed above the preference list turns push on or off for
 * all accounts, and the nested "push" screen is enabled to match. Turning the switch needs a
 * network and a registered push transport; otherwise the switch is flipped back. Summaries are
 * refreshed on resume, the border summary also on preference change, and the filter summary again
 * after a successful send if a filter screen made the last change.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.my.mail.R;

import ru.pelraro.util.NetworkUtils;

public class PushSettingsActivity extends PushBaseSettingsActivity implements DetachableResultReceiver.ResultListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.push_preference);
		setupSwitch();
        initPreferences();
	}

	private void setupSwitch() {
		// Expects the list's parent to be a LinearLayout; its top padding is cleared so the switch
		// sits at the very top.
		ViewGroup view = (LinearLayout) findViewById(android.R.id.list).getParent();
		view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), view.getPaddingBottom());
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toolbar = inflater.inflate(R.layout.switch_preference, null, false);
		// Index 0 puts the switch before the list.
		view.addView(toolbar, 0);
		setupSwitch((SwitchCompat) toolbar.findViewById(R.id.switch_widget));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshSummaries();
		// The nested push screen's enabled state follows the stored switch value.
		setPushEnabled(readStoredValue());
	}

	private void refreshSummaries() {
		updateSoundSummary();
		updateFilterSummary();
		updateBorderSummary();
		if (shouldPrepareScreen()) {
			prepareScreen(findPreference("push"));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the three border keys affect a summary shown here.
		if (key.equals("push_border_all_time") || key.equals("push_border_from") || key.equals("push_border_to")) {
			updateBorderSummary();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// Revert the switch when there is no network or push is not registered
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// Setting the opposite value undoes the user's change without sending anything.
			getSwitch().setChecked(!isChecked);
			onNoNetwork(this);
		} else if (!isPushRegistered()) {
			getSwitch().setChecked(!isChecked);
			onPushNotRegistered(getApplicationContext());
		}else {
			// Records which screen made the change, before the send, so refreshIfFilterChanged can
			// read it when the result arrives.
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit()
						.putString("push_settings_last_modified_screen", getPrefKey())
					.commit();
			PushSettingsActivity.sendSettings(this, isChecked);
			findPreference("push").setEnabled(isChecked);
			// The base class handling runs only on the path where settings were sent.
			super.onCheckedChanged(view, isChecked);
		}
	}

	private void updateSoundSummary() {
		Preference soundPreference = findPreference("push_sound");
		// A push sound equal to Sounds.empty is shown as disabled; any other value is shown as
		// enabled.
		if (Sounds.empty.toString().equals(getPushSound(this))) {
			soundPreference.setSummary(R.string.mapp_settings_disable);
		} else {
			soundPreference.setSummary(R.string.mapp_settings_enable);
		}
	}

	private void updateFilterSummary() {
		// The filtration entry reads as on when any of the three filters is on.
		final boolean isFoldersOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_folder_screen", false);
		final boolean isSocialOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_social_screen", false);
		final boolean isCouponOn = getPreferenceScreen().getSharedPreferences().getBoolean("push_filtration_coupon_screen", false);
		getPreferenceScreen()
				.findPreference("push_filtration_screen")
						.setSummary(getStateSummary(isFoldersOn || isSocialOn || isCouponOn, PushSettingsActivity.this));
	}

	private void updateBorderSummary() {
		final PreferenceScreen pushScreen = (PreferenceScreen) findPreference("push");
		// Notifying the push screen's root adapter refreshes its list with the new summary.
		findPreference("push_border_screen").setSummary(getBorderSummary(getPreferenceScreen().getSharedPreferences(), PushSettingsActivity.this));
		((BaseAdapter) pushScreen.getRootAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onSettingsError() {
		// A failed send disables the push screen whatever the stored value is.
		setPushEnabled(false);
	}

	@Override
	protected void onSettingsSendStarted() {
		setPushEnabled(readStoredValue());
	}

	@Override
	protected void onSettingsUpdated() {
		setPushEnabled(readStoredValue());
		refreshIfFilterChanged();
	}

	private void setPushEnabled(boolean enabled) {
		findPreference("push").setEnabled(enabled);
	}

	private void refreshIfFilterChanged() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String lastModified = preferences.getString("push_settings_last_modified_screen", null);
		// Ignores a change made on this screen ("push") and the case where nothing was recorded;
		// each of the three filter screens leads to the same summary refresh.
		if (lastModified != null && !lastModified.equals("push")) {
			if (lastModified.equals("push_filtration_social_screen")) {
				updateFilterSummary();
			} else if (lastModified.equals("push_filtration_coupon_screen")) {
				updateFilterSummary();
			} else if (lastModified.equals("push_filtration_folder_screen")) {
				updateFilterSummary();
			}

		}
	}
}
