/*
 * Creates the local SQLite database and its four tables, Insertion, Multimedia, Channel and
 * Category. SQLiteOpenHelper runs onCreate when the database file is first created.
 */
package com.dalteria.core.utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class has the job of creating the database and its tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dalteriaDB";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file and calls
     * onUpgrade when this one is higher, so any schema change needs a new number.
     */
    private static final int DB_VERSION = 1;
    public DatabaseHelper(Context context) {
        super(context,DB_NAME, null, DB_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes each statement do nothing when the table is already there. Each
        // column fragment ends with a comma except the last one before the closing parenthesis, so
        // a new last column also needs a comma added to the line before it. Only Insertion
        // declares a primary key; as INTEGER PRIMARY KEY, id becomes the table's rowid.
        String myquery="CREATE TABLE IF NOT EXISTS Insertion ("
                       +" id INTEGER PRIMARY KEY NOT NULL,";
                myquery+=" channel_id INTEGER,";
                myquery+=" Type TEXT NOT NULL,";
                myquery+=" Title TEXT NOT NULL,";
                myquery+=" Body TEXT NOT NULL,";
                myquery+=" PublishingDate INTEGER NOT NULL,";
                myquery+=" ShowCasePictureUrl TEXT NOT NULL,";
                myquery+=" StartDate INTEGER NOT NULL,";
                myquery+=" EndDate INTEGER NOT NULL,";
                myquery+=" LikesNumber INTEGER NOT NULL,";
                // SQLite has no boolean storage class; a BOOL column gets numeric affinity, so
                // flags are stored as numbers such as 0 and 1.
                myquery+=" UserIsLiker BOOL NOT NULL,";
                myquery+=" CommentsAllowed BOOL NOT NULL,";
                myquery+=" AdvType TEXT NOT NULL";
                myquery+=")";
                db.execSQL(myquery);
                myquery="CREATE TABLE IF NOT EXISTS Multimedia ("
                        + " id_multimedia INTEGER NOT NULL,";
                myquery+=" Type TEXT NOT NULL,";
                myquery+=" ThumbUrl TEXT NOT NULL,";
                myquery+=" OriginalUrl TEXT NOT NULL";
                myquery+=")";
        db.execSQL(myquery);
        myquery="CREATE TABLE IF NOT EXISTS Channel ("
                + " Id_channel INTEGER NOT NULL,";
        myquery+=" category_id INTEGER NOT NULL,";
        myquery+=" Name TEXT NOT NULL,";
        myquery+=" Type TEXT NOT NULL,";
        myquery+=" Description TEXT,";
        myquery+=" SubscriptionId INTEGER NOT NULL,";
        myquery+=" ProfilePictureUrl TEXT NOT NULL,";
        myquery+=" CoverPictureUrl TEXT NOT NULL,";
        // DOUBLE gives the column REAL affinity, so coordinates are stored as floating point
        // values.
        myquery+=" Latitude DOUBLE NOT NULL,";
        myquery+=" Longitude DOUBLE NOT NULL,";
        myquery+=" FullAddress TEXT NOT NULL,";
        myquery+=" FollowersNumber INTEGER NOT NULL,";
        myquery+=" LastUpdatesNumber INTEGER NOT NULL,";
        myquery+=" UserIsFollower BOOL NOT NULL";
        myquery+=")";
        db.execSQL(myquery);
        myquery="CREATE TABLE IF NOT EXISTS Category ("
                + " Id_category INTEGER NOT NULL,";
        myquery+=" Name TEXT NOT NULL,";
        myquery+=" Description TEXT";
        myquery+=")";
        db.execSQL(myquery);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
