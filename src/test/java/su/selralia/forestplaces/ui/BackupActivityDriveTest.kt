/*
 * Drives BackupActivity through a Google Drive backup and restore against a local Drive server,
 * whose root URL is written to the default preferences before each test. Sign-in is answered by
 * giving the activity a result for its started screen. Confirmations click a button and then the
 * latest AlertDialog's positive button, and restore also needs a Snackbar action. Work finishes
 * off the main thread, so waitFor polls while idling the main looper, and database reads run on
 * the disk executor.
 */
package su.selralia.forestplaces.ui

import android.accounts.Account
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.maps.model.LatLng
import com.google.api.client.util.DateTime
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.stubs.drive.DriveStandInServer
import su.selralia.forestplaces.utils.PreferencesTools
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = ForestPlacesApp::class, shadows = [ShadowGoogleSignIn::class, ShadowGoogleAuthUtil::class])
class BackupActivityDriveTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var drive: DriveStandInServer
    /**
     * Every successful sign-in answer hands back this same account.
     */
    private val account = GoogleSignInAccount.fromAccount(Account("walker@example.com", "com.google"))

    @Before
    fun setUp() {
        drive = DriveStandInServer()
        // commit writes at once, so the activity built later reads the local server's URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(PreferencesTools.KEY_DRIVE_ROOT_URL, drive.rootUrl()).commit()
    }

    @After
    fun tearDown() {
        drive.close()
    }

    private fun <T> onDisk(block: () -> T): T {
        val task = FutureTask { block() }
        AppExecutors.getInstance().diskIO().execute(task)
        return task.get(10, TimeUnit.SECONDS)
    }

    /**
     * Fails after 30 seconds; each round idles the main looper so that results posted from
     * background work are handled.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Answers the sign-in screen that the activity opened last. */
    private fun answerSignIn(activity: Activity, signedIn: Boolean) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent()
        if (signedIn) data.putExtra(ShadowGoogleSignIn.EXTRA_ACCOUNT, account)
        // A cancelled answer carries no account, as when the user backs out of the sign-in.
        shadowOf(activity).receiveResult(started.intent, if (signedIn) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(activity: Activity, button: Int) {
        activity.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Restore asks once more in a Snackbar; its action starts the sign-in. */
    private fun confirmRestore(activity: Activity) {
        confirm(activity, R.id.btn_restore)
        // The Snackbar's action is looked up in the window's decor view, where the bar is shown.
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun backupGoesToDriveAndRestoreBringsItBack() {
        val repo = DataRepository.getInstance(app)
        val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Restore must bring back exactly these bytes.
        val photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4, 5, 6, 7, 8)
        File(pictures, "FR1700000000.jpg").writeBytes(photo)
        repo.insertPlace(PlaceEntity(0, "Spring", LatLng(55.75, 37.61), 5).apply { photoFileName = "FR1700000000.jpg" })
        // The name holds an ampersand and angle brackets, so the backup must keep such characters
        // intact.
        repo.insertPlace(PlaceEntity(0, "Mushrooms & <berries>", LatLng(55.76, 37.62), 8))
        for (i in 0..2) repo.insertTrackPoint(TrackPoint(1, 1_700_000_000_000 + i * 60_000L, 55.7 + i * 0.001, 37.6, 5))
        // Waits for the queued point inserts before the header is built from them, then waits for
        // the header.
        onDisk { }
        repo.fillTrackHeader(1)
        onDisk { }

        // Taken before the activity starts, so the backup time must lie between this and the
        // check.
        val before = System.currentTimeMillis()
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val time = activity.findViewById<TextView>(R.id.tv_backup_time)
        activity.findViewById<View>(R.id.radio_google_drive).performClick()
        answerSignIn(activity, true) // reads the latest backup's date: there is none yet
        // With no backup on the server yet, restore is turned off once the date lookup ends.
        waitFor("no backup to restore") { !activity.findViewById<View>(R.id.btn_restore).isEnabled }

        confirm(activity, R.id.btn_backup)
        answerSignIn(activity, true)
        waitFor("the backup's date") { time.text.isNotEmpty() }
        // The shown time is RFC 3339, and it is turned into epoch milliseconds for the range
        // check.
        val backupTime = DateTime.parseRfc3339(time.text.toString()).value
        assertTrue(backupTime in before..System.currentTimeMillis())

        // The app emptied: no places, tracks or photos.
        repo.replaceData(emptyList(), emptyList())
        // The photo is removed too, so only restore can bring it back.
        File(pictures, "FR1700000000.jpg").delete()
        // Emptying finishes on the disk executor, so restore starts only once no place is left.
        waitFor("an empty app") { onDisk { AppDatabase.getInstance(app).placeDao().getPlaces().isEmpty() } }

        confirmRestore(activity)
        answerSignIn(activity, true)
        // Places and the track are waited for separately, because they can come back at different
        // moments.
        waitFor("the places back") { onDisk { AppDatabase.getInstance(app).placeDao().getPlaces().size == 2 } }
        val db = AppDatabase.getInstance(app)
        waitFor("the track back") { onDisk { db.trackHeaderDao().getAllTrackHeaders().size == 1 } }
        val places = onDisk { db.placeDao().getPlaces() }.sortedBy { it.placeName }
        assertEquals(listOf("Mushrooms & <berries>", "Spring"), places.map { it.placeName })
        // Sorted by name, Spring comes second and must keep its photo file name.
        assertEquals("FR1700000000.jpg", places[1].photoFileName)
        assertArrayEquals(photo, File(pictures, "FR1700000000.jpg").readBytes())
        val header = onDisk { db.trackHeaderDao().getAllTrackHeaders() }.single()
        assertEquals(1_700_000_000_000, header.startTime)
        assertEquals(3, onDisk { db.trackDao().getTrackById(header.trackId) }.size)
        // Restoring leaves the shown backup date as it was.
        assertEquals(backupTime, DateTime.parseRfc3339(time.text.toString()).value)
    }

    @Test
    fun restoreWithoutBackupFolderSaysSo() {
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.radio_google_drive).performClick()
        // Backing out of the first sign-in leaves the date unknown and restore still enabled, so
        // the restore path can be tried.
        answerSignIn(activity, false) // backed out of the sign-in for the date: restore stays on

        confirmRestore(activity)
        answerSignIn(activity, true)
        // The expected message names the folder that restore looks for.
        val msg = activity.getString(R.string.msg_gd_backup_folder_not_found, "APP.FORESTPLACES.BACKUP")
        waitFor("the message") { ShadowToast.getTextOfLatestToast() == msg }
        waitFor("restore turned off") { !activity.findViewById<View>(R.id.btn_restore).isEnabled }
        assertEquals("", activity.findViewById<TextView>(R.id.tv_backup_time).text.toString())
        // No file of the backup's name is left in the external cache.
        assertFalse(File(activity.externalCacheDir, "forest_places_db.gpx").exists())
    }
}
