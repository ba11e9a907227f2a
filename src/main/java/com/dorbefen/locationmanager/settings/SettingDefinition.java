package com.dorbefen.locationmanager.settings;

/**
 * One setting of Settings: its key (the name of the Settings field it fills), type, converter and default.
 */
public class SettingDefinition {
    public String key;
    public boolean readOnly;
    public int type;
    public String converter;
    public Object defaultValue;
    public Object minValue;
    public boolean persistent;
}
