package com.dorbefen.locationmanager.event;

/**
 * Immutable pair of a failure type and its reason text.
 */
public class SettingsFailureEvent {
    public final String type;
    public final String reason;

    public SettingsFailureEvent(String type, String reason) {
        this.type = type;
        this.reason = reason;
    }
}
