/*
 * Decides whether the host app's manifest meta-data holds a license key that matches a digest of a
 * prefix and the package name. Failures are logged as an error box and an ErrorReporter is posted
 * to the main thread. isValid runs verifyLicense and caches the outcome in static flags.
 * verifyLicense picks the prefix from which marker classes are loadable and reads the key through
 * readMetaDataKey. It compares through verifySignature, retrying with the last package segment
 * removed when that segment is in a known list. A debuggable build always passes isValid.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseVerifier {
    private static final String encodedValueA = Application.decode("");
    private static final String encodedValueB = Application.decode("");
    private static final String encodedValueC = Application.decode("");
    private static final String encodedValueD = Application.decode("");
    private static final String encodedValueE = Application.decode("");
    private static final String encodedValueF = Application.decode("");
    private static final String encodedValueG = Application.decode("");
    private static final String encodedValueH = Application.decode("");
    private static final String encodedValueI = Application.decode("");
    private static final String encodedValueJ = Application.decode("");
    private static final String encodedValueK = Application.decode("");
    private static final String encodedValueL = Application.decode("");
    private static final String encodedValueM = Application.decode("");
    private static final String encodedValueN = Application.decode("");
    private static final String encodedValueO = Application.decode("");
    private static final String encodedValueQ = Application.decode("");
    private static final String encodedValueR = Application.decode("");
    private static final String encodedValueS = Application.decode("");
    private static final String encodedValueT = Application.decode("");
    /**
     * Seven package-name endings; when the package's last segment is one of these, verifyLicense
     * also tries the key against the package without it.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );


    /**
     * Set by markChecked at the start of every verifyLicense run and cleared again when that run
     * fails on a non-debuggable build, so isValid repeats verification until it succeeds.
     */
    private static boolean suffixChecked = false;

    /**
     * Created lazily on the first call and reused afterwards; anything posted to it runs on the
     * main looper, whatever thread posted it.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static Handler mainHandler;
    /**
     * Becomes true only when readMetaDataKey finds a non-null string value; nothing resets it.
     */
    private static boolean metaDataFound = false;


    /**
     * Cached outcome of the most recent verifyLicense run, read by isValid.
     */
    private static boolean verificationResult = false;

    /**
     * Puts the delimiter only between elements, so an empty list gives an empty string and a
     * single element comes back unchanged.
     */
    private static String join(List<String> values, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String v : values) {
            if (first) first = false; else sb.append(delimiter);
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Discards the result; called for the side effect of running verification and its error
     * reporting.
     */
    public static void check(Context context) {
        isValid(context);
    }

    /**
     * Builds a boxed message with TSLog from the name, package and description, logs it at error
     * level, then hands the same name and description to ErrorReporter on the main thread.
     */
    private static void reportError(Context context, String name, String desc) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();

        sb.append(TSLog.header(name + Application.decode("") + pkg));
        sb.append(TSLog.boxRow(desc));

        // Debuggable builds get one extra row in the box.
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        getMainHandler().post(new ErrorReporter(context, name, desc));
    }

    /**
     * Only ClassNotFoundException maps to false; Class.forName also initializes a class it finds,
     * and other errors reach the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Digests the prefix, package and two fixed pieces as one string and compares the formatted
     * digest to the key, ignoring case; a null digest counts as a mismatch.
     */
    private static boolean verifySignature(String pkg, String prefix, String licenseKey) {
        byte[] bytes = digestBytes(prefix + Application.decode("") + pkg + Application.decode("") + Application.decode(""));
        // The number spliced into the format is twice the byte count, so a 16-byte digest puts 32
        // there; BigInteger with signum 1 reads the bytes as unsigned, so a leading byte with its
        // high bit set does not give a negative value.
        return (bytes != null) && String.format(Application.decode("") + 2 * bytes.length + Application.decode(""), new BigInteger(1, bytes)).equalsIgnoreCase(licenseKey);
    }

    /**
     * True when either of its two named classes can be loaded; verifyLicense uses these marker
     * checks to choose the prefix.
     */
    private static boolean hasClassMarkerA() {
        return (
                isClassPresent(Application.decode("")) ||
                        isClassPresent(Application.decode(""))
        );
    }

    /**
     * Returns true at once on a debuggable build; otherwise it needs the checked flag, a
     * successful cached result and found meta-data.
     */
    public static boolean isValid(Context context) {
        // Verification runs again only while suffixChecked is false: on the first call or after a
        // failed non-debuggable run. A debuggable failure leaves the flag set and is not retried.
        if (!suffixChecked) verificationResult = verifyLicense(context);
        boolean skip = isDebuggable(context);
        return skip || suffixChecked && verificationResult && metaDataFound;
    }

    // Computes the digest through reflection
    private static byte[] digestBytes(String message) {
        // Stays null when any step fails; every exception is caught and logged, so callers only
        // ever see null.
        byte[] out = null;
        try {
            Class<?> digestCls = Class.forName(Application.decode(""));
            Method getInstance = digestCls.getMethod(Application.decode(""), String.class);
            Method digest = digestCls.getMethod(Application.decode(""), byte[].class);
            // The factory method is invoked statically with a fixed name, and the method on its
            // result digests the message bytes encoded with a fixed charset name.
            out = (byte[]) digest.invoke(getInstance.invoke(digestCls, Application.decode("")), message.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return out;
    }

    private static boolean hasClassMarkerB() {
        return (
                isClassPresent(Application.decode("")) ||
                        isClassPresent(Application.decode(""))
        );
    }

    /**
     * Returns false when the package lookup or the reflective field lookup fails.
     */
    private static boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        boolean debug = false;
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    pkg, 0);
            try {
                // The flag constant is read from ApplicationInfo by reflection
                Field fld = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                fld.getInt(fld);
                int flag = appInfo.flags;
                int debugFlag = fld.getInt(fld);
                // Debuggable when the bit read from the reflected field is set in the app's flags.
                debug = ((flag & debugFlag) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return debug;
    }

    private static boolean hasClassMarkerC() {
        return (
                isClassPresent(Application.decode("")) ||
                        isClassPresent(Application.decode("")));
    }

    /**
     * markChecked sets the flag before any failure path, and those paths may clear it again.
     */
    private static boolean verifyLicense(Context context) {
        // Marker groups are tested in the order A, C, B, D, and the first one present picks the
        // prefix; with none present a default is used.
        String prefix = Application.decode(
                (hasClassMarkerA()) ? "" :
                        (hasClassMarkerC()) ? "" :
                                (hasClassMarkerB()) ? "" :
                                        (hasClassMarkerD()) ? "" :
                                                ""
        );

        String pkg = context.getPackageName();
        String licenseKey = readMetaDataKey(context);
        boolean skip = isDebuggable(context);
        markChecked();

        // A missing key is reported and fails at once, without any digest comparison.
        if (licenseKey == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            if (!skip) {
                suffixChecked = false;
            }
            return false;
        }
        try {
            boolean v = verifySignature(pkg, prefix, licenseKey);
            if (v) return v;
            // Splits the package into segments; a package with a single listed segment leaves an
            // empty base after removal.
            String[] parts = pkg.split(Application.decode(""));
            String lastPart = parts[parts.length - 1];
            // Example: segments [x, y, z] with z in knownSuffixes retry with x and y joined by the
            // fixed delimiter; if z is not listed, no retry happens.
            if (knownSuffixes.contains(lastPart)) {
                List<String> remaining = Arrays.asList(Arrays.copyOf(parts, parts.length - 1));
                String basePkg = join(remaining, Application.decode(""));
                if (verifySignature(basePkg, prefix, licenseKey)) return true;
            }
        } catch (Exception e) {
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }
        // Reached on a mismatch in both tries or after an exception above; the report includes the
        // rejected key.
        reportError(context, Application.decode(""), Application.decode("") + licenseKey);
        if (!skip) {
            suffixChecked = false;
        }
        return false;
    }

    /**
     * Checks two meta-data names in order and returns the value of the first one present. If the
     * first name exists, the second is not tried, even when the first holds no string.
     * Bundle.getString yields null for a non-string entry, which counts as no key.
     */
    private static String readMetaDataKey(Context context) {
        String key;
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta == null) {
                return null;
            }
            if (meta.containsKey(Application.decode(""))) {
                key = Application.decode("");
                value = meta.getString(key);
            } else if (meta.containsKey(Application.decode(""))) {
                key = Application.decode("");
                value = meta.getString(key);
            }
            if (value == null) {
                return null;
            }
            metaDataFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is reported and treated as no key.
            reportError(context, Application.decode(""), e.getMessage());
            return null;
        }
    }

    private static boolean hasClassMarkerD() {
        // Single-class marker, tested last when verifyLicense chooses the prefix.
        return isClassPresent(Application.decode(""));
    }

    /**
     * Called by verifyLicense before it validates anything, so the flag is set even on runs that
     * later fail.
     */
    private static void markChecked() {
        suffixChecked = true;
    }
}
