/*
 * Fronts the library for the app through one instance per application context, plus static access
 * to the shared executor and the location store. Sync reads every stored location, posts them in
 * one request built from TSConfig's url and headers, and deletes the sent rows only on a 2xx
 * answer, reporting to the callback on OkHttp's thread. The other commands act at once on the
 * config, the geofence store, the tracking service or the log, and answer their callback
 * synchronously.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The library's entry. Its first getInstance starts the library: the log and the licence check.
 */
public class BackgroundGeolocation {
    /**
     * A cached pool creates threads on demand and reuses idle ones. It is static, so every
     * instance shares the same pool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    /**
     * Synchronized, so concurrent first calls build only one instance. A new instance replaces the
     * old one only when the application context differs.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    /**
     * TSLog.init runs before Settings.initialize, so records from that point on reach the log
     * table as well as logcat.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        TSLog.init(context);
        Settings.initialize(context);
    }

    // The executor that commands and uploads run on.
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Each call builds a fresh DAO over the one shared DatabaseHelper, so the DAO itself holds no
     * state worth keeping.
     */
    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * POSTs the stored locations as a JSON array to the configured url and deletes them once the server took them.
     */
    public void sync(final TSSyncCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        final LocationDAO dao = getLocationDAO(context);
        final List<LocationModel> locations = dao.all();
        // With nothing stored, no request is made and no url is required; onSuccess receives the
        // empty list.
        if (locations.isEmpty()) {
            callback.onSuccess(locations);
            return;
        }
        if (config.getUrl().isEmpty()) {
            callback.onFailure("No url to sync to");
            return;
        }
        // The array follows the store's id order. For example, three stored rows give an array of
        // their three JSON objects, oldest first.
        JSONArray body = new JSONArray();
        for (LocationModel location : locations) {
            body.put(location.json);
        }
        Request.Builder builder = new Request.Builder()
                .url(config.getUrl())
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
        JSONObject headers = config.getHeaders();
        // Each key of the "headers" setting becomes a request header, with optString turning
        // non-string values into text. header() replaces an earlier value of the same name.
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            builder.header(key, headers.optString(key));
        }
        TSLog.logger.info(TSLog.header("Sync " + locations.size() + " locations"));
        // enqueue returns at once, and the callbacks below run later on an OkHttp worker thread,
        // not on the caller's thread.
        HttpService.getInstance(context).getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                TSLog.logger.error(TSLog.error("Sync failed: " + e.getMessage()));
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is never read, so the response is closed first; the code and the
                // success flag stay readable after closing.
                response.close();
                if (response.isSuccessful()) {
                    // Deletes only the rows read before the request, by their ids, so locations
                    // stored while it was in flight stay for the next sync.
                    dao.destroy(locations);
                    callback.onSuccess(locations);
                } else {
                    TSLog.logger.error(TSLog.error("Sync failed: HTTP " + response.code()));
                    callback.onFailure("HTTP " + response.code());
                }
            }
        });
    }

    public void stop(TSCallback callback) {
        // Success is reported as soon as stopTracking returns.
        TrackingService.stopTracking(context);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        // This only writes the flag; each TSLocation copies it into "is_moving" when it is built.
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        List<String> identifiers = new ArrayList<>();
        identifiers.add(identifier);
        removeGeofences(identifiers, callback);
    }

    /**
     * Every identifier is tried even after a miss, and deletions that succeeded are kept. For
     * example, ["a","b"] with only "a" stored deletes "a" and then fails with "Geofences not
     * found: [b]".
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        List<String> missing = new ArrayList<>();
        for (String identifier : identifiers) {
            if (!dao.destroy(identifier)) {
                missing.add(identifier);
            }
        }
        if (missing.isEmpty()) {
            callback.onSuccess();
        } else {
            callback.onFailure("Geofences not found: " + missing);
        }
    }

    public void destroyLog(TSCallback callback) {
        // Only an SQLiteException is turned into onFailure.
        try {
            TSLog.destroyLog();
            callback.onSuccess();
        } catch (SQLiteException e) {
            callback.onFailure(e.getMessage());
        }
    }
}
