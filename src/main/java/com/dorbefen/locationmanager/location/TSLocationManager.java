/*
 * Wraps the system LocationManager taken from the application context. It reports which of the GPS
 * and network providers are on, and starts or stops updates for a listener.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's side of android.location.LocationManager.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    // The state of the device's location providers.
    public JSONObject getCurrentLocationProvider() {
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        JSONObject provider = new JSONObject();
        try {
            // enabled is true when either provider is on. For example, GPS off and network on
            // gives {"gps":false,"network":true,"enabled":true}.
            provider.put("gps", gps).put("network", network).put("enabled", gps || network);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return provider;
    }

    /**
     * Asks the best enabled provider for updates, on the main thread.
     *
     * @return false when no provider is enabled
     */
    public boolean requestLocationUpdates(LocationListener listener) {
        // GPS wins when both providers are on, and network is the fallback.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            return false;
        }
        // Asks for at most one update a second with no minimum distance. Callbacks run on the main
        // looper whichever thread calls this.
        locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
        return true;
    }

    public void removeUpdates(LocationListener listener) {
        // Must receive the same listener instance that was passed to requestLocationUpdates.
        locationManager.removeUpdates(listener);
    }
}
