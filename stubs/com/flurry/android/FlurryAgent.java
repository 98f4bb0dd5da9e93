// Stand-in for the Flurry analytics library's agent (com.flurry.android.FlurryAgent), the readable
// name of the same entry point as com.flurry.android.f: events go to f, which writes them to the
// Android log; sessions are only counted.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static int openSessions;

    private FlurryAgent() {
    }

    public static void logEvent(String event) {
        f.a(event);
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
        Log.d(f.TAG, "session started (" + openSessions + " open)");
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.d(f.TAG, "session ended (" + openSessions + " open)");
    }
}
