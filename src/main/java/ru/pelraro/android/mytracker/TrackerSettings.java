/*
 * Mutable holder of tracker options read by requests: the data provider adds query parameters, and
 * isTrackSessions gates the preinstall lookup in InstallReferrerRequest.
 */
package ru.pelraro.android.mytracker;

import ru.pelraro.android.mytracker.data.ParamsProvider;

/**
 * Tracker initialization parameters
 */
final public class TrackerSettings {
	private ParamsProvider dataProvider;

	private boolean debugLogging;
	/**
	 * Device info collection and session tracking start enabled, while debug logging and test mode
	 * start disabled.
	 */
	private boolean collectDeviceInfo = true;
	private boolean trackSessions = true;
	private boolean testMode;

	public ParamsProvider getDataProvider() {
		return dataProvider;
	}

	public void setDataProvider(ParamsProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setDebugLogging(boolean b) {
		debugLogging = b;
	}

	@SuppressWarnings("unused")
	public boolean isCollectDeviceInfo() {
		return collectDeviceInfo;
	}

	public boolean isDebugLogging() {
		return debugLogging;
	}

	@SuppressWarnings("unused")
	public boolean isTrackSessions() {
		return trackSessions;
	}
}
