/*
 * Serves the track screens by holding one LiveData of all track headers and passing track, point
 * and header operations to the shared DataRepository. Reads come in two forms: LiveData that
 * updates observers, and a plain list returned directly by the call.
 */
package su.selralia.forestplaces.vm

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.DataRepository.Companion.getInstance
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint

/**
 * Модель представлений для списка треков.
 */
class TrackListViewModel(application: Application) :
    AndroidViewModel(application) {
    private val mRepository: DataRepository = getInstance(application)
    // One list per screen, so that a screen can remove the observer it added.
    private val mAllTrackHeaders: LiveData<List<TrackHeader>> = mRepository.loadAllTrackHeaders()
    /**
     * Returns the same instance on every call, so an observer added through it can later be
     * removed from it.
     */
    fun loadAllTrackHeaders(): LiveData<List<TrackHeader>> {
        return mAllTrackHeaders
    }

    fun getNewTrackId(): Long {
        return mRepository.getNewTrackId()
    }

    /**
     * Returns LiveData that observers can watch for changes to this track's points.
     */
    fun getTrackById(trackId: Long): LiveData<List<TrackPoint>> {
        return mRepository.loadTrackById(trackId)
    }

    /**
     * Returns the points as a plain list at the time of the call, with no further updates.
     */
    fun getTrack(trackId: Long): List<TrackPoint> {
        return mRepository.getTrackById(trackId)
    }

    fun insertTrackPoint(trackId: Long, timeStamp: Long, location: Location) {
        // Accuracy in metres is truncated to an Int, so 12.7 becomes 12.
        val point = TrackPoint(
            trackId, timeStamp, location.latitude,
            location.longitude, location.accuracy.toInt())
        mRepository.insertTrackPoint(point)
    }

    fun deleteTrack(trackId: Long) {
        mRepository.deleteTrackWithHeader(trackId)
    }

    fun writeTrackHeader(trackId: Long) {
        mRepository.fillTrackHeader(trackId)
    }

    fun updateTrackHeader(trackHeader: TrackHeader?) {
        mRepository.updateTrackHeader(trackHeader)
    }

    fun insertTrack(track: Track?) {
        // A null track throws at the non-null assertion before anything reaches the repository.
        mRepository.insertTrack(track!!)
    }

    fun insertTracks(tracks: List<Track?>) {
        // Tracks are inserted one by one, so a null element throws after the earlier tracks have
        // already been inserted.
        for (track in tracks) mRepository.insertTrack(track!!)
    }

}
