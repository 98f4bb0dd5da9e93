// Stand-in for Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
// the outcome of connecting a GoogleApiClient. The stand-in client always connects, so a failed
// result is never made by it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /**
     * True when there is nothing the user can do to resolve the failure.
     */
    public boolean b() {
        return resolution == null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
