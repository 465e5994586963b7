/*
 * Maps rows of the track_header table to and from TrackHeader objects over a RoomDatabase,
 * implementing TrackHeaderDao. The constructor builds the writing adapters and shared delete
 * statements once, and they are reused for every call. Each write runs in its own transaction on
 * __db. Each read binds a RoomSQLiteQuery, runs it through DBUtil.query, and converts every cursor
 * row by column name: a six-argument constructor takes the first columns, then setters fill in the
 * four bounding coordinates. loadAllTrackHeaders wraps the same read in LiveData that Room's
 * invalidation tracker reruns whenever track_header changes, so its observers see inserts, updates
 * and deletes made here.
 */
package su.selralia.forestplaces.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackHeaderDao_Impl implements TrackHeaderDao {
  // Single database handle used by every adapter, shared statement, transaction and query in this
  // class.
  private final RoomDatabase __db;

  // Writes one TrackHeader as a new row; its query and bind are defined in the constructor.
  private final EntityInsertionAdapter<TrackHeader> __insertionAdapterOfTrackHeader;

  // Rewrites an existing row, found by its track_id, with every field of a TrackHeader.
  private final EntityDeletionOrUpdateAdapter<TrackHeader> __updateAdapterOfTrackHeader;

  // Compiled once and handed out through acquire/release, so each use must release it or later
  // callers cannot reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTrackHeaderById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllOfTrackHeaders;

  public TrackHeaderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackHeader = new EntityInsertionAdapter<TrackHeader>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes any constraint violation fail the statement and throw instead of
        // replacing or skipping the row. The ten placeholders follow this column list, and bind
        // below must fill them in the same order.
        return "INSERT OR ABORT INTO `track_header` (`track_id`,`start_time`,`finish_time`,`length`,`name`,`locked`,`min_lat`,`max_lat`,`min_lng`,`max_lng`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackHeader value) {
        // Placeholder indexes start at 1 and follow the column list: 1 track_id through 10
        // max_lng. Reordering either the list or these calls would silently store values in the
        // wrong columns.
        stmt.bindLong(1, value.getTrackId());
        stmt.bindLong(2, value.getStartTime());
        stmt.bindLong(3, value.getFinishTime());
        stmt.bindLong(4, value.getLength());
        // name is the only nullable value here, so a null is written as SQL NULL explicitly rather
        // than being passed to bindString.
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        // locked is stored as an integer column; the age query further down treats 0 as unlocked.
        stmt.bindLong(6, value.getLocked());
        stmt.bindDouble(7, value.getMinLat());
        stmt.bindDouble(8, value.getMaxLat());
        stmt.bindDouble(9, value.getMinLng());
        stmt.bindDouble(10, value.getMaxLng());
      }
    };
    this.__updateAdapterOfTrackHeader = new EntityDeletionOrUpdateAdapter<TrackHeader>(__db) {
      @Override
      public String createQuery() {
        // The eleventh placeholder is the WHERE key. track_id is also rewritten in SET, but with
        // the same value, so the row keeps its key.
        return "UPDATE OR ABORT `track_header` SET `track_id` = ?,`start_time` = ?,`finish_time` = ?,`length` = ?,`name` = ?,`locked` = ?,`min_lat` = ?,`max_lat` = ?,`min_lng` = ?,`max_lng` = ? WHERE `track_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackHeader value) {
        stmt.bindLong(1, value.getTrackId());
        stmt.bindLong(2, value.getStartTime());
        stmt.bindLong(3, value.getFinishTime());
        stmt.bindLong(4, value.getLength());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        stmt.bindLong(6, value.getLocked());
        stmt.bindDouble(7, value.getMinLat());
        stmt.bindDouble(8, value.getMaxLat());
        stmt.bindDouble(9, value.getMinLng());
        stmt.bindDouble(10, value.getMaxLng());
        // Same track id as position 1; if no row has this id, the update matches nothing and no
        // error is raised.
        stmt.bindLong(11, value.getTrackId());
      }
    };
    this.__preparedStmtOfDeleteTrackHeaderById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // One placeholder, bound to the id on each call.
        final String _query = "DELETE FROM track_header where track_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllOfTrackHeaders = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every track header row is removed.
        final String _query = "DELETE FROM track_header";
        return _query;
      }
    };
  }

  @Override
  public void insertTrackHeader(final TrackHeader trackHeader) {
    // Fails fast when called inside a suspending transaction, which this blocking call cannot
    // join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the insert back.
    try {
      __insertionAdapterOfTrackHeader.insert(trackHeader);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTrackHeader(final TrackHeader trackHeader) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE bound by the update adapter; the count of changed rows it yields is
      // not used here, so a missing track is not reported.
      __updateAdapterOfTrackHeader.handle(trackHeader);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTrackHeaderById(final long id) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement; the finally block must give it back even when the
    // delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTrackHeaderById.acquire();
    int _argIndex = 1;
    // An id with no matching row deletes nothing and still commits normally.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends so the statement is not reused while this delete may
      // still be running.
      __preparedStmtOfDeleteTrackHeaderById.release(_stmt);
    }
  }

  @Override
  public void deleteAllOfTrackHeaders() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllOfTrackHeaders.acquire();
    __db.beginTransaction();
    try {
      // Runs inside a transaction like the other writes, so a failure leaves the table unchanged.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllOfTrackHeaders.release(_stmt);
    }
  }

  @Override
  public LiveData<List<TrackHeader>> loadAllTrackHeaders() {
    // Newest track ids first: stored ids 3, 1 and 2 come back as 3, 2, 1.
    final String _sql = "SELECT * FROM track_header order by track_id desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable observes only track_header; false means it does not run inside a transaction.
    // It runs when the LiveData becomes active and again after each change to that table, reusing
    // the same bound statement every time.
    return __db.getInvalidationTracker().createLiveData(new String[]{"track_header"}, false, new Callable<List<TrackHeader>>() {
      @Override
      public List<TrackHeader> call() throws Exception {
        // The statement is not released after the query because later invalidations rerun it; it
        // is released in finalize instead.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run and throw if a column is missing,
          // so the physical column order behind SELECT * does not matter.
          final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_id");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
          final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_time");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
          final int _cursorIndexOfMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lat");
          final int _cursorIndexOfMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lat");
          final int _cursorIndexOfMinLng = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lng");
          final int _cursorIndexOfMaxLng = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lng");
          // Sized from the row count; an empty table gives an empty list, never null.
          final List<TrackHeader> _result = new ArrayList<TrackHeader>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TrackHeader _item;
            final long _tmpTrackId;
            _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final long _tmpFinishTime;
            _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
            final long _tmpLength;
            _tmpLength = _cursor.getLong(_cursorIndexOfLength);
            final String _tmpName;
            // Reads NULL back as a Java null rather than as a string, mirroring how bind stores a
            // null name.
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpLocked;
            _tmpLocked = _cursor.getInt(_cursorIndexOfLocked);
            // The constructor takes only the first six columns; the bounding box is filled in
            // afterwards through setters.
            _item = new TrackHeader(_tmpTrackId,_tmpStartTime,_tmpFinishTime,_tmpLength,_tmpName,_tmpLocked);
            final double _tmpMinLat;
            _tmpMinLat = _cursor.getDouble(_cursorIndexOfMinLat);
            _item.setMinLat(_tmpMinLat);
            final double _tmpMaxLat;
            _tmpMaxLat = _cursor.getDouble(_cursorIndexOfMaxLat);
            _item.setMaxLat(_tmpMaxLat);
            final double _tmpMinLng;
            _tmpMinLng = _cursor.getDouble(_cursorIndexOfMinLng);
            _item.setMinLng(_tmpMinLng);
            final double _tmpMaxLng;
            _tmpMaxLng = _cursor.getDouble(_cursorIndexOfMaxLng);
            _item.setMaxLng(_tmpMaxLng);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once the callable itself is garbage collected, since no single
        // run owns it.
        _statement.release();
      }
    });
  }

  @Override
  public List<TrackHeader> getAllTrackHeaders() {
    final String _sql = "SELECT * FROM track_header order by track_id desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Blocking read on the calling thread: false skips copying the cursor, and null passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_time");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lat");
      final int _cursorIndexOfMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lat");
      final int _cursorIndexOfMinLng = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lng");
      final int _cursorIndexOfMaxLng = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lng");
      // An empty table yields an empty list.
      final List<TrackHeader> _result = new ArrayList<TrackHeader>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackHeader _item;
        final long _tmpTrackId;
        _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpFinishTime;
        _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpLocked;
        _tmpLocked = _cursor.getInt(_cursorIndexOfLocked);
        _item = new TrackHeader(_tmpTrackId,_tmpStartTime,_tmpFinishTime,_tmpLength,_tmpName,_tmpLocked);
        final double _tmpMinLat;
        _tmpMinLat = _cursor.getDouble(_cursorIndexOfMinLat);
        _item.setMinLat(_tmpMinLat);
        final double _tmpMaxLat;
        _tmpMaxLat = _cursor.getDouble(_cursorIndexOfMaxLat);
        _item.setMaxLat(_tmpMaxLat);
        final double _tmpMinLng;
        _tmpMinLng = _cursor.getDouble(_cursorIndexOfMinLng);
        _item.setMinLng(_tmpMinLng);
        final double _tmpMaxLng;
        _tmpMaxLng = _cursor.getDouble(_cursorIndexOfMaxLng);
        _item.setMaxLng(_tmpMaxLng);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Closed cursor first, then the query goes back to the pool; this one is used once, so it is
      // released right here.
      _statement.release();
    }
  }

  @Override
  public TrackHeader getTrackHeaderById(final long id) {
    final String _sql = "SELECT * FROM track_header where track_id = ?";
    // The 1 reserves one bind slot for the id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_time");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lat");
      final int _cursorIndexOfMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lat");
      final int _cursorIndexOfMinLng = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lng");
      final int _cursorIndexOfMaxLng = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lng");
      final TrackHeader _result;
      // Only the first row is read; any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final long _tmpTrackId;
        _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpFinishTime;
        _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpLocked;
        _tmpLocked = _cursor.getInt(_cursorIndexOfLocked);
        _result = new TrackHeader(_tmpTrackId,_tmpStartTime,_tmpFinishTime,_tmpLength,_tmpName,_tmpLocked);
        final double _tmpMinLat;
        _tmpMinLat = _cursor.getDouble(_cursorIndexOfMinLat);
        _result.setMinLat(_tmpMinLat);
        final double _tmpMaxLat;
        _tmpMaxLat = _cursor.getDouble(_cursorIndexOfMaxLat);
        _result.setMaxLat(_tmpMaxLat);
        final double _tmpMinLng;
        _tmpMinLng = _cursor.getDouble(_cursorIndexOfMinLng);
        _result.setMinLng(_tmpMinLng);
        final double _tmpMaxLng;
        _tmpMaxLng = _cursor.getDouble(_cursorIndexOfMaxLng);
        _result.setMaxLng(_tmpMaxLng);
      } else {
        // No track with this id gives null, so callers must check the result before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TrackHeader> getTrackHeadersOlderThen(final long tm) {
    // Keeps only unlocked tracks that finished strictly before tm. With tm = 1000, an unlocked
    // track finishing at 999 is returned, one finishing at 1000 is not, and a track with locked =
    // 1 never is. There is no ORDER BY, so the order of rows is not fixed.
    final String _sql = "SELECT * FROM track_header where finish_time < ? and locked = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tm);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_time");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lat");
      final int _cursorIndexOfMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lat");
      final int _cursorIndexOfMinLng = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lng");
      final int _cursorIndexOfMaxLng = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lng");
      // No match gives an empty list rather than null.
      final List<TrackHeader> _result = new ArrayList<TrackHeader>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackHeader _item;
        final long _tmpTrackId;
        _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpFinishTime;
        _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpLocked;
        _tmpLocked = _cursor.getInt(_cursorIndexOfLocked);
        _item = new TrackHeader(_tmpTrackId,_tmpStartTime,_tmpFinishTime,_tmpLength,_tmpName,_tmpLocked);
        final double _tmpMinLat;
        _tmpMinLat = _cursor.getDouble(_cursorIndexOfMinLat);
        _item.setMinLat(_tmpMinLat);
        final double _tmpMaxLat;
        _tmpMaxLat = _cursor.getDouble(_cursorIndexOfMaxLat);
        _item.setMaxLat(_tmpMaxLat);
        final double _tmpMinLng;
        _tmpMinLng = _cursor.getDouble(_cursorIndexOfMinLng);
        _item.setMinLng(_tmpMinLng);
        final double _tmpMaxLng;
        _tmpMaxLng = _cursor.getDouble(_cursorIndexOfMaxLng);
        _item.setMaxLng(_tmpMaxLng);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every mapped column is a primitive or a String, so no type
  // converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
