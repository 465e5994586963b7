/*
 * Builds a PlaceDetailViewModel tied to one place id, so a ViewModelProvider can create a model
 * that needs constructor arguments. Any requested class that PlaceDetailViewModel cannot be
 * assigned to is rejected with IllegalArgumentException, and that check is what makes the
 * unchecked cast hold.
 */
package su.selralia.forestplaces.vm

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PlaceDetailViewModelFactory(private val application: Application,
                                  private val placeId: Long)
    : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(PlaceDetailViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return PlaceDetailViewModel(application, placeId) as T
    }
}
