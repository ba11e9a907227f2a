package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Offers a location to the app's persist listener in place of the location store.
 */
public class PersistEvent {
    public final Context context;
    public final TSLocation location;
    public final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
