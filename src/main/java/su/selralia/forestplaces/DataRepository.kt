/*
 * Gives the app one shared access point to the local database of places, track points and track
 * headers, obtained through getInstance. Writes are queued on the AppExecutors disk executor and
 * return before they finish, while reads either hand back DAO LiveData or query on the caller's
 * thread. Track headers summarize stored points: fillTrackHeader rebuilds a header from a track's
 * points, and insertTrack gives a whole track a fresh id. resetInstance swaps in a new database
 * and place DAO, and the methods that go through mDatabase use the new one from then on.
 */
package su.selralia.forestplaces

import android.app.Application
import android.content.Context

import androidx.lifecycle.LiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceDao
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackDao
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackHeaderDao
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.utils.PlaceTools

import timber.log.Timber

/** Repository with a local database of places and tracks */
class DataRepository(val context: Context) {

    /**
     * Kept as var because resetInstance replaces it; the methods that call mDatabase's DAO getters
     * each time follow the swap.
     */
    private var mDatabase: AppDatabase = AppDatabase.getInstance(context)

    private var mPlaceDao: PlaceDao = mDatabase.placeDao()
    private val mTrackDao: TrackDao = mDatabase.trackDao()
    private val mTrackHeaderDao: TrackHeaderDao = mDatabase.trackHeaderDao()

    /**
     * One cached LiveData serves both loadAllPlaces and getPlacesCount; only resetInstance
     * replaces it.
     */
    private var mAllPlaces: LiveData<List<PlaceEntity>> = mPlaceDao.loadAllPlaces()

    fun loadAllPlaces() : LiveData<List<PlaceEntity>> {
        return mAllPlaces
    }

    /**
     * A new LiveData each call: one kept for all screens hands a newly observing screen its last
     * value, which may be from before tracks were added while nothing observed it.
     */
    fun loadAllTrackHeaders() : LiveData<List<TrackHeader>> {
        return mTrackHeaderDao.loadAllTrackHeaders()
    }

    val allTrackHeaders : List<TrackHeader>
        get() = mTrackHeaderDao.getAllTrackHeaders()

    fun loadPlaceById(placeId: Long) : LiveData<PlaceEntity?> {
        return mPlaceDao.loadPlaceById(placeId)
    }

    fun getPlacesCount() : Int {
        // Counts the last value held by the cached LiveData rather than querying, so it gives 0
        // until that LiveData has a value.
        return if (mAllPlaces.value != null) mAllPlaces.value!!.size else 0
    }

    fun insertPlace(place: PlaceEntity?){
        // Runs on the disk executor, so the insert has not necessarily happened when this method
        // returns.
        AppExecutors.getInstance().diskIO().execute {
            mDatabase.placeDao().insertPlace(place)
            Timber.i("A new place was added.")
        }
    }

    fun updatePlace(place: PlaceEntity?){
        AppExecutors.getInstance().diskIO().execute {
            mDatabase.placeDao().updatePlace(place)
            Timber.i("A place was updated.")
        }
    }

    fun deletePlace(placeId: Long){
        AppExecutors.getInstance().diskIO().execute {
            mDatabase.placeDao().deletePlaceById(placeId)
            Timber.i("A place was deleted.")
        }
    }

    /** Destroy current database instance and get a new one
     * @param application - current application
     */
    fun resetInstance(application: Application?){
        AppDatabase.destroyInstance()
        mDatabase = AppDatabase.getInstance(application)
        mPlaceDao = mDatabase.placeDao()
        mAllPlaces = mPlaceDao.loadAllPlaces()
    }

    fun loadTrackById(trackId: Long) : LiveData<List<TrackPoint>> {
        return mDatabase.trackDao().loadTrackById(trackId)
    }

    fun getTrackById(trackId: Long) : List<TrackPoint> {
        // Queries on the calling thread and returns the points directly, unlike loadTrackById.
        return mDatabase.trackDao().getTrackById(trackId)
    }

    fun insertTrackPoint(point: TrackPoint?){
        AppExecutors.getInstance().diskIO().execute {
            mDatabase.trackDao().insertPoint(point)
            Timber.d("A track point \$point was added.")
        }
    }

    fun deleteTrackWithHeader(trackId: Long){
        AppExecutors.getInstance().diskIO().execute {
            // The header decides whether deletion is allowed; when no header exists, the track's
            // points are left in place too.
            val header = mDatabase.trackHeaderDao().getTrackHeaderById(trackId)
            if (header != null && header.locked == 0) {
                mDatabase.trackHeaderDao().deleteTrackHeaderById(trackId)
                // Removes the points only after the header, so a track's points and header are
                // deleted together or not at all.
                mDatabase.trackDao().deleteTrackById(trackId)
                Timber.i("A track was deleted.")
            } else Timber.i("A track was NOT deleted!")
        }
    }

    fun deleteTracksWithHeadersOlderThen(tm: Long) {
        AppExecutors.getInstance().diskIO().execute {
            val headers = mDatabase.trackHeaderDao().getTrackHeadersOlderThen(tm)
            for (header in headers) {
                if (header.locked == 0) {
                    // Queues a further disk task that checks the lock again, so these deletions
                    // run after this task ends and after the log line below.
                    deleteTrackWithHeader(header.trackId)
                }
            }
            Timber.i("A tracks was deleted.")
        }
    }

    fun getNewTrackId(): Long {
        return mDatabase.trackDao().getNewTrackId()
    }

    fun fillTrackHeader(trackId : Long) {
        AppExecutors.getInstance().diskIO().execute {
            val trackPoints = mTrackDao.getTrackById(trackId)
            // A track with no stored points gets no header written or changed.
            if ((trackPoints != null) && (trackPoints.size >= 1)) {
                val trackHeader = PlaceTools.getTrackHeaderFromPoints(trackPoints)
                val oldHeader = mDatabase.trackHeaderDao().getTrackHeaderById(trackId)
                if (oldHeader == null) {
                    mDatabase.trackHeaderDao().insertTrackHeader(trackHeader)
                    Timber.i("The track header was added.")
                } else {
                    // Only the stored name survives; every other header field comes from the
                    // freshly computed header.
                    trackHeader.name = oldHeader.name//TODO: save other fields also
                    mDatabase.trackHeaderDao().updateTrackHeader(trackHeader)
                    Timber.i("The track header was updated.")
                }
            }
        }
    }

    fun updateTrackHeader(trackHeader: TrackHeader?){
        AppExecutors.getInstance().diskIO().execute {
            mDatabase.trackHeaderDao().updateTrackHeader(trackHeader)
            Timber.i("The track header ${trackHeader} was updated.")
        }
    }

    fun insertTrack(track: Track){
        AppExecutors.getInstance().diskIO().execute {
            // The id is fetched inside the disk task and stamped on every point and on the header.
            // A point whose insert throws is logged and skipped, and the header is still inserted.
            val newTrackId = mDatabase.trackDao().getNewTrackId()
            for (p in track.listOfPoints) {
                p.trackId = newTrackId
                Timber.d("Insert point ${p.trackId}, ${p.pointTime}")
                try {
                    mDatabase.trackDao().insertPoint(p)
                } catch (ex: Exception) {//TODO: find why it occurs
                    Timber.i("Point loading error: $ex")
                }
            }
            track.trackHeader.trackId = newTrackId
            mDatabase.trackHeaderDao().insertTrackHeader(track.trackHeader)

            Timber.d("A track ${track.trackHeader.trackId} was added.")
        }
    }

    /**
     * Runs synchronously on the caller's thread; replaceData calls it from an IO coroutine.
     */
    private fun deleteAll() {
        mDatabase.placeDao().deleteAllOfPlaces()
        mDatabase.trackDao().deleteAllOfTracks()
        mDatabase.trackHeaderDao().deleteAllOfTrackHeaders()
    }

    fun replaceData(places : List<PlaceEntity>, tracks : List<Track>) {
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // The clear runs inside this coroutine, while insertPlace and insertTrack only queue
            // disk tasks. The inserts therefore start after the clear, and replaceData returns
            // before any of it finishes.
            deleteAll()
            for (place in places) {
                insertPlace(place)
            }
            for (track in tracks) {
                insertTrack(track)
            }
        }
    }

    companion object {
        @Volatile private var INSTANCE: DataRepository? = null

        fun getInstance(context: Context): DataRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: DataRepository(context).also { INSTANCE = it }
            }
    }
}
