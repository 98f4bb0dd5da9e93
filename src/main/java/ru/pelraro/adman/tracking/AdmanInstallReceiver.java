/*
 * Passes install-campaign broadcasts to the CampaignReceiver base only when they carry extras, and
 * builds the referrer intent it forwards as a TRACK_INSTALL action with an optional referrer
 * extra.
 */
package ru.pelraro.adman.tracking;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.android.mytracker.campaign.CampaignReceiver;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AdmanInstallReceiver")
public class AdmanInstallReceiver extends CampaignReceiver {
	private static final Log log = Log.forClass(AdmanInstallReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		log.debug("onReceive");
		// A null intent or one without extras is dropped, so the base class never processes an
		// empty broadcast.
		if (intent != null && intent.getExtras() != null) {
			super.onReceive(context, intent);
		}
	}

	@Override
	protected Intent createReferrerIntent(String referrer, Context context) {
		Intent intent = new Intent();
		intent.setAction("ru.pelraro.adman.TRACK_INSTALL");
		if (referrer != null) {
			intent.putExtra("referrer", referrer);
		}
		// Setting the package limits delivery to this app's own components.
		intent.setPackage(context.getPackageName());
		return intent;
	}
}
