/*
 * Turns a caller's Uri.Builder into the final request URL by appending device, app, locale,
 * telephony, display and advertising details as query parameters. collectParams builds a fresh
 * DeviceInfo2 and AdvertisingInfo on each call, so every URL reflects current device state.
 * buildUrl then appends the entries in HashMap order, which is unspecified.
 */
package ru.pelraro.adman.request;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AdmanUrlCreator")
public class UrlCreator {
    private static final Log log = Log.forClass(UrlCreator.class);

    /**
     * Appends to the given builder itself, so parameters already on it stay, and building twice
     * from one builder repeats every parameter.
     */
    public static String buildUrl(Uri.Builder builder, Context context) {
        Map<String, String> params = collectParams(context);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    private static Map<String, String> collectParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        // Constructing DeviceInfo2 runs all the device lookups synchronously on the calling
        // thread.
        DeviceInfo2 deviceInfo = new DeviceInfo2(context);
        log.debug("DeviceInfo = " + deviceInfo);
        // device_id(s)
        params.put("device_id", deviceInfo.deviceId);
        params.put("android_id", deviceInfo.androidId);
        params.put("mrgs_id", deviceInfo.mrgsId);
        // device info
        params.put("device", deviceInfo.deviceName);
        params.put("os", "Android");
        params.put("manufacture", deviceInfo.manufacturer);
        params.put("osver", deviceInfo.osVersion);
        // app info
        params.put("app", deviceInfo.appName);
        params.put("appver", deviceInfo.appVersion);
        // locale
        params.put("lang", deviceInfo.language);
        params.put("app_lang", deviceInfo.appLanguage);
        params.put("sim_loc", deviceInfo.simCountryCode);
        params.put("euname", deviceInfo.model);
        // Numbers become text by string concatenation, e.g. a density of 2.75f is sent as "2.75".
        params.put("w", "" + deviceInfo.screenWidth);
        params.put("h", "" + deviceInfo.screenHeight);
        params.put("dpi", "" + deviceInfo.dpi);
        params.put("density", "" + deviceInfo.density);
        params.put("operator_id", deviceInfo.operatorId);
        params.put("operator_name", deviceInfo.operatorName);
        params.put("sim_operator_id", deviceInfo.simOperatorId);
        params.put("timezone", deviceInfo.timezone);
        // Advertising info is optional: class loading errors are logged and skipped
        try {
            // The never-taken throw makes the checked ClassNotFoundException reachable, which Java
            // requires before its catch clause will compile.
            if (false) {
                throw new ClassNotFoundException();
            }
            // If the Play services classes cannot be loaded, the linkage error is caught below and
            // both advertising parameters are left out of the URL. Failures inside AdvertisingInfo
            // instead send an empty ID with "0".
            AdvertisingInfo advertisingInfo = new AdvertisingInfo(context);
            params.put("advertising_id", advertisingInfo.advertisingId);
            params.put("advertising_tracking_enabled", advertisingInfo.trackingEnabled ? "1" : "0");
        } catch (VerifyError e) {
            log.warnWithThrowable("VerifyError", e);
        } catch (NoClassDefFoundError e) {
            log.warnWithThrowable("NoClassDefFoundError", e);
        } catch (ClassNotFoundException e) {
            log.warnWithThrowable("ClassNotFoundException", e);
        }
        return params;
    }
}
