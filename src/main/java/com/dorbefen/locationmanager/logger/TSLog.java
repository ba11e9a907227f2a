/*
 * Keeps one static logger shared by the whole library. Each call goes through record, which
 * filters by logLevel, writes to logcat, and inserts a row into the log table once init has
 * supplied the database. init also prunes rows older than maxHistory days. The static helpers
 * header, boxRow, error and warn only decorate message text, and writeLogFile saves text into the
 * cache directory.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The library's log. Each record at or below the log level (0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose)
 * goes to android.util.Log and, once init has the app's context, to the log table of the library's database.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    /**
     * LEVELS and PRIORITIES are both indexed by the numeric level, so the two must keep the same
     * length and order.
     */
    private static final String[] LEVELS = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};
    private static final int[] PRIORITIES = {Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};
    private static final String LINE = "══════════════════════════════════════════════════";

    public static final Logger logger = new Logger();

    /**
     * 5 lets every level through until setLogLevel changes it.
     */
    private static int logLevel = 5;
    /**
     * The days of rows to keep. The value is stored even before init, and init then applies it.
     */
    private static int maxHistory = 3;
    /**
     * Package-private so TSLogReader can query it; null until init.
     */
    static DatabaseHelper database;

    public static class Logger {
        public void error(String message) {
            record(1, message, null);
        }

        public void error(String message, Throwable error) {
            record(1, message, error);
        }

        public void warn(String message) {
            record(2, message, null);
        }

        public void info(String message) {
            record(3, message, null);
        }

        public void debug(String message) {
            record(4, message, null);
        }

        public void debug(String message, Throwable error) {
            record(4, message, error);
        }
    }

    public static void init(Context context) {
        database = DatabaseHelper.getInstance(context);
        // Applies the stored retention as soon as the table becomes reachable.
        setMaxHistory(maxHistory);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    // Keeps records of the last days only.
    public static void setMaxHistory(int days) {
        maxHistory = days;
        if (database != null) {
            // 24L makes the product long; with int arithmetic, days * 86,400,000 overflows beyond
            // 24 days. For example, 3 days cuts at now minus 259,200,000 ms.
            long oldest = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
            database.getWritableDatabase().delete("log", "timestamp < ?", new String[]{String.valueOf(oldest)});
        }
    }

    public static void destroyLog() {
        database.getWritableDatabase().delete("log", null, null);
    }

    private static void record(int level, String message, Throwable error) {
        // Higher numbers are more verbose. With logLevel 3, info (3) is kept and debug (4) is
        // dropped. With 0, every call is dropped, since each Logger method passes 1 or more.
        if (level > logLevel) {
            return;
        }
        // A null message becomes "null", and a throwable appends its stack trace on new lines.
        message = (error == null) ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(error);
        Log.println(PRIORITIES[level], TAG, message);
        // Before init, records reach logcat only.
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", LEVELS[level]);
            values.put("message", message);
            try {
                database.getWritableDatabase().insert("log", null, values);
            } catch (SQLiteException e) {
                // Goes straight to logcat rather than through record, which would attempt the same
                // failing insert again.
                Log.e(TAG, e.toString());
            }
        }
    }

    public static String header(String text) {
        // Opens a box: a top rule, the text row and a divider, each on its own line.
        return "\n╔" + LINE + "\n║ " + text + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String error(String text) {
        return "‼️ " + text;
    }

    public static String warn(String text) {
        return "⚠️ " + text;
    }

    // Writes the text to a file in the app's cache, for upload.
    public static File writeLogFile(Context context, String text) {
        File file = new File(context.getCacheDir(), "background-geolocation.log");
        // FileWriter truncates the file, so each call replaces the previous content.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
            return file;
        } catch (IOException e) {
            logger.error(error(e.getMessage()), e);
            // Null tells the caller that no file was written.
            return null;
        }
    }
}
