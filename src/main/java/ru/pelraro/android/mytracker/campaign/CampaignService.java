/*
 * Each intent is handled on the IntentService worker thread, but the request itself is queued on
 * the shared TaskExecutor, so onHandleIntent returns before anything is sent. Every intent gets a
 * fresh TrackerSettings, and a null intent is ignored.
 */
package ru.pelraro.android.mytracker.campaign;

import android.app.IntentService;
import android.content.Intent;

import com.my.mail.R;

import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.TaskExecutor;
import ru.pelraro.android.mytracker.async.tasks.requests.InstallReferrerRequest;

/**
 * Reports the install referrer that the campaign receiver hands over ("referrer" extra).
 */
public class CampaignService extends IntentService {

	public CampaignService() {
		super("CampaignService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			TaskExecutor.getInstance().execute(new InstallReferrerRequest(getString(R.string.mytracker_url),
					intent.getStringExtra("referrer"), getApplicationContext(), new TrackerSettings()));
		}
	}
}
