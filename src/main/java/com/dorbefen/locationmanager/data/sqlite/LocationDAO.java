/*
 * Stores each TSLocation's JSON with its uuid, reads all rows back in id order as LocationModel,
 * and deletes given rows by id. BackgroundGeolocation.sync calls all and then destroy, so only the
 * rows it sent are removed.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The location store: each location's JSON, kept until a sync has sent it.
 */
public class LocationDAO {
    private final DatabaseHelper database;

    private LocationDAO(DatabaseHelper database) {
        this.database = database;
    }

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(DatabaseHelper.getInstance(context));
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("uuid", location.getUUID());
        values.put("json", location.toJson().toString());
        // Returns false when insert gives -1, its failure value.
        return database.getWritableDatabase().insert("locations", null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        // Ordering by id is insertion order, so a sync sends the oldest locations first.
        try (Cursor cursor = database.getReadableDatabase().query("locations", new String[]{"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = database.getWritableDatabase();
        for (LocationModel location : locations) {
            // Issues one delete per row, outside a transaction. An id that is already gone simply
            // deletes nothing.
            db.delete("locations", "id = ?", new String[]{String.valueOf(location.id)});
        }
    }
}
