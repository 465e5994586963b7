package su.selralia.forestplaces.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.TrackPoint

/** Shared steps of the places and tracks list tests: data made through DataRepository, taps, waits. */
object ListsKit {
    val app get() = RuntimeEnvironment.getApplication()
    val repo get() = DataRepository.getInstance(app)

    /** Lets Room, the disk executor and the main looper settle. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            drainDisk()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    fun waitFor(what: String, until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            settle(50)
        }
    }

    fun drainDisk() = repeat(2) {
        FutureTask { }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)
    }


    /** Room reads run off the main thread, as in the app. */
    fun <T> onDisk(block: () -> T): T =
        FutureTask { block() }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)

    fun addPlace(name: String, lat: Double, lon: Double, minutesAgo: Long, note: String? = null, photo: String? = null) {
        val place = PlaceEntity(0, name, LatLng(lat, lon), 5)
        place.timeOfVisit = System.currentTimeMillis() - minutesAgo * 60_000L
        place.description = note
        place.photoFileName = photo
        repo.insertPlace(place)
    }

    /** A recorded track as the tracking service leaves it: its points, then the header on stop. */
    fun addTrack(id: Long, start: Long, minutes: Int, lat: Double) {
        for (i in 0..minutes) repo.insertTrackPoint(TrackPoint(id, start + i * 60_000L, lat + i * 0.001, 37.0, 5))
        repo.fillTrackHeader(id)
        drainDisk()
    }

    /** An app on the device that takes this kind of share, so the share's chooser opens. */
    fun acceptShares(action: String, type: String) {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.share"; name = "Receiver" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action).setType(type), info)
    }

    fun location(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon; accuracy = 5f }

    /** Home screen → "My places" → the intent it starts, opened as the user would get it. */
    fun openFromHome(location: Location? = null): ActivityController<PlacesActivity> {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(home).clearNextStartedActivities()
        home.findViewById<View>(R.id.btn_my_places).performClick()
        val intent = shadowOf(home).nextStartedActivity
        check(intent.component!!.className == PlacesActivity::class.java.name)
        location?.let { intent.putExtra("instance_current_location", it) }
        return open(intent)
    }

    fun open(intent: Intent = Intent(app, PlacesActivity::class.java)): ActivityController<PlacesActivity> =
        Robolectric.buildActivity(PlacesActivity::class.java, intent).setup().also { settle() }

    /** The page of the pager: 0 points, 1 tracks. */
    fun page(activity: PlacesActivity, position: Int): View {
        if (activity.mViewPager.currentItem != position) {
            activity.mTabLayout.getTabAt(position)!!.select()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            settle()
        }
        return activity.mPagerAdapter.getItem(position)!!.requireView()
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs an item of the activity's options menu (the action bar's own menu). */
    fun menu(activity: PlacesActivity, id: Int): Boolean {
        settle(50)
        val bar = activity.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        val ok = bar.menu.performIdentifierAction(id, 0)
        settle()
        return ok
    }

    fun menuItem(activity: PlacesActivity, id: Int) =
        activity.window.decorView.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(id)

    /** Picks an entry of the popup menu that a long press showed. */
    fun popup(title: Int) {
        settle(50)
        val wm = WindowManagerGlobal.getInstance()
        val lists = wm.viewRootNames.mapNotNull { wm.getRootView(it) }.flatMap { views(it) }.filterIsInstance<ListView>()
        val list = lists.last { it.adapter != null && it.adapter.count > 0 }
        val text = app.getString(title)
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(null, pos, 0)
        settle()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** A finger drag across a row, as ItemTouchHelper sees it. */
    fun swipe(rv: RecyclerView, row: View, right: Boolean) {
        // The Undo bar stays until tapped: with the settling below its timeout could run out.
        shadowOf(rv.context.getSystemService(AccessibilityManager::class.java)).setInteractiveUiTimeout(60_000)
        val y = row.top + row.height / 2f
        val (x0, x1) = if (right) 10f to rv.width - 10f else rv.width - 10f to 10f
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0))
        for (i in 1..10) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 220L, MotionEvent.ACTION_UP, x1, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
    }
}
