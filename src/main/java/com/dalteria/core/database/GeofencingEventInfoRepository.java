/*
 * Declares insert, delete and string-id lookup for geofencing event records, matching the TEXT
 * primary key of the GeofencingEventInfo table.
 */
package com.dalteria.core.database;

import com.dalteria.core.database.entities.GeofencingEventInfo;

public interface GeofencingEventInfoRepository {
    public void insert(GeofencingEventInfo geofencingEventInfo);

    public void delete(GeofencingEventInfo geofencingEventInfo);

    public GeofencingEventInfo getById(String id);
}
