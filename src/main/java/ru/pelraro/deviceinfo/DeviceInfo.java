/*
 * Takes an immutable snapshot of OS, build, locale, timezone, app and SIM details at construction,
 * plus a hashed device id. It renders them either as a JSON string or as query parameters on a
 * Uri.Builder. Subclasses override toJsonString and appendToUri to choose the key names and
 * whether the device id is sent, reading the fields through the getters. Empty Play services
 * version and connect id values are left out by the putIfNotEmpty and appendIfNotEmpty helpers.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

public class DeviceInfo implements Serializable {

    private static final Log LOG = Log.forClass(DeviceInfo.class);

    private final String osName;
    private final String osVersion;
    private final String vendor;
    private final String appVersion;
    private final String model;
    private final String deviceType;
    private final String country;
    private final String language;
    private final String timezone;
    private final String deviceName;
    private final String playServicesVersion;
    private final String deviceId;
    private final String simOperator;

    /**
     * Everything is read once here, so later locale or timezone changes are not reflected. The
     * context must supply a TelephonyManager, because getSimOperator is called on it without a
     * null check.
     */
    public DeviceInfo(Context context) {

        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        vendor = Build.MANUFACTURER;
        // The app version is the package name followed directly by the app_version string
        // resource, with no separator between them.
        appVersion = context.getPackageName() + context.getResources().getString(AppResources.string.app_version);
        model = Build.MODEL;
        deviceType = "Smartphone";
        Locale locale = context.getResources().getConfiguration().locale;
        // Joins language and country with an underscore, for example "en_US"; a locale without a
        // country gives "en_".
        language = locale.getLanguage() + "_" + locale.getCountry();
        country = locale.getCountry();
        timezone = currentTimezoneOffset();
        deviceName = buildDeviceName();
        // The Play services version is a fixed value, not one queried from the device.
        playServicesVersion = String.valueOf(6587000);
        // The device id comes from GoogleAuthStrategy, which hashes several hardware and account
        // identifiers.
        deviceId = new GoogleAuthStrategy().computeDeviceId(context);
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simOperator = tManager.getSimOperator();
    }

    /**
     * Package-private so subclasses in this package, such as RegDeviceInfo, can send the id.
     */
    String getDeviceId() { return deviceId; }

    /**
     * The new SimpleDateFormat formats in the default timezone, and the GMT calendar only supplies
     * the current instant, so the offset printed is the device's own.
     */
    public static String currentTimezoneOffset() {
        final TimeZone tz = TimeZone.getTimeZone("GMT");
        final Calendar calendar = Calendar.getInstance(tz, Locale.getDefault());
        final Date currentLocalTime = calendar.getTime();
        final DateFormat format = new SimpleDateFormat("ZZZZ");
        return format.format(currentLocalTime);
    }

    /**
     * Produces the same language_country form as the language field, but reads the locale on every
     * call.
     */
    public static final String getLocaleTag(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        String language = locale.getLanguage();
        return language + "_" + country;
    }

    /**
     * Avoids repeating the vendor: manufacturer "Acme" with model "Acme X1" gives "Acme X1", while
     * model "Z5" gives "Acme Z5". The prefix check is case-sensitive.
     */
    public static String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * The base JSON includes the device id under "id", unlike appendToUri. A JSONException leaves
     * the remaining keys out.
     */
    public String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("os", osName);
            obj.put("os_version", osVersion);
            obj.put("ver", appVersion);
            obj.put("vendor", vendor);
            obj.put("model", model);
            obj.put("device_type", deviceType);
            obj.put("country", country);
            obj.put("language", language);
            obj.put("timezone", timezone);
            obj.put("device_name", deviceName);
            obj.put("id", deviceId);
            putIfNotEmpty(obj, "playservices", getPlayServicesVersion());
            putIfNotEmpty(obj, "connectid", getConnectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.debug(obj.toString());
        return obj.toString();
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModel() {
        return model;
    }

    public String getCountry() {
        return country;
    }

    public String getVendor() {
        return vendor;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getLanguage() {
        return language;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPlayServicesVersion() {
        return playServicesVersion;
    }

    /**
     * Recomputed on every call from the SIM operator code through AuthUtils.hashIfNotEmpty.
     */
    public String getConnectId() {
        return AuthUtils.hashIfNotEmpty(simOperator);
    }

    /**
     * An empty Play services version or connect id is skipped. Every other field is appended even
     * when empty, and the device id is left for subclasses to add.
     */
    public void appendToUri(Uri.Builder builder) {
        appendIfNotEmpty(builder, "playservices", getPlayServicesVersion());
        // don't append id
        appendIfNotEmpty(builder, "connectid", getConnectId())
                .appendQueryParameter("os", osName)
                .appendQueryParameter("os_version", osVersion)
                .appendQueryParameter("ver", appVersion)
                .appendQueryParameter("vendor", vendor)
                .appendQueryParameter("model", model)
                .appendQueryParameter("device_type", deviceType)
                .appendQueryParameter("country", country)
                .appendQueryParameter("language", language)
                .appendQueryParameter("timezone", timezone)
                .appendQueryParameter("device_name", deviceName);
    }

    /**
     * Protected so that subclass toJsonString methods can reuse it; TextUtils.isEmpty treats null
     * and "" alike.
     */
    protected void putIfNotEmpty(JSONObject obj, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            obj.put(key, value);
        }
    }

    /**
     * Returns the same builder so the caller can keep chaining.
     */
    private Uri.Builder appendIfNotEmpty(Uri.Builder builder, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
        return builder;
    }
}
