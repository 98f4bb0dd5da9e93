// Stand-in for the HockeyApp crash manager (net.hockeyapp.android.b_2, obfuscated name): it would
// look for crash reports of earlier runs and send them. No crash service can be reached here and
// no reports are kept, so there is never anything to send; the listener is only remembered.
package net.hockeyapp.android;

import android.content.Context;

public final class b_2 {

    private static c_2 listener;

    private b_2() {
    }

    public static void a(Context context, c_2 crashListener) {
        listener = crashListener;
    }

    public static void a(Context context, String appId, c_2 crashListener) {
        listener = crashListener;
    }
}
