/*
 * launch does nothing while the tracker is disabled. Otherwise it queues an install referrer
 * request on the shared task executor and returns without waiting for it. The referrer argument is
 * null here, unlike in CampaignService.
 */
package ru.pelraro.android.mytracker;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.android.mytracker.async.TaskExecutor;
import ru.pelraro.android.mytracker.async.tasks.requests.InstallReferrerRequest;

/**
 * On launch reports the install referrer (a preinstalled one or the stored one) to the tracker
 * server, whose address is a string resource.
 */
public class DefaultTrackingSession implements TrackingSession {
	private final String token;
	private final TrackerSettings settings;
	private final Context context;

	public DefaultTrackingSession(String token, TrackerSettings settings, Context context) {
		this.token = token;
		this.settings = settings;
		// The application context is kept, so holding the session does not keep an activity alive.
		this.context = context.getApplicationContext();
	}

	@Override
	public void launch() {
		if (Tracker.isEnabled()) {
			// The token is used only in this log line.
			MyTrackerLog.debug("launch session " + token);
			TaskExecutor.getInstance().execute(new InstallReferrerRequest(
					context.getString(R.string.mytracker_url), null, context, settings));
		}
	}
}
