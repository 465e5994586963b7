/*
 * Robolectric tests drive MapGoogleActivity through the callbacks the Google map would normally
 * call (onMapReady, onMarkerClick, onMapLongClick, onInfoWindowClick). They check what the screen
 * draws on a GoogleMapDouble, which records markers, circles, lines and camera targets. setUp
 * grants location permissions and hands bindService the real LocationUpdatesService binder, so
 * guidance can bind to it. open() builds a screen, gives it the double by hand and waits until
 * enough markers are live. diskDone and idleUntil let repository writes and main-looper deliveries
 * finish before anything is asserted. Every controller goes into screens so tearDown can stop it,
 * and newMap closes the old double before a test opens a second screen.
 */
package su.selralia.forestplaces.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.OpenableColumns
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import org.mockito.ArgumentCaptor
import org.mockito.Mockito
import com.google.android.gms.maps.model.Marker
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.LocationUpdatesService
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.fb.FirebaseTrackDao
import su.selralia.forestplaces.fb.TrackedPoint
import su.selralia.forestplaces.utils.MyCipher
import su.selralia.forestplaces.utils.PreferencesTools
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class MapGoogleActivityTest {
    /**
     * Read again on each access, so every test uses the application instance Robolectric created
     * for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ForestPlacesApp
    /**
     * Replaced by newMap when a test opens a second screen, and closed in tearDown.
     */
    private lateinit var map: GoogleMapDouble
    private lateinit var activity: MapGoogleActivity
    /**
     * Holds every controller that open() builds, including earlier screens in tests that open two,
     * so tearDown can pause and stop all of them.
     */
    private val screens = mutableListOf<ActivityController<MapGoogleActivity>>()

    @Before
    fun setUp() {
        // Granted before any screen is built, so the activity's permission checks pass during
        // setup and when guidance starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        map = GoogleMapDouble()
        // Without setComponentNameAndServiceForBindService Robolectric connects no service, so the
        // activity's bindService would never get a binder; this hands it the binder of a real,
        // created service.
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java),
            service.onBind(Intent(app, LocationUpdatesService::class.java)))
    }

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop() } // unbinds from the service
        map.close()
    }

    /**
     * Spring gets radius 10, which later shows as a red target circle of radius 10.0, and Old oak
     * gets 0; diskDone waits for both inserts.
     */
    private fun addPlaces() {
        app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(56.80, 60.60), 10))
        app.repository.insertPlace(PlaceEntity(0L, "Old oak", LatLng(56.81, 60.62), 0))
        diskDone()
    }

    /**
     * Queues an empty FutureTask on the disk executor and blocks up to 10 s until it has run; the
     * tests use it as a barrier after repository writes.
     */
    private fun diskDone() = FutureTask { }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)

    /**
     * Polls for up to 10 s, then throws AssertionError, so a condition that never comes true fails
     * the test instead of hanging it.
     */
    private fun idleUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            // The looper is idled before each check so that posted main-thread work, such as
            // LiveData deliveries and marker redraws, has run first; the 10 ms sleep gives
            // background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    /** Opens the screen with the caller's intent and gives it the map. */
    private fun open(intent: Intent = Intent(app, MapGoogleActivity::class.java), places: Int = 2,
                     beforeMap: () -> Unit = {}): MapGoogleActivity {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        activity = Robolectric.buildActivity(MapGoogleActivity::class.java, intent).setup().also { screens += it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        // Runs before onMapReady, so a test can wait for a toast or dialog that appears before the
        // map is given.
        beforeMap()
        assertTrue(map.markers.isEmpty()) // getMapAsync never called back: no renderer on the host
        // The map is given by calling the callback directly, with the double's GoogleMap.
        activity.onMapReady(map.map)
        // The default of 2 matches addPlaces; callers add any temporary or leader marker to the
        // count (3 = two places + leader), and 0 returns after the first idle.
        idleUntil { map.liveMarkers.size >= places }
        return activity
    }

    /** A new map double for the next screen. */
    private fun newMap() {
        map.close()
        map = GoogleMapDouble()
    }

    /**
     * Takes the last live marker with that title, so after a redraw the newest one is used.
     */
    private fun marker(title: String) = map.liveMarkers.last { it.options.title == title }
    /**
     * Fails with a ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun storedPlacesTargetDetailsAndAdd() {
        addPlaces()
        // The LiveData is observed forever so that it loads; the wait ends once it has a value,
        // and Spring is taken from it for its generated id.
        val spring = app.repository.loadAllPlaces().let { live -> live.observeForever { }; idleUntil { live.value != null }; live.value!! }
            .first { it.placeName == "Spring" }
        // PlaceDetailActivity's map button: the place becomes the target
        open(Intent(app, MapGoogleActivity::class.java).putExtra("instance_place_id", spring.id))

        // The place whose id came in the intent is shown as the target: its tag is the place id,
        // its info window is open and the camera is moved to it.
        val target = marker("Spring")
        assertEquals(spring.id, target.tag)
        assertTrue(target.infoShown)
        assertEquals(LatLng(56.80, 60.60), map.cameraTargets.last())
        // Exactly one circle is red with radius 10.0, which is Spring's radius as the target's
        // circle.
        assertEquals(1, map.liveCircles.count { it.options.radius == 10.0 && it.options.strokeColor == android.graphics.Color.RED })
        val oak = marker("Old oak")
        assertEquals(0.7f, oak.options.alpha)

        // another pin becomes the target; then its info window; then its details
        assertTrue(activity.onMarkerClick(oak.item as Marker))
        idleUntil { map.liveMarkers.any { it.options.title == "Old oak" && it.infoShown } }
        // Looked up again because the redraw replaces the marker object.
        val newTarget = marker("Old oak")
        // The first click on the new target starts nothing; the next click opens
        // PlaceDetailActivity with the marker's tag as instance_place_id.
        activity.onMarkerClick(newTarget.item as Marker)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onMarkerClick(newTarget.item as Marker)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailActivity::class.java.name, details.component!!.className)
        assertEquals(newTarget.tag, details.getLongExtra("instance_place_id", -1))

        // The add button opens PlaceDetailActivity with no extras at all, which is its adding
        // mode.
        activity.findViewById<View>(R.id.fab_add).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailActivity::class.java.name, add.component!!.className)
        assertNull(add.extras)
    }

    @Test
    fun temporaryPointIsSavedOrPicked() {
        addPlaces()
        open()
        // A long click adds a temporary marker tagged 0L at the pressed point, with a non-blank
        // title.
        activity.onMapLongClick(LatLng(56.805, 60.61))
        idleUntil { map.liveMarkers.any { it.options.position == LatLng(56.805, 60.61) && it.tag == 0L } }
        val temp = map.liveMarkers.last { it.tag == 0L }
        assertTrue(temp.options.title!!.isNotBlank())

        // An info-window click on the temporary marker opens the name dialog; after the positive
        // button, diskDone waits for the insert and the marker reappears under the new name.
        activity.onInfoWindowClick(temp.item as Marker)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.et_name)!!.setText("Glade")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        diskDone()
        idleUntil { map.liveMarkers.any { it.options.title == "Glade" } }

        // picker mode: PlaceDetailActivity asked for a point with request code 444
        newMap()
        // With requestCode 444 the screen is a picker: an info-window click on the temporary
        // marker returns RESULT_OK with a PlaceEntity at that point and finishes.
        open(Intent(app, MapGoogleActivity::class.java).putExtra("requestCode", 444))
        activity.onMapLongClick(LatLng(56.7, 60.5))
        idleUntil { map.liveMarkers.any { it.tag == 0L } }
        activity.onInfoWindowClick(map.liveMarkers.last { it.tag == 0L }.item as Marker)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getParcelableExtra<PlaceEntity>("instance_place_entity")!!
        assertEquals(LatLng(56.7, 60.5), picked.latLng)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun guidanceStartStopWithDirectionLineBearingArrowAndBanner() {
        repeat(10) { PreferencesTools.incNumberOfStarts(app) } // the banner then always loads
        // The GPS provider is enabled before guidance is started.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        addPlaces()
        open()
        val banner = activity.findViewById<View>(R.id.adView_map_yandex)
        assertEquals(View.VISIBLE, banner.visibility)
        val fab = activity.findViewById<TextView>(R.id.fab_guidance)

        fab.performClick() // no target yet: a harmless mistake
        assertEquals(app.getString(R.string.pick_target_place_on_map), ShadowToast.getTextOfLatestToast())
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))

        val target = LatLng(56.805, 60.61)
        // The long-clicked point becomes the target, so the second press of the guidance button
        // starts location updates, shows Stop and hides the banner.
        activity.onMapLongClick(target)
        shadowOf(Looper.getMainLooper()).idle()
        fab.performClick()
        assertTrue(PreferencesTools.isRequestingLocationUpdates(app))
        assertEquals(app.getString(R.string.stop), fab.text.toString())
        assertEquals(View.GONE, banner.visibility)

        // the service reports a fix with a steady course of 90°; the camera is turned to 30°
        val fix = Location("gps").apply { latitude = 56.80; longitude = 60.60; accuracy = 5f; bearing = 90f; time = 1L }
        // Sent the way LocationUpdatesService reports a location, as a local broadcast with its
        // ACTION_BROADCAST action, the location and the use_bearing flag.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(LocationUpdatesService.ACTION_BROADCAST)
            .putExtra("su.selralia.forestplaces.locationupdatesforegroundservice.location", fix)
            .putExtra("su.selralia.forestplaces.locationupdatesforegroundservice.use_bearing", true))
        shadowOf(Looper.getMainLooper()).idle()
        // One red line runs from the reported position to the target.
        val direction = map.liveLines.single { it.options.color == android.graphics.Color.RED }
        assertEquals(listOf(LatLng(56.80, 60.60), target), direction.options.points)
        // The arrow is rotated by the course minus the camera's bearing: 90° − 30° = 60°.
        assertEquals(60f, map.liveMarkers.single { it.options.rotation != 0f }.options.rotation)
        val distance = activity.findViewById<TextView>(R.id.tv_distance)
        assertEquals(View.VISIBLE, distance.visibility)
        // The distance is whole metres followed by "m", for example "640m".
        assertTrue(distance.text.matches(Regex("\\d+m")))

        // A second press stops updates, brings back Start and the banner, and removes the
        // direction line.
        fab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        assertEquals(app.getString(R.string.start), fab.text.toString())
        assertTrue(direction.removed)
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun oneTrackOrSeveralTracksAreDrawnAndFitted() {
        // With three points, the camera bounds run from the smallest to the largest latitude and
        // longitude: (56.80, 60.60) to (56.82, 60.61).
        val walk = arrayListOf(TrackPoint(5, 1L, 56.80, 60.60, 4), TrackPoint(5, 2L, 56.81, 60.61, 4), TrackPoint(5, 3L, 56.82, 60.60, 4))
        // places = 0 because no places are stored, so open() returns after the first idle.
        open(Intent(app, MapGoogleActivity::class.java).putParcelableArrayListExtra("instance_track_points", walk), places = 0)
        val cyan = app.getColor(R.color.colorCyan)
        val line = map.liveLines.single()
        assertEquals(cyan, line.options.color)
        assertEquals(walk.map { it.latLng }, line.options.points)
        assertEquals(LatLngBounds(LatLng(56.80, 60.60), LatLng(56.82, 60.61)), map.cameraTargets.last())

        newMap()
        val other = listOf(TrackPoint(6, 1L, 56.70, 60.50, 4), TrackPoint(6, 2L, 56.71, 60.52, 4))
        // Two tracks are drawn as two cyan lines, and the bounds cover both: latitude 56.70–56.82,
        // longitude 60.50–60.61.
        val tracks = arrayListOf(Track(null, walk), Track(null, other))
        open(Intent(app, MapGoogleActivity::class.java).putParcelableArrayListExtra("instance_stored_tracks", tracks), places = 0)
        assertEquals(2, map.liveLines.count { it.options.color == cyan })
        assertEquals(LatLngBounds(LatLng(56.70, 60.50), LatLng(56.82, 60.61)), map.cameraTargets.last())
    }

    @Test
    fun gpxFileOpenedWithTheAppIsImportedAndShown() {
        // The provider answers the display-name query for this URI, and the resolver gets the
        // file's bytes from the registered supplier.
        val uri = Uri.parse("content://${GpxFiles.AUTHORITY}/walk.gpx")
        Robolectric.setupContentProvider(GpxFiles::class.java, GpxFiles.AUTHORITY)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { GpxFiles.GPX.byteInputStream() }
        val intent = Intent(Intent.ACTION_VIEW, uri, app, MapGoogleActivity::class.java)
        // The toast for one loaded track; beforeMap waits for it, so the import has finished
        // before onMapReady.
        val loaded = String.format(app.getString(R.string.file_with_tracks_loaded), 1)
        open(intent, places = 0) { idleUntil { ShadowToast.getTextOfLatestToast() == loaded } }
        // The single line has the two trkpt coordinates of GpxFiles.GPX.
        assertEquals(listOf(LatLng(56.80, 60.60), LatLng(56.81, 60.61)), map.liveLines.single().options.points)
        assertTrue(map.cameraTargets.last() is LatLngBounds)
        // Lets the stored track be written before the same file is opened again, so the second
        // open sees it as already stored.
        diskDone()

        // the same file again: asked first; No closes the screen
        newMap()
        // The second open waits for the duplicates question; the negative button finishes the
        // screen.
        open(intent, places = 0) { idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true } }
        assertTrue(latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString().startsWith("Some of these tracks"))
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkWithCoordinatesSetsATemporaryTarget() {
        // A q of two numbers becomes a temporary marker (tag 0L), and the camera moves to it;
        // places = 1 counts that marker.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/?q=56.8125,60.625"), app, MapGoogleActivity::class.java)
        open(link, places = 1)
        val point = map.liveMarkers.single { it.tag == 0L }
        assertEquals(56.8125, point.options.position.latitude, 1e-5)
        assertEquals(60.625, point.options.position.longitude, 1e-5)
        assertEquals(point.options.position, map.cameraTargets.last())

        newMap() // a "q" that is not two numbers just opens the map
        open(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/?q=56.8125"), app, MapGoogleActivity::class.java), places = 0)
        assertTrue(map.liveMarkers.none { it.tag == 0L })
    }

    @Test
    fun myLocationMapTypeAndScaleBar() {
        // from the home screen's map button, with a known fix
        val here = Location("gps").apply { latitude = 56.8; longitude = 60.6 }
        // The home screen passes place id 0 with a PlaceEntity named after its coordinates and the
        // current location; the camera goes to that point.
        val place = PlaceEntity(0, "56.8 | 60.6", LatLng(56.8, 60.6), 0)
        open(Intent(app, MapGoogleActivity::class.java).putExtra("instance_place_id", 0L)
            .putExtra("instance_place_entity", place).putExtra("instance_current_location", here), places = 1)
        assertTrue(map.myLocationEnabled)
        // uiSettings is a Mockito mock, so the my-location button is checked by verifying the
        // setter call.
        Mockito.verify(map.uiSettings, Mockito.atLeastOnce()).isMyLocationButtonEnabled = true
        assertEquals(LatLng(56.8, 60.6), map.cameraTargets.last())
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType) // the first time: satellite hybrid

        val box = activity.findViewById<CheckBox>(R.id.btn_switch_map_type)
        // Unchecking switches to MAP_TYPE_NORMAL and stores it in preferences, which the last
        // screen of this test reads back.
        box.performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, PreferencesTools.getMapType(app))
        app.repository.insertPlace(PlaceEntity(0L, "Glade", LatLng(56.81, 60.62), 0)) // drawn once after the redraw
        diskDone()
        idleUntil { map.liveMarkers.any { it.options.title == "Glade" } }
        // After the map-type redraw a new place gets exactly one marker, not one per draw.
        assertEquals(1, map.liveMarkers.count { it.options.title == "Glade" })

        // the scale bar: one inch of screen covers 0.012° of longitude (about 730 m) here
        val bar = activity.findViewById<MapScaleBar>(R.id.scaleBar)
        // xdpi pixels are one inch, so this makes one inch span 0.012° of longitude; the bar then
        // shows 500m.
        map.pixelsPerDegree = bar.resources.displayMetrics.xdpi / 0.012
        val canvas = Mockito.mock(Canvas::class.java)
        // onDraw is protected, so it is called by reflection with a mock Canvas; the captor then
        // takes the Paint used for the "500m" text, which must be drawn twice.
        ReflectionHelpers.callInstanceMethod<Unit>(bar, "onDraw", ReflectionHelpers.ClassParameter.from(Canvas::class.java, canvas))
        val paint = ArgumentCaptor.forClass(Paint::class.java)
        Mockito.verify(canvas, Mockito.times(2)).drawText(Mockito.eq("500m"), Mockito.anyFloat(), Mockito.anyFloat(), paint.capture())
        assertEquals(android.graphics.Color.GRAY, paint.value.color) // grey on the plain map

        // remembered by the next map screen
        newMap()
        // The stored map type comes back: the box is unchecked and the map is normal.
        open(places = 0)
        assertFalse(activity.findViewById<CheckBox>(R.id.btn_switch_map_type).isChecked)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
    }

    @Test
    fun voiceMuteAndOfflineToast() {
        PreferencesTools.setVoiceEnabled(app, false) // muted on an earlier visit: the buttons stay silent
        open(places = 0)
        // The count of played tones before and after the add button is compared; equal counts mean
        // no tone while muted.
        val tones = ShadowToneGenerator.getPlayedTones().size
        activity.findViewById<View>(R.id.fab_add).performClick()
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)
        // Voice is turned on in preferences first, so the first mute press turns it off and the
        // second turns it on, each with its toast.
        PreferencesTools.setVoiceEnabled(app, true)
        val mute = activity.findViewById<View>(R.id.btn_mute)
        mute.performClick()
        assertEquals(app.getString(R.string.voice_prompts_off), ShadowToast.getTextOfLatestToast())
        assertFalse(PreferencesTools.isVoiceEnabled(app))
        mute.performClick()
        assertEquals(app.getString(R.string.voice_prompts_on), ShadowToast.getTextOfLatestToast())
        assertTrue(PreferencesTools.isVoiceEnabled(app))

        // the network goes away while the map is open
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Calls onLost on every registered network callback, passing a mock Network when there is
        // no active one.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork ?: Mockito.mock(Network::class.java)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.msg_no_internet_for_map), ShadowToast.getTextOfLatestToast())
    }

    /** A leader's link as the app builds one (TrackedPoint.toUri), shortened as the app shortens its links. */
    private fun leaderLink(host: String, key: String): Intent {
        // Built with TrackedPoint.toUri for the given host and key, then shortened; task.result is
        // read without waiting, so the shortening has to have finished when the call returns.
        val leader = TrackedPoint(id = "leader-1", locTime = 1_700_000_000_000L, latitude = 56.79, longitude = 60.59,
            accuracy = 15, name = "Anna")
        val task = FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(leader.toUri("https://$host/leader", key))
            .setDomainUriPrefix("https://links.example").buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        return Intent(Intent.ACTION_VIEW, task.result.shortLink, app, MapGoogleActivity::class.java)
    }

    /** The leader's phone writes its position, encrypted with its key, in its point of the Realtime Database. */
    private fun leaderWrites(payload: String, key: String, time: Long) {
        // Uses the Firebase app named "tmn_database". The readable fields are zero, and the name
        // holds the encrypted payload; the asserts show its colon-separated parts as latitude,
        // longitude, circle radius and the percentage in the snippet.
        FirebaseTrackDao(FirebaseDatabase.getInstance(FirebaseApp.getInstance("tmn_database")).reference).writeCurrentPoint(
            TrackedPoint(id = "leader-1", locTime = time, latitude = 0.0, longitude = 0.0, accuracy = 0,
                name = MyCipher.encryptToBase64(payload, key)!!))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The leader marker is the only live marker tagged -7L.
     */
    private fun leaderMarker() = map.liveMarkers.single { it.tag == -7L }
    /**
     * Takes the newest circle as the leader's circle.
     */
    private fun leaderCircle() = map.liveCircles.last()

    @Test
    fun leaderIsFollowedFromItsLink() {
        addPlaces()
        val key = MyCipher.newKeyHex()
        // places = 3: the two stored places plus the leader's marker; guidance has not started, so
        // the distance view stays hidden.
        open(leaderLink("tmn.example", key), places = 3)
        assertEquals("Anna", leaderMarker().options.title)
        assertEquals(56.79, leaderMarker().options.position.latitude, 1e-5)
        assertEquals(60.59, leaderMarker().options.position.longitude, 1e-5)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_distance).visibility)

        // Five minutes (300 000 ms) before now; while the leader is the target its circle is red
        // whatever its age.
        val old = System.currentTimeMillis() - 300_000
        leaderWrites("56.795:60.595:12:80", key, old)
        assertEquals(LatLng(56.795, 60.595), leaderMarker().options.position)
        assertTrue(leaderMarker().options.snippet!!.endsWith(",  80 %"))
        assertEquals(android.graphics.Color.RED, leaderCircle().options.strokeColor) // the leader is the target
        assertEquals(12.0, leaderCircle().options.radius, 0.0)

        // With another target, a five-minute-old position gives a cyan circle, and a current one
        // gives bright green.
        activity.onMarkerClick(marker("Spring").item as Marker) // another target: an old fix is cyan
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getColor(R.color.colorCyan), leaderCircle().options.strokeColor)

        leaderWrites("56.8:60.6:8:79", key, System.currentTimeMillis())
        assertEquals(LatLng(56.8, 60.6), leaderMarker().options.position)
        assertTrue(leaderMarker().options.snippet!!.endsWith(",  79 %"))
        assertEquals(app.getColor(R.color.colorBrightGreen), leaderCircle().options.strokeColor) // a fresh fix
    }

    @Test
    fun leaderLinkWithBadValuesIsNotFatal() {
        // Builds a link whose "link" query parameter holds the inner leader URL, with the given
        // values appended.
        fun link(values: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/").buildUpon()
            .appendQueryParameter("link", "https://tmn.example/?n=Anna&$values").build(), app, MapGoogleActivity::class.java)
        // Non-numeric s, t and b still give a leader marker at q; positions go through Float, so
        // they are compared with values converted from Float.
        open(link("q=56.79,60.59&s=high&t=now&b=full"), places = 1)
        assertEquals(LatLng(56.79f.toDouble(), 60.59f.toDouble()), leaderMarker().options.position)
        newMap()
        // A q with only one number gives no leader marker at all.
        open(link("q=56.79"), places = 0)
        assertTrue(map.liveMarkers.none { it.tag == -7L })
    }

    @Test
    fun leaderLinkForAnotherHostShowsAStillMarker() {
        val key = MyCipher.newKeyHex()
        // For a link to another host, the marker stays where the link put it after the leader
        // writes, and the leader is not made the target, so guidance asks for one.
        open(leaderLink("other.example", key), places = 1)
        assertEquals(LatLng(56.79f.toDouble(), 60.59f.toDouble()), leaderMarker().options.position)
        leaderWrites("56.8:60.6:8:79", key, System.currentTimeMillis())
        assertEquals(LatLng(56.79f.toDouble(), 60.59f.toDouble()), leaderMarker().options.position)
        activity.findViewById<View>(R.id.fab_guidance).performClick() // no target was set
        assertEquals(app.getString(R.string.pick_target_place_on_map), ShadowToast.getTextOfLatestToast())
    }
}

/** A file manager's provider naming one GPX file, as a phone's would on "open with" (its bytes: registerInputStreamSupplier). */
class GpxFiles : ContentProvider() {
    /**
     * AUTHORITY names the provider in the URI and in setupContentProvider; GPX is one track of two
     * timed points.
     */
    companion object {
        const val AUTHORITY = "files.example"
        const val GPX = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Walk</name><trkseg>
<trkpt lat="56.80" lon="60.60"><time>2023-05-01T10:00:00Z</time></trkpt>
<trkpt lat="56.81" lon="60.61"><time>2023-05-01T10:01:00Z</time></trkpt>
</trkseg></trk></gpx>"""
    }

    override fun onCreate() = true
    /**
     * Every query gets one row with only DISPLAY_NAME, set to the URI's last segment ("walk.gpx");
     * projection, selection and sort are ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * The provider stores nothing: type is unknown, insert gives null, and delete and update
     * change 0 rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
