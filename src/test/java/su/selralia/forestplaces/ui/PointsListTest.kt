/*
 * Drives the Points tab of PlacesActivity end to end under Robolectric. Each test seeds places
 * with ListsKit.addPlace, opens the screen from the home screen (with or without a location) and
 * waits for the RecyclerView on page 0 to fill. It then acts on rows, menus, popups and dialogs,
 * and checks the repository, the started intents, toasts and the saved sort preference. Rows are
 * read from attached children only, so every check on names first waits for the expected child
 * count. The sort order is shared state in the default SharedPreferences, and reading it back
 * proves the chosen order was stored.
 */
package su.selralia.forestplaces.ui

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MR
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.ui.ListsKit.addPlace
import su.selralia.forestplaces.ui.ListsKit.app
import su.selralia.forestplaces.ui.ListsKit.location
import su.selralia.forestplaces.ui.ListsKit.menu
import su.selralia.forestplaces.ui.ListsKit.openFromHome
import su.selralia.forestplaces.ui.ListsKit.page
import su.selralia.forestplaces.ui.ListsKit.popup
import su.selralia.forestplaces.ui.ListsKit.repo
import su.selralia.forestplaces.ui.ListsKit.texts
import su.selralia.forestplaces.ui.ListsKit.waitFor

/** The Points tab of PlacesActivity, reached from the home screen's "My places". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class PointsListTest {


    /**
     * The points list is on page 0 of the activity's pager; the tracks list uses page 1.
     */
    private fun rows(activity: PlacesActivity): RecyclerView = page(activity, 0).findViewById(R.id.rv_point_list)

    /**
     * Collects the tv_name text of each attached child in layout order, so the result is what is
     * on screen rather than what the adapter holds; with nothing laid out it is empty.
     */
    private fun names(activity: PlacesActivity): List<String> {
        val rv = rows(activity)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_name).text.toString() }
    }

    /**
     * Returns 2 when the key was never written.
     */
    private fun sortOrder() = PreferenceManager.getDefaultSharedPreferences(app).getInt("key_sort_order_id", 2)

    @Test
    fun placesShowNewestFirstAndSortByDistanceRemembered() {
        // Far spring is newer (10 minutes) but about 64 km from the opening location, while Near
        // oak is older (60 minutes) but about 0.13 km away. Time order and distance order are
        // therefore opposite. Its note is 50 characters long.
        addPlace("Far spring", 56.5, 37.5, minutesAgo = 10, note = "a".repeat(50))
        addPlace("Near oak", 56.001, 37.001, minutesAgo = 60)
        val activity = openFromHome(location(56.0, 37.0)).get()
        waitFor("two rows") { rows(activity).childCount == 2 }
        println("points rows: " + (0 until 2).map { texts(rows(activity).getChildAt(it)) })
        assertEquals(listOf("Far spring", "Near oak"), names(activity))
        // Only 40 consecutive "a" characters are required, so the row passes whether it shows the
        // whole 50-character note or a shortened one.
        assertTrue(texts(rows(activity).getChildAt(0)).contains("a".repeat(40)))

        // The sort action toggles. From time order it switches to distance, shows a toast naming
        // the new order, reorders the rows and stores ORDER_BY_DISTANCE.
        menu(activity, R.id.action_sort)
        println("sort toast: " + ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.sort_by_distance), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Near oak", "Far spring"), names(activity))
        assertEquals(PlacesActivity.ORDER_BY_DISTANCE, sortOrder())

        menu(activity, R.id.action_sort)
        assertEquals(app.getString(R.string.sort_by_time), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Far spring", "Near oak"), names(activity))
    }

    @Test
    fun sortByDistanceWithNoLocationKeepsTimeOrder() {
        addPlace("Old", 56.001, 37.001, minutesAgo = 60)
        addPlace("New", 56.5, 37.5, minutesAgo = 1)
        // No location is given, so there is nothing to measure distance from; the sort press must
        // keep newest first and store ORDER_BY_TIME.
        val activity = openFromHome().get()
        waitFor("two rows") { rows(activity).childCount == 2 }
        // Clears earlier toasts so the printed one can only come from this press.
        ShadowToast.reset()
        menu(activity, R.id.action_sort)
        println("sort with no location: toast=" + ShadowToast.getTextOfLatestToast() + " rows=" + names(activity))
        assertEquals(listOf("New", "Old"), names(activity))
        assertEquals(PlacesActivity.ORDER_BY_TIME, sortOrder())
    }

    @Test
    fun tapOpensThePlaceAndLongPressOpensSharesDeletes() {
        addPlace("Birch", 56.0, 37.0, minutesAgo = 5)
        val activity = openFromHome().get()
        waitFor("one row") { rows(activity).childCount == 1 }
        val id = repo.loadAllPlaces().value!!.single().id

        rows(activity).getChildAt(0).performClick()
        // A tap starts PlaceDetailActivity with the place id in instance_place_id; -1 is the
        // fallback if the extra were absent.
        val tap = shadowOf(activity).nextStartedActivity
        println("tap: $tap id=${tap.getLongExtra("instance_place_id", -1)}")
        assertEquals(PlaceDetailActivity::class.java.name, tap.component!!.className)
        assertEquals(id, tap.getLongExtra("instance_place_id", -1))

        rows(activity).getChildAt(0).performLongClick()
        popup(R.string.open)
        assertEquals(id, shadowOf(activity).nextStartedActivity.getLongExtra("instance_place_id", -1))

        ListsKit.acceptShares(Intent.ACTION_SEND_MULTIPLE, "vnd.android.cursor.dir/email")
        rows(activity).getChildAt(0).performLongClick()
        popup(R.string.menu_action_share)
        // The started intent is a chooser-style wrapper, and the share intent itself is its
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        println("share: $share text=${share.getStringExtra(Intent.EXTRA_TEXT)} files=${share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)}")
        // The shared text must start with the place name, and exactly one stream URI is attached.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Birch"))
        assertEquals(1, share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)

        rows(activity).getChildAt(0).performLongClick()
        popup(R.string.delete)
        // Delete goes through a confirmation dialog whose text quotes the place name; only the
        // positive button deletes.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println("delete dialog: " + texts(dialog.window!!.decorView))
        assertTrue(texts(dialog.window!!.decorView).contains("Delete \"Birch\"?"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the last place goes, the list is hidden and the "tap the plus button" hint is
        // shown instead.
        waitFor("empty list") { repo.loadAllPlaces().value!!.isEmpty() && rows(activity).visibility == View.GONE }
        assertEquals(View.VISIBLE, page(activity, 0).findViewById<View>(R.id.tv_tap_the_plus_button).visibility)
    }

    @Test
    fun swipeRightDeletesWithUndoAndThePhotoComesBack() {
        // The photo file is created before Pine refers to it by name, so the test can watch it
        // vanish on delete and return on undo.
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "p1.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }
        addPlace("Oak", 56.0, 37.0, minutesAgo = 1)
        addPlace("Pine", 56.0, 37.0, minutesAgo = 5, photo = "p1.jpg")
        addPlace("Elm", 56.0, 37.0, minutesAgo = 9)
        val places = openFromHome()
        places.pause().resume() // back from another screen: still one swipe helper on the list
        val activity = places.get()
        waitFor("three rows") { rows(activity).childCount == 3 }
        // A count of 1 after the extra pause and resume shows that only one decoration, the swipe
        // helper, is attached to the list.
        assertEquals(1, rows(activity).itemDecorationCount)

        // Rows are newest first (Oak 1, Pine 5, Elm 9 minutes old), so child 1 is Pine, the place
        // with the photo.
        ListsKit.swipe(rows(activity), rows(activity).getChildAt(1), right = true)
        waitFor("deleted") { repo.loadAllPlaces().value!!.size == 2 }
        println("after swipe: rows=${names(activity)} photo=${photo.exists()} aside=${File(photo.parent, "p1.jpg.deleted").exists()} snackbar=" + texts(activity.window.decorView).filter { it.contains("Deleted") })
        assertEquals(listOf("Oak", "Elm"), names(activity))
        // The photo file is removed with the place; the printout also looks for a p1.jpg.deleted
        // file next to it.
        assertFalse(photo.exists())
        // The snackbar action undoes the delete, bringing back both the place in the repository
        // and its photo on disk.
        activity.window.decorView.findViewById<View>(MR.id.snackbar_action).performClick()
        waitFor("restored") { repo.loadAllPlaces().value!!.size == 3 }
        // settle() runs before reading names so the restored row is back in its middle position.
        ListsKit.settle()
        println("after undo: rows=${names(activity)}")
        assertEquals(listOf("Oak", "Pine", "Elm"), names(activity))
        assertTrue(photo.exists())
    }

    @Test
    fun rowsStopFollowingTheCompassWhenTheListCloses() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // A rotation-vector sensor must exist for rows to register as compass listeners at all.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        addPlace("Oak", 56.001, 37.001, minutesAgo = 1)
        val places = openFromHome(location(56.0, 37.0))
        waitFor("one row") { rows(places.get()).childCount == 1 }
        menu(places.get(), R.id.action_sort) // by distance: the row's arrow follows the compass
        assertTrue(sensors.listeners.any { it is PointsAdapter.PointViewHolder })
        places.pause().stop().destroy()
        // After destroy, no view holder may stay registered with the SensorManager, or it would
        // keep receiving sensor events for a closed list.
        assertFalse(sensors.listeners.any { it is PointsAdapter.PointViewHolder })
    }

    @Test
    fun emptyListShowsTheHintAndPlusAddsAPlace() {
        val activity = openFromHome().get()
        val points = page(activity, 0)
        println("empty points page: " + texts(points))
        assertTrue(texts(points).contains(app.getString(R.string.tap_the_plus_button)))
        points.findViewById<View>(R.id.fab_add).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceDetailActivity::class.java.name, add.component!!.className)
        // Adding a place carries no extras at all, unlike a row tap, which carries
        // instance_place_id.
        assertNull(add.extras)
    }

    @Test
    fun secondVisitShowsTheCurrentPlacesInTheRememberedOrderAndTheAdsBanner() {
        // The starts counter is set to 10 before opening, a state in which the banner is expected
        // to be visible; commit() writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_number_of_starts", 10).commit()
        addPlace("Near", 56.001, 37.001, minutesAgo = 60)
        val first = openFromHome(location(56.0, 37.0))
        waitFor("one row") { rows(first.get()).childCount == 1 }
        val banner = first.get().findViewById<View>(R.id.adView_places_yandex)
        println("banner visibility: ${banner.visibility}")
        assertEquals(View.VISIBLE, banner.visibility)
        menu(first.get(), R.id.action_sort)
        first.pause().stop().destroy() // back to the home screen

        // The new place is the newest but far away, so only a remembered distance order puts it
        // second.
        addPlace("Newest but far", 57.0, 38.0, minutesAgo = 1)
        val again = openFromHome(location(56.0, 37.0)).get()
        waitFor("two rows") { rows(again).childCount == 2 }
        println("second visit rows: " + names(again) + " order pref=" + sortOrder())
        // Near comes first although it is older. This proves the second visit used the stored
        // distance order and also loaded the place added since the first visit.
        assertEquals(listOf("Near", "Newest but far"), names(again))
    }
}
