/*
 * Base for push settings screens that send settings for all accounts and hear the outcome through
 * one shared result receiver. Each screen attaches itself as the listener on create and on resume
 * and detaches on pause, and onReceiveResult passes the three result codes to the subclass hooks.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import ru.pelraro.MailApplication;
import ru.pelraro.util.push.SettingsUtil;

public abstract class PushBaseSettingsActivity extends SwitchActivity implements DetachableResultReceiver.ResultListener {
	/**
	 * Static and created once, so every screen and sendSettings use the same receiver; the
	 * listener is whichever screen attached last.
	 */
	private static DetachableResultReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (receiver == null) {
			receiver = new DetachableResultReceiver(new Handler());
		}
		receiver.setListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		receiver.setListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		receiver.clearListener();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			// SendSettingsService's codes: 111 the send starts, 122 it succeeded, 133 it failed.
			case 111:
				onSettingsSendStarted();
				break;
			case 122:
				onSettingsUpdated();
				break;
			case 133:
				onSettingsError();
				break;
			default:
				// Any other code is treated as a programming error.
				throw new IllegalArgumentException("incorrect resultCode: " + resultCode);
		}
	}

	/**
	 * Sends through the shared receiver, so the outcome goes to whichever screen is attached at
	 * that time.
	 */
	public static void sendSettings(Context context, boolean pushEnabled) {
		SettingsUtil.sendSettingsAllAccounts(context, pushEnabled, receiver);
	}

	protected abstract void onSettingsSendStarted();

	protected abstract void onSettingsError();

	protected abstract void onSettingsUpdated();

	protected boolean isPushRegistered() {
		return ((MailApplication)getApplicationContext()).getPushTransport().isRegistered();
	}
}
