package com.view.ppcs.DataCenter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the legacy device database. DeviceDB creates its own "device" table, so nothing is created
 * or migrated here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String g_dbName = "device.db";
    private static final int g_dbVersion = 1;

    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, g_dbName, factory, g_dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
