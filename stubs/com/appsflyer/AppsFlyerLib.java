// Stand-in for the AppsFlyer install-tracking library (com.appsflyer.AppsFlyerLib), called under
// its obfuscated method names. No tracking server can be reached here: settings are only kept,
// and the install id is made once per installation and kept in the app's preferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public final class AppsFlyerLib {

    private static final String PREFERENCES = "appsflyer_stub";
    private static final String KEY_UID = "uid";

    private static String devKey;
    private static String customerUserId;
    private static boolean flagB;
    private static boolean debug;

    private AppsFlyerLib() {
    }

    /**
     * The developer key of the app.
     */
    public static void c(String key) {
        devKey = key;
    }

    /**
     * The app's own id of the user or device.
     */
    public static void b(String id) {
        customerUserId = id;
    }

    public static void b(boolean value) {
        flagB = value;
    }

    public static void a(boolean value) {
        debug = value;
    }

    /**
     * Reports the app's start; here there is no server to report to.
     */
    public static void a(Context context) {
    }

    /**
     * The install id: made the first time ("time-random"), then the same for this installation.
     */
    public static synchronized String b(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }
}
