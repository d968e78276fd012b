/*
 * Holds two log repositories: one backed by the DAO, which stamps each entry with a random UUID
 * and the current time, and a nested no-op one whose reads return empty lists. createInstance
 * returns the no-op one, so writes through the returned repository have no effect.
 */
package com.dalteria.core.database.repositoryImpl;

import android.content.Context;

import com.dalteria.core.database.LogEntryRepository;
import com.dalteria.core.database.dao.LogEntryDao;
import com.dalteria.core.database.entities.GeofencingEventInfo;
import com.dalteria.core.database.entities.LogEntry;
import com.dalteria.core.dto.DalteriaLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LogEntryRepositoryImpl implements LogEntryRepository {
    private final LogEntryDao logEntryDao;

    public static LogEntryRepository createInstance(Context context) {
        // Database logging is disabled: entries are discarded.
        return new FakeLogEntryRepositoryImpl();
    }

    private LogEntryRepositoryImpl(LogEntryDao logEntryDao) {
        this.logEntryDao = logEntryDao;
    }

    @Override
    public List<LogEntry> getAll() {
        return logEntryDao.getAll();
    }

    @Override
    public void insert(String entryDescription) {
        // createLogEntry sets id and epoch before the description is added; because each id is a
        // fresh random UUID, the REPLACE insert does not overwrite earlier rows in practice.
        LogEntry logEntry = createLogEntry();
        logEntry.description = entryDescription;
        logEntryDao.insert(logEntry);
    }

    @Override
    public void pushedNewLocation(DalteriaLatLng dalteriaLatLng) {
        LogEntry logEntry = createLogEntry();
        // The description is "Loc: " followed by latitude and longitude, separated by one space.
        logEntry.description = "Loc: " + dalteriaLatLng.getLatitude() + " " + dalteriaLatLng.getLongitude();
        logEntryDao.insert(logEntry);
    }

    @Override
    public void receivedGeofencingEventInfo(GeofencingEventInfo geofencingEventInfo) {
        LogEntry logEntry = createLogEntry();
        // String concatenation prints a null ids string as "null": id "a", type 1 and no ids give
        // "Geo: a 1 null".
        logEntry.description = "Geo: " + geofencingEventInfo.id + " " + geofencingEventInfo.geofenceTransitionType + " " + geofencingEventInfo.triggeringGeofencesIdsString;
        logEntryDao.insert(logEntry);
    }

    private LogEntry createLogEntry() {
        LogEntry logEntry = new LogEntry();
        logEntry.id = UUID.randomUUID().toString();
        // Wall-clock milliseconds, the value getAll sorts by in descending order.
        logEntry.epoch = System.currentTimeMillis();
        return logEntry;
    }

    /**
     * Returns a new empty list from each getAll and ignores every write, so nothing is stored.
     */
    private static class FakeLogEntryRepositoryImpl implements LogEntryRepository{

        @Override
        public List<LogEntry> getAll() {
            return new ArrayList<>();
        }

        @Override
        public void insert(String s) {

        }

        @Override
        public void pushedNewLocation(DalteriaLatLng dalteriaLatLng) {

        }

        @Override
        public void receivedGeofencingEventInfo(GeofencingEventInfo geofencingEventInfo) {

        }
    }
}
