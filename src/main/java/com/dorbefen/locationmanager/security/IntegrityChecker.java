/*
 * Enables an optional plugin once a check passes. setupPlugin stores the event in TSConfig and
 * then runs checkPlugin. checkPlugin reads that event back, maps it to a key and compares a digest
 * of key and package name with manifest meta-data; a debuggable build passes without it.
 * loadPlugins instead maps each event in a JSON object to a class name and calls that class's
 * static factory and entry method by reflection. Both caches, pluginActive and debuggableCache,
 * live on one shared instance from getInstance.
 */
package com.dorbefen.locationmanager.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrityChecker {

    /**
     * Set lazily by getInstance, then reused by every caller.
     */
    private static IntegrityChecker instance;

    /**
     * Null until isDebuggable first runs; after that it holds the answer, including the false
     * stored when a lookup fails.
     */
    private Boolean debuggableCache = null;

    /**
     * The unsynchronized null check is the fast path; createInstance checks again under the class
     * lock, so only one object is ever stored.
     */
    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * The only event id that checkPlugin and setupPlugin act on, and the only key in
     * pluginClassMap.
     */
    public final static int pluginEventId = 1;


    private final static String firstReservedString = Application.ihFGGH("");
    private final static String secondReservedString = Application.ihFGGH("");
    private final static String thirdReservedString = Application.ihFGGH("");


    /**
     * Maps event ids to the class names that loadPlugins hands to invokePluginEntry.
     */
    private final static Map<Integer, String> pluginClassMap = new HashMap<Integer, String>();
    static {
        pluginClassMap.put(pluginEventId, Application.ihFGGH(""));
    }

    private void logError(String title, String contentText) {
        TSLog.logger.error(TSLog.error(title +
                Application.ihFGGH("") +
                contentText));
    }

    // Compares a digest built from the key and the package name with the value stored in the manifest meta-data under that key.
    private boolean verifySignature(Context context, String type) {
        String packageName = context.getPackageName();

        String expectedValue = readMetaData(context, type);

        // With no stored value there is nothing to compare, so the check fails before any hashing.
        if (expectedValue == null) {
            logError(Application.ihFGGH("") + type,
                    Application.ihFGGH("") +
                            type +
                            Application.ihFGGH(""));
            return false;
        }

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(Application.ihFGGH(""));
        } catch (Exception e) {
            logError(Application.ihFGGH("") + type, packageName);
            return false;
        }

        try {

            // The digest covers the key and the package name, so meta-data copied from another
            // package does not match.
            byte[] digest = messageDigest.digest((type +
                    Application.ihFGGH("") +
                    packageName +
                    Application.ihFGGH("") +
                    Application.ihFGGH("")).getBytes(Application.ihFGGH("")));

            // The width grows with the digest size, e.g. a 32-byte digest gives 64.
            String generatedString =
                    String.format(Application.ihFGGH("") + (digest.length * 2) + Application.ihFGGH(""), new BigInteger(1, digest));

            // Case is ignored, so stored values in upper or lower case both match.
            if (generatedString.equalsIgnoreCase(expectedValue)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.ihFGGH("")));
        }

        logError(Application.ihFGGH("") + type, packageName);
        return false;
    }

    private static synchronized IntegrityChecker createInstance() {
        if (instance == null) {
            instance =  new IntegrityChecker();
        }
        return instance;
    }

    /**
     * A missing package gives null, which verifySignature treats like a missing entry.
     */
    private String readMetaData(Context context, String key) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            String value = bundle.getString(key);
            return value == null ? null : value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    // Reads the debuggable flag constant by reflection and checks it against the application's flags; the result is cached.
    private boolean isDebuggable(Context context) {
        // The flag never changes while the process runs, so it is looked up once.
        if (debuggableCache != null) {
            return debuggableCache;
        }
        final String thePackageName = context.getPackageName();
        try {
            Field f = null;
            try {
                f = ApplicationInfo.class.getDeclaredField(Application.ihFGGH(""));
                ApplicationInfo thisInfo = context.getPackageManager().getApplicationInfo(
                        thePackageName, 0);
                // The field is static, so the object passed to getInt is ignored.
                int DEBUGGABLE = f.getInt(f);
                debuggableCache = ((thisInfo.flags & DEBUGGABLE) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                debuggableCache = false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                debuggableCache = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            debuggableCache = false;
        }
        return debuggableCache;
    }


    /**
     * The first method is called with the Context to get an instance, and the second is then
     * called on that instance. Any failure is logged and swallowed, so one bad plugin does not
     * stop the loop in loadPlugins.
     */
    private void invokePluginEntry(Context context, String className) {
        try {
            Class<?> clz = Class.forName(className);
            Method singleton = clz.getMethod(Application.ihFGGH(""), Context.class);
            Method entry = clz.getMethod(Application.ihFGGH(""));

            Object plugin = singleton.invoke(clz, context);
            entry.invoke(plugin);

        } catch (ClassNotFoundException e) {
            Log.e(Application.ihFGGH(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.ihFGGH(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.ihFGGH(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.ihFGGH(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.ihFGGH(""), e.toString());
        }
    }

    /**
     * Once true it stays true, and later checkPlugin calls skip all checks.
     */
    private Boolean pluginActive = false;
    public void setupPlugin(Context context, int event) {
        if (event == pluginEventId) {
            TSConfig.getInstance(context).setPluginForEvent(event, Application.ihFGGH(""));
            checkPlugin(context);
        }
    }

    /**
     * Each value in the object is read as an event id and the keys are ignored.
     */
    public void loadPlugins(Context context, JSONObject plugin) {
        Iterator<String> iterator = plugin.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // A value that is not an int throws JSONException, which skips only this entry.
                Integer event = plugin.getInt(key);
                // An id with no entry yields null, which ends in the catch-all of
                // invokePluginEntry.
                String className = pluginClassMap.get(event);
                invokePluginEntry(context, className);

            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean checkPlugin(Context context) {
        if (!pluginActive) {
            int pluginForEvent = TSConfig.getInstance(context).getPluginForEvent(Application.ihFGGH(""));
            // Zero or a negative value means no plugin event was recorded, so only the debuggable
            // fallback can enable it.
            if (pluginForEvent > 0) {

                String className = null;

                if (pluginForEvent == pluginEventId) {
                    className = Application.ihFGGH("");
                }

                if (className != null) {
                    pluginActive = verifySignature(context, className);
                }
            }
            // A debuggable build turns the plugin on even when the check failed or never ran.
            if (!pluginActive && isDebuggable(context)) {
                pluginActive = true;
            }
        }
        return pluginActive;
    }
}
