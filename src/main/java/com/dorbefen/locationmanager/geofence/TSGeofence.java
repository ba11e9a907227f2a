/*
 * Immutable value object whose public final fields GeofenceDAO maps one-to-one onto the geofences
 * table columns.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A stored geofence: a circle around a point, the transitions it reports, and the app's extras.
 */
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    /**
     * The three notify flags are saved as integers 0 or 1 and read back as value != 0.
     */
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;
    /**
     * Must not be null: GeofenceDAO.create calls toString on it, and find rebuilds it from that
     * text.
     */
    public final JSONObject extras;

    public TSGeofence(String identifier, double latitude, double longitude, float radius,
                      boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay, JSONObject extras) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        this.extras = extras;
    }
}
