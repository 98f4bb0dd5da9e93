/*
 * DeviceInfo variant for authentication requests. It serializes a smaller set of fields under
 * capitalized keys and sends the whole JSON as a single DeviceInfo query parameter instead of
 * separate ones.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "AuthDeviceInfo", level = Log.Level.V)
public class AuthDeviceInfo extends DeviceInfo {

    private static final Log LOG = Log.forClass(AuthDeviceInfo.class);

    public AuthDeviceInfo(Context context) {
        super(context);
    }

    @Override
    public String toJsonString() {
        JSONObject obj = new JSONObject();
        // A JSONException stops the filling of further keys, and the partial object is still
        // logged and returned.
        try {
            obj.put("OS", getOsName());
            obj.put("AppVersion", getAppVersion());
            obj.put("Device", getModel());
            obj.put("Timezone", getTimezone());
            obj.put("DeviceName", getDeviceName());
            putIfNotEmpty(obj, "playservices", getPlayServicesVersion());
            // don't append id
            putIfNotEmpty(obj, "connectid", getConnectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.debug(obj.toString());
        return obj.toString();
    }

    @Override
    public void appendToUri(Uri.Builder builder) {
        // The complete JSON text becomes one parameter value, which Uri.Builder percent-encodes.
        builder.appendQueryParameter("DeviceInfo", toJsonString());
    }

}
