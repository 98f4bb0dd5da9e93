/*
 * A single shared instance: collect fills the map from the device, the package and the locale,
 * then marks the state valid so later calls return at once. putParams copies the map into a
 * request's parameters. Both methods are synchronized, so putParams never sees a half-filled map,
 * but it adds nothing before collect has run. Values are read once, so a later change of the
 * default locale is not picked up.
 */
package ru.pelraro.android.mytracker.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device and app description sent with every tracking request, collected once.
 */
public class DeviceInfo2 implements ParamsProvider {
	private static final DeviceInfo2 instance = new DeviceInfo2();

	private final Map<String, String> params = new HashMap<String, String>();
	private final State state = new State();

	public static DeviceInfo2 getInstance() {
		return instance;
	}

	public synchronized void collect(Context context) {
		if (state.valid) {
			return;
		}
		params.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("app", context.getPackageName());
		params.put("os", "Android");
		params.put("osver", Build.VERSION.RELEASE);
		params.put("manufacture", Build.MANUFACTURER);
		params.put("model", Build.MODEL);
		params.put("lang", Locale.getDefault().getLanguage());
		// Set only after every put, so a put that throws leaves the state invalid and the next
		// call tries again.
		state.valid = true;
	}

	public State getState() {
		return state;
	}

	@Override
	public synchronized void putParams(Map<String, String> params) {
		params.putAll(this.params);
	}

	public static class State {
		private boolean valid;

		public boolean isValid() {
			return valid;
		}
	}
}
