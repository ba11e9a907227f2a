/*
 * Handles one geofencing event as soon as it is constructed. It logs the transition and the
 * triggering geofence ids, adds odometer, motion and battery extras to the triggering Location,
 * and posts it on the default EventBus as a TSLocation. Each triggering geofence that GeofenceDAO
 * knows is wrapped in a GeofenceEvent, persisted, then posted. Persisting either hands the
 * location to a PersistEvent subscriber or writes it through the location DAO, optionally followed
 * by a sync. Stopping the background task for taskId is scheduled one second later on the main
 * looper, either directly or from the sync callbacks.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.security.IntegrityChecker;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {
    public static String logPrefix = Application.ihFGGH("");

    private Context context;
    /**
     * Id of the background task this handler releases through BackgroundTaskManager once handling
     * is done.
     */
    private int taskId;

    /**
     * All work runs synchronously from here, so context and taskId are assigned first because the
     * handling and the delayed stop read them.
     */
    public GeofenceTransitionHandler(Context context, GeofencingEvent event,  int taskId) {
        this.taskId = taskId;

        this.context = context;
        this.handleGeofenceEvent(event);
    }
    /**
     * The delay is in milliseconds. The Runnable runs on the main thread whatever thread calls
     * this, and it can be scheduled more than once per event when several geofences are persisted.
     */
    private void stopTaskAfterDelay(final long delay) {

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logPrefix + Application.ihFGGH(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // The Location may carry no extras, so a fresh Bundle gives the puts below a target, and
        // setExtras at the end attaches it.
        if (extras == null) {
            extras = new Bundle();
        }


        extras.putString(Application.ihFGGH(""), Application.ihFGGH(""));
        extras.putFloat(Application.ihFGGH(""), config.getOdometer());

        // Read the current sticky broadcast without registering a receiver.
        Intent sticky = context.registerReceiver(null, new IntentFilter(Application.ihFGGH("")));
        if (sticky != null) {
            int level = sticky.getIntExtra(Application.ihFGGH(""), -1);
            int scale = sticky.getIntExtra(Application.ihFGGH(""), -1);
            // Charge as a fraction, e.g. level 45 with scale 100 gives 0.45; the float cast keeps
            // integer division from truncating it to 0.
            float batteryLevel = (float) level / scale;
            extras.putFloat(Application.ihFGGH(""), batteryLevel);

            int status = sticky.getIntExtra(Application.ihFGGH(""), -1);
            // A full battery counts as charging as well as an actively charging one.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.ihFGGH(""), isCharging);
        }

        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String action = Application.ihFGGH("");
        String sound = "";
        // Transitions other than enter, exit and dwell keep the default action and an empty sound.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.ihFGGH("");
                sound = Application.ihFGGH("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.ihFGGH("");
                sound = Application.ihFGGH("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.ihFGGH("");
                sound = Application.ihFGGH("");
                break;
        }

        // Play the debug sound for the transition.
        TSMediaPlayer.getInstance().debug(context, sound);

        StringBuilder sb = new StringBuilder();
        // One info log entry holds a header followed by one box row per triggering geofence id.
        sb.append(TSLog.header(Application.ihFGGH("") + action));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.ihFGGH(""));
        TSLog.logger.info(sb.toString());

        Location triggeringLocation = event.getTriggeringLocation();
        addLocationExtras(triggeringLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // This is non-null because addLocationExtras always attaches a bundle.
        Bundle extras = triggeringLocation.getExtras();
        extras.putBoolean(Application.ihFGGH(""), config.getIsMoving());
        extras.putFloat(Application.ihFGGH(""), config.getOdometer());

        // Posted once per event, before any geofence is looked up, and it includes the current
        // location provider.
        EventBus.getDefault().post(new TSLocation(context, triggeringLocation, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        // Records whether persistLocation ran at least once, since only that method otherwise
        // schedules the task stop.
        boolean persisted = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // With maxRecordsToPersist at 0, every geofence is skipped, so no GeofenceEvent is
            // posted and only the fallback stop below runs.
            if (config.getMaxRecordsToPersist() == 0) { continue; }

            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            // Geofences unknown to the DAO are logged and skipped without being persisted or
            // posted.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.ihFGGH("") + geofence.getRequestId());
                continue;
            }

            TSLocation location = new TSLocation(context, triggeringLocation, ActivityRecognitionService.getLastActivity());
            GeofenceEvent ev = new GeofenceEvent(event, tsgeofence, location);
            // The location is persisted before the GeofenceEvent is posted to subscribers.
            persistLocation(ev.getLocation());
            persisted = true;

            EventBus.getDefault().post(ev);
        }
        // Nothing was persisted, so nothing else stops the background-task.
        if (!persisted) {
            stopTaskAfterDelay(1000);
        }
    }

    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);

        // Locations rejected by shouldPersist are neither stored nor offered, but the task stop is
        // still scheduled.
        if (!config.shouldPersist(location)) {
            stopTaskAfterDelay(1000);
            return;
        }

        // There's an event-listener.  Offer them the event.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // A PersistEvent subscriber takes priority over local storage. When one exists,
            // nothing is written here even if persist is enabled, and a failed checkPlugin check
            // only logs a warning.
            if (IntegrityChecker.getInstance().checkPlugin(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.ihFGGH("")));
            }
        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            if (BackgroundGeolocation.getLocationDAO(context).persist(location)) {
                if (config.getAutoSync()) {
                    // With autoSync, the stop moves into both sync callbacks and the method
                    // returns early, so the final stop is not scheduled as well.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopTaskAfterDelay(1000);
                        }

                        @Override
                        public void onFailure(String message) {
                            // sync failed.  Stop background-task.
                            stopTaskAfterDelay(1000);
                        }
                    });
                    return;
                }
            } else {
                // A failed write is logged with the location, and control falls through to the
                // final stop.
                TSLog.logger.error(TSLog.error(Application.ihFGGH("") + location));
            }
        }
        // Stop the background-task.
        stopTaskAfterDelay(1000);
    }
}
