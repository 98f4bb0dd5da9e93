// Stand-in for the Flurry analytics library's event entry point, called under its obfuscated name
// (com.flurry.android.f). No analytics service can be reached here: events are written to the
// Android log under the tag "Flurry" instead of being sent.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class f {

    static final String TAG = "Flurry";

    private static boolean flagA;
    private static boolean flagB;

    private f() {
    }

    /**
     * Logs an event.
     */
    public static void a(String event) {
        Log.i(TAG, event);
    }

    /**
     * Logs an event with its parameters.
     */
    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    /**
     * Library switches the app sets at start; the stand-in only keeps them.
     */
    public static void a(boolean value) {
        flagA = value;
    }

    public static void b(boolean value) {
        flagB = value;
    }
}
