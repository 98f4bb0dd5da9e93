/*
 * Reads an array field from server JSON, returning null instead of throwing when the field is
 * absent.
 */
package ru.pelraro.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * The array under the key, or null when the key is missing or holds no array.
     */
    public static JSONArray getJsonArray(JSONObject object, String key) {
        return object.optJSONArray(key);
    }
}
