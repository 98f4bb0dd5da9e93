/*
 * Connects the app to GCM push messaging. It keeps the current registration token in memory and in
 * a TokenStorage, runs registration and unregistration on AsyncTasks, and turns received "gcm"
 * intents into PushMessage callbacks. Both tasks share the mPerformingRequest flag, so a request
 * made while another is running is rejected at once with a CallDroppedException rather than
 * queued. Token reads and writes go through mTokenLock because the background tasks change the
 * token while callers may read it. Outcomes reach listeners through the base class notify methods,
 * called from onPostExecute.
 */
package ru.pelraro.util.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.android.gms.a.a;
import com.google.android.gms.common.d;
import com.my.mail.R;

import java.io.IOException;

import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.PushMessagesTransport;

public class GcmPushTransport extends PushMessagesTransport {

	/**
	 * Passed to the failure callback when register or unregister is called while another request
	 * is still running.
	 */
	private static class CallDroppedException extends RuntimeException {
		public CallDroppedException() {
			super("Call dropped because of another request being performed");
		}
	}

	/**
	 * Wraps the integer code from d.a(context); only zero counts as available, and the recovery
	 * check and notification pass the same code on to d.
	 */
	private static class PlayServicesAvailabilityCheckResult implements AvailabilityCheckResult {
		private final int mResultCode;

		private PlayServicesAvailabilityCheckResult(int resultCode) {
			mResultCode = resultCode;
		}

		@Override
		public boolean isAvailable() {
			return mResultCode == 0;
		}

		@Override
		public boolean isUserRecoverable() {
			return d.b(mResultCode);
		}

		@Override
		public void showUserRecoveryNotification(Context context) {
			d.a(mResultCode, context);
		}
	}

	/**
	 * Holds the registration token across restarts; the transport reads it once in its constructor
	 * and writes through it on every change.
	 */
	public interface TokenStorage {
		String loadToken();
		void saveToken(String token);
		void clearToken();
	}

	/**
	 * The flag is set in onPreExecute, which runs during execute on the calling thread, and
	 * cleared in onPostExecute, so it covers the whole request.
	 */
	private class RegisterAsyncTask extends AsyncTask<String, Void, Exception> {
		@Override
		protected void onPreExecute() {
			mPerformingRequest = true;
		}

		@Override
		protected Exception doInBackground(String... params) {
			try {
				final String token = mCloudMessaging.a(params);
				// The field and the storage are updated under one lock, so getToken and clearToken
				// cannot slip in between the two writes.
				synchronized (mTokenLock) {
					mToken = token;
					mTokenStorage.saveToken(mToken);
				}
				return null;
			} catch (IOException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			// Cleared before the callbacks run, so a listener can start a new request from inside
			// them.
			mPerformingRequest = false;
			if(e != null) {
				notifyCannotRegister(e);
			} else {
				notifyRegistered();
			}
		}
	}

	private class UnregisterAsyncTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected void onPreExecute() {
			mPerformingRequest = true;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				// The local token is dropped before the remote call, so it stays cleared even if
				// that call then fails.
				clearToken();
				mCloudMessaging.a();
				return null;
			} catch (IOException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			mPerformingRequest = false;
			if(e != null) {
				notifyCannotUnregister(e);
			} else {
				notifyUnregistered();
			}
		}
	}

	private final a mCloudMessaging;
	private final Context mContext;
	private final TokenStorage mTokenStorage;
	/**
	 * Guards mToken and its storage; separate from the instance monitor that register and
	 * unregister synchronize on.
	 */
	private final Object mTokenLock = new Object();
	private String mToken;
	/**
	 * Written in the task callbacks and read by register and unregister; volatile makes each write
	 * visible to the next check.
	 */
	private volatile boolean mPerformingRequest;

	public GcmPushTransport(Context context, TokenStorage tokenStorage) {
		mContext = context;
		mCloudMessaging = a.a(mContext);
		mTokenStorage = tokenStorage;
		// Null when storage holds no saved token.
		mToken = mTokenStorage.loadToken();
	}

	@Override
	public AvailabilityCheckResult getAvailability() {
		final int resultCode = d.a(mContext);
		return new PlayServicesAvailabilityCheckResult(resultCode);
	}

	@Override
	@Nullable
	public String getToken() {
		synchronized (mTokenLock) {
			return mToken;
		}
	}

	@Override
	public void clearToken() {
		synchronized (mTokenLock) {
			mToken = null;
			mTokenStorage.clearToken();
		}
	}

	@Override
	public synchronized void register() {
		// Example: two register calls in a row; the first starts a task and sets the flag, the
		// second sees it set and reports a CallDroppedException.
		if(!mPerformingRequest) {
			new RegisterAsyncTask().execute(mContext.getString(R.string.push_sender_id));
		} else {
			notifyCannotRegister(new CallDroppedException());
		}
	}

	@Override
	public synchronized void unregister() {
		if(!mPerformingRequest) {
			new UnregisterAsyncTask().execute();
		} else {
			notifyCannotUnregister(new CallDroppedException());
		}
	}

	void notifyPushIntentReceived(Intent intent) {
		final String messageType = mCloudMessaging.a(intent);
		// Only the "gcm" type is treated as a message; other types are ignored, as is a null
		// result from PushProcessor.
		if(messageType.equals("gcm")) {
			final PushMessage message = PushProcessor.makePushMessage(intent);
			if(message != null) {
				notifyPushMessageReceived(message);
			}
		}
	}
}
