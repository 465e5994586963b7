package su.selralia.forestplaces.ui

import android.Manifest
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = ForestPlacesApp::class)
class MapOsmActivityTest {

    @Before
    fun setUp() {
        // The database and the repository are process singletons; each test gets its own.
        AppDatabase.destroyInstance()
        ReflectionHelpers.setStaticField(DataRepository::class.java, "INSTANCE", null)
    }

    @After
    fun tearDown() {
        AppDatabase.destroyInstance()
        FirebaseApp.clearInstancesForTest()
    }

    @Test
    fun storedPlacesAreShownAsLabelledPoints() {
        val app = RuntimeEnvironment.getApplication() as ForestPlacesApp
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(56.80, 60.60), 10))
        app.repository.insertPlace(PlaceEntity(0L, "Old oak", LatLng(56.81, 60.62), 5))
        FutureTask { }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)

        val activity = Robolectric.buildActivity(MapOsmActivity::class.java).setup().get()
        val map = activity.findViewById<MapView>(R.id.map)
        var points: SimpleFastPointOverlay? = null
        val end = System.currentTimeMillis() + 10_000
        while (points == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            points = map.overlays.filterIsInstance<SimpleFastPointOverlay>().singleOrNull()
            Thread.sleep(10)
        }

        val adapter = ReflectionHelpers.getField<SimpleFastPointOverlay.PointAdapter>(points!!, "mPointList")
        val labels = (0 until adapter.size()).map { (adapter[it] as LabelledGeoPlace).label }
        assertEquals(listOf("Old oak", "Spring"), labels.sorted())
    }
}
