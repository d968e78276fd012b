/*
 * Room entity for one log line, with a string primary key, a nullable epoch and a description.
 */
package com.dalteria.core.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class LogEntry {
    @PrimaryKey
    @NonNull
    public String id;

    public Long epoch;

    @ColumnInfo(name = "description")
    public String description;

    /**
     * With epoch 42 and description "x" this gives "42 - x"; a null field prints as "null".
     */
    @Override
    public String toString() {
        return epoch + " - " + description;
    }
}
