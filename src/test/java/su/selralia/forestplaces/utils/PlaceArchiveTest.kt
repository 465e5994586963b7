/*
 * Checks the shared place archive from both ends. One test shares a place with its photo through
 * PlaceTools, then unpacks the resulting .fpc zip with ZipManager and compares the fields and the
 * photo bytes. The other two build zips by hand. One checks that unpackZip writes a file whose
 * folder has no entry of its own. The other checks that an entry whose path climbs out of the
 * target folder is refused with a SecurityException.
 */
package su.selralia.forestplaces.utils

import android.app.Activity
import android.app.Application
import android.os.Environment
import android.os.Looper
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.PlaceLocation

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceArchiveTest {

    @Test
    fun sharedPlaceArchiveUnpacksToPlaceAndPhoto() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val photo = byteArrayOf(1, 2, 3, 4, 5)
        // The photo is written to the app's external Pictures folder under the file name the place
        // stores, because the unpacked archive is later expected to hold these exact bytes under
        // that name.
        File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_1.jpg").writeBytes(photo)
        val place = PlaceEntity("no_user_id", "Spring", "under the birch", 1000L, 1, "IMG_1.jpg",
            PlaceLocation(57.15, 65.54, 7), "me", 2000L)

        // Passing true asks for the archive form. The test then expects the archive in
        // externalCacheDir, named after the photo with an .fpc extension.
        PlaceTools.sharePlaceWithDynaLink(activity, place, true)
        // Idling the main looper runs the work the share posted there, so the archive is complete
        // before it is opened.
        shadowOf(Looper.getMainLooper()).idle()

        // Unpacked as the receiving screen does: into a folder, then place.json read by Gson.
        val archive = File(activity.externalCacheDir, "IMG_1.fpc")
        val inbox = File(activity.cacheDir, "inbox").apply { mkdirs() }
        ZipManager.unpackZip(inbox.path, archive.path)
        val back = Gson().fromJson(File(inbox, "place.json").readText(), PlaceEntity::class.java)
        assertEquals("Spring", back.placeName)
        assertEquals("under the birch", back.description)
        assertEquals("IMG_1.jpg", back.photoFileName)
        // A tolerance of 0.0 demands that the latitude survive the JSON round trip exactly.
        assertEquals(57.15, back.latLng.latitude, 0.0)
        assertEquals(2000L, back.timeOfVisit)
        assertArrayEquals(photo, File(inbox, "IMG_1.jpg").readBytes())
    }

    @Test
    fun fileInAFolderWithoutItsFolderEntryIsUnpacked() {
        // A folder name with nanoTime keeps separate runs from seeing each other's files in the
        // shared temp directory.
        val dir = File(System.getProperty("java.io.tmpdir"), "zip-folder-" + System.nanoTime())
        val zip = File(dir.apply { mkdirs() }, "place.fpc")
        ZipOutputStream(FileOutputStream(zip)).use {
            // Only the file entry is written, with no photos/ directory entry, so unpackZip has to
            // create the parent folder itself.
            it.putNextEntry(ZipEntry("photos/IMG_2.jpg"))
            it.write(7)
        }
        ZipManager.unpackZip(dir.path, zip.path)
        assertArrayEquals(byteArrayOf(7), File(dir, "photos/IMG_2.jpg").readBytes())
    }

    @Test(expected = SecurityException::class)
    fun entryLeavingTheFolderIsRefused() {
        val dir = File(System.getProperty("java.io.tmpdir"), "zip-guard-" + System.nanoTime())
        val target = File(dir, "in").apply { mkdirs() }
        val zip = File(dir, "evil.fpc")
        ZipOutputStream(FileOutputStream(zip)).use {
            // Resolved against the target folder "in", this name points at dir/evil.txt, one level
            // above it.
            it.putNextEntry(ZipEntry("../evil.txt"))
            it.write(1)
        }
        // The finally block checks that nothing landed outside the target even though the expected
        // SecurityException passes through. That exception is what makes the test pass.
        try {
            ZipManager.unpackZip(target.path, zip.path)
        } finally {
            assertFalse(File(dir, "evil.txt").exists())
        }
    }
}
