/*
 * DeviceInfo variant for registration requests. Unlike the base class and AuthDeviceInfo, it sends
 * the device id both in the JSON and as a query parameter, and it uses the keys "version" and
 * "type" instead of "ver" and "device_type".
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

public class RegDeviceInfo extends DeviceInfo {

    private static final Log LOG = Log.forClass(RegDeviceInfo.class);

    public RegDeviceInfo(Context context) {
        super(context);
    }

    @Override
    public String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("os", getOsName());
            obj.put("os_version", getOsVersion());
            obj.put("version", getAppVersion());
            obj.put("vendor", getVendor());
            obj.put("model", getModel());
            obj.put("type", getDeviceType());
            obj.put("country", getCountry());
            obj.put("language", getLanguage());
            obj.put("timezone", getTimezone());
            obj.put("device_name", getDeviceName());
            obj.put("id", getDeviceId());
            // The Play services version and connect id are put even when empty, and a null value
            // makes JSONObject.put drop the key.
            obj.put("playservices", getPlayServicesVersion());
            obj.put("connectid", getConnectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LOG.debug(obj.toString());
        return obj.toString();
    }

    @Override
    public void appendToUri(Uri.Builder builder) {
        // The base call appends every field except the id, so the id is the last parameter.
        super.appendToUri(builder);
        // append device id only here
        builder.appendQueryParameter("id", getDeviceId());
    }
}
