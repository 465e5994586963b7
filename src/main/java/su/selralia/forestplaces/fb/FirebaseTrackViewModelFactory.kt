/*
 * Creates FirebaseTrackViewModel instances for a ViewModelProvider, giving each the same
 * reference, id set and callback. It rejects any requested class that is not
 * FirebaseTrackViewModel or one of its supertypes.
 */
package su.selralia.forestplaces.fb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.database.DatabaseReference

class FirebaseTrackViewModelFactory(private val databaseReference: DatabaseReference,
                                    private val trackedIds: MutableSet<String>,
                                    private val onNewPoint: (TrackedPoint)->Unit)
    : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if  (!modelClass.isAssignableFrom(FirebaseTrackViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return FirebaseTrackViewModel(databaseReference, trackedIds, onNewPoint) as T
    }
}
