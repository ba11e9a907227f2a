/*
 * Maps TSGeofence to and from rows of the geofences table, one row per identifier. create writes
 * every field, storing the three notify flags as integers and extras as JSON text. find reads the
 * values back by column position, and destroy deletes by identifier and reports whether a row
 * existed.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofence store, keyed by each geofence's identifier.
 */
public class GeofenceDAO {
    /**
     * find reads these columns by index 0 to 8 in this order, so reordering the array changes what
     * each index returns.
     */
    private static final String[] COLUMNS = {"identifier", "latitude", "longitude", "radius",
            "notifyOnEntry", "notifyOnExit", "notifyOnDwell", "loiteringDelay", "extras"};
    private final DatabaseHelper database;

    private GeofenceDAO(DatabaseHelper database) {
        this.database = database;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    public boolean create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.identifier);
        values.put("latitude", geofence.latitude);
        values.put("longitude", geofence.longitude);
        values.put("radius", geofence.radius);
        values.put("notifyOnEntry", geofence.notifyOnEntry);
        values.put("notifyOnExit", geofence.notifyOnExit);
        values.put("notifyOnDwell", geofence.notifyOnDwell);
        values.put("loiteringDelay", geofence.loiteringDelay);
        values.put("extras", geofence.extras.toString());
        // REPLACE removes any row with the same identifier before inserting, so saving an existing
        // identifier overwrites it. The insert's error value, -1, becomes false.
        return database.getWritableDatabase().insertWithOnConflict("geofences", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public TSGeofence find(String identifier) {
        try (Cursor c = database.getReadableDatabase().query("geofences", COLUMNS, "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (c.moveToFirst()) {
                // The booleans come back from 0/1 integers, and the extras text is parsed back
                // into JSON.
                return new TSGeofence(c.getString(0), c.getDouble(1), c.getDouble(2), c.getFloat(3),
                        c.getInt(4) != 0, c.getInt(5) != 0, c.getInt(6) != 0, c.getInt(7), new JSONObject(c.getString(8)));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        // Returns null both when no row matches and when the stored extras are not valid JSON.
        return null;
    }

    public boolean destroy(String identifier) {
        // Returns true only when a row was deleted; removeGeofences relies on this to report
        // unknown identifiers.
        return database.getWritableDatabase().delete("geofences", "identifier = ?", new String[]{identifier}) > 0;
    }
}
