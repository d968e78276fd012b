/*
 * Implements the geofencing event DAO over a RoomDatabase by binding SQL statements field by
 * field. The constructor builds one insertion adapter and one deletion adapter, and insert and
 * delete each run their adapter inside a transaction. getById takes a pooled one-argument query,
 * reads the first matching row into a new entity, then closes the cursor and releases the
 * statement. The column order in the INSERT text must match the bind indexes 1 to 4.
 */
package com.dalteria.core.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dalteria.core.database.entities.GeofencingEventInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GeofencingEventInfoDao_Impl implements GeofencingEventInfoDao {
  // Shared by all three methods for transactions and queries.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GeofencingEventInfo> __insertionAdapterOfGeofencingEventInfo;

  private final EntityDeletionOrUpdateAdapter<GeofencingEventInfo> __deletionAdapterOfGeofencingEventInfo;

  public GeofencingEventInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Bind index 1 is id, 2 work_id, 3 transition type and 4 the ids string; changing the order on
    // one side and not the other puts values into the wrong columns.
    this.__insertionAdapterOfGeofencingEventInfo = new EntityInsertionAdapter<GeofencingEventInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `GeofencingEventInfo` (`id`,`work_id`,`geofence_transition_type`,`triggering_geofences_ids_string`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeofencingEventInfo value) {
        // A null id is bound as SQL NULL instead of being passed to bindString.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        // Both fields are primitive ints, so they are bound directly with no null branch.
        stmt.bindLong(2, value.workId);
        stmt.bindLong(3, value.geofenceTransitionType);
        if (value.triggeringGeofencesIdsString == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.triggeringGeofencesIdsString);
        }
      }
    };
    // The delete matches on id alone, so the other fields of the passed object play no part in
    // which row is removed.
    this.__deletionAdapterOfGeofencingEventInfo = new EntityDeletionOrUpdateAdapter<GeofencingEventInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `GeofencingEventInfo` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeofencingEventInfo value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }
    };
  }

  @Override
  public void insert(GeofencingEventInfo geofencingEventInfo) {
    // Room check that rejects a blocking call made while a suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
      // finally block rolls the write back.
      __insertionAdapterOfGeofencingEventInfo.insert(geofencingEventInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(GeofencingEventInfo geofencingEventInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE; when no row has that id, nothing is deleted and no error is
      // raised.
      __deletionAdapterOfGeofencingEventInfo.handle(geofencingEventInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public GeofencingEventInfo getById(String id) {
    final String _sql = "SELECT * FROM GeofencingEventInfo WHERE id = ?";
    // The statement comes from Room's pool with one bind slot, so the finally block must release
    // it for reuse.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory; null means no cancellation signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "work_id");
      final int _cursorIndexOfGeofenceTransitionType = CursorUtil.getColumnIndexOrThrow(_cursor, "geofence_transition_type");
      final int _cursorIndexOfTriggeringGeofencesIdsString = CursorUtil.getColumnIndexOrThrow(_cursor, "triggering_geofences_ids_string");
      final GeofencingEventInfo _result;
      // Only the first row is read, and because id is the primary key at most one row can match;
      // no row gives null, which callers must handle.
      if(_cursor.moveToFirst()) {
        _result = new GeofencingEventInfo();
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.workId = _cursor.getInt(_cursorIndexOfWorkId);
        _result.geofenceTransitionType = _cursor.getInt(_cursorIndexOfGeofenceTransitionType);
        _result.triggeringGeofencesIdsString = _cursor.getString(_cursorIndexOfTriggeringGeofencesIdsString);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, on both the normal and the
      // exception path.
      _cursor.close();
      _statement.release();
    }
  }
}
