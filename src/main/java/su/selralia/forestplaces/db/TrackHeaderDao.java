/*
 * Room access to track_header rows: insert, update and delete by the caller-chosen id, listing
 * newest id first as LiveData or a plain list, lookup by id, and selection of unlocked headers
 * that finished before a given time.
 */
package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Its implementation is TrackHeaderDao_Impl, which AppDatabase hands out itself.
 */
@Dao
public interface TrackHeaderDao {

    @Insert
    void insertTrackHeader(TrackHeader trackHeader);

    @Update
    void updateTrackHeader(TrackHeader trackHeader);

    @Query("DELETE FROM track_header where track_id = :id")
    void deleteTrackHeaderById(long id);

    @Query("DELETE FROM track_header")
    void deleteAllOfTrackHeaders();

    @Query("SELECT * FROM track_header order by track_id desc")
    LiveData<List<TrackHeader>> loadAllTrackHeaders();

    @Query("SELECT * FROM track_header order by track_id desc")
    List<TrackHeader> getAllTrackHeaders();

    /**
     * Room returns null when no header has this id.
     */
    @Query("SELECT * FROM track_header where track_id = :id")
    TrackHeader getTrackHeaderById(long id);

    /**
     * Both conditions must hold, so locked headers and headers finishing exactly at tm are left
     * out.
     */
    @Query("SELECT * FROM track_header where finish_time < :tm and locked = 0")
    List<TrackHeader> getTrackHeadersOlderThen(long tm);
}
