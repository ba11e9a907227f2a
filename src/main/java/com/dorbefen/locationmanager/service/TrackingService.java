/*
 * Starts and stops location tracking. startTracking clears any earlier listener, marks tracking
 * enabled in TSConfig and checks location permission. It then registers a listener with
 * TSLocationManager that hands only its first fix to the callback, as a TSLocation. The single
 * static listener is the state shared by start, stop and removeUpdates. Start and stop are
 * synchronized on the class, and removeUpdates is only called from them. Failures reach the
 * callback as the PERMISSION_DENIED or LOCATION_UNAVAILABLE codes.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Location tracking: updates from android.location.LocationManager while enabled.
 */
public class TrackingService {
    /**
     * Error codes passed to TSLocationCallback.onError.
     */
    public static final int PERMISSION_DENIED = 1;
    public static final int LOCATION_UNAVAILABLE = 2;

    private static LocationListener listener;

    /**
     * The mode is stored first, so the restart below reads the new mode when it logs.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        startTracking(context, callback);
    }

    // Reports the first fix to the callback.
    public static synchronized void startTracking(final Context context, final TSLocationCallback callback) {
        // Removing first keeps at most one listener registered, even when tracking is started
        // twice in a row.
        removeUpdates(context);
        TSConfig config = TSConfig.getInstance(context);
        // Enabled is set before the permission check, so a start that is denied still leaves
        // tracking marked enabled.
        config.setEnabled(true);
        TSLog.logger.info(TSLog.header("Tracking started, mode " + config.getTrackingMode()));
        // Either fine or coarse permission is enough. Only when both are missing does the start
        // end here, with no listener registered.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(PERMISSION_DENIED);
            return;
        }
        listener = new LocationListener() {
            // Each start creates a new listener with its own flag, so each start reports exactly
            // one fix and ignores later ones.
            private boolean reported = false;

            @Override
            public void onLocationChanged(Location location) {
                if (!reported) {
                    reported = true;
                    callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity()));
                }
            }
        };
        // A false return means updates could not be requested. The listener is dropped so a later
        // stop has nothing to remove.
        if (!TSLocationManager.getInstance(context).requestLocationUpdates(listener)) {
            listener = null;
            callback.onError(LOCATION_UNAVAILABLE);
        }
    }

    public static synchronized void stopTracking(Context context) {
        removeUpdates(context);
        TSConfig.getInstance(context).setEnabled(false);
    }

    private static void removeUpdates(Context context) {
        if (listener != null) {
            TSLocationManager.getInstance(context).removeUpdates(listener);
            listener = null;
        }
    }
}
