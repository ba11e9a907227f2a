/*
 * Reports device identity. The ANDROID_ID secure setting is fetched once when the object is built;
 * the model, OS release and manufacturer come from Build on each call.
 */
package com.dorbefen.locationmanager.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {
    private final String deviceId;

    private DeviceInfo(Context context) {
        // Null if the setting is absent.
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static DeviceInfo from(Context context) {
        return new DeviceInfo(context);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
