/*
 * Declares how log rows are written and read: callers pass plain text, a new location or a
 * geofencing event, and read back every stored entry as a list.
 */
package com.dalteria.core.database;

import com.dalteria.core.database.entities.GeofencingEventInfo;
import com.dalteria.core.database.entities.LogEntry;
import com.dalteria.core.dto.DalteriaLatLng;

import java.util.List;

public interface LogEntryRepository {
    public void insert(String description);

    public void pushedNewLocation(DalteriaLatLng dalteriaLatLng);

    public void receivedGeofencingEventInfo(GeofencingEventInfo geofencingEventInfo);

    public List<LogEntry> getAll();
}
