/*
 * Robolectric tests open MapOsmActivity the way the app does: from MainActivity, from
 * PlaceDetailActivity, from the tracks list in PlacesActivity, or by VIEW intents carrying links
 * and GPX files. The screen is checked through the osmdroid MapView's overlays: labelled points
 * for places, a Marker with an id for the target, OsmCircle for accuracy, plain Polyline for
 * tracks and PolylineWithArrow for guidance. Gestures are real MotionEvents sent to the MapView,
 * with the main-looper clock moved on between down and up. waitUntil drains the disk executor and
 * the main looper in turn, so repository writes and the redraws they cause land before anything is
 * asserted.
 */
package su.selralia.forestplaces.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.time.Duration
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.Constants
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.LocationUpdatesService
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.utils.GpxTool
import su.selralia.forestplaces.utils.PlaceTools
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.utils.osmpl.PolylineWithArrow
import timber.log.Timber

/** The OSM map's jobs, each started from the screen a user starts it from. Tiles stay blank here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class MapOsmActivityTest {
    /**
     * Read again on each access, so every test uses the application instance Robolectric created
     * for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ForestPlacesApp
    /**
     * Oak lies 0.0004° south and 0.0008° east of Spring; both are used as stored places and as tap
     * positions.
     */
    private val spring = GeoPoint(56.8000, 60.6000)
    private val oak = GeoPoint(56.7996, 60.6008)

    @Before
    fun setUp() {
        // Background location is not granted here; the guidance test grants it itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Robolectric binds no service by itself: the map gets the real service's binder.
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        // Without this Robolectric connects no service, so the map's bindService gets the binder
        // of a real, created service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java),
            service.onBind(Intent(app, LocationUpdatesService::class.java)))
    }


    // ---- helpers ----

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each round runs an empty task on the disk executor, idles the main looper and sleeps 10 ms;
     * after 10 s check fails with a message naming what was awaited.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            FutureTask { }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Reads the stored track names on the disk executor and blocks up to 10 s for them, so the
     * query runs off the main thread.
     */
    private fun storedTracks(): List<String> =
        FutureTask { AppDatabase.getInstance(app).trackHeaderDao().allTrackHeaders.map { it.name } }
            .also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)

    /**
     * Spring gets radius 10 and Old oak 5; nothing waits for the inserts, so callers wait on what
     * the screen shows.
     */
    private fun insertPlaces() {
        app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(spring.latitude, spring.longitude), 10))
        app.repository.insertPlace(PlaceEntity(0L, "Old oak", LatLng(oak.latitude, oak.longitude), 5))
    }

    private fun insertTrack(id: Long, vararg points: GeoPoint) {
        // Point times are the base, plus one hour per track id, plus one minute per index: track
        // 1, point 2 is base + 3 600 000 + 120 000 ms. The header is filled after all points are
        // in.
        points.forEachIndexed { i, p -> app.repository.insertTrackPoint(TrackPoint(id, 1_700_000_000_000L + id * 3_600_000 + i * 60_000, p.latitude, p.longitude, 4)) }
        app.repository.fillTrackHeader(id)
    }

    private fun openMap(intent: Intent): MapOsmActivity =
        Robolectric.buildActivity(MapOsmActivity::class.java, intent).setup().get()

    private fun MapOsmActivity.map(): MapView = findViewById(R.id.map)

    /**
     * Reads the private mPointList of the newest SimpleFastPointOverlay by reflection; each point
     * is a LabelledGeoPlace, and the labels are sorted so order doesn't matter. No overlay gives
     * an empty list.
     */
    private fun labels(map: MapView): List<String> {
        val overlay = map.overlays.filterIsInstance<SimpleFastPointOverlay>().lastOrNull() ?: return emptyList()
        val points = ReflectionHelpers.getField<SimpleFastPointOverlay.PointAdapter>(overlay, "mPointList")
        return (0 until points.size()).map { (points[it] as LabelledGeoPlace).label }.sorted()
    }

    /** The target marker: the only marker with an id (the guidance flags have none). */
    private fun target(map: MapView): Marker? = map.overlays.filterIsInstance<Marker>().singleOrNull { it.id != null }

    /**
     * Only circles that are visible count.
     */
    private fun circles(map: MapView) = map.overlays.filterIsInstance<OsmCircle>().filter { it.isVisible }

    /**
     * Matches the exact class, so subclasses of Polyline are left out.
     */
    private fun tracks(map: MapView) = map.overlays.filter { it.javaClass == Polyline::class.java }.map { it as Polyline }

    /**
     * Down and up share one downTime; between them the looper clock advances holdMs, so 1000 ms
     * makes a long press and 50 ms a tap. The final 500 ms lets delayed handlers run.
     */
    private fun touch(map: MapView, x: Float, y: Float, holdMs: Long) {
        val down = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(holdMs)
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle(500)
    }

    private fun longPressCentre(map: MapView) = touch(map, map.width / 2f, map.height / 2f, 1000)

    private fun tapAt(map: MapView, point: GeoPoint, dy: Int = 0) {
        // Draws the map once so its projection matches the current centre and zoom before the
        // point is turned into pixels.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val p = map.projection.toPixels(point, null)
        // dy moves the touch up by dy pixels from the point.
        touch(map, p.x.toFloat(), (p.y - dy).toFloat(), 50)
    }

    /** Taps the marker's icon (anchored at its bottom centre). */
    private fun tapMarker(map: MapView, marker: Marker) = tapAt(map, marker.position, marker.icon.intrinsicHeight / 2)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun placeDetail(intent: Intent = Intent(app, PlaceDetailActivity::class.java)): PlaceDetailActivity =
        Robolectric.buildActivity(PlaceDetailActivity::class.java, intent).setup().get()

    // ---- jobs ----

    @Test
    fun homeOpensMapWithStoredPlacesAsLabelledPoints() {
        // Nothing waits for the inserts here; waitUntil below waits until both labels show.
        insertPlaces()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btn_show_osm_map).performClick()
        val map = openMap(shadowOf(home).nextStartedActivity).map()

        waitUntil("places") { labels(map).size == 2 }
        assertEquals(listOf("Old oak", "Spring"), labels(map))
        // Opening the OSM map from the home screen stores OSM as the preferred map type.
        assertEquals(Constants.MapType.OSM, PreferencesTools.getPreferredMapType(app))
    }

    @Test
    fun placeDetailShowsThePlaceAsCentredTargetWithItsAccuracyCircle() {
        insertPlaces()
        // Id 1 is the first inserted place, Spring; the button is pressed only after the detail
        // screen shows it.
        val detail = placeDetail(Intent(app, PlaceDetailActivity::class.java).putExtra("instance_place_id", 1L))
        waitUntil("place shown") { detail.findViewById<EditText>(R.id.et_name).text.toString() == "Spring" }
        detail.findViewById<View>(R.id.btn_show_osm).performClick()
        val map = openMap(shadowOf(detail).nextStartedActivity).map()

        waitUntil("target") { target(map)?.title == "Spring" }
        val marker = target(map)!!
        assertTrue(marker.isInfoWindowShown)
        // The circle's radius is measured as the distance from its first point to Spring: 10 m
        // within 0.5.
        assertEquals(10.0, circles(map).single().actualPoints[0].distanceToAsDouble(spring), 0.5)
        assertEquals(spring.latitude, map.mapCenter.latitude, 1e-5)
        assertEquals(spring.longitude, map.mapCenter.longitude, 1e-5)
        assertEquals(17.0, map.zoomLevelDouble, 0.01)
    }

    @Test
    fun longPressMarksTempTargetAndTappingItSavesANewPlace() {
        insertPlaces()
        val detail = placeDetail(Intent(app, PlaceDetailActivity::class.java).putExtra("instance_place_id", 1L))
        waitUntil("place shown") { detail.findViewById<EditText>(R.id.et_name).text.toString() == "Spring" }
        detail.findViewById<View>(R.id.btn_show_osm).performClick()
        val activity = openMap(shadowOf(detail).nextStartedActivity)
        val map = activity.map()
        waitUntil("target") { target(map)?.title == "Spring" }

        // The map centre before the press; the press is 80 px left of and 100 px below the centre,
        // and the new target must lie over 50 m from it.
        val pressed = GeoPoint(map.mapCenter.latitude, map.mapCenter.longitude)
        touch(map, map.width / 2f - 80, map.height / 2f + 100, 1000)
        val marker = target(map)!!
        // The temporary target is titled with its formatted coordinates.
        assertEquals(PlaceTools.pointCoordinates(activity, LatLng(marker.position.latitude, marker.position.longitude)), marker.title)
        assertTrue(marker.position.distanceToAsDouble(pressed) > 50)

        // After two taps on the temporary marker, the latest dialog is the name dialog; saving it
        // adds a third label and the "place added" toast.
        tapMarker(map, marker)
        tapMarker(map, marker)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.et_name)!!.setText("Bench")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitUntil("new place") { labels(map).size == 3 }
        assertEquals(listOf("Bench", "Old oak", "Spring"), labels(map))
        assertEquals(app.getString(R.string.msg_place_added), toast())
    }

    @Test
    fun pickModeReturnsTheTappedPointToPlaceDetail() {
        val detail = placeDetail() // a new place: adding mode
        detail.findViewById<View>(R.id.btn_show_osm).performClick()
        val request = shadowOf(detail).nextStartedActivityForResult
        // PlaceDetailActivity asks for a point with request code 444.
        assertEquals(444, request.intent.getIntExtra("requestCode", 0))
        val activity = openMap(request.intent)
        val map = activity.map()

        // A long press sets the point, and two taps on its marker send it back and finish.
        longPressCentre(map)
        val marker = target(map)!!
        tapMarker(map, marker)
        tapMarker(map, marker)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getParcelableExtra<PlaceEntity>("instance_place_entity")!!
        // The returned latitude equals the marker's; after the result is delivered, the detail
        // screen shows it in the stored location format.
        assertEquals(marker.position.latitude, picked.placeLocation.latitude, 1e-9)
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        assertEquals(Location.convert(picked.placeLocation.latitude, PreferencesTools.getLocationStringFormat(app)),
            detail.findViewById<TextView>(R.id.tv_latitude).text.toString())
    }

    @Test
    fun tappingAStoredPointThenItsMarkerOpensItsDetailsAndPlusAddsAPlace() {
        insertPlaces()
        val detail = placeDetail(Intent(app, PlaceDetailActivity::class.java).putExtra("instance_place_id", 1L))
        waitUntil("place shown") { detail.findViewById<EditText>(R.id.et_name).text.toString() == "Spring" }
        detail.findViewById<View>(R.id.btn_show_osm).performClick()
        val activity = openMap(shadowOf(detail).nextStartedActivity)
        val map = activity.map()
        waitUntil("target") { target(map)?.title == "Spring" }

        // A tap on Old oak makes it the target.
        tapAt(map, oak)
        val marker = target(map)!!
        assertEquals("Old oak", marker.title)
        tapAt(map, oak) // the second tap lands on its accuracy circle
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailActivity::class.java.name, opened.component!!.className)
        // Old oak was inserted second, so its id is 2.
        assertEquals(2L, opened.getLongExtra("instance_place_id", -1))

        activity.findViewById<View>(R.id.fab_add).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailActivity::class.java.name, add.component!!.className)
        // The add button opens PlaceDetailActivity without a place id.
        assertFalse(add.hasExtra("instance_place_id"))
    }

    @Test
    fun guidanceAsksForATargetThenStartsAndStops() {
        // Granted before the map opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btn_show_osm_map).performClick()
        val activity = openMap(shadowOf(home).nextStartedActivity)
        val map = activity.map()
        val fab = activity.findViewById<TextView>(R.id.fab_guidance)

        fab.performClick() // no target yet
        assertEquals(app.getString(R.string.pick_target_place_on_map), toast())
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))

        // The long press gives a target, so this press starts updates and shows Stop.
        longPressCentre(map)
        fab.performClick()
        idle()
        assertTrue(PreferencesTools.isRequestingLocationUpdates(app))
        assertEquals(app.getString(R.string.stop), fab.text.toString())

        // 0.001° south of the target, about 111 m.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = target(map)!!.position.latitude - 0.001; longitude = target(map)!!.position.longitude; accuracy = 5f; time = System.currentTimeMillis()
        }
        // Sent on the broadcast action the location service uses; the map then draws one arrow
        // line and shows the distance.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("su.selralia.forestplaces.locationupdatesforegroundservice.broadcast")
            .putExtra("su.selralia.forestplaces.locationupdatesforegroundservice.location", fix))
        idle()
        val tvDistance = activity.findViewById<TextView>(R.id.tv_distance)
        assertEquals(1, map.overlays.filterIsInstance<PolylineWithArrow>().size)
        assertEquals(View.VISIBLE, tvDistance.visibility)

        // Stopping clears the updates flag, brings back Start and removes the arrow line.
        fab.performClick()
        idle()
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        assertEquals(app.getString(R.string.start), fab.text.toString())
        assertTrue(map.overlays.filterIsInstance<PolylineWithArrow>().isEmpty())
    }

    /** Opens the Tracks tab of the lists screen and waits for its rows. */
    private fun openTracksList(rows: Int): Pair<PlacesActivity, RecyclerView> {
        // Tab 1 is Tracks; its fragment's view can appear after the first idle, so the
        // RecyclerView is searched for again on each round until it has the given row count.
        val places = Robolectric.buildActivity(PlacesActivity::class.java).setup().get()
        places.findViewById<com.google.android.material.tabs.TabLayout>(R.id.sliding_tabs).getTabAt(1)!!.select()
        var list: RecyclerView? = null
        waitUntil("track rows") {
            list = places.mPagerAdapter.getItem(1)?.view?.let { v -> findRecycler(v) }
            list?.childCount == rows
        }
        return places to list!!
    }

    /**
     * Depth-first search that returns the first RecyclerView in the tree.
     */
    private fun findRecycler(v: View): RecyclerView? = when (v) {
        is RecyclerView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRecycler(v.getChildAt(it)) }
        else -> null
    }

    /**
     * The activity may start after background work, so this waits until one is queued, then takes
     * it.
     */
    private fun startedFrom(activity: Activity): Intent {
        waitUntil("map started") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Every point must be inside the visible box, and the box's latitude span must be under 8
     * times that of the points: for a track spanning 0.01° the box must be under 0.08°.
     */
    private fun assertFitted(map: MapView, points: List<GeoPoint>) {
        idle(100) // the fit is posted after layout
        val box: BoundingBox = map.boundingBox
        points.forEach { assertTrue("$it in $box", box.contains(it)) }
        assertTrue(box.latitudeSpan < 8 * BoundingBox.fromGeoPoints(points).latitudeSpan)
    }

    @Test
    fun oneTrackFromTheTracksListIsDrawnAndFitted() {
        // The single cyan line has all three points and is fitted.
        insertTrack(1, GeoPoint(56.80, 60.60), GeoPoint(56.805, 60.61), GeoPoint(56.81, 60.605))
        val (places, recycler) = openTracksList(1)
        recycler.getChildAt(0).performClick()
        val map = openMap(startedFrom(places)).map()

        waitUntil("track") { tracks(map).isNotEmpty() }
        val line = tracks(map).single()
        assertEquals(3, line.actualPoints.size)
        assertEquals(app.getColor(R.color.colorCyan), line.outlinePaint.color)
        assertFitted(map, line.actualPoints)

        // After two long presses a new place is one redraw, and the track stays one line.
        longPressCentre(map)
        longPressCentre(map)
        // Counts the "Updating list of places" log messages while one place is added; the tree is
        // removed afterwards so it doesn't count in other tests.
        var redraws = 0
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (message.startsWith("Updating list of places")) redraws++ }
        }
        Timber.plant(tree)
        app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(spring.latitude, spring.longitude), 10))
        waitUntil("place") { labels(map).size == 1 }
        Timber.uproot(tree)
        // One insert gives exactly one redraw, and the track is still drawn once.
        assertEquals(1, redraws)
        assertEquals(1, tracks(map).size)
    }

    @Test
    fun pickedTracksAreDrawnAndFitted() {
        insertTrack(1, GeoPoint(56.80, 60.60), GeoPoint(56.805, 60.61))
        insertTrack(2, GeoPoint(56.70, 60.50), GeoPoint(56.71, 60.52))
        val (places, recycler) = openTracksList(2)
        (0 until 2).forEach { recycler.getChildAt(it).findViewById<CheckBox>(R.id.cb_pick).performClick() }
        shadowOf(places).clickMenuItem(R.id.action_show_osm)
        val map = openMap(startedFrom(places)).map()

        // Waits for at least two, then requires exactly two, so a doubled line would fail.
        waitUntil("tracks") { tracks(map).size >= 2 }
        assertEquals(2, tracks(map).size)
        assertFitted(map, tracks(map).flatMap { it.actualPoints })
    }

    @Test
    fun gpxFileOpenedWithTheMapIsImportedAndDuplicatesAreAsked() {
        val points = listOf(TrackPoint(0, 1_700_000_000_000L, 56.80, 60.60, 4), TrackPoint(0, 1_700_000_060_000L, 56.81, 60.61, 4))
        val file = File(app.externalCacheDir, "walk.gpx")
        // Writes the GPX file with GpxTool and shares it through the FileProvider, as a file
        // manager would pass it on.
        GpxTool(app).writePlacesAndTracksToGpxFile(file.path, emptyList(), listOf(Track(TrackHeader(0, 0, 0, 0, "Walk", 0), points)))
        val open = Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(app, "su.selralia.forestplaces.free.fileprovider", file),
            app, MapOsmActivity::class.java)
        // The first time the file is new: its track is stored, drawn and fitted.
        val first = openGpx(open, file)
        waitUntil("stored") { storedTracks() == listOf("Walk") }
        waitUntil("drawn first") { tracks(first.map()).isNotEmpty() }
        assertFitted(first.map(), tracks(first.map()).single().actualPoints)

        // The second open of the same file asks about duplicates; Yes stores a second "Walk",
        // shows the loaded toast for one track and fits the line.
        val activity = openGpx(open, file)
        waitUntil("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.confirm_upload_duplicates), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitUntil("import") { storedTracks() == listOf("Walk", "Walk") }
        assertEquals(String.format(app.getString(R.string.file_with_tracks_loaded), 1), toast())
        waitUntil("drawn") { tracks(activity.map()).isNotEmpty() }
        assertFitted(activity.map(), tracks(activity.map()).single().actualPoints)
    }

    private fun openGpx(intent: Intent, file: File): MapOsmActivity {
        // Robolectric's file descriptors can't be closed on this JDK: the resolver hands out the file's stream.
        val controller = Robolectric.buildActivity(MapOsmActivity::class.java, intent)
        // Registered on this activity's resolver before setup, so the stream is in place when the
        // activity reads the file while it is being created.
        shadowOf(controller.get().contentResolver).registerInputStreamSupplier(intent.data) { file.inputStream() }
        return controller.setup().get()
    }

    @Test
    fun linkWithCoordinatesSetsATarget() {
        // A q with two numbers sets the target and centres the map on it.
        val activity = openMap(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/?q=56.8,60.6"), app, MapOsmActivity::class.java))
        val map = activity.map()
        waitUntil("target") { target(map) != null }
        assertEquals(56.8, target(map)!!.position.latitude, 1e-5)
        assertEquals(56.8, map.mapCenter.latitude, 1e-5)

        // A harmless mistake: a link without coordinates just opens the map.
        val plain = openMap(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/place"), app, MapOsmActivity::class.java))
        idle()
        assertNull(target(plain.map()))
        // A q with one number also gives no target.
        val bad = openMap(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/?q=56.8"), app, MapOsmActivity::class.java))
        idle()
        assertNull(target(bad.map()))
    }

    @Test
    fun compassModeRotatesTheMapAndTheCompassView() {
        // The rotation-vector sensor is added before the screen opens.
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(sensor)
        val activity = openMap(Intent(app, MapOsmActivity::class.java))
        val map = activity.map()

        // One press sets rotation type 1, in which sensor events turn the map.
        activity.findViewById<View>(R.id.btn_rotation_type).performClick()
        assertEquals(1, PreferencesTools.getMapRotationType(app))
        // The phone turned 30 degrees about its vertical axis.
        val half = Math.toRadians(15.0)
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).setTimestamp(1).build())
        val compass = findCompass(activity.window.decorView)!!
        // The compass's mAzimuth is read by reflection; together with the map orientation it sums
        // to 0 mod 360, and it must exceed 20° so the sensor event was used.
        val azimuth = ReflectionHelpers.getField<Float>(compass, "mAzimuth")
        assertEquals(0.0, ((map.mapOrientation + azimuth) % 360).toDouble(), 0.01)
        assertTrue(Math.abs(azimuth) > 20)
    }

    private fun findCompass(v: View): MyCompassView? = when (v) {
        is MyCompassView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findCompass(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun tileSourceMenuIsRemembered() {
        val controller = Robolectric.buildActivity(MapOsmActivity::class.java, Intent(app, MapOsmActivity::class.java)).setup()
        // A new screen starts on Mapnik; each menu item switches the tile source.
        assertEquals("Mapnik", controller.get().map().tileProvider.tileSource.name())
        shadowOf(controller.get()).clickMenuItem(R.id.action_set_opentopo)
        assertEquals("OpenTopoMap", controller.get().map().tileProvider.tileSource.name())
        shadowOf(controller.get()).clickMenuItem(R.id.action_set_hikebikemap)
        assertEquals("HikeBikeMap", controller.get().map().tileProvider.tileSource.name())

        // A new screen keeps the last choice, and a PopupMenu supplies a Menu to show the matching
        // item checked.
        val again = openMap(Intent(app, MapOsmActivity::class.java))
        assertEquals("HikeBikeMap", again.map().tileProvider.tileSource.name())
        val menu = android.widget.PopupMenu(again, again.map()).menu
        again.onCreateOptionsMenu(menu)
        again.onPrepareOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.action_set_hikebikemap).isChecked)
    }

    @Test
    fun myLocationButtonCentresTheMapOnTheFix() {
        val activity = openMap(Intent(app, MapOsmActivity::class.java))
        val map = activity.map()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.83; longitude = 60.58; accuracy = 8f; time = System.currentTimeMillis() }
        // The shadow LocationManager delivers this location to the listeners; the button then
        // centres on it at zoom 17.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle()
        activity.findViewById<View>(R.id.btn_my_location).performClick()
        idle()
        assertEquals(56.83, map.mapCenter.latitude, 1e-5)
        assertEquals(60.58, map.mapCenter.longitude, 1e-5)
        assertEquals(17.0, map.zoomLevelDouble, 0.01)
    }

    @Test
    fun muteButtonTurnsVoicePromptsOffAndOn() {
        val activity = openMap(Intent(app, MapOsmActivity::class.java))
        val mute = activity.findViewById<View>(R.id.btn_mute)
        // Each press toggles voice prompts, shows a toast and stores the setting.
        mute.performClick()
        assertEquals(app.getString(R.string.voice_prompts_off), toast())
        assertFalse(PreferencesTools.isVoiceEnabled(app))
        mute.performClick()
        assertEquals(app.getString(R.string.voice_prompts_on), toast())
        assertTrue(PreferencesTools.isVoiceEnabled(app))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pictureOfPlacesATargetAndATrackWithScaleBarAndCopyright() {
        insertPlaces()
        val track = arrayListOf(TrackPoint(1, 1L, 56.7990, 60.5990, 4), TrackPoint(1, 2L, 56.8002, 60.6004, 4), TrackPoint(1, 3L, 56.8008, 60.5996, 4))
        val activity = openMap(Intent(app, MapOsmActivity::class.java).putParcelableArrayListExtra("instance_track_points", track))
        val map = activity.map()
        // Waits for both places and the track; the long press then adds a target marker to the
        // picture.
        waitUntil("places and track") { labels(map).size == 2 && tracks(map).isNotEmpty() }
        idle(100)
        longPressCentre(map)
        assertTrue(map.overlays.any { it is ScaleBarOverlay })
        assertTrue(map.overlays.any { it is CopyrightOverlay })
        // The whole screen, and the map alone (its copyright line sits at the bottom of its own canvas).
        for ((view, name) in listOf(activity.window.decorView to "screen-map-osm", map to "map-osm")) {
            // Each picture is drawn at the view's own size and saved as PNG under target/,
            // relative to the working directory.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
