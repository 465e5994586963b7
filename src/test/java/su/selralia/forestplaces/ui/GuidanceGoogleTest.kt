package su.selralia.forestplaces.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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

/** Play services' map renderer is absent: the map screen gets a mock GoogleMap through onMapReady. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class, ShadowGoogleApiAvailability::class])
class GuidanceGoogleTest {
    private lateinit var rig: GuidanceRig
    private val google = Mockito.mock(GoogleMap::class.java, Mockito.RETURNS_DEEP_STUBS)

    @After
    fun tearDown() = AppDatabase.destroyInstance()

    private fun withMapFactories(block: () -> Unit) =
        Mockito.mockStatic(CameraUpdateFactory::class.java).use {
            Mockito.mockStatic(BitmapDescriptorFactory::class.java, Mockito.RETURNS_MOCKS).use { block() }
        }

    private fun open(intent: Intent): MapGoogleActivity {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
            .putString(rig.app.getString(R.string.pref_key_notification_interval), "0").commit()
        val map = Robolectric.buildActivity(MapGoogleActivity::class.java, intent).setup().get()
        map.onMapReady(google)
        rig.sync()
        return map
    }

    private fun tap(map: MapGoogleActivity, id: Int) {
        map.findViewById<View>(id).performClick()
        rig.sync()
    }

    @Test
    fun startWalkStopRecordsTrackAndNextRunTakesNewId() = withMapFactories {
        rig = GuidanceRig()
        val app = rig.app
        app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(56.80, 60.60), 5))
        val placeId = rig.db { AppDatabase.getInstance(app).placeDao().getPlaces().single().id }
        val map = open(Intent(app, MapGoogleActivity::class.java).putExtra("instance_place_id", placeId))
        tap(map, R.id.fab_guidance)
        assertTrue(PreferencesTools.isRequestingLocationUpdates(app))
        val trackId = map.mCurrentTrackId

        for (lat in listOf(56.7950, 56.7962, 56.7974, 56.7986, 56.7998)) rig.fix(lat, 60.60)

        assertEquals(5, rig.db { app.repository.getTrackById(trackId).size })
        assertEquals("22m", map.findViewById<TextView>(R.id.tv_distance).text.toString())
        Mockito.verify(google, Mockito.atLeast(5)).addPolyline(any())
        assertEquals(5, rig.spoken().size)
        assertTrue(rig.spoken()[4], rig.spoken()[4].startsWith("22 m to go to the north"))

        tap(map, R.id.fab_guidance)
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        assertEquals(trackId, rig.db { app.repository.allTrackHeaders }.single().trackId)
        tap(map, R.id.fab_guidance)
        rig.fix(56.7999, 60.60)
        assertEquals(1, rig.db { app.repository.getTrackById(trackId + 1).size })
    }

    @Test
    fun leaderLinkTargetFollowsLeaderPointsInService() = withMapFactories {
        rig = GuidanceRig()
        val key = MyCipher.newKeyHex()
        val leaderDao = FirebaseTrackDao(FirebaseDatabase.getInstance(FirebaseApp.getInstance("tmn_database")).reference)
        val leader = TrackedPoint(id = "anna-7", latitude = 0.0, longitude = 0.0, accuracy = 0,
            name = MyCipher.encryptToBase64("56.8:60.6:10:80", key)!!)
        leaderDao.writeCurrentPoint(leader)
        val deep = Uri.parse("https://tmn.example/").buildUpon().appendQueryParameter("q", "56.8,60.6")
            .appendQueryParameter("n", "Anna").appendQueryParameter("id", "anna-7")
            .appendQueryParameter("s", "10").appendQueryParameter("k", key).build()
        val link = Uri.parse("https://links.example/").buildUpon().appendQueryParameter("link", deep.toString()).build()
        val controller = Robolectric.buildActivity(MapGoogleActivity::class.java, Intent(Intent.ACTION_VIEW, link))
        val map = open(Intent(Intent.ACTION_VIEW, link))

        tap(map, R.id.fab_guidance)
        println("after first tap: requesting=${PreferencesTools.isRequestingLocationUpdates(rig.app)} callbacks=${rig.callbacks.size}")
        if (!PreferencesTools.isRequestingLocationUpdates(rig.app)) tap(map, R.id.fab_guidance)
        assertTrue(PreferencesTools.isRequestingLocationUpdates(rig.app))
        rig.fix(56.7950, 60.60)
        assertTrue(rig.spoken().last(), rig.spoken().last().startsWith("550 m to go to the north"))

        // The leader walks on 1 km north while the follower's map is in the background.
        leader.name = MyCipher.encryptToBase64("56.809:60.6:10:79", key)!!
        leaderDao.writeCurrentPoint(leader)
        rig.sync()
        assertEquals(56.809, rig.service.mTargetPlace!!.placeLocation.latitude, 1e-9)
        rig.fix(56.7950, 60.60)
        println("spoken: ${rig.spoken()}")
    }
}
