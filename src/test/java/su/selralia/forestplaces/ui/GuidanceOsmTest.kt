/*
 * Runs the same guidance flows on the osmdroid map screen, and adds prompt settings and failure
 * cases. openOnSpring reuses a rig the test already made, so a bare map and the spring map can
 * share one rig. The tests check the track stored for each walk and its entry in PlacesActivity's
 * track list. They check the spoken and toasted prompts under the angle unit, battery, accuracy,
 * mute and interval settings. They also check the foreground notification's Open and Stop actions,
 * and that starting with no target or getting a poor fix only tells the user.
 */
package su.selralia.forestplaces.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import su.selralia.forestplaces.GuidanceRig
import su.selralia.forestplaces.LocationUpdatesService
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowLocationServices
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.utils.osmpl.PolylineWithArrow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class GuidanceOsmTest {
    private lateinit var rig: GuidanceRig


    /** The spring at 56.80, 60.60 is stored and the OSM map is opened on it, as its details screen does. */
    private fun openOnSpring(): ActivityController<MapOsmActivity> {
        // Keeps a rig made earlier in the same test, so its location callbacks and service stay
        // the ones being checked.
        if (!::rig.isInitialized) rig = GuidanceRig()
        val app = rig.app
        // Interval "0" makes every fix produce a prompt.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_notification_interval), "0").commit()
        app.repository.insertPlace(PlaceEntity(0L, "Spring", LatLng(56.80, 60.60), 5))
        val placeId = rig.db { AppDatabase.getInstance(app).placeDao().getPlaces().single().id }
        val controller = Robolectric.buildActivity(MapOsmActivity::class.java,
            Intent(app, MapOsmActivity::class.java).putExtra("instance_place_id", placeId)).setup()
        rig.sync()
        return controller
    }

    private fun tap(map: MapOsmActivity, id: Int) {
        map.findViewById<View>(id).performClick()
        rig.sync()
    }

    @Test
    fun startWalkStopRecordsTrackListsItAndNextRunTakesNewId() {
        val controller = openOnSpring()
        val app = rig.app
        tap(controller.get(), R.id.fab_guidance)
        assertTrue(PreferencesTools.isRequestingLocationUpdates(app))
        val trackId = controller.get().mCurrentTrackId

        // A walk northward to the spring: about 550 m away at first, 22 m at the end.
        for (lat in listOf(56.7950, 56.7962)) rig.fix(lat, 60.60)
        val map = controller.recreate().get() // the phone is turned: guidance and its track go on
        rig.sync()
        for (lat in listOf(56.7974, 56.7986, 56.7998)) rig.fix(lat, 60.60)

        assertEquals(5, rig.db { app.repository.getTrackById(trackId).size })
        assertEquals("22m", map.findViewById<TextView>(R.id.tv_distance).text.toString())
        // The walked track is drawn as a PolylineWithArrow overlay.
        assertTrue(map.findViewById<MapView>(R.id.map).overlays.any { it is PolylineWithArrow })
        val spoken = rig.spoken()
        assertEquals(5, spoken.size)
        assertTrue(spoken[0], spoken[0].startsWith("550 m to go to the north"))
        assertTrue(spoken[4], spoken[4].startsWith("22 m to go to the north"))
        // The last spoken prompt is also shown as a toast.
        assertEquals(spoken[4], ShadowToast.getTextOfLatestToast())

        tap(map, R.id.fab_guidance)
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        // Stopping guidance must unregister every location callback from the rig.
        assertTrue(rig.callbacks.isEmpty())
        val header = rig.db { app.repository.allTrackHeaders }.single()
        assertEquals(trackId, header.trackId)
        // 56.7998 − 56.7950 = 0.0048°, about 534 m of path.
        assertTrue(header.length in 500..560)
        assertEquals(56.7950, header.minLat, 1e-6)
        assertEquals(56.7998, header.maxLat, 1e-6)
        val places = Robolectric.buildActivity(PlacesActivity::class.java).setup().get()
        places.mViewPager.currentItem = 1
        val end = System.currentTimeMillis() + 10_000
        // The track list fills asynchronously; the loop syncs for up to 10 s of wall time until it
        // shows one item.
        while (places.findViewById<RecyclerView>(R.id.rv_track_list)?.adapter?.itemCount != 1 && System.currentTimeMillis() < end) rig.sync()
        assertEquals(1, places.findViewById<RecyclerView>(R.id.rv_track_list).adapter!!.itemCount)

        tap(map, R.id.fab_guidance)
        rig.fix(56.7999, 60.60)
        assertEquals(trackId + 1, map.mCurrentTrackId)
        assertEquals(1, rig.db { app.repository.getTrackById(trackId + 1).size })
        // The previous walk keeps its five points after the new one starts.
        assertEquals(5, rig.db { app.repository.getTrackById(trackId).size })
    }

    @Test
    fun promptsFollowUnitBatteryAccuracyMuteAndInterval() {
        val map = openOnSpring().get()
        val app = rig.app
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        tap(map, R.id.fab_guidance)
        // Walking east, 550 m south of the spring: after three steady headings the turn is told.
        for (lon in listOf(60.5990, 60.5995, 60.6000)) rig.fix(56.7950, lon, bearing = 90f)
        // Heading east (90°) toward a target due north means a 90° turn to the left.
        assertTrue(rig.spoken().last(), rig.spoken().last().endsWith("turn left 90 degrees!"))

        // With the angle unit preference set to "1", the same turn is expected as a clock
        // position, followed by the battery level set just before.
        prefs.edit().putString(app.getString(R.string.pref_key_angle_prompt_unit), "1").commit()
        rig.battery(80)
        rig.fix(56.7950, 60.6005, bearing = 90f)
        assertTrue(rig.spoken().last(), rig.spoken().last().endsWith("turn left at 9 o'clock! Battery 80 percent."))

        rig.fix(56.7950, 60.6010, accuracy = 40f, bearing = 90f)
        assertTrue(rig.spoken().contains("Accuracy is 5 times worse: 40 meters."))

        // Muting stops speech but not the toast: the next fix adds no spoken prompt, yet its toast
        // still appears.
        tap(map, R.id.btn_mute)
        val told = rig.spoken().size
        rig.fix(56.7955, 60.6010)
        assertEquals(told, rig.spoken().size)
        // 56.80 − 56.7955 = 0.0045°, about 500 m.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("500 m to go"))

        tap(map, R.id.btn_mute)
        prefs.edit().putString(app.getString(R.string.pref_key_notification_interval), "30").commit()
        // With the interval at "30", these three fixes produce a single prompt between them.
        for (lat in listOf(56.7960, 56.7965, 56.7970)) rig.fix(lat, 60.6010)
        assertEquals(told + 1, rig.spoken().size)
        // Arrival is told even between the interval's prompts.
        rig.fix(56.80, 60.60)
        assertTrue(rig.spoken().last(), rig.spoken().last().startsWith("You are at the place"))
    }

    @Test
    fun leavingTheMapShowsNotificationWhoseOpenAndStopWork() {
        val controller = openOnSpring()
        val app = rig.app
        tap(controller.get(), R.id.fab_guidance)
        rig.fix(56.7950, 60.60)
        rig.fix(56.7962, 60.60)
        controller.pause().stop()
        rig.sync()

        val service = shadowOf(rig.service)
        val notification = service.lastForegroundNotification!!
        assertFalse(service.isForegroundStopped)
        // 56.80 − 56.7962 = 0.0038°, about 423 m, which the text gives as 420 m.
        assertEquals("420 m to go to the north. accuracy 9 meters.", notification.extras.getString("android.text"))
        // actions[0] is the Open action; its saved intent must target MapOsmActivity.
        val open = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(MapOsmActivity::class.java.name, open.component!!.className)
        val reopened = Robolectric.buildActivity(MapOsmActivity::class.java, open).setup().get()
        rig.sync()
        // single() also proves that the reopened map shows exactly one marker.
        assertEquals("Spring", reopened.findViewById<MapView>(R.id.map).overlays
            .filterIsInstance<org.osmdroid.views.overlay.Marker>().single().title)

        notification.actions[1].actionIntent.send()
        rig.sync()
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        assertTrue(rig.callbacks.isEmpty())
        // Stop must also stop the service itself, not just its updates.
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun walkStoppedFromTheNotificationGetsItsHeaderAtBack() {
        val controller = openOnSpring()
        val app = rig.app
        tap(controller.get(), R.id.fab_guidance)
        val trackId = controller.get().mCurrentTrackId
        rig.fix(56.7950, 60.60)
        rig.fix(56.7962, 60.60)

        controller.pause().stop() // Home
        rig.sync()
        shadowOf(rig.service).lastForegroundNotification!!.actions[1].actionIntent.send() // its Stop
        rig.sync()
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        controller.restart().resume() // back to the map, then Back
        rig.sync()
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        rig.sync()

        val header = rig.db { app.repository.allTrackHeaders }.single()
        assertEquals(trackId, header.trackId)
        assertEquals(56.7950, header.minLat, 1e-6)
        assertEquals(56.7962, header.maxLat, 1e-6)
        assertEquals(60.60, header.minLng, 1e-6)
        assertEquals(60.60, header.maxLng, 1e-6)
        // A fresh map opened without extras also gets the next track id.
        val next = Robolectric.buildActivity(MapOsmActivity::class.java).setup().get()
        assertEquals(trackId + 1, next.mCurrentTrackId)
    }

    @Test
    fun startWithoutTargetAndPoorFixAreToldNotFatal() {
        rig = GuidanceRig()
        val app = rig.app
        val empty = Robolectric.buildActivity(MapOsmActivity::class.java).setup().get()
        // With no target, the start tap only shows a toast; no updates or callbacks are started.
        tap(empty, R.id.fab_guidance)
        assertEquals(app.getString(R.string.pick_target_place_on_map), ShadowToast.getTextOfLatestToast())
        assertFalse(PreferencesTools.isRequestingLocationUpdates(app))
        assertTrue(rig.callbacks.isEmpty())

        // Reuses this test's rig, so the service and callbacks are the same.
        val map = openOnSpring().get()
        tap(map, R.id.fab_guidance)
        rig.fix(56.7950, 60.60)
        rig.fix(56.7962, 60.60, accuracy = 150f)
        assertEquals("No navigation signal", rig.spoken().last())
        assertEquals("No navigation signal", ShadowToast.getTextOfLatestToast())
        // The 150 m fix is not used for distance: the label keeps the first fix's value (0.005°,
        // about 556 m).
        assertEquals("550m", map.findViewById<TextView>(R.id.tv_distance).text.toString())
        assertTrue(PreferencesTools.isRequestingLocationUpdates(app))

        // A client binds with no target while the updates run: its fixes still reach the map.
        rig.service.onRebind(Intent(app, LocationUpdatesService::class.java))
        rig.fix(56.7974, 60.60)
        // 56.80 − 56.7974 = 0.0026°, about 289 m, shown as 280m.
        assertEquals("280m", map.findViewById<TextView>(R.id.tv_distance).text.toString())
    }
}
