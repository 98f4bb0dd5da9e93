/*
 * Sends the install referrer after the parent's device data collection succeeds. The referrer
 * comes from the constructor, or else from a string resource of the vendor app during the first
 * preinstall check, or else from a stored referrer not yet tracked. A found referrer is saved in
 * preferences and sent as a GET with a referrer query parameter, and the send outcome becomes both
 * the tracked flag and the task result.
 */
package ru.pelraro.android.mytracker.async.tasks.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import ru.pelraro.android.mytracker.MyTrackerLog;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.android.mytracker.async.tasks.TaskResult;
import ru.pelraro.android.mytracker.prefs.PreferencesManager;

public class InstallReferrerRequest extends TrackingRequest {
	private TrackerSettings settings2;
	private String referrer;

	public InstallReferrerRequest(String baseUrl, String referrer, Context context,
			TrackerSettings settings) {
		super(baseUrl, "install_referrer", null, context, settings);
		this.referrer = referrer;
		settings2 = settings;
	}

	// Reads the "<packageName>_<key>" string resource published by the vendor app
	private String resolveVendorString(Resources resources, String key, String packageName) {
		// getIdentifier returns 0 when no such resource exists, so a missing vendor string yields
		// null. For package com.example, the name looked up is com.example_mytracker.
		String result = null;
		if (resources != null) {
			int id = resources.getIdentifier(packageName + "_" + key, "string",
					"com.my.games.vendorapp");
			if (id != 0) {
				result = resources.getString(id);
			}
		}
		return result;
	}

	private boolean trackReferrer(String referrer, PreferencesManager pm) {
		boolean ok;
		MyTrackerLog.debug("Tracking referrer: " + referrer);
		params.put("referrer", referrer);
		ok = sendGet();
		// Recording the outcome either way lets a failed send be retried on a later run, because a
		// stored referrer is reused only while it is not marked tracked.
		pm.setReferrerTracked(ok);
		if (ok) {
			MyTrackerLog.debug("Referrer tracked successfully");
		} else {
			MyTrackerLog.debug("Track referrer failed");
		}
		return ok;
	}

	@Override
	protected TaskResult createResult() {
		TaskResult result = super.createResult();
		PreferencesManager pm;
		if (result.isSuccess()) {
			try {
				// A preferences failure marks the task failed and skips all referrer work.
				pm = PreferencesManager.getInstance().init(context);
			} catch (Throwable e) {
				MyTrackerLog.debug("PreferencesManager error: " + e);
				result.setSuccess(false);
				return result;
			}
			if (referrer == null && settings2.isTrackSessions() && !pm.isPreinstallChecked()) {
				String vendorPackage = "com.my.games.vendorapp";
				MyTrackerLog.debug("Checking preinstall");
				PackageManager pkgManager = context.getPackageManager();
				String packageName = context.getPackageName();
				Resources resources = null;
				try {
					resources = pkgManager.getResourcesForApplication(vendorPackage);
				} catch (PackageManager.NameNotFoundException e) {
					MyTrackerLog.debug("Unable to locate vendor app: " + vendorPackage);
				}
				referrer = resolveVendorString(resources, "mytracker", packageName);
				// The check is marked done even when nothing was found, so later runs skip the
				// vendor lookup while this flag stays set.
				pm.setPreinstallChecked(true);
				if (referrer != null) {
					MyTrackerLog.debug("Preinstall referrer: " + referrer);
				}
			}
			if (referrer == null && pm.hasReferrer() && !pm.isReferrerTracked()) {
				referrer = pm.getReferrer();
			}

			// An empty string counts as no referrer, so the result stays as the parent set it.
			if (referrer != null && referrer.length() > 0) {
				pm.setReferrer(referrer);
				result.setSuccess(trackReferrer(referrer, pm));
			}
		}
		return result;
	}
}
