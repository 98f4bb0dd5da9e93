/*
 * Wraps connectivity and email checks and reads from org.json values that never throw. Missing
 * values fall back to a caller-given default.
 */
package ru.pelraro.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Network state checks and lenient readers of server JSON: a missing slot or key gives the
 * default, a JSON null gives null.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return AuthUtils.isNetworkConnected(context);
    }

    /**
     * A null address gives false rather than an exception.
     */
    public static boolean isValidEmail(String email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Compares by id with a linear scan. A null list or a missing id gives false.
     */
    public static boolean containsFolder(List<MailBoxFolder> folders, long folderId) {
        if (folders != null) {
            for (MailBoxFolder folder : folders) {
                if (folder.getId() == folderId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An index past the end makes opt return null, so the default is used. A JSON null becomes
     * Java null, and any other value is turned into a string, so the number 5 reads as "5".
     */
    public static String getString(JSONArray array, int index, String defaultValue) {
        return toString(array.opt(index), defaultValue);
    }

    public static String getString(JSONObject object, String key, String defaultValue) {
        return toString(object.opt(key), defaultValue);
    }

    /**
     * Same result as getString. The opt and get pairs below behave identically.
     */
    public static String optString(JSONArray array, int index, String defaultValue) {
        return getString(array, index, defaultValue);
    }

    public static String optString(JSONObject object, String key, String defaultValue) {
        return getString(object, key, defaultValue);
    }

    /**
     * Falls back to the default when the slot is missing or cannot be read as a number.
     */
    public static int getInt(JSONArray array, int index, int defaultValue) {
        return array.optInt(index, defaultValue);
    }

    public static int getInt(JSONObject object, String key, int defaultValue) {
        return object.optInt(key, defaultValue);
    }

    public static int optInt(JSONArray array, int index, int defaultValue) {
        return getInt(array, index, defaultValue);
    }

    public static int optInt(JSONObject object, String key, int defaultValue) {
        return getInt(object, key, defaultValue);
    }

    /**
     * Falls back to the default for a missing or non-numeric slot, as getInt does.
     */
    public static long getLong(JSONArray array, int index, long defaultValue) {
        return array.optLong(index, defaultValue);
    }

    public static JSONArray getArray(JSONObject object, String key) {
        return object.optJSONArray(key);
    }

    /**
     * opt returns Java null only for an absent slot. JSONObject.NULL marks an explicit JSON null,
     * so the two cases give the default and null respectively.
     */
    private static String toString(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value == JSONObject.NULL ? null : value.toString();
    }
}
