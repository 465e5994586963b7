/*
 * Checks DataRepository against a real Room database under Robolectric: the place life cycle, the
 * header built for a recorded track, the deletion of old unlocked tracks and the wholesale
 * replacement of data. Reads go either through LiveData, where await pumps the main looper until a
 * predicate holds, or through onDisk, which runs the query on the disk executor and blocks for its
 * result. Writes are waited for by draining that executor. Every test opens and ends with the
 * database singleton destroyed.
 */
package su.selralia.forestplaces

import android.app.Application
import android.location.Location
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRepositoryTest {

    private lateinit var repo: DataRepository

    @Before
    fun setUp() {
        // Drops any database singleton left by an earlier test, so this test does not reuse it.
        AppDatabase.destroyInstance()
        repo = DataRepository(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Queued writes must finish before the database is closed, or a task still in the queue
        // would run against a closed database.
        drainDiskIO()
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).close()
        AppDatabase.destroyInstance()
    }

    /** Runs on diskIO, as the app does: Room refuses queries on the main thread. */
    private fun <T> onDisk(block: () -> T): T {
        val task = FutureTask(Callable { block() })
        AppExecutors.getInstance().diskIO().execute(task)
        return task.get(10, TimeUnit.SECONDS)
    }

    /** Twice, so that tasks queued by a running task are done as well. */
    private fun drainDiskIO() {
        onDisk { }
        onDisk { }
    }

    private fun <T> LiveData<T>.await(until: (T?) -> Boolean): T? {
        // The empty observer keeps the LiveData active, which Room needs before it runs its query
        // and posts values; without it, value would stay null.
        val observer = Observer<T> { }
        observeForever(observer)
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds and idles the main looper so that posted values are
        // delivered; on timeout it returns the last value and the caller's assertions decide.
        while (!until(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        removeObserver(observer)
        return value
    }

    private fun addTrack(id: Long, start: Long, lat: Double) {
        // Writes three points one minute apart, each step adding 0.001 to latitude and 0.002 to
        // longitude from (lat, 37.0); for lat 56.0 they end at (56.002, 37.004) two minutes after
        // start.
        for (i in 0..2) repo.insertTrackPoint(TrackPoint(id, start + i * 60_000L, lat + i * 0.001, 37.0 + i * 0.002, 5))
        // Builds the header from the points just queued, then waits for the executor so that
        // callers see both.
        repo.fillTrackHeader(id)
        drainDiskIO()
    }

    @Test
    fun placeIsInsertedReadUpdatedAndDeleted() {
        repo.insertPlace(PlaceEntity(0, "Spring", LatLng(56.1, 37.2), 7))
        val all = repo.loadAllPlaces().await { it?.size == 1 }!!
        assertEquals(1, repo.getPlacesCount())
        val id = all[0].id
        // The place is inserted with id 0, so it gets a generated id, which must be positive.
        assertTrue(id > 0)

        val place = repo.loadPlaceById(id).await { it != null }!!
        assertEquals("Spring", place.placeName)
        assertEquals(56.1, place.placeLocation.latitude, 1e-9)
        assertEquals(7, place.placeLocation.sigma)

        place.description = "under the old oak"
        repo.updatePlace(place)
        // Waits for the new description, because the first value seen can still be the row as it
        // was before the update.
        val updated = repo.loadPlaceById(id).await { it?.description != null }!!
        assertEquals("under the old oak", updated.description)
        assertEquals(id, updated.id)

        repo.deletePlace(id)
        assertEquals(0, repo.loadAllPlaces().await { it?.isEmpty() == true }!!.size)
        assertNull(repo.loadPlaceById(id).await { it == null })
    }

    @Test
    fun recordedTrackGetsItsHeaderOnStopAndTheNextIdAdvances() {
        // With nothing stored, the next track id is 0.
        assertEquals(0L, onDisk { repo.getNewTrackId() })
        val t0 = 1_700_000_000_000L
        addTrack(1, t0, 56.0)

        val header = repo.loadAllTrackHeaders().await { it?.size == 1 }!!.single()
        assertEquals(1L, header.trackId)
        assertEquals(t0, header.startTime)
        // Three points a minute apart put the finish 120 000 ms after the start.
        assertEquals(t0 + 120_000L, header.finishTime)
        val r = FloatArray(1)
        // The expected length is the straight distance from the first point to the last; the two
        // equal steps lie almost on one line, so the header's length must match it within 2 m.
        Location.distanceBetween(56.0, 37.0, 56.002, 37.004, r)
        assertEquals(r[0].toDouble(), header.length.toDouble(), 2.0)
        // The bounds are the smallest and largest coordinates among the three points.
        assertEquals(56.0, header.minLat, 1e-9)
        assertEquals(56.002, header.maxLat, 1e-9)
        assertEquals(37.0, header.minLng, 1e-9)
        assertEquals(37.004, header.maxLng, 1e-9)
        assertEquals(3, onDisk { repo.getTrackById(1) }.size)
        // Once track 1 is stored, the next id is 2.
        assertEquals(2L, onDisk { repo.getNewTrackId() })
    }

    @Test
    fun oldUnlockedTracksAreDeletedAndLockedOnesStay() {
        val now = 1_700_000_000_000L
        // Tracks 1 and 2 start ten days before now and track 3 starts at now; the cut-off below is
        // one day before now.
        addTrack(1, now - 10 * 86_400_000L, 56.0)
        addTrack(2, now - 10 * 86_400_000L, 57.0)
        addTrack(3, now, 58.0)
        val locked: TrackHeader = onDisk { repo.allTrackHeaders }.first { it.trackId == 2L }
        // Locking track 2 must keep it through the deletion, even though it is as old as track 1.
        locked.locked = 1
        repo.updateTrackHeader(locked)

        repo.deleteTracksWithHeadersOlderThen(now - 86_400_000L)
        drainDiskIO()

        // Only track 1 goes; the remaining headers come newest first, so 3 precedes 2, and locked
        // track 2 keeps all three of its points.
        assertEquals(listOf(3L, 2L), onDisk { repo.allTrackHeaders }.map { it.trackId })
        assertEquals(0, onDisk { repo.getTrackById(1) }.size)
        assertEquals(3, onDisk { repo.getTrackById(2) }.size)
    }

    @Test
    fun replaceDataReplacesEverything() {
        repo.insertPlace(PlaceEntity(0, "Old", LatLng(50.0, 30.0), 3))
        addTrack(1, 1_600_000_000_000L, 50.0)
        val points = listOf(
            TrackPoint(9, 1_700_000_000_000L, 60.0, 30.0, 4),
            TrackPoint(9, 1_700_000_060_000L, 60.001, 30.001, 4))
        val header = TrackHeader(9, 1_700_000_000_000L, 1_700_000_060_000L, 130, "restored", 1)

        // Replacing must remove the old place and track 1, and store the two new places plus one
        // track with its two points.
        repo.replaceData(
            listOf(PlaceEntity(0, "New A", LatLng(60.0, 30.0), 3), PlaceEntity(0, "New B", LatLng(61.0, 31.0), 3)),
            listOf(Track(header, points)))

        // Waits on the set of names, because the list can first show the old place.
        val names = repo.loadAllPlaces().await { l -> l?.map { it.placeName }?.toSet() == setOf("New A", "New B") }!!
            .map { it.placeName }.toSet()
        assertEquals(setOf("New A", "New B"), names)
        val headers = repo.loadAllTrackHeaders().await { l -> l?.map { it.name } == listOf("restored") }!!
        assertEquals(listOf("restored"), headers.map { it.name })
        drainDiskIO()
        // The id is read back rather than assumed to be 9, so the check holds whether the track
        // keeps its id or gets a new one.
        val id = headers.single().trackId
        assertEquals(2, onDisk { repo.getTrackById(id) }.size)
        // Track 1's points must be gone as well as its header.
        assertEquals(0, onDisk { repo.getTrackById(1) }.size)
    }
}
