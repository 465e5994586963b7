/*
 * Room access to track_point rows grouped by trackId, with points of a track always returned in
 * pointTime order.
 */
package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TrackDao {

    /** 0 when there is no track yet. */
    @Query("SELECT MAX(trackId) + 1 FROM track_point")
    long getNewTrackId();

    @Query("SELECT * FROM track_point WHERE trackId = :trackId ORDER BY pointTime")
    LiveData<List<TrackPoint>> loadTrackById(long trackId);

    @Query("SELECT * FROM track_point WHERE trackId = :trackId ORDER BY pointTime")
    List<TrackPoint> getTrackById(long trackId);

    @Insert
    void insertPoint(TrackPoint point);

    @Query("DELETE FROM track_point WHERE trackId = :trackId")
    void deleteTrackById(long trackId);

    @Query("DELETE FROM track_point")
    void deleteAllOfTracks();
}
