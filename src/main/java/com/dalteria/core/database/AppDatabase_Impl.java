/*
 * Concrete Room database behind AppDatabase. At schema version 2 it creates, drops and validates
 * the GeofencingEventInfo and LogEntry tables, registers both with the invalidation tracker, and
 * hands out one lazily built DAO of each type. Room opens the file through the helper built in
 * createOpenHelper. Its delegate runs createAllTables on a fresh file, dropAllTables on a
 * destructive migration, and onValidateSchema to compare the tables on disk with the expected
 * column layout. onOpen stores the database handle that later queries use, and clearAllTables
 * empties both tables in one transaction before compacting the file.
 */
package com.dalteria.core.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dalteria.core.database.dao.GeofencingEventInfoDao;
import com.dalteria.core.database.dao.GeofencingEventInfoDao_Impl;
import com.dalteria.core.database.dao.LogEntryDao;
import com.dalteria.core.database.dao.LogEntryDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so a DAO published inside the synchronized block is seen fully built by threads that
   * read it without the lock.
   */
  private volatile GeofencingEventInfoDao _geofencingEventInfoDao;

  private volatile LogEntryDao _logEntryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version. Opening a file at another version triggers a migration, which
    // under the builder's destructive fallback ends in dropAllTables followed by createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GeofencingEventInfo` (`id` TEXT NOT NULL, `work_id` INTEGER NOT NULL, `geofence_transition_type` INTEGER NOT NULL, `triggering_geofences_ids_string` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogEntry` (`id` TEXT NOT NULL, `epoch` INTEGER, `description` TEXT, PRIMARY KEY(`id`))");
        // room_master_table stores the identity hash. On later opens Room reads it back and
        // compares it with the first hash passed to RoomOpenHelper, failing when the two differ at
        // the same version.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e5308b2eb97249b4b43cdf8ec2313b56')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the tables loses every row; registered callbacks are told afterwards through
        // onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `GeofencingEventInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `LogEntry`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before the callbacks run, since they and every later query go through this handle.
        // The invalidation tracker is initialised on the same handle so that observers of either
        // table get notified.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before each migration. This schema declares no FTS tables, as the empty
        // shadow-table map in createInvalidationTracker also shows.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsGeofencingEventInfo = new HashMap<String, TableInfo.Column>(4);
        // The Column arguments are name, SQL type, not-null flag, primary-key position and
        // default. Here id is NOT NULL at key position 1, while 0 marks a column outside the key.
        _columnsGeofencingEventInfo.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeofencingEventInfo.put("work_id", new TableInfo.Column("work_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeofencingEventInfo.put("geofence_transition_type", new TableInfo.Column("geofence_transition_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Nullable (false), matching the CREATE TABLE above, which gives this column no NOT NULL.
        // The two must stay in step, or validation fails.
        _columnsGeofencingEventInfo.put("triggering_geofences_ids_string", new TableInfo.Column("triggering_geofences_ids_string", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeofencingEventInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeofencingEventInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeofencingEventInfo = new TableInfo("GeofencingEventInfo", _columnsGeofencingEventInfo, _foreignKeysGeofencingEventInfo, _indicesGeofencingEventInfo);
        // TableInfo.read builds the same kind of description from the live database, so equality
        // fails on any difference in columns, types, nullability, keys or indices.
        final TableInfo _existingGeofencingEventInfo = TableInfo.read(_db, "GeofencingEventInfo");
        if (! _infoGeofencingEventInfo.equals(_existingGeofencingEventInfo)) {
          // A false result carries both descriptions, and Room refuses to open the database with
          // this text.
          return new RoomOpenHelper.ValidationResult(false, "GeofencingEventInfo(com.dalteria.core.database.entities.GeofencingEventInfo).\n"
                  + " Expected:\n" + _infoGeofencingEventInfo + "\n"
                  + " Found:\n" + _existingGeofencingEventInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsLogEntry = new HashMap<String, TableInfo.Column>(3);
        _columnsLogEntry.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // epoch and description are nullable, unlike work_id and geofence_transition_type in the
        // other table.
        _columnsLogEntry.put("epoch", new TableInfo.Column("epoch", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogEntry.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogEntry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogEntry = new TableInfo("LogEntry", _columnsLogEntry, _foreignKeysLogEntry, _indicesLogEntry);
        final TableInfo _existingLogEntry = TableInfo.read(_db, "LogEntry");
        if (! _infoLogEntry.equals(_existingLogEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "LogEntry(com.dalteria.core.database.entities.LogEntry).\n"
                  + " Expected:\n" + _infoLogEntry + "\n"
                  + " Found:\n" + _existingLogEntry);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e5308b2eb97249b4b43cdf8ec2313b56", "ac7b69578d6a0b1dbb4c57eef3607d94");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration, so this delegate works with whatever
    // SQLite helper implementation was configured.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are tracked: writes to them mark their observers stale, and no views
    // or FTS shadow tables need mapping.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "GeofencingEventInfo","LogEntry");
  }

  @Override
  public void clearAllTables() {
    // Room skips this check when main-thread queries are allowed, which the builder in AppDatabase
    // enables.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes share one transaction, so a failure between them leaves neither table
      // emptied.
      _db.execSQL("DELETE FROM `GeofencingEventInfo`");
      _db.execSQL("DELETE FROM `LogEntry`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, even if a delete threw. A FULL checkpoint copies write-ahead-log pages
      // into the main file before VACUUM rebuilds the file to reclaim freed space.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public GeofencingEventInfoDao geofencingEventInfoDao() {
    // Double-checked locking: the unsynchronized read serves the common case, and the second null
    // check under the lock stops two concurrent first callers from creating two DAOs.
    if (_geofencingEventInfoDao != null) {
      return _geofencingEventInfoDao;
    } else {
      synchronized(this) {
        if(_geofencingEventInfoDao == null) {
          _geofencingEventInfoDao = new GeofencingEventInfoDao_Impl(this);
        }
        return _geofencingEventInfoDao;
      }
    }
  }

  @Override
  public LogEntryDao logEntryDao() {
    // Same lazy pattern as geofencingEventInfoDao, using the same instance lock.
    if (_logEntryDao != null) {
      return _logEntryDao;
    } else {
      synchronized(this) {
        if(_logEntryDao == null) {
          _logEntryDao = new LogEntryDao_Impl(this);
        }
        return _logEntryDao;
      }
    }
  }
}
