/*
 * Static helpers that screens call around their lifecycle. initHockeyApp passes the activity and
 * the application's crash listener to b_2.a. initTrackers opens a FlurryAgent session with the key
 * from buildType, and each one from onStart is matched by endAnalyticsSession from onStop.
 * trackOnce guards an event with a flag in the default preferences.
 */
package ru.pelraro.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.flurry.android.f;

import net.hockeyapp.android.b_2;

import ru.pelraro.EventPreferences;
import ru.pelraro.MailApplication;

/**
 * Starts crash reporting and the analytics session of each screen, and sends events that count
 * only once per installation.
 */
public class AnalyticsManager {

    /**
     * Ids of the analytics and crash services for this build.
     */
    public static class buildType {
        public static final String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_ID";
        static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    }

    /**
     * Sends the crash reports of earlier runs, as the splash and reader screens do.
     */
    public static void initHockeyApp(Activity activity) {
        // The application context is cast to MailApplication; any other Application class makes
        // this throw ClassCastException.
        b_2.a(activity, ((MailApplication) activity.getApplicationContext()).getCrashListener());
    }

    /**
     * Opens the analytics session of a screen (from onStart).
     */
    public static void initTrackers(Context context) {
        // The context passed here should be the same one later given to endAnalyticsSession, so
        // the start and end calls refer to the same screen.
        FlurryAgent.onStartSession(context, buildType.FLURRY_API_KEY);
    }

    /**
     * Called from onStop: ends the screen's session, which is what hands it to the analytics
     * library for sending; the next onStart opens a new one.
     */
    public static void endAnalyticsSession(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    /**
     * Sends the event only the first time; the flag is kept in the default preferences
     * (EventPreferences), so later calls for the same event send nothing.
     */
    public static void trackOnce(Context context, String event) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!EventPreferences.isFlyerEvent(preferences, event)) {
            // The event is passed to f.a before the flag is stored, so the flag is written only
            // after that call returns normally.
            f.a(event);
            EventPreferences.setFlyerEvent(preferences, event, true);
        }
    }
}
