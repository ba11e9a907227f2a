/*
 * Keeps a process-wide set of tracking settings in static fields, each described by a
 * SettingDefinition in entries and mirrored in the SharedPreferences store prefs, and adds a
 * license check driven by the app manifest. loadFromJson walks entries and reads each writable key
 * present in the JSON through readJsonValue, which coerces it and raises it to its minimum. It
 * passes the result through a converter method found by reflection, assigns it to the static field
 * whose name equals the key, and writes the unconverted value to prefs; applyDefaults does the
 * same with defaults for entries not kept as persistent. The entry's type code picks the branch
 * everywhere: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object and 6 JSON array, the
 * last two stored as text. prefs must be assigned before any load, save or toJson call, and
 * getters that unbox throw NullPointerException while their field is still null.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.license.LicenseVerifier;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class acts as one store shared by all callers in the process
 * rather than per-instance configuration.
 */
public class Settings {

    /**
     * Folds raw codes into a few buckets: -2, -1 and 0 give 100; 1000 and 3000 give 105; 100 gives
     * 104; 10 and every unlisted code give 102, so for example 7 yields 102. A null argument
     * throws NullPointerException when the switch unboxes it.
     */
    private static Integer mapErrorCode(Integer code) {
        switch (code) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 1000:
            case 3000:
                return 105;
            case 10:
                return 102;
            case 100:
                return 104;
        }
        return 102;
    }

    /**
     * Returns its argument unchanged for every input: -2 through 2 hit explicit cases, and any
     * other value, such as 7, falls through to the final return. A null argument throws
     * NullPointerException in the switch.
     */
    private static Integer mapLevel(Integer level) {
        switch (level) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
        }
        return level;
    }

    /**
     * License checking is delegated entirely to LicenseVerifier; the digest comparison further
     * down in this class is not involved here.
     */
    public static void initialize(Context context) {
        LicenseVerifier.check(context);
    }

    /**
     * The answer comes from LicenseVerifier.isValid, not from verifyPackageSignature or the flags
     * it sets.
     */
    public static boolean hasPermission(Context context) {
        return LicenseVerifier.isValid(context);
    }

    /**
     * With forceSettings set, only the signature check runs, which may post a
     * SettingsFailureEvent. Otherwise, in a non-debuggable app, any one of isStarted, isVerified
     * or isPackageSet being false is enough to reset the settings through applyDefaults.
     */
    private static void loadSettings(Context context) {
        if (forceSettings) {
            verifyPackageSignature(context);
        } else if (!isDebuggable(context) && (!isStarted || !isVerified || !isPackageSet)) {
            applyDefaults();
        }
    }

    private static void loadFromJson(JSONObject params) {
        // Cleared first so that has() reports only the keys supplied to this call, not those from
        // earlier loads.
        changedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        SettingDefinition entry;
        for (int i = 0; i < entries.size(); i++) {
            entry = entries.get(i);
            // Read-only entries and keys absent from params are skipped, so their fields and
            // stored values keep whatever they held before.
            if (!entry.readOnly && params.has(entry.key)) {
                try {
                    // The key is recorded before its value is read, so it counts as changed even
                    // when the read throws and nothing is assigned.
                    changedKeys.add(entry.key);
                    Object value = readJsonValue(params, entry);
                    // The converted value goes to the field, while the value from readJsonValue is
                    // what gets persisted; the stored form is therefore the pre-conversion one,
                    // and applyDefaults follows the same split.
                    setFieldValue(invokeConverter(value, entry), entry);
                    writeValue(value, entry, editor);
                } catch (JSONException e) {
                    // A JSONException drops only this entry; the loop continues with the remaining
                    // definitions.
                    e.printStackTrace();
                }
            }
        }
        // Apply the config to our loggers.
        TSLog.setLogLevel(getLogLevel());
        // Runs after the loop so that TSLog receives any logLevel or logMaxHistory values assigned
        // in it; without entries for those keys, the initial 5 and 3 are passed.
        TSLog.setMaxHistory(getLogMaxHistory());

        // apply() writes to disk asynchronously, but the in-memory preferences already reflect the
        // edits, so later reads through prefs see them at once.
        editor.apply();
        // Set even if some entries failed to parse, so isLoaded() means a load ran, not that every
        // value was accepted.
        isLoaded = true;
    }

    private static void applyDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        SettingDefinition entry;
        for (int i = 0; i < entries.size(); i++) {
            entry = entries.get(i);
            // Persistent settings keep the value already stored.
            if (prefs.contains(entry.key) && entry.persistent) {
                // A persistent entry is skipped only when a value is already stored; a persistent
                // entry that was never stored still receives its default.
                continue;
            }

            // The default goes through the same converter as loaded values, so the field holds the
            // converted form.
            Object value = invokeConverter(entry.defaultValue, entry);
            setFieldValue(value, entry);
            // The raw default, not the converted one, is what prefs keeps, matching loadFromJson.
            writeValue(entry.defaultValue, entry, editor);
        }
        editor.apply();
    }

    /**
     * Set only at the end of loadFromJson; applyDefaults does not touch it.
     */
    private static boolean isLoaded = false;                // Has state been loaded from JSON params?

    // Assigns the value to the static field named by the setting's key.
    private static void setFieldValue(Object value, SettingDefinition entry) {
        // The field must be declared in Settings with exactly the key as its name. Because every
        // such field is static, the object passed to Field.set is ignored. A value whose type does
        // not fit the field makes Field.set throw IllegalArgumentException, which is not caught
        // here.
        try {
            Field field = Settings.class.getDeclaredField(entry.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            // A missing field leaves the value unassigned but logged; the preference write in the
            // caller still happens.
            TSLog.logger.error(TSLog.error(Application.ihFGGH("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.ihFGGH("") + entry.key));
            e.printStackTrace();
        }
    }

    // Runs the value through the setting's converter method, looked up by name.
    private static Object invokeConverter(Object value, SettingDefinition entry) {
        // A null value, including a null converter result from a previous step, is replaced by the
        // entry's default before conversion.
        if (value == null) {
            value = entry.defaultValue;
        }
        // Entries without a converter name pass their value through untouched, whatever its type.
        if (entry.converter == null) {
            return value;
        }
        try {
            Method converter = null;
            // The converter's parameter type is chosen from the type code, and the method must be
            // public because getMethod finds only public members. Types 3, 5 and 6 have no case,
            // so converter stays null and the default is returned instead of the value.
            switch (entry.type) {
                case 0:
                    converter = Settings.class.getMethod(entry.converter, String.class);
                    break;
                case 1:
                    converter = Settings.class.getMethod(entry.converter, Integer.class);
                    break;
                case 2:
                    converter = Settings.class.getMethod(entry.converter, Float.class);
                    break;
                case 4:
                    converter = Settings.class.getMethod(entry.converter, Long.class);
                    break;
            }
            if (converter != null) {
                // Converters are static, so the Settings.class receiver is ignored by invoke.
                value = converter.invoke(Settings.class, value);
            } else {
                // For example, a boolean entry (type 3) that names a converter always yields its
                // default here, whatever the input was.
                return entry.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            // Each failure path returns null, and setFieldValue then assigns that null to the
            // field.
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }
        return value;
    }

    /**
     * Returns the value in the Java type matching the entry's code; the caller has already checked
     * params.has, so params.get does not throw for a missing key here.
     */
    private static Object readJsonValue(JSONObject params, SettingDefinition entry) throws JSONException {
        Object value = params.get(entry.key);
        // JSONObject.NULL reports itself equal to null, so an explicit JSON null yields the
        // default; that early return skips the minimum check.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            // Types 0, 5 and 6 have no case, so the raw object from params.get is returned as it
            // is; writeValue later calls toString on it.
            switch (entry.type) {
                case 1:
                    value = params.getInt(entry.key);
                    break;
                case 2:
                    // The JSON number is read as a double and narrowed to float, so precision
                    // beyond float is lost before both the field and the stored value see it.
                    value = (float) params.getDouble(entry.key);
                    break;
                case 3:
                    value = params.getBoolean(entry.key);
                    break;
                case 4:
                    value = params.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.ihFGGH("") + entry.key + Application.ihFGGH("") + value + Application.ihFGGH("") + entry.defaultValue + Application.ihFGGH("")));
            // A value that cannot be coerced, such as a non-numeric string for an int entry,
            // yields the default without the minimum check.
            return entry.defaultValue;
        }

        // Check minimum-value
        Object minValue = null;
        // Only int, float and long entries are checked. For example, with minValue 10, a value of
        // 3 becomes 10, while 10 or 12 stays as given, because only a strictly smaller value
        // resets. minValue must have the same boxed type as the entry, or the cast throws
        // ClassCastException.
        if (entry.minValue != null) {
            boolean doReset = false;
            switch (entry.type) {
                case 1:
                    doReset = (Integer) value < (Integer) entry.minValue;
                    break;
                case 2:
                    doReset = (Float) value < (Float) entry.minValue;
                    break;
                case 4:
                    doReset = (Long) value < (Long) entry.minValue;
                    break;
            }
            minValue = (doReset) ? entry.minValue : null;
        }
        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.ihFGGH("") + entry.key + Application.ihFGGH("") + value + Application.ihFGGH("") + minValue));
            value = minValue;
        }
        return value;
    }

    /**
     * The entry's default is passed as the fallback for keys that are missing, so an absent key
     * reads as the default without any logging.
     */
    private static Object readPreference(SettingDefinition entry) {
        Object value = null;
        try {
            switch (entry.type) {
                case 0:
                    value = prefs.getString(entry.key, (entry.defaultValue != null) ? entry.defaultValue.toString() : null);
                    break;
                case 1:
                    value = prefs.getInt(entry.key, (int) entry.defaultValue);
                    break;
                case 2:
                    value = prefs.getFloat(entry.key, (float) entry.defaultValue);
                    break;
                case 3:
                    value = prefs.getBoolean(entry.key, (boolean) entry.defaultValue);
                    break;
                case 4:
                    value = prefs.getLong(entry.key, (long) entry.defaultValue);
                    break;
                case 5:
                    try {
                        // JSON types are stored as text and parsed here; an unparsable string
                        // yields an empty JSONObject, not the default.
                        value = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException je) {
                        TSLog.logger.error(TSLog.error(Application.ihFGGH("") + entry.key));
                        je.printStackTrace();
                        value = new JSONObject();
                    }
                    break;
                case 6:
                    try {
                        value = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException je) {
                        TSLog.logger.error(TSLog.error(Application.ihFGGH("") + entry.key));
                        je.printStackTrace();
                        value = new JSONArray();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            // SharedPreferences throws ClassCastException when the stored value has a different
            // type from the getter used, for instance an int read with getFloat; the entry's
            // default is returned instead.
            TSLog.logger.warn(TSLog.warn(Application.ihFGGH("") + entry.key + Application.ihFGGH("")));
            value = entry.defaultValue;
        }
        return value;
    }

    /**
     * Mirrors readPreference type for type; an unknown type code writes nothing. For the numeric
     * and boolean codes the value is unboxed, so it must be non-null and of the matching boxed
     * type.
     */
    private static void writeValue(Object value, SettingDefinition entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, (value != null) ? value.toString() : null);
                break;
            case 1:
                editor.putInt(entry.key, (int) value);
                break;
            case 2:
                editor.putFloat(entry.key, (float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (long) value);
                break;
            case 5:
                // The JSON object is stored as its text, which readPreference later parses back.
                editor.putString(entry.key, value.toString());
                break;
            case 6:
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    // Shared Preferences
    public static final String KEY_SETTINGS = Application.ihFGGH("");
    /**
     * Preference key and name constants; the settings code here reads and writes only through
     * prefs.
     */
    public static final String KEY_STATE = Application.ihFGGH("");
    public static final String KEY_CONFIG = Application.ihFGGH("");
    public static final String KEY_STORAGE = Application.ihFGGH("");
    /**
     * Backing store for every load, save and toJson call; it has to be assigned before any of them
     * runs.
     */
    private static SharedPreferences prefs;

    public static final String BLANK_VALUE = "";
    private static final String SECURE_KEY = Application.ihFGGH("");
    public static final String KEY_PREFERENCES = Application.ihFGGH("");
    public static final String BLANK_TEXT = "";
    public static final String BLANK_NAME = "";

    /**
     * Iteration order here is the order in which loadFromJson, applyDefaults and toJson visit the
     * settings.
     */
    public static ArrayList<SettingDefinition> entries = new ArrayList<>();
    /**
     * Filled by loadFromJson and read by has().
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();
    public static final String DEFAULT_PREFIX = Application.ihFGGH("");
    public static final String DEFAULT_SUFFIX = Application.ihFGGH("");
    public static final String DEFAULT_TAG = Application.ihFGGH("");
    /**
     * When true, isTrackingEnabled reports false whatever trackingEnabled holds.
     */
    private static boolean isShutdown = false;
    public static String tag;
    public static Boolean isRunning;
    public static Boolean isForeground;

    // Authorization
    public static String apiKey;
    public static String apiSecret;
    public static String authToken;

    /**
     * These private flags gate loadSettings: isStarted is set once a digest is available,
     * isPackageSet once a manifest key is found, and isDebugMode by each signature check.
     */
    private static boolean isVerified = false;
    public static final String EMPTY_STRING = "";
    public static String clientId;
    private static boolean isStarted = false;
    private static boolean forceSettings = false;
    private static boolean isPackageSet = false;
    private static boolean isDebugMode = false;
    public static final String NO_VALUE = null;
    public static String deviceId;

    /**
     * In debug builds both strings are replaced by fixed texts before anything is logged or
     * posted. The boxed message goes to the Android log, and the event goes to the default
     * EventBus, so subscribers registered there receive the same type and reason.
     */
    private static void postFailure(String permissionType, String reason) {
        if (isDebugMode) {
            permissionType = Application.ihFGGH("");
            reason = Application.ihFGGH("");
        }
        StringBuffer sb = new StringBuffer()
                .append(TSLog.header(permissionType))
                .append(TSLog.boxRow(reason));
        Log.i(Application.ihFGGH(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(permissionType, reason));
    }

    /**
     * Gives the same result, with the same side effects, as verifyPackageSignature, including the
     * failure event.
     */
    private static boolean checkSignature(Context context) {
        return verifyPackageSignature(context);
    }

    /**
     * Compares a digest of the package name with the license key from the manifest meta-data.
     * Posts a SettingsFailureEvent when the key is missing or doesn't match.
     *
     * @return true if the license key matches
     */
    private static boolean verifyPackageSignature(Context context) {
        // Recorded first, so that postFailure, called at the end of this method, knows whether to
        // replace its texts.
        isDebugMode = isDebuggable(context);

        String packageName = context.getPackageName();
        String key = getLicenseKeyFromMetadata(context);
        // The package name serves as the reason in the mismatch event; the missing-key branch
        // overrides it.
        String reason = packageName;

        String type = "";
        if (key == null) {
            type = Application.ihFGGH("");
            reason = Application.ihFGGH("");
        } else {
            MessageDigest md = null;
            try {
                // If the digest algorithm cannot be obtained, md stays null, the comparison is
                // skipped and the mismatch event is posted.
                md = MessageDigest.getInstance(Application.ihFGGH(""));
            } catch (Exception e) {
                md = null;
            }
            if (md != null) {
                // Marked as started as soon as a digest exists, even when the key later fails to
                // match.
                markStarted();
                try {
                    // The digest input is the package name followed by two fixed strings, so a
                    // given package always yields the same expected key.
                    StringBuilder identifier = new StringBuilder();
                    identifier.append(packageName);
                    identifier.append(Application.ihFGGH(""));
                    identifier.append(Application.ihFGGH(""));

                    // The bytes are taken in the named charset; an unsupported charset throws and
                    // is logged in the catch below.
                    byte[] md5s = md.digest(identifier.toString().getBytes(Application.ihFGGH("")));
                    // BigInteger with signum 1 reads the digest bytes as a non-negative number,
                    // and the width built into the format pattern is twice the byte count, for
                    // example 32 for a 16-byte digest.
                    String sig = String.format(Application.ihFGGH("") + (md5s.length * 2) + Application.ihFGGH(""), new BigInteger(1, md5s));
                    // Only a match returns early, and it posts no event; the comparison ignores
                    // letter case.
                    if (sig.equalsIgnoreCase(key)) {
                        return true;
                    }
                } catch (java.lang.Exception e) {
                    // Any failure while building or comparing the digest is logged and then
                    // treated as a mismatch.
                    TSLog.logger.error(TSLog.error(Application.ihFGGH("")));
                }
            }
            type = Application.ihFGGH("");
        }
        // Reached on a missing key, an unavailable digest, an exception or a mismatch.
        postFailure(type, reason);
        return false;
    }

    /**
     * Returns false whenever any lookup fails, so a package-manager or reflection error is treated
     * as a release build.
     */
    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        String pn = context.getPackageName();

        try {
            // The flag constant is read by reflection; since it is static, the argument to getInt
            // is ignored.
            Field FLAG_DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Application.ihFGGH(""));
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pn, 0);
            int val = appInfo.flags;
            int fieldValue = FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE);
            // Debuggable only when the application's flags and the constant share a set bit.
            debuggable = (0 != (val & fieldValue));
        } catch (PackageManager.NameNotFoundException e) {
            /*debuggable variable will remain false*/
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage())); /*debuggable variable will remain false*/
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage())); /*debuggable variable will remain false*/
        }
        return debuggable;
    }

    /**
     * Extract LicenseKey from AndroidManifest meta-data
     *
     * @return LicenseKey assigned to package name
     */
    private static String getLicenseKeyFromMetadata(Context context) {
        // Reads the key from the manifest meta-data of this package.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String key = ai.metaData.getString(Application.ihFGGH(""));
            if (key == null) {
                return null;
            }
            // isPackageSet is set only when a key string is present, which is one of the flags
            // loadSettings checks.
            isPackageSet = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // An unknown package name gives null, the same as a missing key.
        return null;
    }

    public static final String BLANK_KEY = "";
    public static final String BLANK_LABEL = "";
    public static final String KEY_CONFIG_LOWER = Application.ihFGGH("");
    public static final Float HUNDRED = 100f;

    public static Boolean trackingEnabled;
    public static Boolean heartbeatEnabled;
    public static final boolean FLAG_TRUE = true;
    public static final boolean FLAG_INACTIVE = false;

    public static Float currentDistance;

    public static final boolean FLAG_ON = true;

    public static final boolean FLAG_QUIET = false;
    public static final boolean FLAG_HIDDEN = false;
    public static final boolean FLAG_OPT_OUT = false;
    public static final boolean FLAG_TEST = false;
    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_DISABLED = false;
    public static final boolean FLAG_FALSE = false;
    public static final boolean FLAG_OFF = false;
    public static final int DEFAULT_RETRY = 5;
    public static final int DEFAULT_BACKOFF = 3;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_NONE = -1;
    public static final int STATE_INVALID = -1;
    public static final int DEFAULT_ACCURACY = 25;
    public static final int STATE_UNSET = -1;
    public static final int DEFAULT_PERCENT = 75;
    public static final int ZERO_INT = 0;
    public static final int MODE_NORMAL = 0;
    public static final long ONE_SECOND_MS = 1000L;
    public static final long TEN_SECONDS_MS = 10000L;
    public static final long DEFAULT_INTERVAL_MS = 1000L;
    public static final long ZERO_LONG = 0L;
    public static final long FIVE_LONG = 5L;
    public static final float DEFAULT_RADIUS = 100.0F;
    public static final long DEFAULT_STOP_TIMEOUT_MS = 10000L;

    public static final Float DEFAULT_DISTANCE = 10.0F;
    public static final Integer DEFAULT_MINUTES = 60;
    public static final Float DEFAULT_MULTIPLIER = 1.0F;
    public static final Integer DEFAULT_LIMIT = 25;
    public static final Boolean DEFAULT_DISABLED = false;
    public static final Integer DEFAULT_ZERO = 0;
    public static final Integer ONE_MINUTE_MS = 60000;
    public static final Integer DEFAULT_MODE = DEFAULT_ZERO;

    // Setting values, assigned by field name from each setting's key.
    public static Integer accuracyLevel;
    /**
     * Typed to match each entry's code, because setFieldValue assigns the converter output
     * directly and Field.set rejects a value of the wrong type.
     */
    public static Integer retryCount;
    public static Boolean autoSync;
    public static Integer batteryThreshold;
    public static JSONObject locationConfig;
    public static JSONObject geofenceConfig;
    public static JSONObject httpConfig;
    public static String primaryUrl;
    public static String secondaryUrl;
    public static String logLevelName;
    public static Integer maxRecords;
    public static Long lastUpdateTime;
    public static Boolean enabled;
    public static Boolean debugOn;
    public static Boolean motionDetection;
    public static Integer priorityLevel;
    public static Boolean autoStart;
    public static Boolean speedAdjust;
    public static Boolean batchEnabled;
    public static Boolean wifiOnly;
    public static Boolean stationaryEnabled;
    public static Boolean isHeadless;
    public static String licenseKey;
    public static Float distanceFilter;
    public static Float geofenceRadius;
    public static Integer desiredAccuracy;
    public static Long heartbeatInterval;
    public static Long fastestInterval;
    public static Integer syncPeriod;
    public static Long stopTimeout;
    public static Boolean useKalman;
    public static Float motionScale;
    public static Boolean locationPermission;
    public static Long lastLocationTime;
    public static Integer recordLimit;
    public static ArrayList<Integer> activityTypes;
    public static Boolean isMoving;
    public static Integer sampleCount;
    public static Long lastStartTime;
    public static Boolean locationEnabled;
    public static Boolean hasPosition;
    public static Integer stopDelay;
    public static Integer maxBatchSize;
    public static Boolean foregroundService;
    public static Integer notificationId;
    public static String defaultUrl;
    public static String overrideUrl;
    public static String serverUrl;
    public static JSONArray pendingEvents;
    public static String token;
    public static Boolean allowNotification;
    public static String host;
    public static Integer port;
    /**
     * Only these three fields have initial values; the rest stay null until loadFromJson,
     * applyDefaults or a save method assigns them.
     */
    public static Boolean providerEnabled = DEFAULT_DISABLED;
    /**
     * With no logLevel or logMaxHistory entry supplied, loadFromJson passes these initial values,
     * 5 and 3, to TSLog.
     */
    public static Integer logLevel = 5;
    public static Integer logMaxHistory = 3;

    /**
     * Reports whether loadFromJson has completed; applyDefaults does not affect the result.
     */
    public static boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Requires hasPosition to be true and accuracyLevel to be nonzero; either field being null
     * throws on unboxing.
     */
    private static boolean isPositionValid() {
        return (hasPosition && accuracyLevel != 0);
    }

    /**
     * Grows currentDistance with speed unless Kalman filtering is on or the speed is not positive,
     * in which case currentDistance comes back unchanged.
     */
    private static float computeScaledDistance(float speed) {
        if (!(speed <= 0.0F) && !isUseKalman()) {
            // Rounds speed/5 to the nearest whole number, since multiplying by 5 and dividing by 5
            // cancel. For example, speed 12 gives floor(2.4 + 0.5) = 2.
            float distance = (float) ((Math.floor((speed / 5.0) + 0.5) * 5.0) / 5.0);
            if (distance < 0.0F) {
                distance = 0.0F;
            }
            // With currentDistance 10, motionScale 1 and a rounded value of 2, the result is 10 +
            // 10 × 1 × 2 = 30.
            return currentDistance + (currentDistance * motionScale * distance);
        }
        return currentDistance;
    }

    /**
     * True for every key present in the last loadFromJson params, including keys whose value then
     * failed to parse.
     */
    private static Boolean has(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Strips the characters matched by a pattern, splits on a separator and maps each name,
     * ignoring case, to a DetectedActivity constant. Names are added in the order given and
     * duplicates are kept.
     */
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String name : value.replaceAll(Application.ihFGGH(""), "").split(Application.ihFGGH(""))) {
            int activityType;
            if (name.equalsIgnoreCase(Application.ihFGGH(""))) {
                activityType = DetectedActivity.IN_VEHICLE;
            } else if (name.equalsIgnoreCase(Application.ihFGGH(""))) {
                activityType = DetectedActivity.ON_BICYCLE;
            } else if (name.equalsIgnoreCase(Application.ihFGGH(""))) {
                activityType = DetectedActivity.ON_FOOT;
            } else if (name.equalsIgnoreCase(Application.ihFGGH(""))) {
                activityType = DetectedActivity.RUNNING;
            } else {
                // Tokens matching none of the known names are logged and skipped, so one bad name
                // does not discard the rest of the list.
                if (!name.equalsIgnoreCase(Application.ihFGGH(""))) {
                    TSLog.logger.warn(TSLog.error(Application.ihFGGH("") + name));
                    continue;
                }
                activityType = DetectedActivity.WALKING;
            }
            list.add(activityType);
        }
        return list;
    }

    /**
     * The settings are printed as JSON indented by two spaces; if serialising fails, the header
     * and footer are still logged without the body.
     */
    private static void printSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.ihFGGH("")));
        try {
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.ihFGGH(""));
        TSLog.logger.info(sb.toString());
    }

    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < entries.size(); i++) {
            SettingDefinition entry = entries.get(i);
            // Only settings actually stored in prefs appear, so an entry never written is absent
            // rather than shown with its default.
            if (prefs.contains(entry.key)) {
                Object value = readPreference(entry);
                if (entry.type == 2) {
                    // Going through the float's text avoids widening noise: a stored 0.1f becomes
                    // 0.1 here, not 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    // A value JSONObject rejects, such as NaN, is logged and its key left out, and
                    // the loop continues.
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.ihFGGH("") + entry.key + Application.ihFGGH("")), e);
                }
            }
        }
        return json;
    }

    /**
     * This save method and the ones after it update the in-memory field first and then persist it
     * under a fixed key with apply(); a null Boolean or Float argument throws on unboxing.
     */
    private static void saveHeadless(boolean enabled) {
        isHeadless = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.ihFGGH(""), enabled);
        editor.apply();
    }

    private static void saveForeground(Boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        isForeground = enabled;
        editor.putBoolean(Application.ihFGGH(""), enabled);
        editor.apply();
    }

    private static void saveLastUpdateTime(long time) {
        lastUpdateTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.ihFGGH(""), lastUpdateTime);
        editor.apply();
    }

    private static void saveLicenseKey(String licenseKey) {
        Settings.licenseKey = licenseKey;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.ihFGGH(""), Settings.licenseKey);
        editor.apply();
    }

    private static void saveDistanceFilter(Float distanceFilter) {
        Settings.distanceFilter = distanceFilter;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.ihFGGH(""), Settings.distanceFilter);
        editor.apply();
    }

    private static void saveIsRunning(boolean value) {
        isRunning = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.ihFGGH(""), value);
        editor.apply();
    }

    /**
     * These setters change only the in-memory field; nothing is written to prefs, so the value
     * does not survive a restart.
     */
    private static void setCurrentDistance(float distance) {
        currentDistance = distance;
    }

    private static void setSampleCount(Integer value) {
        sampleCount = value;
    }

    private static void setClientId(String value) {
        clientId = value;
    }

    private static void setShutdown(boolean shutdown) {
        Settings.isShutdown = shutdown;
    }

    private static void onInit() {
    }

    /**
     * Called from verifyPackageSignature once a digest is available; the flag is never cleared
     * here.
     */
    private static void markStarted() {
        isStarted = true;
    }

    private static String getAuthToken() {
        return authToken;
    }

    /**
     * An empty URL counts as unset and comes back as null, so callers have only one case to test.
     */
    private static String getPrimaryUrl() {
        return !primaryUrl.isEmpty() ? primaryUrl : null;
    }

    private static String getSecondaryUrl() {
        return !secondaryUrl.isEmpty() ? secondaryUrl : null;
    }

    private static boolean isShutdown() {
        return isShutdown;
    }

    /**
     * Shutdown wins: once setShutdown(true) is called, this returns false even with tracking
     * enabled.
     */
    private static boolean isTrackingEnabled() {
        return trackingEnabled && !isShutdown;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static int getBatteryThreshold() {
        return batteryThreshold;
    }

    private static String getLogLevelName() {
        // Only two level names, compared ignoring case, are accepted; any other value is logged
        // and replaced.
        if (!logLevelName.equalsIgnoreCase(Application.ihFGGH("")) && !logLevelName.equalsIgnoreCase(Application.ihFGGH(""))) {
            TSLog.logger.warn(TSLog.warn(Application.ihFGGH("") + logLevelName));
            // The replacement is written to the field itself, so later calls return it directly,
            // while prefs keeps the original value.
            logLevelName = Application.ihFGGH("");
        }
        return logLevelName;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static int getStopDelay() {
        return stopDelay;
    }

    private static boolean isForeground() {
        return isForeground;
    }

    // Always on from Android 8.0 (API 26).
    private static boolean isForegroundService() {
        // Besides returning true, this overwrites the field, so direct reads of foregroundService
        // also see true afterwards; the value is not persisted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundService = true;
        }
        return foregroundService;
    }

    private static boolean isDebugOn() {
        return debugOn;
    }

    private static long getLastStartTime() {
        return lastStartTime;
    }

    private static long getStopTimeout() {
        return stopTimeout;
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static long getFastestInterval() {
        return fastestInterval;
    }

    private static Integer getSyncPeriod() {
        return syncPeriod;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    private static boolean isMotionDetection() {
        return motionDetection;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean isSpeedAdjusted() {
        return speedAdjust;
    }

    private static boolean isBatchEnabled() {
        return batchEnabled;
    }

    private static boolean isWifiOnly() {
        return wifiOnly;
    }

    private static boolean isStationaryEnabled() {
        return stationaryEnabled;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    private static Integer getRecordLimit() {
        return recordLimit;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static JSONArray getPendingEvents() {
        return pendingEvents;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static boolean isMoving() {
        return isMoving;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static String getTag() {
        return tag;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static String getApiSecret() {
        return apiSecret;
    }

    private static String getDefaultUrl() {
        return defaultUrl;
    }

    /**
     * A non-empty overrideUrl takes precedence over defaultUrl; an empty one falls back to it.
     */
    private static String getActiveUrl() {
        return !overrideUrl.isEmpty() ? overrideUrl : defaultUrl;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns false before any load, because this field, unlike most others here, has an initial
     * value.
     */
    private static boolean isProviderEnabled() {
        return providerEnabled;
    }

    private static Integer getAccuracyLevel() {
        return accuracyLevel;
    }

    private static Integer getPriorityLevel() {
        return priorityLevel;
    }

    private static boolean isAllowNotification() {
        return allowNotification;
    }

    private static String getToken() {
        return token;
    }

    private static String getHost() {
        return host;
    }

    private static Integer getPort() {
        return port;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static float getGeofenceRadius() {
        return geofenceRadius;
    }

    // Logging settings.
    private static int getLogLevel() {
        // Unboxes logLevel; loadFromJson passes this value to TSLog after each load.
        return logLevel;
    }

    private static int getLogMaxHistory() {
        return logMaxHistory;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static boolean isLocationEnabled() {
        return locationEnabled;
    }

    private static boolean isHeadless() {
        return isHeadless;
    }

    private static boolean isRunning() {
        return isRunning;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Compares the stored key, ignoring case, with a fixed string.
     */
    private static boolean isLicenseTrial() {
        return licenseKey.equalsIgnoreCase(Application.ihFGGH(""));
    }

    private static boolean isUseKalman() {
        return useKalman;
    }

    private static float getCurrentDistance() {
        return currentDistance;
    }

    private static float getMotionScale() {
        return motionScale;
    }

    private static boolean hasLocationPermission() {
        return locationPermission;
    }

    private static String getClientId() {
        return clientId;
    }

    private static JSONObject getLocationConfig() {
        return locationConfig;
    }

    private static JSONObject getGeofenceConfig() {
        return geofenceConfig;
    }

    private static JSONObject getHttpConfig() {
        return httpConfig;
    }

    /**
     * A null deviceId yields a fixed fallback string instead of null.
     */
    private static String getDeviceId() {
        return (deviceId == null) ? Application.ihFGGH("") : deviceId;
    }
}
