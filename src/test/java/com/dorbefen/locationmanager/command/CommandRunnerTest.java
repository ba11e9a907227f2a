/*
 * Tests tracking and the command runner together. startTracking without permission reports
 * PERMISSION_DENIED, and with fine permission it reports the first simulated GPS fix. A queued
 * batch holding an unknown command and an empty-named one then ends with tracking disabled and the
 * unknown command in the log.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLogReader;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aBatchRunsPastAnUnknownCommandAndItsStopEndsTracking() throws Exception {
        BackgroundGeolocation.getInstance(context);
        final List<Object> reported = new ArrayList<>();
        TSLocationCallback callback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                reported.add(location);
            }

            @Override
            public void onError(Integer error) {
                reported.add(error);
            }
        };
        TrackingService.startTracking(context, callback);
        // remove(0) takes the error out, so that index 0 holds the next report.
        assertEquals(TrackingService.PERMISSION_DENIED, reported.remove(0));

        // Only fine location is granted, which startTracking accepts on its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.startTracking(context, callback);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The simulated fix reaches the listener through the main looper, so the looper is run
        // until idle before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1, ((TSLocation) reported.get(0)).toJson().getJSONObject("coords").getDouble("latitude"), 0);
        assertTrue(TSConfig.getInstance(context).getEnabled());

        // The batch runs asynchronously, so the test polls every 50 ms, up to 100 times (about 5
        // seconds), until tracking is turned off.
        CommandRunner.enqueue(context, new JSONArray("[[\"unknown\"], [\"\"]]"));
        for (int i = 0; i < 100 && TSConfig.getInstance(context).getEnabled(); i++) {
            Thread.sleep(50);
        }
        assertFalse(TSConfig.getInstance(context).getEnabled());
        // The unknown command is written to the log rather than stopping the batch.
        assertTrue(TSLogReader.getLog().contains("unknown"));
    }
}
