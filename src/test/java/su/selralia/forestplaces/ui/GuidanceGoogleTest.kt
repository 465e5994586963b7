/*
 * Runs guidance on the Google Maps screen under Robolectric. The map fragment's shadow posts a
 * mock GoogleMap to the activity's callback. Each test makes a GuidanceRig, whose fix, sync, db
 * and spoken calls feed locations, settle work, read the database and read spoken prompts. It then
 * opens MapGoogleActivity with the prompt interval preference at "0" and drives the guidance
 * button. The tests cover a walk across a screen rotation, a stop from the foreground
 * notification, and following a leader. The leader's encrypted position is written to a Firebase
 * database and reached through a link.
 */
package su.selralia.forestplaces.ui

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import su.selralia.forestplaces.GuidanceRig
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.ShadowLocationServices
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.fb.FirebaseTrackDao
import su.selralia.forestplaces.fb.TrackedPoint
import su.selralia.forestplaces.utils.MyCipher
import su.selralia.forestplaces.utils.PreferencesTools

/** The host's part: Play services' map renderer is absent, so the map fragment hands out a mock GoogleMap. */
@Implements(SupportMapFragment::class)
class ShadowSupportMapFragment {
    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        // Posting to the main looper rather than calling at once runs onMapReady after getMapAsync
        // returns, as an asynchronous load would. map!! throws if no test has set it.
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map!!) }
    }

    companion object {
        /**
         * Shared by every fragment instance; each test's initializer stores its own mock here.
         */
        var map: GoogleMap? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class, ShadowGoogleApiAvailability::class, ShadowSupportMapFragment::class])
class GuidanceGoogleTest {
    /**
     * Assigned in each test before use, either by openOnSpring or directly.
     */
    private lateinit var rig: GuidanceRig
    /**
     * thenAnswer gives every add call a fresh drawable mock. The camera starts at 0,0 at zoom 17.
     * JUnit builds a new test instance per test, so each test registers its own map with the
     * shadow.
     */
    private val google = Mockito.mock(GoogleMap::class.java).also {
        Mockito.`when`(it.uiSettings).thenReturn(Mockito.mock(UiSettings::class.java))
        Mockito.`when`(it.addPolyline(any())).thenAnswer { Mockito.mock(Polyline::class.java) }
        Mockito.`when`(it.addMarker(any())).thenAnswer { Mockito.mock(Marker::class.java) }
        Mockito.`when`(it.addCircle(any())).thenAnswer { Mockito.mock(Circle::class.java) }
        Mockito.`when`(it.cameraPosition).thenReturn(CameraPosition(LatLng(0.0, 0.0), 17f, 0f, 0f))
        ShadowSupportMapFragment.map = it
    }


    /**
     * Nesting use closes both static mocks even if block throws; BitmapDescriptorFactory answers
     * with mocks so icon creation works.
     */
    private fun withMapFactories(block: () -> Unit) =
        Mockito.mockStatic(CameraUpdateFactory::class.java).use {
            Mockito.mockStatic(BitmapDescriptorFactory::class.java, Mockito.RETURNS_MOCKS).use { block() }
        }

    private fun open(intent: Intent): ActivityController<MapGoogleActivity> {
        // commit writes synchronously, so the activity reads the interval when it starts.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
            .putString(rig.app.getString(R.string.pref_key_notification_interval), "0").commit()
        // setup runs the activity through create, start and resume before the rig settles pending
        // work.
        val controller = Robolectric.buildActivity(MapGoogleActivity::class.java, intent).setup()
        rig.sync()
        return controller
    }

    /** The spring at 56.80, 60.60 is stored and the map is opened on it, as its details screen does. */
    private fun openOnSpring(): ActivityController<MapGoogleActivity> {
        rig = GuidanceRig()
        rig.app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(56.80, 60.60), 5))
        // single() fails if more than one place is stored, which pins the id to the spring just
        // inserted.
        val placeId = rig.db { AppDatabase.getInstance(rig.app).placeDao().getPlaces().single().id }
        return open(Intent(rig.app, MapGoogleActivity::class.java).putExtra("instance_place_id", placeId))
    }

    private fun tap(map: MapGoogleActivity, id: Int) {
        map.findViewById<View>(id).performClick()
        rig.sync()
    }

    @Test
    fun startWalkStopRecordsTrackAndNextRunTakesNewId() = withMapFactories {
        val controller = openOnSpring()
        val app = rig.app
        tap(controller.get(), R.id.fab_guidance)
        assertTrue(PreferencesTools.isRequestingLocationUpdates(app))
        // Read after the start tap, since starting guidance is what assigns the track id.
        val trackId = controller.get().mCurrentTrackId

        // Two fixes before the rotation and three after give the five track points asserted below.
        for (lat in listOf(56.7950, 56.7962)) rig.fix(lat, 60.60)
        val map = controller.recreate().get() // the phone is turned: guidance and its track go on
        rig.sync()
        for (lat in listOf(56.7974, 56.7986, 56.7998)) rig.fix(lat, 60.60)

        assertEquals(5, rig.db { app.repository.getTrackById(trackId).size })
        // 56.80 − 56.7998 = 0.0002° of latitude, about 22 m.
        assertEquals("22m", map.findViewById<TextView>(R.id.tv_distance).text.toString())
        Mockito.verify(google, Mockito.atLeast(5)).addPolyline(any())
        // With the interval at "0", each of the five fixes produces one prompt.
        assertEquals(5, rig.spoken().size)
        assertTrue(rig.spoken()[4], rig.spoken()[4].startsWith("22 m to go to the north"))

        tap(map, R.id.fab_guidance)
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        assertEquals(trackId, rig.db { app.repository.allTrackHeaders }.single().trackId)
        // A second start has to open a fresh track: the next fix is stored under trackId + 1.
        tap(map, R.id.fab_guidance)
        rig.fix(56.7999, 60.60)
        assertEquals(1, rig.db { app.repository.getTrackById(trackId + 1).size })
    }

    @Test
    fun walkStoppedFromTheNotificationGetsItsHeaderAtBack() = withMapFactories {
        val controller = openOnSpring()
        val app = rig.app
        tap(controller.get(), R.id.fab_guidance)
        val trackId = controller.get().mCurrentTrackId
        for (lat in listOf(56.7950, 56.7962, 56.7974)) rig.fix(lat, 60.60)

        controller.pause().stop() // Home
        rig.sync()
        // The notification's Stop action is sent while the activity is stopped, so the service
        // alone ends the walk.
        Shadows.shadowOf(rig.service).lastForegroundNotification!!.actions[1].actionIntent.send() // its Stop
        rig.sync()
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        controller.restart().resume() // back to the map, then Back
        rig.sync()
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        rig.sync()

        val header = rig.db { app.repository.allTrackHeaders }.single()
        assertEquals(trackId, header.trackId)
        // The header's bounds are the extremes of the three fixes: all latitudes from 56.7950 to
        // 56.7974 along one longitude.
        assertEquals(56.7950, header.minLat, 1e-6)
        assertEquals(56.7974, header.maxLat, 1e-6)
        assertEquals(60.60, header.minLng, 1e-6)
        assertEquals(60.60, header.maxLng, 1e-6)
        // Reopening with the same intent starts the next track id.
        assertEquals(trackId + 1, open(controller.get().intent).get().mCurrentTrackId)
    }

    /** The leader's app publishes its encrypted position "lat:lon:accuracy:battery". */
    private fun publish(leader: TrackedPoint, position: String, key: String) {
        // The ciphertext travels in the point's name field; !! fails the test if encryption
        // returns null.
        leader.name = MyCipher.encryptToBase64(position, key)!!
        // Writes through the Firebase app registered under the name "tmn_database", then lets
        // listeners run.
        FirebaseTrackDao(FirebaseDatabase.getInstance(FirebaseApp.getInstance("tmn_database")).reference).writeCurrentPoint(leader)
        rig.sync()
    }

    @Test
    fun leaderLinkTargetFollowsLeaderPointsInService() = withMapFactories {
        rig = GuidanceRig()
        val key = MyCipher.newKeyHex()
        val leader = TrackedPoint(id = "anna-7", latitude = 0.0, longitude = 0.0, accuracy = 0)
        publish(leader, "56.8:60.6:10:80", key)
        // The deep link carries the leader's coordinates, display name, id, an s value and the hex
        // key; it is wrapped as the "link" parameter of an outer URL.
        val deep = Uri.parse("https://tmn.example/").buildUpon().appendQueryParameter("q", "56.8,60.6")
            .appendQueryParameter("n", "Anna").appendQueryParameter("id", "anna-7")
            .appendQueryParameter("s", "10").appendQueryParameter("k", key).build()
        val link = Uri.parse("https://links.example/").buildUpon().appendQueryParameter("link", deep.toString()).build()
        val controller = open(Intent(Intent.ACTION_VIEW, link))
        val map = controller.get()
        // The leader's app publishes again: the map makes the leader its target.
        publish(leader, "56.8001:60.6:10:80", key)

        tap(map, R.id.fab_guidance)
        assertTrue(PreferencesTools.isRequestingLocationUpdates(rig.app))
        rig.fix(56.7950, 60.60)
        // 56.8001 − 56.7950 = 0.0051°, roughly 567 m; the assertion expects a prompt starting with
        // 560 m.
        assertTrue(rig.spoken().last(), rig.spoken().last().startsWith("560 m to go to the north"))

        // The leader walks on 1 km north while the follower's map is in the background.
        controller.pause().stop()
        rig.sync()
        // This publish arrives while the map is stopped, so only the service can move the target.
        publish(leader, "56.809:60.6:10:79", key)
        assertEquals(56.809, rig.service.mTargetPlace!!.placeLocation.latitude, 1e-9)
        rig.fix(56.7950, 60.60)
        // 56.809 − 56.7950 = 0.014°, about 1.56 km, so the distance is now told in kilometres.
        assertTrue(rig.spoken().last(), Regex("^1\\.\\d+ km to go to the north.*").matches(rig.spoken().last()))
    }

    @Test
    fun leaderLinkOnAnOpenPlaceMapIsFollowedInService() = withMapFactories {
        rig = GuidanceRig()
        val key = MyCipher.newKeyHex()
        val leader = TrackedPoint(id = "anna-7", latitude = 0.0, longitude = 0.0, accuracy = 0)
        publish(leader, "56.8:60.6:10:80", key)
        rig.app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(56.70, 60.60), 5))
        val placeId = rig.db { AppDatabase.getInstance(rig.app).placeDao().getPlaces().single().id }
        val controller = open(Intent(rig.app, MapGoogleActivity::class.java).putExtra("instance_place_id", placeId))
        // The leader's link comes to the open map: the service, bound for the spring, is bound again for the leader.
        val deep = "https://tmn.example/?q=56.8,60.6&n=Anna&id=anna-7&s=10&k=$key"
        // newIntent delivers the link to the already open activity instead of creating a new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/").buildUpon()
            .appendQueryParameter("link", deep).build()))
        rig.sync()
        publish(leader, "56.8001:60.6:10:80", key)
        tap(controller.get(), R.id.fab_guidance)
        controller.pause().stop()
        rig.sync()
        publish(leader, "56.809:60.6:10:79", key)
        // The service's target moved from the spring at 56.70 to the leader's latest point.
        assertEquals(56.809, rig.service.mTargetPlace!!.placeLocation.latitude, 1e-9)
    }
}
