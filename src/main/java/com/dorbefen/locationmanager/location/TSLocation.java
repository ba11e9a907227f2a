/*
 * Builds, once in its constructor, the JSON record under which a location is stored and synced.
 * The record combines the Android Location, a Play services DetectedActivity, the current isMoving
 * and odometer from TSConfig, the battery state and the location's extras. Nothing is recomputed
 * later: toJson and toString expose that same object, which LocationDAO.persist saves as text.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A recorded location with its activity, odometer, motion state, battery and extras, in the JSON form
 * that is stored and synced.
 */
public class TSLocation {
    /**
     * Filled only in the constructor. toJson hands out this same object, so changes a caller makes
     * show up in later reads and in what is persisted.
     */
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Each instance gets its own formatter because SimpleDateFormat is not thread-safe. The
        // 'Z' is a literal, which is correct only because the next line sets the zone to UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Each instance gets a fresh random UUID, so two TSLocations built from one Location
            // are still distinct records. is_moving and odometer are snapshots of the config at
            // this moment. BATTERY_PROPERTY_CAPACITY is a percentage divided into a fraction, so
            // 57 becomes 0.57. putOpt leaves provider out when it is null.
            json.put("uuid", UUID.randomUUID().toString())
                    .put("timestamp", iso.format(new Date(location.getTime())))
                    .put("is_moving", config.getIsMoving())
                    .put("odometer", config.getOdometer())
                    .put("coords", new JSONObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", location.getAccuracy())
                            .put("speed", location.getSpeed())
                            .put("heading", location.getBearing())
                            .put("altitude", location.getAltitude()))
                    .put("activity", new JSONObject()
                            .put("type", activity.getType())
                            .put("confidence", activity.getConfidence()))
                    .put("battery", new JSONObject()
                            .put("level", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0)
                            .put("is_charging", battery.isCharging()))
                    .put("extras", toJson(location.getExtras()))
                    .putOpt("provider", provider);
        } catch (JSONException e) {
            // Each put takes effect at once. On a failure, such as a NaN coordinate that put
            // rejects, the record keeps only the keys added before the failing one.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * Converts each Bundle entry with JSONObject.wrap; a null Bundle gives an empty object. Values
     * wrap cannot convert come back null, and put with null leaves the key out.
     */
    private static JSONObject toJson(Bundle extras) throws JSONException {
        JSONObject json = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                json.put(key, JSONObject.wrap(extras.get(key)));
            }
        }
        return json;
    }

    public String getUUID() {
        return json.optString("uuid");
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
