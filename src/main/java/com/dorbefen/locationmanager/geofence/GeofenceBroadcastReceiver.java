/*
 * Drops intents that yield no geofencing event or that carry an error, logging the error code.
 * Otherwise it starts a background task whose start callback constructs the transition handler
 * with the event and the task id.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Receives Play services' geofence transitions and hands each to a GeofenceTransitionHandler in a background task.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for intents that are not geofencing results, and the log then
        // shows null as the code.
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing event error: " + ((event == null) ? null : event.getErrorCode())));
            return;
        }
        BackgroundTaskManager.getInstance().startBackgroundTask(context, new TSBackgroundTaskCallback() {
            @Override
            public void onStart(int taskId) {
                // The handler is only constructed and its reference is not kept; its constructor
                // receives the context, the event and the task id.
                new GeofenceTransitionHandler(context, event, taskId);
            }
        });
    }
}
