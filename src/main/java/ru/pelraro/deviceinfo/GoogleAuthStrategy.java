/*
 * Derives a device identifier by concatenating the Android ID, IMEI, build serial and first Google
 * account name, then hashing the result with HashUtil. The Android ID, IMEI and account readers
 * each catch any Throwable, log it and fall back to an empty string, so a missing permission or
 * service shortens the input instead of throwing.
 */
package ru.pelraro.deviceinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.NoSuchAlgorithmException;

import ru.pelraro.deviceinfo.util.HashUtil;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "GoogleAuthStrategy", level = Log.Level.V)
public class GoogleAuthStrategy {
    private static final Log LOG = Log.forClass(GoogleAuthStrategy.class);

    public String computeDeviceId(Context context) {
        final String androidId = readAndroidId(context);
        final String imei = readImei(context);
        final String serial = readSerial();
        final String googleAccount = readGoogleAccount(context);

        // String concatenation turns a null reading into the text "null". The order of the parts
        // must stay fixed for the id to remain the same across runs.
        try {
            return HashUtil.hash(androidId + imei + serial + googleAccount);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "INVALID_DEVICE_ID";
        }
    }

    public String readAndroidId(Context context) {
        String result;
        try {
            result = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            LOG.errorWithThrowable(e.getMessage(), e);
            result = "";
        }
        return result;
    }

    public String readGoogleAccount(Context context) {
        String googleAccount;
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            // Only the first com.google account is used, so a different first account changes the
            // resulting id.
            googleAccount = accounts.length > 0 ? accounts[0].name : "";
        } catch (Throwable e) {
            LOG.errorWithThrowable(e.getMessage(), e);
            googleAccount = "";
        }
        return googleAccount;
    }

    public String readImei(Context context) {
        String result;
        try {
            TelephonyManager phonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = phonyManager.getDeviceId();
        } catch (Throwable e) {
            LOG.errorWithThrowable(e.getMessage(), e);
            result = "";
        }
        return result;
    }

    public String readSerial() {
        // Build.SERIAL exists only from API 9; older devices contribute a constant string instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : "sdk < 9";
    }
}
