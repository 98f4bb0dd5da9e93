/*
 * Gathers build, app, locale, telephony, display and time-zone details in the constructor, into
 * package fields that UrlCreator reads and sends as query parameters. The static helpers also feed
 * getHashedDeviceId. It joins the Android ID, telephony device ID, build serial and first Google
 * account name, then hashes the result through HashUtil. Lookups that lack a permission fall back
 * to empty strings, while values passed straight through from platform calls are stored as
 * returned.
 */
package ru.pelraro.adman.request;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.deviceinfo.util.HashUtil;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AdmanDeviceInfo")
public class DeviceInfo2 {
    private static final Log log = Log.forClass(DeviceInfo2.class);
    String deviceName = "";
    String deviceId = "";
    String androidId = "";
    String mrgsId = "";
    String osVersion = "";
    String appName = "";
    String appVersion = "";
    String manufacturer = "";
    String model = "";
    String language = "";
    String appLanguage = "";
    String simCountryCode = "";
    int screenWidth = 0;
    int screenHeight = 0;
    int dpi = 0;
    float density = 0;
    String operatorId = "";
    String operatorName = "";
    String simOperatorId = "";
    String timezone = "";

    /**
     * Every lookup runs synchronously on the calling thread; getAndroidId and getDeviceId each run
     * twice, once directly and once inside getHashedDeviceId.
     */
    public DeviceInfo2(Context context) {
        deviceName = android.os.Build.DEVICE;
        manufacturer = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        appName = context.getPackageName();
        appVersion = getAppVersion(context);

        language = Locale.getDefault().getLanguage();
        deviceId = getDeviceId(context);
        androidId = getAndroidId(context);
        mrgsId = getHashedDeviceId(context);
        appLanguage = context.getResources().getConfiguration().locale.getLanguage();

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simCountryCode = manager.getSimCountryIso();

        // Operator values come from the current network and can differ from the SIM's own
        // operator, which is read only below.
        operatorId = manager.getNetworkOperator();
        operatorName = manager.getNetworkOperatorName();

        // For any other SIM state simOperatorId stays empty.
        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            simOperatorId = manager.getSimOperator();
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        dpi = dm.densityDpi;
        density = dm.density;

        TimeZone tz = TimeZone.getDefault();
        // Joins the short standard-time name with the zone ID, e.g. a default zone of
        // Europe/Berlin gives "CET Europe/Berlin".
        timezone = tz.getDisplayName(false, TimeZone.SHORT) + " " + tz.getID();
    }

    /**
     * A missing package entry is logged and yields ""; otherwise versionName is returned as the
     * platform gives it.
     */
    private static String getAppVersion(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.errorWithThrowable("getApplicationVersion error", e);
            versionName = "";
        }
        return versionName;
    }

    /**
     * The parts are joined as strings, so a null part adds the text "null", and the hash changes
     * whenever any part changes, such as a different first account. If HashUtil reports its
     * algorithm unavailable, the fixed marker INVALID_DEVICE_ID is returned instead.
     */
    public static String getHashedDeviceId(Context context) {
        final String androidId = getAndroidId(context);
        final String identifier = getDeviceId(context);
        final String serial = getSerial();
        final String accountName = getAccountName(context);
        String deviceId;
        try {
            deviceId = HashUtil.hash(androidId + identifier + serial + accountName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            deviceId = "INVALID_DEVICE_ID";
        }
        return deviceId;
    }

    public static String getAndroidId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "" both when the platform gives null and when the phone-state permission is missing;
     * the SecurityException is logged only at debug level.
     */
    public static String getDeviceId(final Context context) {
        String deviceId = "";
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            deviceId = telephonyManager.getDeviceId();
            if (deviceId != null) {
                return deviceId;
            }
            deviceId = "";
        } catch (SecurityException e) {
            log.debug("No permissions for access to phone state");
        }
        return deviceId;
    }

    /**
     * Build.SERIAL exists from API level 9; on older levels a fixed placeholder text enters the
     * hash, so all such devices share that part.
     */
    public static String getSerial() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 9) {
            return Build.SERIAL;
        } else {
            return "sdk < 9";
        }
    }

    /**
     * Takes only the first account of type com.google and returns "" when there is none. Any
     * Throwable, such as a missing accounts permission, is logged and also gives "".
     */
    public static String getAccountName(final Context context) {
        String accountName = "";
        try {
            final Account[] accounts = AccountManager.get(context).getAccountsByType(
                    "com.google");
            if (accounts.length > 0) {
                final Account account = accounts[0];
                accountName = account.name;
            }
        } catch (Throwable error) {
            log.errorWithThrowable("", error);
        }
        return accountName;
    }

    /**
     * Used for debug logging; some labels differ from the field names, e.g. model prints as
     * endUserName, matching the euname parameter in UrlCreator.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "devName='" + deviceName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", androidId='" + androidId + '\'' +
                ", mrgsId='" + mrgsId + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", appName='" + appName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", manufacture='" + manufacturer + '\'' +
                ", endUserName='" + model + '\'' +
                ", lang='" + language + '\'' +
                ", appLang='" + appLanguage + '\'' +
                ", countryCode='" + simCountryCode + '\'' +
                ", width=" + screenWidth +
                ", height=" + screenHeight +
                ", dpi=" + dpi +
                ", density=" + density +
                ", operatorId='" + operatorId + '\'' +
                ", operatorName='" + operatorName + '\'' +
                ", simOperatorId='" + simOperatorId + '\'' +
                ", timezone='" + timezone + '\'' +
                '}';
    }
}
