/*
 * Tests the backup screen end to end under Robolectric. It saves the database, its GPX export and
 * the photos into a folder served by FolderProvider, restores from an empty folder, wipes the
 * data, restores it back, and presses the restart action. The run helper performs the whole UI
 * path for one operation: button, confirmation dialog, a replace-data Snackbar for restore, then
 * the folder picker answered with a tree Uri. It then waits for one of three outcome Snackbars.
 * Those Snackbars are found by walking the window's whole view tree with views.
 */
package su.selralia.forestplaces.ui

import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.ui.HomeHarness.app
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class BackupActivityLocalTest {


    /**
     * Lazy, so app is read only at first use, which comes after HomeHarness.fresh(). Each
     * subfolder's name serves as the tree document id passed to run.
     */
    private val storage by lazy { File(app.cacheDir, "storage") }
    /**
     * getExternalFilesDir can return null; the !! then fails the test at first use.
     */
    private val pictures by lazy { app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!! }

    /** Taps [button], confirms, answers the folder picker with [folder]; returns the Snackbar's text and action. */
    private fun run(activity: Activity, button: Int, folder: String): Pair<String, View> {
        activity.findViewById<View>(button).performClick()
        HomeHarness.tap(DialogInterface.BUTTON_POSITIVE)
        // A restore shows a further warning Snackbar, and its action must be pressed before the
        // folder picker is launched.
        if (button == R.id.btn_restore) snackbar(activity, activity.getString(R.string.warn_replace_data)).performClick()
        // Takes the picker launch recorded by the shadow; the assertion proves it asked for a
        // document tree.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, folder)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        // Only these three texts end the wait; the confirmation or warning Snackbars shown earlier
        // do not.
        val done = listOf(R.string.msg_db_is_saved, R.string.msg_db_is_restored, R.string.msg_restore_fails).map { activity.getString(it) }
        var text = ""
        // The condition stores the last Snackbar text into text as a side effect, so after the
        // wait it holds the outcome, for example "Data saved.".
        HomeHarness.idleUntil { snackbarTexts(activity).lastOrNull()?.also { text = it } in done }
        // Also returns the action button of that same Snackbar; after a restore this is the
        // restart action used at the end of the test.
        return text to snackbar(activity, text)
    }

    private fun snackbarTexts(activity: Activity) = views(activity.window.decorView)
        .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }

    /**
     * Finds the snackbar_action view whose parent also holds a snackbar_text with exactly this
     * text; first() throws if no such Snackbar is shown.
     */
    private fun snackbar(activity: Activity, text: String): View {
        HomeHarness.idleUntil { text in snackbarTexts(activity) }
        return views(activity.window.decorView).first { (it.parent as? View)?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == text &&
            it.id == com.google.android.material.R.id.snackbar_action }
    }

    /**
     * Depth-first, parent before children; a view that is not a ViewGroup yields only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun backupToAFolderIsRestoredIntoAnEmptiedAppAndRestartReopensIt() {
        HomeHarness.fresh()
        HomeHarness.makeData()
        File(storage, "Backups").mkdirs()
        File(storage, "Empty").mkdirs()
        FolderProvider.install(storage)
        // Snapshot of the stored places and tracks; later restores are compared with it.
        val before = HomeHarness.contents()
        val photo = File(pictures, "spring.jpg").readBytes()

        val (saved, _) = run(HomeHarness.backupScreen(), R.id.btn_backup, "Backups")
        assertEquals("Data saved.", saved)
        // A backup writes exactly the database file, its GPX export and the photo.
        assertEquals(listOf("forest_places_db", "forest_places_db.gpx", "spring.jpg"), File(storage, "Backups").list()!!.sorted())

        // A folder with no backup in it leaves the stored places and tracks as they are.
        run(HomeHarness.backupScreen(), R.id.btn_restore, "Empty")
        assertEquals(before, HomeHarness.contents())

        // Clearing the tables and deleting the photos makes the contents empty, so the restore has
        // to put everything back.
        HomeHarness.onDisk { AppDatabase.getInstance(app).clearAllTables() }
        pictures.listFiles()!!.forEach { it.delete() }
        assertEquals(emptyList<String>(), HomeHarness.contents())

        val screen = HomeHarness.backupScreen()
        val (restored, restart) = run(screen, R.id.btn_restore, "Backups")
        assertEquals("Data restored.", restored)
        // The restore lands asynchronously, so the test waits before asserting.
        HomeHarness.idleUntil { HomeHarness.contents() == before }
        assertEquals(before, HomeHarness.contents())
        assertArrayEquals(photo, File(pictures, "spring.jpg").readBytes())
        assertEquals("Backups", screen.findViewById<TextView>(R.id.tv_backup_file).text.toString())

        // Restart schedules the launcher and ends the process; the test's JVM is kept.
        System.setSecurityManager(object : SecurityManager() {
            // Leaving checkPermission empty allows everything else, including the removal of this
            // manager in finally.
            override fun checkPermission(perm: Permission) {}
            // Turns System.exit into an exception that carries the status, so the caller's exit
            // code can be checked.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            restart.performClick()
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            // Removes the manager so that later code can exit normally.
            System.setSecurityManager(null)
        }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // The launcher alarm must be due within 400 ms of now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..400)
    }
}
