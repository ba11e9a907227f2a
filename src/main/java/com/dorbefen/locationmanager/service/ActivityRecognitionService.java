package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionService {
    // Nothing in this library detects activities yet, so the last one stays unknown.
    private static final DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }
}
