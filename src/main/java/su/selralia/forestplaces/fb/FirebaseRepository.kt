/*
 * Passes latest-point requests on to the DAO, returning null instead of LiveData when the track id
 * is null.
 */
package su.selralia.forestplaces.fb

import androidx.lifecycle.LiveData

class FirebaseRepository (val firebaseTrackDao: FirebaseTrackDao) {

    fun getLatestPoint(trackId: String?, onNewPoint: (TrackedPoint) -> Unit): LiveData<TrackedPoint?>?{
       return if (trackId != null) firebaseTrackDao.getLatestPoint(trackId, onNewPoint) else null
    }

}
