/*
 * Static entry point holding the current session and global switches: start replaces any earlier
 * session with a new DefaultTrackingSession and launches it, and setLogging toggles MyTrackerLog
 * debug output.
 */
package ru.pelraro.android.mytracker;

import android.content.Context;

final public class Tracker {
	private static boolean enabled = true;
	/**
	 * When true, TrackingRequest send methods report success without opening a connection.
	 */
	private static boolean offline = false;
	private static TrackingSession tracker;

	public static TrackingSession start(String token, TrackerSettings settings, Context context) {
		tracker = new DefaultTrackingSession(token, settings, context);
		tracker.launch();
		return tracker;
	}

	/**
	 * Set or reset logging debug messages
	 *
	 * @param logging Set <code>true</code> to enable logging
	 */
	public synchronized static void setLogging(boolean logging) {
		MyTrackerLog.debugEnabled = logging;
	}

	public synchronized static boolean isEnabled() {
		return enabled;
	}

	public synchronized static boolean isOffline() {
		return offline;
	}
}
