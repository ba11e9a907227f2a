package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location: its row id and its JSON form.
 */
public class LocationModel {
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
