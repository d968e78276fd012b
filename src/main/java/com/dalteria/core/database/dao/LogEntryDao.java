/*
 * Declares the Room contract for log rows: an insert that replaces on conflict, and a read of at
 * most 1000 entries, newest epoch first.
 */
package com.dalteria.core.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.dalteria.core.database.entities.LogEntry;

import java.util.List;

@Dao
public interface LogEntryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LogEntry logEntry);

    @Query("SELECT * FROM LogEntry ORDER BY epoch DESC LIMIT 1000")
    List<LogEntry> getAll();
}
