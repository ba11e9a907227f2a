/*
 * Tests BackgroundGeolocation.sync against a local MockWebServer. Stored locations are posted as a
 * JSON array with the configured headers. They are deleted after a 200 answer and kept after a
 * 500. The sync helper turns the asynchronous TSSyncCallback into a string, either a bracketed
 * list of uuids or the failure text. It does this by completing a CompletableFuture and waiting up
 * to ten seconds for it.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void syncSendsStoredLocationsAndDeletesThemOnlyWhenTheServerTookThem() throws Exception {
        // With nothing stored, sync succeeds with an empty list even before any url is set.
        assertEquals("[]", sync());
        try (MockWebServer server = new MockWebServer()) {
            // The server answers in queue order: the first request sent gets 200 and the second
            // gets 500.
            server.enqueue(new MockResponse().setResponseCode(200));
            server.enqueue(new MockResponse().setResponseCode(500));
            server.start();

            TSLocation location = persist();
            // A stored location with no url configured makes sync fail instead of sending.
            assertEquals("No url to sync to", sync());
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                    .put("url", server.url("/locations").toString())
                    .put("headers", new JSONObject().put("Authorization", "Bearer token")));
            // Only this location's uuid is synced, and the request body carries it as the first
            // element of the JSON array.
            assertEquals("[" + location.getUUID() + "]", sync());
            RecordedRequest request = server.takeRequest();
            assertEquals("Bearer token", request.getHeader("Authorization"));
            assertEquals(location.getUUID(), new JSONArray(request.getBody().readUtf8()).getJSONObject(0).getString("uuid"));
            // The 200 answer lets sync delete what it sent.
            assertTrue(BackgroundGeolocation.getLocationDAO(context).all().isEmpty());

            persist();
            // On 500 the failure text is the status, and the newly stored location stays in the
            // store.
            assertEquals("HTTP 500", sync());
            assertEquals(1, BackgroundGeolocation.getLocationDAO(context).all().size());
        }
    }

    private TSLocation persist() {
        TSLocation location = new TSLocation(context, new Location("gps"), ActivityRecognitionService.getLastActivity());
        BackgroundGeolocation.getLocationDAO(context).persist(location);
        return location;
    }

    // The uuids synced, or the failure.
    private String sync() throws Exception {
        // The callback may run on another thread. The future hands its value to the test thread,
        // and get throws a TimeoutException if neither callback runs within ten seconds.
        final CompletableFuture<String> result = new CompletableFuture<>();
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> locations) {
                StringBuilder uuids = new StringBuilder();
                for (LocationModel location : locations) {
                    // Uuids are joined with no separator, so one location gives "[uuid]" and none
                    // gives "[]".
                    uuids.append(location.json.optString("uuid"));
                }
                result.complete("[" + uuids + "]");
            }

            @Override
            public void onFailure(String error) {
                result.complete(error);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
