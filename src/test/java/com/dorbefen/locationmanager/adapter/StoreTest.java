/*
 * Robolectric tests of the library's storage. They cover TSConfig values written through
 * updateWithJSONObject and setters and read back, and the persist decision in
 * TSConfig.shouldPersist. They also cover geofences saved through GeofenceDAO and removed through
 * BackgroundGeolocation, and a location persisted by the location DAO and read back as JSON. Each
 * test uses the Robolectric application as the context for these singletons.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aConfigUpdateIsStoredAndReadBack() throws Exception {
        // Only url and autoSync are given, so persist keeps its default, which the last assertion
        // expects to be true.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", "http://127.0.0.1/").put("autoSync", true));
        TSConfig.getInstance(context).setTrackingMode(0);

        TSConfig config = TSConfig.getInstance(context);
        assertEquals("http://127.0.0.1/", config.getUrl());
        assertTrue(config.getAutoSync());
        assertEquals(0, config.getTrackingMode());
        assertTrue(config.getPersist());
    }

    @Test
    public void shouldPersistFollowsPersistAndMaxRecordsToPersist() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        TSLocation location = new TSLocation(context, new Location("gps"), ActivityRecognitionService.getLastActivity());
        // With default settings the location is persisted.
        assertTrue(config.shouldPersist(location));
        // A limit of 0 records turns persisting off, even while persist is still true.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        assertFalse(config.shouldPersist(location));
        // A positive limit does not help once persist itself is false: both settings must allow
        // it.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 10).put("persist", false));
        assertFalse(config.shouldPersist(location));
    }

    @Test
    public void aGeofenceIsStoredFoundAndRemovedOnce() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        dao.create(new TSGeofence("home", 52.5, 13.4, 200, true, true, false, 0, new JSONObject().put("floor", 2)));
        // The geofence read back by its identifier keeps its coordinates, notify flags and extras
        // JSON.
        TSGeofence home = dao.find("home");
        assertEquals(13.4, home.longitude, 0);
        assertTrue(home.notifyOnExit);
        assertFalse(home.notifyOnDwell);
        assertEquals(2, home.extras.getInt("floor"));

        Result first = new Result();
        Result second = new Result();
        // Removing the same identifier twice: the first call succeeds, the second reports through
        // onFailure that the identifier was not found, and the store no longer holds it.
        BackgroundGeolocation.getInstance(context).removeGeofence("home", first);
        BackgroundGeolocation.getInstance(context).removeGeofence("home", second);
        assertEquals("ok", first.outcome);
        assertEquals("Geofences not found: [home]", second.outcome);
        assertNull(dao.find("home"));
    }

    @Test
    public void aLocationIsPersistedAndReadBack() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(48.1);
        location.setTime(0);
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
        // persist returns true when the row was written.
        assertTrue(BackgroundGeolocation.getLocationDAO(context).persist(tsLocation));

        List<LocationModel> stored = BackgroundGeolocation.getLocationDAO(context).all();
        // Exactly one row is expected, so the store must hold no locations when this test starts.
        assertEquals(1, stored.size());
        assertEquals(tsLocation.getUUID(), stored.get(0).json.getString("uuid"));
        // Time 0 is the epoch, written as an ISO 8601 UTC timestamp with milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", stored.get(0).json.getString("timestamp"));
        assertEquals(48.1, stored.get(0).json.getJSONObject("coords").getDouble("latitude"), 0);
    }

    /**
     * Records the outcome of a call: "ok" on success, otherwise the error text.
     */
    static class Result implements TSCallback {
        String outcome;

        @Override
        public void onSuccess() {
            outcome = "ok";
        }

        @Override
        public void onFailure(String error) {
            outcome = error;
        }
    }
}
