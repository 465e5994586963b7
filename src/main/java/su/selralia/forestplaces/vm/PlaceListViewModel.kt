/*
 * Holds the LiveData list of all places for a list screen and forwards count and reset requests to
 * the shared DataRepository.
 */
package su.selralia.forestplaces.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.DataRepository.Companion.getInstance
import su.selralia.forestplaces.db.PlaceEntity

/**
 * Модель представлений для списка мест.
 */
class PlaceListViewModel(application: Application) :
    AndroidViewModel(application) {
    private val mRepository: DataRepository =
        getInstance(application)
    /**
     * Created once per view model, so all observers of this instance share one LiveData.
     */
    val allPlaces: LiveData<List<PlaceEntity>> = mRepository.loadAllPlaces()
    /**
     * Queried from the repository on every read.
     */
    val placesCount: Int
        get() = mRepository.getPlacesCount()

    fun resetData(application: Application) {
        mRepository.resetInstance(application)
    }
}
