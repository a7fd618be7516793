/*
 * Creates the SQLite database that stores door-open records, through one helper shared by the
 * whole process. getInstance builds the helper lazily from the application context.
 * SQLiteOpenHelper calls onCreate when the database file does not yet exist, and onCreate makes
 * the opendoor_record_info table, whose seven columns match OpenDoorRecord's fields.
 */
package com.synotor.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper for the process, holding the table opendoor_record_info.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "synotor_sdk.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads making the first call at once cannot build two helpers;
     * only the application context is kept, so the static field never holds the Activity that was
     * passed in.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table declares no primary key and no unique constraint; every column can be null.
        db.execSQL("create table opendoor_record_info (devSn text, eventType integer, "
                + "terminalApplyType integer, terminalOsType integer, eventTime text, "
                + "uploadResult integer, expand text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
