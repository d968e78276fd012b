/*
 * Room entity for one geofencing event, keyed by a non-null string id, with an integer work id, an
 * integer transition type and an optional string of triggering geofence ids.
 */
package com.dalteria.core.database.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class GeofencingEventInfo {
    @PrimaryKey
    @NonNull public String id;

    @ColumnInfo(name = "work_id")
    public int workId;

    @ColumnInfo(name = "geofence_transition_type")
    public int geofenceTransitionType;

    @Nullable
    @ColumnInfo(name = "triggering_geofences_ids_string")
    public String triggeringGeofencesIdsString;
}
