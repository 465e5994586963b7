/*
 * Exercises the Tracks tab on page 1 of PlacesActivity. Tests seed tracks with ListsKit.addTrack,
 * set names and lock flags directly in the repository, open the screen and wait for the rows. They
 * then use row icons, long-press popups, swipes and the options menu. Outcomes are checked against
 * stored track headers, started intents, toasts, dialogs and the GPX file in the external cache
 * directory. The lock is the recurring rule: deleting by icon, popup or swipe must refuse a locked
 * track, and the age-based clear must skip it.
 */
package su.selralia.forestplaces.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MR
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.ui.ListsKit.addTrack
import su.selralia.forestplaces.ui.ListsKit.app
import su.selralia.forestplaces.ui.ListsKit.menu
import su.selralia.forestplaces.ui.ListsKit.openFromHome
import su.selralia.forestplaces.ui.ListsKit.page
import su.selralia.forestplaces.ui.ListsKit.popup
import su.selralia.forestplaces.ui.ListsKit.repo
import su.selralia.forestplaces.ui.ListsKit.settle
import su.selralia.forestplaces.ui.ListsKit.texts
import su.selralia.forestplaces.ui.ListsKit.waitFor
import su.selralia.forestplaces.utils.GpxTool

/** The Tracks tab of PlacesActivity, reached from the home screen's "My places". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class TracksListTest {
    /**
     * One day in milliseconds, used with now to set track ages.
     */
    private val day = 86_400_000L
    /**
     * Taken once per test instance, so all ages within a test share one reference time.
     */
    private val now = System.currentTimeMillis()


    private fun rows(activity: PlacesActivity): RecyclerView = page(activity, 1).findViewById(R.id.rv_track_list)
    private fun row(activity: PlacesActivity, i: Int = 0): View = rows(activity).getChildAt(i)
    /**
     * Reads headers from the repository rather than from the list, so checks on it see what was
     * stored.
     */
    private fun headers(): List<TrackHeader> = ListsKit.onDisk { repo.allTrackHeaders }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogTexts() = texts(dialog().window!!.decorView)

    /**
     * Renames a seeded track and sets its lock flag before the screen opens. first() throws if no
     * header has that id. ListsKit.drainDisk() runs before returning.
     */
    private fun name(id: Long, name: String, locked: Int = 0) {
        val h = headers().first { it.trackId == id }
        h.name = name
        h.locked = locked
        repo.updateTrackHeader(h)
        ListsKit.drainDisk()
    }

    /**
     * Waits until count rows are laid out so that later row(i) calls find a child.
     */
    private fun openTracks(count: Int): PlacesActivity {
        val activity = openFromHome().get()
        waitFor("$count track rows") { rows(activity).childCount == count }
        return activity
    }

    @Test
    fun rowsShowTimesDurationLengthNameAndTapShowsTheTrackOnTheMap() {
        addTrack(1, now - 2 * day, 90, 56.0)
        name(1, "Lake")
        val activity = openTracks(1)
        println("track row: " + texts(row(activity)))
        // A track seeded with 90 shows "90 min" on its row.
        assertTrue(texts(row(activity)).containsAll(listOf("Lake", "90 min")))

        row(activity).performClick()
        // The map intent may not be started at once, so the test polls with peek, which leaves it
        // in place, and then takes it with nextStartedActivity.
        waitFor("map") { shadowOf(activity).peekNextStartedActivity() != null }
        val map = shadowOf(activity).nextStartedActivity
        println("tap: $map points=${map.getParcelableArrayListExtra<TrackPoint>("instance_track_points")?.size}")
        assertEquals(MapGoogleActivity::class.java.name, map.component!!.className)
        // 91 points reach the map for a track seeded with 90; likewise, a track seeded with 10
        // yields 11 trkpt elements below.
        assertEquals(91, map.getParcelableArrayListExtra<TrackPoint>("instance_track_points")!!.size)
    }

    @Test
    fun lockIconProtectsAndDeleteIconDeletesAfterAsking() {
        addTrack(1, now - day, 10, 56.0)
        val activity = openTracks(1)
        // Locking needs no confirmation: one tap on the lock icon stores locked = 1.
        row(activity).findViewById<View>(R.id.iv_lock).performClick()
        waitFor("locked") { headers().single().locked == 1 }

        row(activity).findViewById<View>(R.id.iv_delete).performClick()
        println("delete locked: toast=" + ShadowToast.getTextOfLatestToast())
        // Deleting a locked track only shows this toast, and after settle() the header is still
        // there.
        assertEquals(app.getString(R.string.track_protected_from_deletion), ShadowToast.getTextOfLatestToast())
        settle()
        assertEquals(1, headers().size)

        // Unlocking, unlike locking, asks first, and only the positive button clears the flag.
        row(activity).findViewById<View>(R.id.iv_lock).performClick()
        println("unlock dialog: " + dialogTexts())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("unlocked") { headers().single().locked == 0 }

        row(activity).findViewById<View>(R.id.iv_delete).performClick()
        println("delete dialog: " + dialogTexts())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete icon also asks first; once the last track is gone, empty_text becomes
        // visible.
        waitFor("deleted") { headers().isEmpty() && page(activity, 1).findViewById<View>(R.id.empty_text).visibility == View.VISIBLE }
    }

    @Test
    fun longPressRenamesAndLocksShowsOnEitherMapAndSharesGpx() {
        addTrack(1, now - day, 10, 56.0)
        val activity = openTracks(1)

        row(activity).performLongClick()
        popup(R.string.track_name)
        // The name contains &, < and >, which GPX must escape; the checks below expect it
        // unchanged in the header, the row, the share subject and a GPX read-back.
        dialog().findViewById<EditText>(R.id.et_name)!!.setText("Ridge & <pass>")
        dialog().findViewById<CheckBox>(R.id.cb_lock)!!.isChecked = true
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("renamed") { headers().single().let { it.name == "Ridge & <pass>" && it.locked == 1 } }
        waitFor("row renamed") { texts(row(activity)).contains("Ridge & <pass>") }

        row(activity).performLongClick()
        // Delete from the popup honours the lock set in the rename dialog.
        popup(R.string.delete)
        assertEquals(app.getString(R.string.track_protected_from_deletion), ShadowToast.getTextOfLatestToast())

        row(activity).performLongClick()
        popup(R.string.btn_osm_map)
        waitFor("osm") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MapOsmActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        row(activity).performLongClick()
        popup(R.string.btn_google_map)
        waitFor("google") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MapGoogleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        ListsKit.acceptShares(Intent.ACTION_SEND_MULTIPLE, "application/vnd.foresttracks")
        row(activity).performLongClick()
        popup(R.string.menu_action_share)
        waitFor("share") { shadowOf(activity).peekNextStartedActivity() != null }
        // The share intent is wrapped in the started intent's EXTRA_INTENT, and the GPX is written
        // to track.gpx in the external cache directory.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val gpx = File(app.externalCacheDir, "track.gpx").readText()
        println("share: $share subject=${share.getStringExtra(Intent.EXTRA_SUBJECT)} gpx points=${Regex("<trkpt").findAll(gpx).count()}")
        assertEquals("Ridge & <pass>", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(11, Regex("<trkpt").findAll(gpx).count())
        // Reading the shared file back with GpxTool must give a single track whose name survived
        // escaping.
        assertEquals("Ridge & <pass>", GpxTool(app).loadTracksFromGpxFile(Uri.fromFile(File(app.externalCacheDir, "track.gpx"))).single().trackHeader.name)
    }

    @Test
    fun swipeLeftDeletesWithUndoAndALockedTrackSpringsBack() {
        addTrack(1, now - 2 * day, 10, 56.0)
        addTrack(2, now - day, 10, 57.0)
        addTrack(3, now - 3 * day, 10, 58.0)
        name(2, "Kept", locked = 1)
        val activity = openTracks(3)
        // Newest first: row 0 is the locked track 2, row 1 track 1.
        ListsKit.swipe(rows(activity), row(activity, 0), right = false)
        println("swipe locked: " + texts(activity.window.decorView).filter { it.contains("Protected") } + " rows=" + rows(activity).childCount)
        // The locked track refuses the swipe: all three headers stay, and the row slides back to
        // translationX 0.
        assertEquals(3, headers().size)
        waitFor("row back") { rows(activity).childCount == 3 && row(activity, 0).translationX == 0f }

        // Row 1 is track 1, which is unlocked, so this swipe deletes it and raises a snackbar
        // starting with "Deleted".
        ListsKit.swipe(rows(activity), row(activity, 1), right = false)
        waitFor("deleted") { headers().map { it.trackId }.sorted() == listOf(2L, 3L) }
        waitFor("row gone") { rows(activity).childCount == 2 }
        waitFor("undo bar") { texts(activity.window.decorView).any { it.startsWith("Deleted") } }
        println("swipe unlocked: " + texts(activity.window.decorView).filter { it.startsWith("Deleted") })
        // The snackbar action restores the track, and settle() lets the list show all three rows
        // again.
        activity.window.decorView.findViewById<View>(MR.id.snackbar_action).performClick()
        waitFor("undone") { headers().size == 3 }
        settle()
        println("after undo: " + headers().map { "${it.trackId}:${it.name}" } + " rows=" + rows(activity).childCount)
        assertEquals(3, rows(activity).childCount)
    }

    @Test
    fun menuDeletesPickedTracksOrUnlockedOnesOlderThanTheDaysGiven() {
        // Track 1 is forty days old; track 2 is one hour younger than that but locked; track 3 is
        // one hour old. Newest first, row 0 is track 3.
        addTrack(1, now - 40 * day, 10, 56.0)
        addTrack(2, now - 40 * day + 3_600_000L, 10, 57.0)
        name(2, "Old kept", locked = 1)
        addTrack(3, now - 3_600_000L, 10, 58.0)
        val activity = openTracks(3)
        assertTrue(ListsKit.menuItem(activity, R.id.action_clear_tracks).isVisible)

        row(activity, 0).findViewById<View>(R.id.cb_pick).performClick()
        // With a track picked, the clear action deletes only the picked tracks after one
        // confirmation, leaving tracks 2 and 1.
        menu(activity, R.id.action_clear_tracks)
        println("delete picked: " + dialogTexts())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("picked deleted") { headers().map { it.trackId } == listOf(2L, 1L) }

        // With nothing picked now, the same action asks for a number of days instead.
        menu(activity, R.id.action_clear_tracks)
        val days = dialog().findViewById<EditText>(R.id.et_days)!!
        println("days dialog: " + dialogTexts())
        // 0 is not accepted: the field is corrected to 1, and 1 is stored under
        // key_days_for_tracks_deletion at once, before any button is pressed.
        days.setText("0")
        println("0 days gives: " + days.text + " / " + dialog().findViewById<TextView>(R.id.tv_days)!!.text)
        assertEquals("1", days.text.toString())
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_days_for_tracks_deletion", 30))
        // The positive button leads to a second, last confirmation before anything is deleted.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        println("last chance: " + dialogTexts())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With 1 day, track 1 (forty days old, unlocked) is deleted, while track 2 (as old but
        // locked) stays.
        waitFor("old deleted") { headers().map { it.trackId } == listOf(2L) }
    }

    @Test
    fun menuSharesAndShowsThePickedTracksAndTogglesAccuracy() {
        addTrack(1, now - 2 * day, 10, 56.0)
        addTrack(2, now - day, 10, 57.0)
        val activity = openTracks(2)
        menu(activity, R.id.action_share_tracks)
        // With no track picked, the share and map actions only show a toast asking for a pick.
        assertEquals(app.getString(R.string.pick_tracks_for_sharing), ShadowToast.getTextOfLatestToast())
        menu(activity, R.id.action_show_osm)
        assertEquals(app.getString(R.string.pick_tracks_for_map), ShadowToast.getTextOfLatestToast())

        row(activity, 0).findViewById<View>(R.id.cb_pick).performClick()
        row(activity, 1).findViewById<View>(R.id.cb_pick).performClick()
        ListsKit.acceptShares(Intent.ACTION_SEND_MULTIPLE, "application/vnd.foresttracks")
        menu(activity, R.id.action_share_tracks)
        waitFor("share") { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        println("share picked: subject=${share.getStringExtra(Intent.EXTRA_SUBJECT)}")
        // Both picked tracks go into one GPX file, so it holds two trk elements.
        assertEquals(2, Regex("<trk>").findAll(File(app.externalCacheDir, "track.gpx").readText()).count())

        menu(activity, R.id.action_show_osm)
        waitFor("map") { shadowOf(activity).peekNextStartedActivity() != null }
        val map = shadowOf(activity).nextStartedActivity
        println("show picked: $map tracks=${map.getParcelableArrayListExtra<android.os.Parcelable>("instance_stored_tracks")?.size}")
        assertEquals(MapOsmActivity::class.java.name, map.component!!.className)
        // The map receives the picked tracks in instance_stored_tracks, one entry per track.
        assertEquals(2, map.getParcelableArrayListExtra<android.os.Parcelable>("instance_stored_tracks")!!.size)

        // Re-read on each call, giving false when the key is absent.
        val accuracy = { PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_key_show_accuracy_on_tracks), false) }
        // Each press of the accuracy item flips the stored flag: first on, then off again.
        menu(activity, R.id.action_acc_on_tracks)
        println("accuracy on: pref=${accuracy()} item checked=" + ListsKit.menuItem(activity, R.id.action_acc_on_tracks).isChecked)
        assertTrue(accuracy())
        menu(activity, R.id.action_acc_on_tracks)
        println("accuracy off: pref=${accuracy()} item checked=" + ListsKit.menuItem(activity, R.id.action_acc_on_tracks).isChecked)
        assertEquals(false, accuracy())
    }
}
