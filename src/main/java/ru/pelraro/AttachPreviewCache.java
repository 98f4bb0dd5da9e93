/*
 * Supplies the scheme, host, user agent and common query parameters for building request URIs, as
 * a HostProvider. Scheme and host are read from default shared preferences under keys built from a
 * prefix. When a key is absent they fall back to string resources resolved once in the
 * constructor. clearPreferences removes the same two keys, so later reads return those defaults
 * again. appendParameters takes device data from a fresh DeviceSnapshot on each call, and an
 * optional extras bundle can replace the device info and add one more id.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.DeviceSnapshot;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "PreferenceHostProvider")
public class AttachPreviewCache
        implements HostProvider {
    private static final Log LOG = Log.forClass(AttachPreviewCache.class);
    private final Context context;
    private final SharedPreferences preferences;
    private final String schemeKey;
    private final String hostKey;
    private final String defaultScheme;
    private final String defaultHost;
    /**
     * May be null; appendParameters and getDeviceInfo check for null before reading it.
     */
    private Bundle extras;

    /**
     * Passes null extras, so no appsflyerid is appended and the device info always comes from the
     * snapshot.
     */
    public AttachPreviewCache(Context context, String prefix, int defaultSchemeResId, int defaultHostResId) {
        this(context, prefix, defaultSchemeResId, defaultHostResId, null);
    }

    public AttachPreviewCache(Context context, String prefix, int defaultSchemeResId, int defaultHostResId, Bundle extras) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key format must match clearPreferences; prefix "mail" gives
        // "ru.pelraro.preference_scheme_mail".
        this.schemeKey = ("ru.pelraro.preference_scheme_" + prefix);
        this.hostKey = ("ru.pelraro.preference_host_" + prefix);
        this.defaultScheme = context.getString(defaultSchemeResId);
        this.defaultHost = context.getString(defaultHostResId);
        this.extras = extras;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Read on every call, so a preference stored after construction applies to the next URI built.
     */
    public String getScheme() {
        return this.preferences.getString(this.schemeKey, this.defaultScheme);
    }

    public String getHost() {
        return this.preferences.getString(this.hostKey, this.defaultHost);
    }

    public Uri.Builder createUriBuilder() {
        // encodedAuthority takes the stored host string as is, so a value such as "host:8080"
        // keeps its port.
        return new Uri.Builder().scheme(getScheme()).encodedAuthority(getHost());
    }

    public String getUserAgent() {
        // If the package lookup fails, the error is logged and the result stays this prefix alone,
        // trailing space included.
        String result = "mobmail android ";
        try {
            PackageManager packageManager = this.context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(this.context.getPackageName(), 0);
            result = result + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.errorWithThrowable("error while retrieving app version info", e);
        }
        return result;
    }

    public void appendParameters(Uri.Builder builder) {
        DeviceSnapshot snapshot = DeviceSnapshot.capture(this.context);
        builder.appendQueryParameter("mp", "android").appendQueryParameter("mmp", "mail").appendQueryParameter("DeviceID", snapshot.getDeviceId()).appendQueryParameter("client", "mobile");

        // An extras bundle holding "deviceInfo" takes precedence over the snapshot here.
        DeviceInfo deviceInfo = getDeviceInfo(snapshot);
        deviceInfo.appendToUri(builder);

        String idfa = AuthUtils.getAdvertisingId(this.context);
        // The advertising id is appended only when one is returned.
        if (idfa != null) {
            builder.appendQueryParameter("idfa", idfa);
        }
        if (extras != null) {
            // The value stored under "extenid" is sent under the parameter name "appsflyerid", and
            // only when it is non-null.
            final String afId = extras.getString("extenid");
            if (afId != null) {
                builder.appendQueryParameter("appsflyerid", afId);
            }
        }
    }

    public void appendSignature(Uri.Builder builder, HostProvider.SignatureProvider signatureProvider) {
        // The provider's signature is taken at call time and appended as md5_signature.
        builder.appendQueryParameter("md5_signature", signatureProvider.getSignature());
    }

    protected DeviceInfo getDeviceInfo(DeviceSnapshot snapshot) {
        // The value stored under "deviceInfo" is cast to DeviceInfo, so a value of another type
        // throws ClassCastException, and a stored null is returned as null.
        if (extras != null && extras.containsKey("deviceInfo")) {
            return (DeviceInfo) extras.getSerializable("deviceInfo");
        }
        return snapshot.getDeviceInfo();
    }

    public static void clearPreferences(Context context, String prefix) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String schemeKey = "ru.pelraro.preference_scheme_" + prefix;
        final String hostKey = "ru.pelraro.preference_host_" + prefix;
        // commit writes synchronously before returning.
        preferences.edit().remove(schemeKey).remove(hostKey).commit();
    }

}
