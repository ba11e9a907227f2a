/*
 * Tests GeofenceBroadcastReceiver with hand-built geofencing intents. An error intent creates no
 * wake lock. A transition on an identifier not in the store stores nothing, but still releases its
 * wake lock. A transition naming one stored and one unknown geofence posts a single GeofenceEvent
 * on the EventBus and stores its location. The test registers itself on the bus only around the
 * last broadcast, so earlier broadcasts add no events.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onGeofence while the test is registered on the default EventBus.
     */
    private final List<GeofenceEvent> events = new ArrayList<>();

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    @Test
    public void aTransitionPostsAnEventAndStoresTheLocationForEachStoredGeofence() throws Exception {
        // An intent carrying only an error code. The null check below shows the receiver stopped
        // before starting any background task.
        context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class).putExtra("gms_error_code", 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // A transition on no stored geofence stores nothing, yet still stops its background task.
        context.sendBroadcast(transition("unknown"));
        // Runs posted work for a second of looper time, after which this transition's wake lock
        // must already be released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        GeofenceDAO.getInstance(context).create(new TSGeofence("stored", 48.1, 11.5, 100, true, false, false, 0, new JSONObject()));
        EventBus.getDefault().register(this);
        // Of the two identifiers only "stored" exists, so exactly one event and one stored
        // location are expected.
        context.sendBroadcast(transition("stored", "unknown"));
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);

        assertEquals(1, events.size());
        List<LocationModel> stored = BackgroundGeolocation.getLocationDAO(context).all();
        assertEquals(1, stored.size());
        // The event's location and the stored row share a uuid, so the row is that event's
        // triggering location.
        assertEquals(events.get(0).getLocation().getUUID(), stored.get(0).json.getString("uuid"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Builds a geofencing transition intent. It carries the transition type, each geofence
     * marshalled to bytes through a Parcel, and the triggering location, under the extra keys the
     * receiver is expected to read.
     */
    private static Intent transition(String... identifiers) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            Geofence geofence = new Geofence.Builder().setRequestId(identifier).setCircularRegion(48.1, 11.5, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            // Parcel.obtain takes a parcel from a pool. recycle returns it only after marshall has
            // copied out its bytes.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        Location location = new Location("fused");
        location.setLatitude(48.1);
        location.setLongitude(11.5);
        return new Intent(RuntimeEnvironment.getApplication(), GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }
}
