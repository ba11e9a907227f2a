/*
 * Dumps the log table as text in insertion order, one line per row: the time in the device's zone,
 * the level and the message. A message that holds newlines, such as a header or a stack trace,
 * spans several lines. Returns null before init or when the table is empty.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TSLogReader {
    /**
     * @return the recorded log as text, a line a record, or null when there is none
     */
    public static String getLog() {
        if (TSLog.database == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = TSLog.database.getReadableDatabase().query("log", new String[]{"timestamp", "level", "message"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                sb.append(format.format(new Date(c.getLong(0)))).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append('\n');
            }
        }
        return (sb.length() == 0) ? null : sb.toString();
    }
}
