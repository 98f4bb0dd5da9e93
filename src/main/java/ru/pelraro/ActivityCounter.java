package ru.pelraro;

import android.app.Activity;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "MyLifecycleHandler")
public class ActivityCounter {

	private static final Log LOG = Log.forClass(ActivityCounter.class);

	private int startedCount;
	private int stoppedCount;
	private int destroyedCount;

	public void onActivityStarted(Activity activity) {
		startedCount++;
	}

	public void onActivityStopped(Activity activity) {
		stoppedCount++;
	}

	public void onActivityDestroyed() {
		destroyedCount++;
	}

	public boolean isCountBalanced() {
		// This compares totals only, not individual activities.
		return startedCount == stoppedCount && stoppedCount == destroyedCount;
	}
}
