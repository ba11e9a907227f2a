/*
 * Tracks background tasks by id, each holding its own partial wake lock that keeps the CPU
 * running. startBackgroundTask hands the new id to the callback, and stopBackgroundTask with that
 * id releases the lock. The id counter and the id-to-lock map are shared state, guarded by
 * synchronizing on the map.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/**
 * A background task keeps the CPU awake, through a wake lock, until it is stopped or its time runs out.
 */
public class BackgroundTaskManager {
    /**
     * Three minutes in milliseconds. acquire with this timeout lets the system drop the lock by
     * itself, even if the task is never stopped.
     */
    private static final long MAX_TASK_TIME = 3 * 60 * 1000L;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public void startBackgroundTask(Context context, TSBackgroundTaskCallback callback) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int taskId;
        synchronized (tasks) {
            // Ids start at 1 and grow by one per task, so a stopped task's id is not handed out
            // again.
            taskId = ++lastTaskId;
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TSLog.TAG + ":" + taskId);
            wakeLock.acquire(MAX_TASK_TIME);
            tasks.put(taskId, wakeLock);
        }
        TSLog.logger.debug("Background task started: " + taskId);
        callback.onStart(taskId);
    }

    public void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock;
        synchronized (tasks) {
            // An unknown or already stopped id yields null and is ignored, so stopping a task
            // twice does nothing the second time.
            wakeLock = tasks.remove(taskId);
        }
        if (wakeLock == null) {
            return;
        }
        // The lock may already have timed out. Releasing a lock that is no longer held would
        // throw, hence the check.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        TSLog.logger.debug("Background task stopped: " + taskId);
    }
}
