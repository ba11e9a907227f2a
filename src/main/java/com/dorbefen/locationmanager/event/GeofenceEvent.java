/*
 * Holds three immutable references for listeners: the raw Play services event, the matching stored
 * TSGeofence, and the TSLocation. The location is reached through a getter, the other two through
 * public fields.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * A transition of one stored geofence, with the location where it happened.
 */
public class GeofenceEvent {
    public final GeofencingEvent event;
    public final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
