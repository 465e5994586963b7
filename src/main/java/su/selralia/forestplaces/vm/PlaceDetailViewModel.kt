/*
 * Gives a detail screen one place, loaded by id as LiveData, and passes insert, update, delete and
 * count requests straight to the shared DataRepository.
 */
package su.selralia.forestplaces.vm

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.DataRepository.Companion.getInstance
import su.selralia.forestplaces.db.PlaceEntity

/**
 * Модель представлений для действий над местом.
 */
class PlaceDetailViewModel(application: Application, placeId: Long) :
    ViewModel() {
    private val mRepository: DataRepository
    /**
     * Loaded once for the constructor's placeId; deleting another id does not change which place
     * it tracks.
     */
    val place: LiveData<PlaceEntity?>
    fun insert(placeEntity: PlaceEntity?) {
        mRepository.insertPlace(placeEntity)
    }

    fun update(placeEntity: PlaceEntity?) {
        mRepository.updatePlace(placeEntity)
    }

    fun delete(placeId: Long) {
        mRepository.deletePlace(placeId)
    }

    /**
     * Asked from the repository on every read, never cached.
     */
    val placesCount: Int
        get() = mRepository.getPlacesCount()
    /**
     * Создание модели
     * @param application аппликация
     * @param placeId ид места.
     */
    init {
        // The repository must be assigned before place, which is loaded through it.
        mRepository = getInstance(application)
        place = mRepository.loadPlaceById(placeId)
    }
}
