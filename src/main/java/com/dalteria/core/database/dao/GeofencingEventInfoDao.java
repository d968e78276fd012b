/*
 * Declares the Room data-access contract for geofencing event records: insert that replaces on
 * conflict, delete by primary key, and lookup by id.
 */
package com.dalteria.core.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dalteria.core.database.entities.GeofencingEventInfo;

@Dao
public interface GeofencingEventInfoDao {
    /**
     * A row with the same id is overwritten rather than raising a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GeofencingEventInfo geofencingEventInfo);

    @Delete
    void delete(GeofencingEventInfo geofencingEventInfo);

    @Query("SELECT * FROM GeofencingEventInfo WHERE id = :id")
    GeofencingEventInfo getById(String id);
}
