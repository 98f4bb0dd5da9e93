package ru.pelraro.deviceinfo;

import android.content.Context;

import ru.pelraro.util.log.Log;

/**
 * Pairs a freshly computed device id with a full DeviceInfo.
 */
public class DeviceSnapshot {
    private static final Log LOG = Log.forClass(DeviceSnapshot.class);

    private final String deviceId;
    private final DeviceInfo deviceInfo;

    public DeviceSnapshot(String deviceId, DeviceInfo deviceInfo) {
        this.deviceId = deviceId;
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static DeviceSnapshot capture(Context context) {
        // computeDeviceId runs twice here, once directly and once inside the DeviceInfo
        // constructor.
        return new DeviceSnapshot(new GoogleAuthStrategy().computeDeviceId(context),
                new DeviceInfo(context));
    }
}
