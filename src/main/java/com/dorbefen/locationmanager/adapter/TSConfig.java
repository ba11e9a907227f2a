/*
 * Stores every setting as one JSON string under a single SharedPreferences key. Each getter
 * re-reads and re-parses the whole string, so instances keep no state beyond the preferences
 * handle. Writes go through updateWithJSONObject, which merges keys into the stored object under a
 * class-wide lock and saves with apply. Typed getters return a default when a key is absent or
 * cannot be read as that type.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;

/**
 * The library's settings, kept as JSON in the app's SharedPreferences. Each instance reads them from there,
 * so every getInstance sees what any other has stored.
 */
public class TSConfig {
    private static final String PREFS = "TSConfig";
    private static final String KEY = "config";

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new, cheap instance, and all instances read and write the same
     * preferences file.
     */
    public static TSConfig getInstance(Context context) {
        return new TSConfig(context);
    }

    public JSONObject toJson() {
        try {
            // A missing key parses "{}". If the stored text cannot be parsed, an empty object
            // comes back, so every getter then falls back to its default.
            return new JSONObject(prefs.getString(KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return new JSONObject();
        }
    }

    // Merges the given keys into the stored settings.
    public void updateWithJSONObject(JSONObject changes) {
        // The lock is on the class, not the instance, which makes the read-merge-write atomic
        // across the separate instances getInstance returns. Without it, two concurrent updates
        // could each drop the other's keys.
        synchronized (TSConfig.class) {
            JSONObject config = toJson();
            Iterator<String> keys = changes.keys();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys in changes overwrite stored keys and all other keys stay. For example,
                    // stored {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
                    config.put(key, changes.get(key));
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                // If any put fails, nothing is saved, not even the keys merged before it.
                return;
            }
            // apply changes the in-memory preferences at once, so the next toJson sees the update;
            // the disk write happens in the background.
            prefs.edit().putString(KEY, config.toString()).apply();
        }
    }

    private void set(String key, Object value) {
        updateWithJSONObject(new JSONObject(Collections.singletonMap(key, value)));
    }

    public boolean getPersist() {
        return toJson().optBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return toJson().optBoolean("autoSync", false);
    }

    public boolean getEnabled() {
        return toJson().optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public boolean getIsMoving() {
        return toJson().optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public boolean getDebug() {
        return toJson().optBoolean("debug", false);
    }

    public float getOdometer() {
        return (float) toJson().optDouble("odometer", 0);
    }

    // -1: no limit
    public int getMaxRecordsToPersist() {
        return toJson().optInt("maxRecordsToPersist", -1);
    }

    // -1: no limit
    public int getMaxDaysToPersist() {
        return toJson().optInt("maxDaysToPersist", -1);
    }

    public int getTrackingMode() {
        return toJson().optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public String getUrl() {
        return toJson().optString("url", "");
    }

    public JSONObject getHeaders() {
        JSONObject headers = toJson().optJSONObject("headers");
        return (headers != null) ? headers : new JSONObject();
    }

    public JSONObject getParams() {
        JSONObject params = toJson().optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    /**
     * Returns true unless persist is false or the record limit is exactly 0. Both -1 and any
     * positive limit allow storing.
     */
    public boolean shouldPersist(TSLocation location) {
        return getPersist() && getMaxRecordsToPersist() != 0;
    }

    // Which plugin event each plugin name serves.
    public void setPluginForEvent(int event, String plugin) {
        // Adds the pair to the freshly parsed plugins object and writes the whole object back. The
        // same lock keeps the read and the write from interleaving with another update; it is
        // reentrant, so the nested lock in updateWithJSONObject does not block. For example,
        // {"x":1} plus setPluginForEvent(2, "y") stores {"x":1,"y":2}.
        synchronized (TSConfig.class) {
            JSONObject plugins = toJson().optJSONObject("plugins");
            try {
                set("plugins", ((plugins != null) ? plugins : new JSONObject()).put(plugin, event));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    public int getPluginForEvent(String plugin) {
        JSONObject plugins = toJson().optJSONObject("plugins");
        // Returns 0 when either the plugin or the whole plugins object is absent.
        return (plugins != null) ? plugins.optInt(plugin, 0) : 0;
    }
}
