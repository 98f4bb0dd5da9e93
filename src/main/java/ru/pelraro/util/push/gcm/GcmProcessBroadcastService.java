/*
 * Processes a delivered push intent on the IntentService worker thread, handing it to the
 * application's push transport only when that transport is the GCM one.
 */
package ru.pelraro.util.push.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.pelraro.MailApplication;
import ru.pelraro.util.push.PushMessagesTransport;

public class GcmProcessBroadcastService extends IntentService {

	public GcmProcessBroadcastService() {
		super(GcmProcessBroadcastService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final PushMessagesTransport pushMessagesTransport = ((MailApplication) getApplicationContext()).getPushTransport();
		if(pushMessagesTransport instanceof GcmPushTransport) {
			((GcmPushTransport)pushMessagesTransport).notifyPushIntentReceived(intent);
		}
		// Runs on both branches of the type check, so the wakeful hold taken for this intent is
		// released whatever transport is active.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
