/*
 * Counts activity lifecycle callbacks and derives a background flag from them. The started,
 * stopped and destroyed counts feed isCountBalanced. activityResumed clears the flag through
 * handleResume, and activityStopped recomputes it from the resumed and paused counts.
 * onActivityStopped only counts and leaves the flag unchanged.
 */
package ru.pelraro;

import android.app.Activity;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "MyLifecycleHandler")
public class ActivityCounter {

	private static final Log LOG = Log.forClass(ActivityCounter.class);

	private int startedCount;
	private int stoppedCount;
	private int destroyedCount;
	private int resumedCount;
	private int pausedCount;
	/**
	 * True until an activity resumes, and again once an activity stops while none is resumed.
	 */
	private boolean inBackground = true;

	public void onActivityStarted(Activity activity) {
		startedCount++;
	}

	public void onActivityStopped(Activity activity) {
		stoppedCount++;
	}

	public void onActivityDestroyed() {
		destroyedCount++;
	}

	public void activityResumed(Activity activity) {
		resumedCount++;
		handleResume();
	}

	public void activityPaused(Activity activity) {
		pausedCount++;
	}

	public void activityStopped() {
		stoppedCount++;
		// The flag is set only when every resume has a matching pause: 3 resumed and 3 paused
		// gives true, while 3 resumed and 2 paused gives false.
		inBackground = resumedCount == pausedCount;
	}

	public void handleResume() {
		inBackground = false;
	}

	public boolean isInBackground() {
		return inBackground;
	}

	public boolean isCountBalanced() {
		// True only when all three counts are equal. Both stop methods add to stoppedCount, so
		// each stop must be reported through just one of them.
		return startedCount == stoppedCount && stoppedCount == destroyedCount;
	}
}
