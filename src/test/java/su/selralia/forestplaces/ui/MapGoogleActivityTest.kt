package su.selralia.forestplaces.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.location.Location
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.LocationUpdatesService
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.utils.PreferencesTools
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class MapGoogleActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as ForestPlacesApp
    private lateinit var map: GoogleMapDouble
    private lateinit var activity: MapGoogleActivity

    @Before
    fun setUp() {
        AppDatabase.destroyInstance()
        ReflectionHelpers.setStaticField(DataRepository::class.java, "INSTANCE", null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        map = GoogleMapDouble()
    }

    @After
    fun tearDown() {
        map.close()
        AppDatabase.destroyInstance()
    }

    private fun addPlaces() {
        app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(56.80, 60.60), 10))
        app.repository.insertPlace(PlaceEntity(0L, "Old oak", LatLng(56.81, 60.62), 0))
        diskDone()
    }

    private fun diskDone() = FutureTask { }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)

    private fun idleUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    /** Opens the screen with the caller's intent, with the location service bindable, and gives it the map. */
    private fun open(intent: Intent = Intent(app, MapGoogleActivity::class.java), places: Int = 2): MapGoogleActivity {
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java),
            service.onBind(Intent(app, LocationUpdatesService::class.java)))
        activity = Robolectric.buildActivity(MapGoogleActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(map.markers.isEmpty()) // getMapAsync never called back: no renderer on the host
        activity.onMapReady(map.map)
        idleUntil { map.liveMarkers.size >= places }
        return activity
    }

    private fun marker(title: String) = map.liveMarkers.last { it.options.title == title }
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun storedPlacesTargetDetailsAndAdd() {
        addPlaces()
        val spring = app.repository.loadAllPlaces().let { live -> live.observeForever { }; idleUntil { live.value != null }; live.value!! }
            .first { it.placeName == "Spring" }
        // PlaceDetailActivity's map button: the place becomes the target
        open(Intent(app, MapGoogleActivity::class.java).putExtra("instance_place_id", spring.id))

        val target = marker("Spring")
        assertEquals(spring.id, target.tag)
        assertTrue(target.infoShown)
        assertEquals(LatLng(56.80, 60.60), map.cameraTargets.last())
        assertEquals(1, map.liveCircles.count { it.options.radius == 10.0 && it.options.strokeColor == android.graphics.Color.RED })
        val oak = marker("Old oak")
        assertEquals(0.7f, oak.options.alpha)

        // another pin becomes the target; then its info window; then its details
        assertTrue(activity.onMarkerClick(oak.item as com.google.android.gms.maps.model.Marker))
        idleUntil { map.liveMarkers.any { it.options.title == "Old oak" && it.infoShown } }
        val newTarget = marker("Old oak")
        activity.onMarkerClick(newTarget.item as com.google.android.gms.maps.model.Marker)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onMarkerClick(newTarget.item as com.google.android.gms.maps.model.Marker)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailActivity::class.java.name, details.component!!.className)
        assertEquals(newTarget.tag, details.getLongExtra("instance_place_id", -1))

        activity.findViewById<View>(R.id.fab_add).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailActivity::class.java.name, add.component!!.className)
        assertNull(add.extras)
    }

    @Test
    fun temporaryPointIsSavedOrPicked() {
        addPlaces()
        open()
        activity.onMapLongClick(LatLng(56.805, 60.61))
        idleUntil { map.liveMarkers.any { it.options.position == LatLng(56.805, 60.61) && it.tag == 0L } }
        val temp = map.liveMarkers.last { it.tag == 0L }
        assertTrue(temp.options.title!!.isNotBlank())

        activity.onInfoWindowClick(temp.item as com.google.android.gms.maps.model.Marker)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.et_name)!!.setText("Glade")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        diskDone()
        idleUntil { map.liveMarkers.any { it.options.title == "Glade" } }

        // picker mode: PlaceDetailActivity asked for a point with request code 444
        map.markers.clear()
        open(Intent(app, MapGoogleActivity::class.java).putExtra("requestCode", 444))
        activity.onMapLongClick(LatLng(56.7, 60.5))
        idleUntil { map.liveMarkers.any { it.tag == 0L } }
        activity.onInfoWindowClick(map.liveMarkers.last { it.tag == 0L }.item as com.google.android.gms.maps.model.Marker)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val picked = shadowOf(activity).resultIntent.getParcelableExtra<PlaceEntity>("instance_place_entity")!!
        assertEquals(LatLng(56.7, 60.5), picked.latLng)
        assertTrue(activity.isFinishing)
    }
}
