/*
 * Parses JSON command arrays into CommandRunner objects, keeps them in one static list and runs
 * them strictly one at a time on the BackgroundGeolocation thread pool. enqueue adds a single
 * command or a batch under the list's lock, then starts drainQueue only if it can flip the
 * draining flag from false to true. drainQueue removes the head and hands it a ResultCallback
 * whose onSuccess and onFailure both call drainQueue again, so the next command starts only after
 * the previous one reports back. run picks an action by comparing the method name
 * case-insensitively, and any CommandException it catches, including a collected Context, becomes
 * a failure.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.device.DeviceInfo;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSLogReader;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs queued commands one after another.
 */
public class CommandRunner implements Runnable {
    public static final String TAG             = Application.ihFGGH("");
    private static final String PREFIX         = Application.ihFGGH("");

    /**
     * Static queue of commands, shared across all CommandRunner instances.
     * Drain is always sequential to ensure each command fully completes before the next starts.
     */
    private static final List<CommandRunner> pendingCommands = new ArrayList<>();
    /**
     * True while a drain chain is active; enqueue's compareAndSet lets only one caller start
     * drainQueue, and drainQueue sets it back to false when it finds the list empty.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Completion hook supplied by drainQueue; both methods continue the drain, so an action that
     * calls neither leaves later commands waiting and draining still true.
     */
    interface ResultCallback {
        void onSuccess();
        void onFailure(CommandException e);
    }

    /**
     * Weak so a queued command does not keep the caller's Context alive; execute sets it, and
     * getContext or LogUploader reads it.
     */
    private WeakReference<Context> contextRef;

    /**
     * Element 0 of the command array; run matches it case-insensitively.
     */
    private String method;
    /**
     * Optional element 1, left null for a one-element array; checkPayloadType tests its exact
     * runtime class.
     */
    private Object argument     = null;

    /**
     * Set by execute before the runnable is submitted; every action reports its outcome through
     * it.
     */
    private ResultCallback callback;

    /**
     * Carries only a message; toString prefixes it with a fixed string, and that text is what
     * addCommand and drainQueue log.
     */
    class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        @NonNull
        public String toString() {
            return Application.ihFGGH("") + message;
        }
    }

    /**
     * Takes the method name from index 0 and the payload from index 1 when present; extra elements
     * are ignored. An empty array makes getString throw JSONException, which is rethrown as
     * CommandException so addCommand can log and skip it.
     */
    private CommandRunner(JSONArray arguments) throws CommandException {
        try {
            method = arguments.getString(0);
            if (arguments.length() > 1) {
                argument = arguments.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.ihFGGH(""));
        }

    }

    /**
     * Ignores any payload and forwards the stop outcome unchanged to the callback.
     */
    private void stop() throws CommandException {
        BackgroundGeolocation
                .getInstance(getContext())
                .stop(new TSCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                    @Override
                    public void onFailure(String error) {
                        callback.onFailure(new CommandException(error));
                    }
                });
    }

    /**
     * Needs a Boolean payload and calls changePace only when it differs from the stored moving
     * state; for example, stored true and payload true goes straight to onSuccess.
     */
    private void changePace() throws CommandException {
        checkPayloadType(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        // The cast cannot throw here because checkPayloadType required exactly Boolean.class.
        boolean isMoving = (Boolean) this.argument;

        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    // Succeed anyway.
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Stores the tracking mode and restarts tracking in it when it changed while enabled.
     */
    private void changeTrackingMode(int trackingMode) throws CommandException
    {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        // Compared before setTrackingMode overwrites the stored mode; swapping these two lines
        // would make isChanged always false.
        boolean isChanged  = (config.getTrackingMode() != trackingMode);
        config.setTrackingMode(trackingMode);
        // The first location completes the command; an error code becomes the failure message
        // through Integer.toString.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) { callback.onSuccess(); }
            @Override
            public void onError(Integer error) { callback.onFailure(new CommandException(error.toString())); }
        };
        // Only an actual mode switch while tracking is enabled uses changeTrackingMode; for
        // example, enabled with stored 0 and requested 1 switches, while requested 0 or tracking
        // disabled calls startTracking instead.
        if (isChanged && enabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.startTracking(context, locationCallback);
        }
    }

    /**
     * Context and callback are stored before this runnable is submitted, so run on the pool thread
     * sees both.
     */
    private void execute(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Accepts one command such as [name, payload] or a batch such as [[name, payload], [name]],
     * told apart by the class of element 0. A JSONException, for example from an empty array or a
     * batch entry that is not an array, stops parsing, but commands already added stay queued.
     */
    public static void enqueue(Context context, JSONArray jsonData) {
        synchronized (pendingCommands) {
            try {
                if (jsonData.get(0).getClass() == JSONArray.class) {
                    // Process multiple queued commands
                    int count = jsonData.length();
                    for (int i=0;i<count;i++) {
                        addCommand(jsonData.getJSONArray(i));
                    }
                } else {
                    // Process a single command
                    addCommand(jsonData);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.ihFGGH("") + e.getMessage()));
            }
        }
        // Runs outside the lock; a caller that loses the compareAndSet relies on the active chain
        // to reach its commands.
        if (draining.compareAndSet(false, true)) {
            drainQueue(context);
        }
    }

    /**
     * Exact class comparison, so a subclass or an Integer where Boolean is expected fails; a null
     * payload gets its own message.
     */
    private void checkPayloadType(Class<?> aClass) throws CommandException {
        if (argument == null) {
            throw new CommandException(this.method + Application.ihFGGH("") + aClass + Application.ihFGGH(""));
        } else if (argument.getClass() != aClass) {
            throw new CommandException(this.method + Application.ihFGGH("") + aClass + Application.ihFGGH("") + this.argument.getClass().toString());
        }
    }

    /**
     * Called only from enqueue while it holds the pendingCommands lock; a malformed command is
     * logged and dropped, not queued.
     */
    private static void addCommand(JSONArray arguments) {
        try {
            CommandRunner command = new CommandRunner(arguments);
            pendingCommands.add(command);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    // Pop the next command and run it; the following one starts only once it reports back.
    private static void drainQueue(final Context context) {
        // execute only submits to the thread pool, so this lock is held just long enough to remove
        // the head.
        synchronized (pendingCommands) {
            // An empty list ends the chain; clearing the flag lets the next enqueue start a new
            // drain.
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }
            CommandRunner command = pendingCommands.remove(0);
            // Both outcomes continue the drain, and a failure is logged first, so one failing
            // command does not block later ones.
            command.execute(context, new ResultCallback() {
                public void onSuccess() {
                    drainQueue(context);
                }
                public void onFailure(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.ihFGGH("")), error);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Implied command to update Config.
     */
    private void updateConfig() throws CommandException {
        checkPayloadType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject) this.argument);
        callback.onSuccess();
    }

    /**
     * Implied command to reject a payload of JSONObject type.
     */
    private void rejectObject() throws CommandException {
        // Checks the type first, so a wrong payload fails with the type message; a JSONObject
        // payload fails with the fixed message.
        checkPayloadType(JSONObject.class);
        callback.onFailure(new CommandException(Application.ihFGGH("")));
    }
    /**
     * Implied command to reject a payload of JSONArray type.
     */
    private void rejectArray() throws CommandException {
        // Same pattern as rejectObject, but for a JSONArray payload.
        checkPayloadType(JSONArray.class);
        callback.onFailure(new CommandException(Application.ihFGGH("")));
    }

    /**
     * removeGeofence
     */
    private void removeGeofence() throws CommandException {
        checkPayloadType(String.class);

        Context context = getContext();
        String identifier = String.valueOf(this.argument);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }
    /**
     * removeGeofences
     */
    private void removeGeofences() throws CommandException {
        // Needs a JSONArray payload.
        checkPayloadType(JSONArray.class);

        List<String> identifiers = new ArrayList<String>();
        try {
            JSONArray array = (JSONArray) this.argument;
            int count = array.length();
            for (int i = 0; i < count; i++) {
                // Each element goes through toString, so ["a", 5] yields identifiers "a" and "5".
                identifiers.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        // Both outcomes of removeGeofences are reported as success.
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Ignores any payload and forwards the destroyLog outcome unchanged.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
        bgGeo.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Needs a String payload, used as the upload URL. The command finishes only when LogUploader
     * calls the callback, not when this method returns, so the queue waits for the upload.
     */
    private void startBackgroundTask() throws CommandException{
        checkPayloadType(String.class);

        Context context = getContext();
        BackgroundTaskManager backgroundTaskManager = BackgroundTaskManager.getInstance();

        backgroundTaskManager.startBackgroundTask(context, new TSBackgroundTaskCallback() {
            @Override
            public void onStart(int taskId) {
                String url = String.valueOf(argument);
                // Run the upload on the thread pool; it stops the background task when done.
                BackgroundGeolocation.getThreadPool().execute(new LogUploader(url, taskId));
            }
        });
    }

    /**
     * Throws once the weakly held Context is collected; run turns that into a failure.
     */
    private Context getContext() throws CommandException {
        Context context = this.contextRef.get();
        if (context == null) {
            throw new CommandException(Application.ihFGGH(""));
        }
        return context;
    }

    @Override
    public void run() {
        // Logs the method and payload before dispatch.
        TSLog.logger.info(Application.ihFGGH("") + this.method + Application.ihFGGH("") + this.argument + Application.ihFGGH(""));
        try {
            if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                stop();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                // Two branches share changeTrackingMode and differ only in the mode value passed,
                // 1 or 0.
                changeTrackingMode(1);
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                changeTrackingMode(0);
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                changePace();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                updateConfig();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                rejectObject();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                rejectArray();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                removeGeofence();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                removeGeofences();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                startBackgroundTask();
            } else if (method.equalsIgnoreCase(Application.ihFGGH(""))) {
                destroyLog();
            } else {
                // An unrecognized name fails with the name appended to the message, and the queue
                // moves on.
                callback.onFailure(new CommandException(Application.ihFGGH("") + method));
            }
        } catch (CommandException e) {
            // Covers payload-type errors, a lost Context and JSON errors raised inside the
            // actions.
            callback.onFailure(e);
        }
    }

    /**
     * Reads the log, writes it to a file and posts it to url as a multipart form with the config
     * JSON and device fields, adding the configured headers except one. The log-read, file-write
     * and network paths report to the callback and then stop the background task identified by
     * taskId.
     */
    class LogUploader implements Runnable {
        private String url;
        private int taskId;

        LogUploader(String url, int taskId) {
            this.taskId = taskId;
            this.url = url;
        }

        @Override
        public void run() {
            // The Context may be collected while the task waits to start, so it is checked again
            // here.
            Context context = contextRef.get();
            if (context == null) {
                callback.onFailure(new CommandException(Application.ihFGGH("")));
                return;
            }
            TSConfig config = TSConfig.getInstance(context);
            BackgroundTaskManager backgroundTaskManager = BackgroundTaskManager.getInstance();

            String logData = TSLogReader.getLog();
            // With no log data there is nothing to upload, so the command fails and the background
            // task is stopped.
            if (logData == null) {
                callback.onFailure(new CommandException(Application.ihFGGH("")));
                backgroundTaskManager.stopBackgroundTask(context, taskId);
                return;
            }
            // A null file means the write failed; the command fails and the task is stopped in the
            // same order.
            File logFile = TSLog.writeLogFile(context, logData);
            if (logFile == null) {
                callback.onFailure(new CommandException(Application.ihFGGH("")));
                backgroundTaskManager.stopBackgroundTask(context, taskId);
                return;
            }
            DeviceInfo deviceInfo = DeviceInfo.from(context);
            // The file part carries its media type; the remaining parts are plain text fields:
            // config JSON, device id, model, OS version and manufacturer.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(Application.ihFGGH(""), logFile.getName(), RequestBody.create(MediaType.parse(Application.ihFGGH("")), logFile))
                    .addFormDataPart(Application.ihFGGH(""), config.toJson().toString())
                    .addFormDataPart(Application.ihFGGH(""), deviceInfo.getDeviceId())
                    .addFormDataPart(Application.ihFGGH(""), deviceInfo.getModel())
                    .addFormDataPart(Application.ihFGGH(""), deviceInfo.getOsVersion())
                    .addFormDataPart(Application.ihFGGH(""), deviceInfo.getManufacturer())
                    .build();

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(requestBody);


            // Configured headers are copied one by one; builder.header replaces any earlier value
            // with the same name.
            JSONObject headers = config.getHeaders();
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                String key;
                try {
                    while(keys.hasNext()) {
                        key = keys.next();
                        // One key, matched case-insensitively, is left out of the upload request.
                        if (key.equalsIgnoreCase(Application.ihFGGH(""))) {
                             // skipped
                        } else {
                            builder.header(key, headers.getString(key));
                        }
                    }
                } catch (JSONException e) {
                    // A header value that getString cannot read fails the command.
                    callback.onFailure(new CommandException(e.getMessage()));
                    return;
                }
            }
            // The call is asynchronous; a network error and any response, whatever its status,
            // both count as success. The response is closed before the task is stopped.
            HttpService.getInstance(context).getClient().newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    callback.onSuccess();
                    BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) {
                    response.close();
                    callback.onSuccess();
                    BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
                }
            });
        }
    }
}
