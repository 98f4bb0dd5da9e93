// Stand-in for the HockeyApp crash manager listener (net.hockeyapp.android.c_2, obfuscated name),
// which the app subclasses to give details for crash reports.
package net.hockeyapp.android;

public class c_2 {

    /**
     * The user id put into a report; none by default.
     */
    public String d() {
        return null;
    }

    /**
     * A yes/no choice the app may make for reporting; no by default.
     */
    public boolean h() {
        return false;
    }
}
