/*
 * Reads the Google Play services advertising ID and limit-ad-tracking flag once, in the
 * constructor, into package fields that UrlCreator copies into query parameters. When Play
 * services is missing, needs repair, or the lookup fails with an IOException, the failure is
 * logged and the fields keep their defaults: an empty ID and tracking disabled.
 */
package ru.pelraro.adman.request;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import ru.pelraro.util.log.Log;

/** VerifyError, NoClassDefFoundError and ClassNotFoundException are handled in calling code */
@Log.LogConfig(level = Log.Level.D, tag = "AdmanAdvertisingInfo")
public class AdvertisingInfo {
    private static final Log log = Log.forClass(DeviceInfo2.class);
    /**
     * Stays empty unless the lookup succeeds; UrlCreator sends it as advertising_id.
     */
    String advertisingId = "";
    boolean trackingEnabled;

    public AdvertisingInfo(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adInfo.getId();
            log.debug("advertisingId = " + advertisingId);
            // Inverted on purpose: a user who limits ad tracking gets false here, so UrlCreator
            // sends "0".
            trackingEnabled = adInfo.isLimitAdTrackingEnabled() == false;
            log.debug("advertisingTrackingEnabled = " + trackingEnabled);
        } catch (IOException e) {
            log.warnWithThrowable("IOException", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            log.warnWithThrowable("GooglePlayServicesNotAvailableException", e);
        } catch (GooglePlayServicesRepairableException e) {
            log.warnWithThrowable("GooglePlayServicesRepairableException", e);
        }
    }
}
