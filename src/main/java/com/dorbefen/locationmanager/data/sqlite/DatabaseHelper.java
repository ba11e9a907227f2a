/*
 * Opens one SQLite file at schema version 1 and creates its three tables on first use. A single
 * helper per application context is shared by both DAOs and by TSLog, so all of them work on the
 * same database object.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: stored locations, geofences and the log.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // onCreate runs only when the file does not exist yet, and onUpgrade does nothing, so
        // existing installs keep their tables exactly as first created.
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are never reused. Ordering by id therefore gives
        // insertion order, and ids deleted after a sync never come back.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, json TEXT)");
        // identifier is the primary key, so a GeofenceDAO.create with REPLACE overwrites the row
        // of the same identifier instead of adding a second one.
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL, "
                + "notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
