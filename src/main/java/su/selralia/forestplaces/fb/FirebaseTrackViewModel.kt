/*
 * Holds one latest-point LiveData per tracked id, all built with the same callback, and keeps the
 * id set in step with that list. Passing a different set replaces both, while passing the same set
 * instance does nothing.
 */
package su.selralia.forestplaces.fb

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.database.DatabaseReference

class FirebaseTrackViewModel(
    databaseReference: DatabaseReference,
    private val trackedIds: MutableSet<String>,
    private val onNewPoint: (TrackedPoint)->Unit)
    : ViewModel() {

    private val firebaseRepository = FirebaseRepository(FirebaseTrackDao(databaseReference))
    val trackedPoints: MutableList<LiveData<TrackedPoint?>> = mutableListOf()

    init {
        trackedIds.forEach {
            val liveTP = firebaseRepository.getLatestPoint(it, onNewPoint)
            if (liveTP != null) trackedPoints.add(liveTP)
        }
    }

    fun resetTrackedPoints(ids: MutableSet<String>) {
        if (ids === trackedIds) return
        clearAll()
        ids.forEach { addTrackedPoint(it) }
     }

    private fun addTrackedPoint(pointId: String) {
        if (trackedIds.contains(pointId)) return
        val liveTP = firebaseRepository.getLatestPoint(pointId, onNewPoint)
        if (liveTP != null) trackedPoints.add(liveTP)
        trackedIds.add(pointId)
    }

    private fun clearAll() {
        // This clears the set passed in at construction, which the caller and the factory also
        // hold, so they see the change.
        trackedPoints.clear()
        trackedIds.clear()
    }

}
