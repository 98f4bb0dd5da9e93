/*
 * onReceive copies the broadcast's referrer extra, which may be null, into an explicit intent for
 * CampaignService and starts that service, which sends it.
 */
package ru.pelraro.android.mytracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer broadcast and passes the referrer on to the tracker service.
 */
public class CampaignReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(createReferrerIntent(intent.getStringExtra("referrer"), context));
	}

	/**
	 * Protected so that a subclass can build a different service intent.
	 */
	protected Intent createReferrerIntent(String referrer, Context context) {
		return new Intent(context, CampaignService.class).putExtra("referrer", referrer);
	}
}
