/*
 * Implements a push transport that holds no token and does nothing on register or unregister, and
 * acts as its own availability result, answering unavailable and not user-recoverable.
 */
package ru.pelraro.util.push.stub;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.util.push.PushMessagesTransport;

public class StubbedPushMessagesTransport extends PushMessagesTransport implements PushMessagesTransport.AvailabilityCheckResult {

	@Override
	public AvailabilityCheckResult getAvailability() {
		// Returns itself, so the isAvailable and isUserRecoverable answers below are what callers
		// see.
		return this;
	}

	@Nullable
	@Override
	public String getToken() {
		return null;
	}

	@Override
	public void clearToken() {
	}

	@Override
	public void register() {
	}

	@Override
	public void unregister() {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public boolean isUserRecoverable() {
		return false;
	}

	@Override
	public void showUserRecoveryNotification(Context context) {
	}
}
