/*
 * Tests GpxTool against real files in the cache directory. It covers a write and read round trip
 * of places and tracks, import of a GPX made by another program, broken files yielding nothing,
 * and the toast when there is no track to share. Records are compared through the fields() lists,
 * so any listed field that differs fails the test while unlisted fields are not checked.
 */
package su.selralia.forestplaces.utils

import android.app.Application
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.PlaceLocation
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import java.io.File
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GpxToolTest {
    private val context = RuntimeEnvironment.getApplication()
    private val tool = GpxTool(context)

    /**
     * With text, the file is written; without it, only the path is made for the tool to write to.
     */
    private fun gpxFile(name: String, text: String? = null): File =
        File(context.cacheDir, name).also { if (text != null) it.writeText(text) }

    private fun fields(p: PlaceEntity) = listOf(p.userId, p.placeName, p.description, p.lastUpdateTime, p.updateStatus,
        p.photoFileName, p.placeLocation.latitude, p.placeLocation.longitude, p.placeLocation.sigma, p.author, p.timeOfVisit)

    private fun fields(p: TrackPoint) = listOf(p.pointTime, p.latitude, p.longitude, p.sigma)

    @Test
    fun placesAndTracksWrittenAsGpxAreReadBack() {
        val zone = TimeZone.getDefault()
        // The default time zone is JVM-wide, so it is restored in finally to leave other tests
        // unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow")) // times are written as ...+03:00
        try {
            val places = listOf(
                PlaceEntity("no_user_id", "Oak", "", 1_600_000_000_000L, 1, "", PlaceLocation(-1.5, -2.25, 0), "", 1_600_000_001_000L),
                PlaceEntity("u42", "Mushrooms & berries", "Cold <water> \"here\"", 1_683_016_200_000L, 2, "IMG_1.jpg", PlaceLocation(55.75, 37.625, 7), "Ann & Bob", 1_682_925_630_000L))
            val points = listOf(TrackPoint(3, 1_682_925_630_000L, 55.1, 37.2, 4), TrackPoint(3, 1_682_925_641_000L, 55.2, 37.3, 5))
            val file = gpxFile("backup.gpx")
            // Places and points are written in reverse, yet the assertions expect them in their
            // original order, so read order does not follow write order.
            tool.writePlacesAndTracksToGpxFile(file.path, places.reversed(), listOf(Track(TrackHeader(3, 0, 0, 0, "Morning & <dew>", 0), points.reversed())))

            assertEquals(places.map { fields(it) }, tool.loadPlacesFromGpx(Uri.fromFile(file)).map { fields(it) })
            val track = tool.loadTracksFromGpxFile(Uri.fromFile(file)).single()
            assertEquals("Morning & <dew>", track.trackHeader.name)
            // The start time read back equals the earlier of the two point times.
            assertEquals(1_682_925_630_000L, track.trackHeader.startTime)
            assertEquals(points.map { fields(it) }, track.listOfPoints.map { fields(it) })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun gpxFromAnotherProgramIsImported() {
        val file = gpxFile("other.gpx", """<?xml version="1.0"?><gpx version="1.1" creator="x" xmlns="http://www.topografix.com/GPX/1/1">
            <metadata><link href="http://a.example"><text>t</text></link></metadata>
            <wpt lat="1.5" lon="2.5"><ele>100</ele><time>2023-05-01T07:20:30Z</time><name>Hut</name><desc>Dry</desc></wpt>
            <trk><name>Walk</name><trkseg><trkpt lat="3" lon="4"><ele>5</ele><time>2023-05-01T10:20:30+03:00</time><pdop>2.7</pdop></trkpt></trkseg>
            <trkseg><trkpt lat="3.5" lon="4.5"><time>2023-05-01T07:21:00.250Z</time></trkpt></trkseg></trk></gpx>""")

        val place = tool.loadPlacesFromGpx(Uri.fromFile(file)).single()
        // Index 3, lastUpdateTime, is left out. The rest expects no user id, updateStatus 1, sigma
        // 0 and empty photo and author for an imported waypoint, and the metadata block does not
        // stop the import.
        assertEquals(listOf("no_user_id", "Hut", "Dry", 1, "", 1.5, 2.5, 0, "", 1_682_925_630_000L),
            fields(place).filterIndexed { i, _ -> i != 3 })
        val track = tool.loadTracksFromGpxFile(Uri.fromFile(file)).single()
        assertEquals("Walk", track.trackHeader.name)
        // Two segments make one track of two points. The +03:00 time gives the same milliseconds
        // as the waypoint's Z time. The second point keeps its .250 fraction as the trailing 250,
        // 30.25 s later. pdop 2.7 becomes sigma 2, and a point with no pdop gets 0.
        assertEquals(listOf(listOf(1_682_925_630_000L, 3.0, 4.0, 2), listOf(1_682_925_660_250L, 3.5, 4.5, 0)),
            track.listOfPoints.map { fields(it) })
    }

    @Test
    fun malformedGpxIsReportedAsNothingRead() {
        // One file is cut off mid-track; the other has a non-numeric latitude and a time that is
        // not a timestamp. Both must give empty lists rather than an exception.
        for (text in listOf("<gpx><trk><name>Cut</name><trkseg>",
                "<gpx><trk><trkseg><trkpt lat=\"north\" lon=\"4\"/></trkseg></trk><wpt lat=\"1\" lon=\"2\"><time>noon</time></wpt></gpx>")) {
            val uri = Uri.fromFile(gpxFile("bad.gpx", text))
            assertEquals(0, tool.loadTracksFromGpxFile(uri).size)
            assertEquals(0, tool.loadPlacesFromGpx(uri).size)
        }
    }

    @Test
    fun sharingNoTrackShowsMessage() {
        // A marker task on the diskIO executor, awaited for up to five seconds, acts as a barrier
        // for work shareTracks queued there if that executor runs tasks in order. Idling the main
        // looper then lets the toast appear.
        tool.shareTracks(emptyList(), AppDatabase.getInstance(context))
        val done = CountDownLatch(1)
        AppExecutors.getInstance().diskIO().execute { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No data for this track.", ShadowToast.getTextOfLatestToast())
    }
}
