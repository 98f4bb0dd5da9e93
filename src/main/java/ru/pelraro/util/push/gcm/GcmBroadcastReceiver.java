/*
 * Passes each received GCM intent, with its extras intact, to GcmProcessBroadcastService by
 * setting its component. startWakefulService holds a wake lock, which the service must release
 * through completeWakefulIntent.
 */
package ru.pelraro.util.push.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them, holding a wake lock, to GcmProcessBroadcastService.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setComponent(new ComponentName(context, GcmProcessBroadcastService.class)));
	}
}
