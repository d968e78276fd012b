/*
 * Implements the log DAO over a RoomDatabase. An insertion adapter built once in the constructor
 * binds id, epoch and description, and insert runs it inside a transaction. getAll maps the
 * capped, newest-first query into a list.
 */
package com.dalteria.core.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dalteria.core.database.entities.LogEntry;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogEntryDao_Impl implements LogEntryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogEntry> __insertionAdapterOfLogEntry;

  public LogEntryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogEntry = new EntityInsertionAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `LogEntry` (`id`,`epoch`,`description`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        // Each of the three fields may be null and is then bound as SQL NULL; epoch is a boxed
        // Long, which is why it is checked before bindLong.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.epoch == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.epoch);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
      }
    };
  }

  @Override
  public void insert(LogEntry logEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An exception skips setTransactionSuccessful, so endTransaction rolls the insert back.
      __insertionAdapterOfLogEntry.insert(logEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LogEntry> getAll() {
    // SQLite sorts NULL below every number, so under DESC entries with a null epoch come last, and
    // only the first 1000 rows are returned.
    final String _sql = "SELECT * FROM LogEntry ORDER BY epoch DESC LIMIT 1000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "epoch");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      // Sized to the row count, which the LIMIT keeps at 1000 or fewer; an empty table yields an
      // empty list, not null.
      final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogEntry _item;
        _item = new LogEntry();
        _item.id = _cursor.getString(_cursorIndexOfId);
        // The null check keeps a NULL epoch as null instead of relying on getLong's
        // implementation-defined result for NULL.
        if (_cursor.isNull(_cursorIndexOfEpoch)) {
          _item.epoch = null;
        } else {
          _item.epoch = _cursor.getLong(_cursorIndexOfEpoch);
        }
        _item.description = _cursor.getString(_cursorIndexOfDescription);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
