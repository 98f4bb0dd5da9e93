// Stand-in for the Play services availability check (com.google.android.gms.common.d, obfuscated
// name). Play services are taken to be present and working here, so the check always reports
// success (0) and there is never an error to repair or to tell the user about.
package com.google.android.gms.common;

import android.content.Context;

public final class d {

    private d() {
    }

    /**
     * The availability result code: 0 is success.
     */
    public static int a(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Whether the user can fix the given failure; the stand-in reports none.
     */
    public static boolean b(int resultCode) {
        return false;
    }

    /**
     * Would notify the user how to fix a failure; the stand-in has none to show.
     */
    public static void a(int resultCode, Context context) {
    }

    /**
     * The open-source licence text of Play services, shown on the acknowledgements screen.
     */
    public static String c(Context context) {
        // Gives a fixed line instead of the licence text the library returns.
        return "Play services stand-in: no licence text.";
    }
}
