/*
 * Supplies one shared Room database holding the geofencing-event and log-entry tables, built on
 * the first request and reached through its two DAO accessors.
 */
package com.dalteria.core.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dalteria.core.database.dao.GeofencingEventInfoDao;
import com.dalteria.core.database.dao.LogEntryDao;

public abstract class AppDatabase extends RoomDatabase {

    public static final String DATABASE_NAME = "dalteria_app_database";

    private static AppDatabase instance;

    /**
     * Synchronized so that concurrent first calls build a single instance; later calls ignore
     * their context, and a version change without a migration wipes the stored rows.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME).fallbackToDestructiveMigration().allowMainThreadQueries().build();
        }
        return instance;
    }

    public abstract GeofencingEventInfoDao geofencingEventInfoDao();

    public abstract LogEntryDao logEntryDao();
}
