/*
 * Base Application for the ad client that, on process start, creates the ad database helper and
 * starts the tracker with logging and test mode enabled. On the first launch after install it
 * clears a preference flag and starts the install-tracking service action. Subclasses supply the
 * tracker id, and other components get the database through getDataBaseHelper.
 */
package ru.pelraro.adman;

import android.app.Application;
import android.preference.PreferenceManager;

import ru.pelraro.adman.database.AdmanDataBase;
import ru.pelraro.android.mytracker.Tracker;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AdmanApplication")
public abstract class AdmanApplication extends Application {

    /**
     * Test mode is set on this object before it is handed to Tracker.start.
     */
    private final TrackerSettings mTrackerParams = new TrackerSettings();
    private static final Log LOG = Log.forClass(AdmanApplication.class);

    private AdmanDataBase dataBaseHelper;
    private static final String KEY_PREF_ADMAN_IS_FIRST_LAUNCH = "first_launch";

    @Override
    public void onCreate() {
        dataBaseHelper = new AdmanDataBase(this);
        initMyTracker();
        if (isFirstLaunch()) {
            trackFirstLaunch();
        }
    }

    private boolean isFirstLaunch() {
        // The default of true means a fresh install with no stored flag counts as a first launch.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_PREF_ADMAN_IS_FIRST_LAUNCH, true);
    }

    private void trackFirstLaunch() {
        // The flag is cleared with a synchronous commit before the service starts, so later
        // process starts skip install tracking.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_PREF_ADMAN_IS_FIRST_LAUNCH, false).commit();
        // Passing a null referrer means the intent carries no "referrer" extra.
        BaseAdmanService.sendTrackInstall(this, null);
    }

    private void initMyTracker() {
        Tracker.setLogging(true);
        mTrackerParams.setTestMode(true);
        Tracker.start(getMyTrackerId(), getTrackerParams(), this);
    }

    protected TrackerSettings getTrackerParams() {
        return mTrackerParams;
    }

    public AdmanDataBase getDataBaseHelper() {
        return dataBaseHelper;
    }

    protected abstract String getMyTrackerId();

}
