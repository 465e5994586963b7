/*
 * Room access to the places table: LiveData queries that emit again whenever the table changes, a
 * plain list read for background code, and single-row insert, update and delete by id.
 */
package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PlaceDao {

    @Query("SELECT * FROM places")
    LiveData<List<PlaceEntity>> loadAllPlaces();

    @Query("SELECT * FROM places WHERE id = :id")
    LiveData<PlaceEntity> loadPlaceById(long id);

    @Query("SELECT * FROM places")
    List<PlaceEntity> getPlaces();

    @Insert
    void insertPlace(PlaceEntity place);

    @Update
    void updatePlace(PlaceEntity place);

    @Query("DELETE FROM places WHERE id = :id")
    void deletePlaceById(long id);

    @Query("DELETE FROM places")
    void deleteAllOfPlaces();
}
