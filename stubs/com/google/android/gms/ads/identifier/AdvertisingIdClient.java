// Stand-in for Play services' AdvertisingIdClient (com.google.android.gms.ads.identifier): the
// device's advertising id. Here it is a fixed id made from the app's package name, with ad
// tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // A name-based UUID of the package name, the same on every run and device, where the
        // library gives a per-device id the user can reset.
        String id = UUID.nameUUIDFromBytes(("advertising-id:" + context.getPackageName()).getBytes("UTF-8")).toString();
        return new Info(id, false);
    }
}
