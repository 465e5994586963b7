/*
 * Drives PlaceDetailActivity under Robolectric through each path a user takes: creating a place
 * from a location fix, editing and deleting a stored one, attaching camera and gallery photos,
 * voice input and address lookup, sharing, importing archives and shared images, and picking a
 * point on a map. Each test builds the activity through open or openStored and feeds it input the
 * way the system would, through results of started activities, location callbacks and service
 * intents. It then drains the main looper with idle before checking views, toasts, dialogs or the
 * database. Database reads go through stored, which queues the read on the disk executor. Address
 * lookups are answered by GivenAddressGeocoder from the list a test sets on it.
 */
package su.selralia.forestplaces.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.FetchAddressIntentService
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.PlaceLocation

/** The jobs of the place screen, run as a user would: places, photos, voice, address, sharing, import, map pick. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GivenAddressGeocoder::class])
class PlaceDetailActivityTest {
    /**
     * A getter rather than a stored value, so each access reaches the application Robolectric
     * created for the running test; the cast gives access to the repository and database.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ForestPlacesApp
    /**
     * The external Pictures folder, where camera shots, imported photos and shared images are
     * expected to land; the !! fails the test at once if the folder is unavailable.
     */
    private val pictures get() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

    @Before
    fun setUp() {
        // Both location permissions are granted up front, so the activity finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The location manager reports GPS as enabled, so any provider check the activity makes
        // sees location as available.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }


    @Test
    fun newPlaceTakesTheFixAndIsStored() {
        val a = open()
        assertEquals(app.getString(R.string.title_new_place), a.title)
        // The default name is "Place " followed by a two-digit hour and minute.
        assertTrue(text(a, R.id.et_name).matches(Regex("Place \\d\\d:\\d\\d")))

        fix(a, 56.83779, 60.59749, 12f)
        assertEquals("56.83779", text(a, R.id.tv_latitude))
        // An accuracy of 12f is shown as "12" with no decimal part, and it is saved below as the
        // whole number sigma 12.
        assertEquals("12", text(a, R.id.tv_accuracy))
        a.findViewById<View>(R.id.btn_done).performClick()

        assertEquals(app.getString(R.string.msg_place_added), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        // single() fails the test if the done button wrote no place or more than one.
        val p = stored().single()
        assertEquals(text(a, R.id.et_name), p.placeName)
        assertEquals(56.83779, p.placeLocation.latitude, 1e-9)
        assertEquals(60.59749, p.placeLocation.longitude, 1e-9)
        assertEquals(12, p.placeLocation.sigma)
    }

    /**
     * The empty name is reported first; once a name is set, the missing fix is reported instead,
     * the screen stays open and nothing is written.
     */
    @Test
    fun saveRefusesEmptyNameAndUnknownLocation() {
        val a = open()
        a.findViewById<EditText>(R.id.et_name).setText("")
        a.findViewById<View>(R.id.btn_done).performClick()
        assertEquals(app.getString(R.string.place_must_have_name), ShadowToast.getTextOfLatestToast())

        a.findViewById<EditText>(R.id.et_name).setText("Birch")
        a.findViewById<View>(R.id.btn_done).performClick()
        assertEquals(app.getString(R.string.msg_location_is_undefined), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(0, stored().size)
    }

    @Test
    fun storedPlaceIsShownEditedAndDeleted() {
        // Degrees and minutes, the second coordinate format.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_coordinate_format), "1").commit()
        // A visit time is given explicitly so the date view and the stored value can be compared
        // to a known minute.
        val id = insert(PlaceEntity("no_user_id", "Old oak", "by the river", 1L, 1, null,
            PlaceLocation(56.81, 60.62, 5), "", time("13.09.2020 12:26")))

        val a = openStored(id)
        assertEquals("Old oak", a.title)
        // In degrees and minutes, 56.81 becomes 56 degrees and 0.81 × 60 = 48.6 minutes, so
        // "56:48.6"; 60.62 gives 0.62 × 60 = 37.2, so "60:37.2".
        assertEquals("56:48.6", text(a, R.id.tv_latitude))
        assertEquals("60:37.2", text(a, R.id.tv_longitude))
        assertEquals("13.09.2020 12:26", text(a, R.id.tv_date))
        assertEquals("by the river", text(a, R.id.tv_note))
        // Edit from the menu switches the title, and save from the menu writes the change without
        // touching the location or the visit time.
        shadowOf(a).clickMenuItem(R.id.action_edit)
        assertEquals(app.getString(R.string.title_edit_place), a.title)
        a.findViewById<EditText>(R.id.et_name).setText("Old oak tree")
        shadowOf(a).clickMenuItem(R.id.action_save)
        assertEquals(app.getString(R.string.msg_place_updated), ShadowToast.getTextOfLatestToast())
        val p = stored().single()
        assertEquals("Old oak tree", p.placeName)
        assertEquals(56.81, p.placeLocation.latitude, 1e-9)
        assertEquals(time("13.09.2020 12:26"), p.timeOfVisit)

        // A freshly opened instance is used for deletion, and its confirmation quotes the edited
        // name.
        val b = openStored(id)
        shadowOf(b).clickMenuItem(R.id.action_delete)
        assertEquals("Delete \"Old oak tree\"?", dialogMessage())
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(b.isFinishing)
        assertEquals(0, stored().size)
    }

    @Test
    fun leavingWithUnsavedChangesAsks() {
        val a = open()
        // Even an untouched new place makes back ask; the negative button keeps the screen, the
        // positive one leaves without saving.
        a.onBackPressed()
        assertEquals(app.getString(R.string.msg_unsaved_changes_dialog), dialogMessage())
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)

        a.onBackPressed()
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cameraPhotoIsStoredWithThePlace() {
        // Registering an activity for the capture intent gives the package manager a camera to
        // resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Camera" } })
        val a = open()
        fix(a, 56.80, 60.60, 8f)
        a.findViewById<View>(R.id.btn_take_photo).performClick()

        // The camera app writes into the FileProvider URI it was given, a file in Pictures.
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        // The output URI is built by the activity, and its authority must match the FileProvider
        // asserted next.
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("su.selralia.forestplaces.free.fileprovider", out.authority)
        // Writes a JPEG under the name the URI ends with, doing what a camera app would before
        // returning.
        jpeg(File(pictures, out.lastPathSegment!!), null)
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        idle()
        // A second shot, cancelled, leaves the first photo with the place (names go by the second).
        Thread.sleep(1000)
        a.findViewById<View>(R.id.btn_take_photo).performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_detail_photo).visibility)
        a.findViewById<EditText>(R.id.et_name).setText("Spring")
        a.findViewById<View>(R.id.btn_done).performClick()

        val p = stored().single()
        assertEquals("Spring", p.placeName)
        // The stored photo is the first shot, named after the last segment of its output URI.
        assertEquals(out.lastPathSegment, p.photoFileName)
    }

    @Test
    fun galleryPhotoOffersItsLocationAndChecksIt() {
        // A gallery photo carrying both an EXIF capture date and GPS coordinates.
        val photo = jpeg(File(app.cacheDir, "glade.jpg"), "2022:05:04 08:09:10", 55.75 to 37.61)
        val a = open()
        a.findViewById<View>(R.id.btn_gallery_open).performClick()
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        // The started intent is a chooser whose wrapped intent asks only for JPEG images.
        assertEquals("image/jpeg", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()

        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog offers the EXIF location, and the EXIF date "2022:05:04" appears as
        // "04.05.2022".
        assertEquals("55.75", d.findViewById<EditText>(R.id.latitudeEditText)!!.text.toString())
        assertEquals("04.05.2022", d.findViewById<EditText>(R.id.et_date)!!.text.toString())
        // "37,6x" is rejected with a toast and the dialog stays open for another try.
        d.findViewById<EditText>(R.id.longitudeEditText)!!.setText("37,6x")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.invalid_coordinate_format), ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)

        // "37,62" with a comma is accepted and appears on the screen as "37.62", so a comma works
        // as the decimal separator.
        d.findViewById<EditText>(R.id.longitudeEditText)!!.setText("37,62")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(d.isShowing)
        assertEquals(app.getString(R.string.title_edit_place), a.title)
        assertEquals("37.62", text(a, R.id.tv_longitude))
        // The date view combines the EXIF date with its time, 08:09:10 shown as 08:09 with the
        // seconds dropped.
        assertEquals("04.05.2022 08:09", text(a, R.id.tv_date))
    }

    @Test
    fun voiceFillsNameThenDescriptionAndAddressIsAppended() {
        val a = open()
        // The fix gives the later address request a point to look up.
        fix(a, 56.8380, 60.5975, 6f)
        a.findViewById<View>(R.id.btn_voice_input).performClick()
        val speech = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.action)
        assertEquals(app.getString(R.string.name_the_place), speech.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        shadowOf(a).receiveResult(speech, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("forest glade")))
        idle()
        // The first recognised phrase fills the name with its first letter capitalised, "forest
        // glade" becoming "Forest glade".
        assertEquals("Forest glade", text(a, R.id.et_name))
        // With the name filled, the next voice request prompts for the description instead.
        a.findViewById<View>(R.id.btn_voice_input).performClick()
        assertEquals(app.getString(R.string.describe_the_place),
            shadowOf(a).nextStartedActivityForResult.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT))

        // Any point now resolves to this one address line.
        GivenAddressGeocoder.addresses = listOf(Address(Locale.US).apply { setAddressLine(0, "Lenina 1, Yekaterinburg") })
        a.findViewById<View>(R.id.btn_get_address).performClick()
        // The address button starts a service; the test runs its handleIntent itself, then idles
        // so the result reaches the activity on the main thread.
        val service = shadowOf(a).nextStartedService
        Robolectric.buildIntentService(FetchAddressIntentService::class.java, service).handleIntent()
        idle()
        // The description was empty, so after the lookup it holds exactly the one address line.
        assertEquals("Lenina 1, Yekaterinburg", text(a, R.id.et_description))
    }

    @Test
    fun shareSendsShortLinkTextAndArchive() {
        val photo = jpeg(File(pictures, "FR1700000000.jpg"), null)
        val id = insert(PlaceEntity("no_user_id", "Spring", "cold water", 1L, 1, photo.name,
            PlaceLocation(57.15, 65.54, 7), "", 1_650_000_000_000L))
        // An email-type handler for sending several items gives the share chooser a target.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("vnd.android.cursor.dir/email"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "mail.Send" } })
        val a = openStored(id)
        // The photo is shown, with no placeholder over it.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_detail_photo).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.iv_take_a_photo).visibility)
        shadowOf(a).clickMenuItem(R.id.action_share)
        idle()

        // The started activity is a chooser, and the send intent it carries is read from its
        // EXTRA_INTENT.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val lines = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        // The text begins with the name, the description and "latitude, longitude"; the fourth
        // line is not checked, and the fifth holds the map link.
        assertEquals(listOf("Spring", "cold water", "57.15, 65.54"), lines.take(3))
        assertTrue(lines[4], lines[4].matches(Regex("https://links\\.example/map/\\w+")))
        val streams = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The photo is streamed first, then an archive with the same base name and the .fpc
        // extension, written non-empty to the external cache.
        assertEquals(listOf("FR1700000000.jpg", "FR1700000000.fpc"), streams.map { it.lastPathSegment })
        assertTrue(File(a.externalCacheDir, "FR1700000000.fpc").length() > 0)
    }

    @Test
    fun receivedArchiveBecomesNewPlaceWithItsPhoto() {
        val place = PlaceEntity("no_user_id", "Spring", "cold water", 1L, 1, "FR1700000000.jpg",
            PlaceLocation(57.15, 65.54, 7), "", 1_650_000_000_000L)
        // The archive holds the place as Gson JSON under place.json, plus the photo under the name
        // the place refers to.
        val archive = archive("spring.fpc", "place.json" to Gson().toJson(place).toByteArray(), "FR1700000000.jpg" to GRAY_JPEG)
        val a = open(Intent(Intent.ACTION_VIEW, Uri.fromFile(archive)))
        assertEquals("Spring", a.title)
        assertEquals("57.15", text(a, R.id.tv_latitude))
        // The photo is extracted into Pictures byte for byte before the place is saved.
        assertTrue(File(pictures, "FR1700000000.jpg").readBytes().contentEquals(GRAY_JPEG))

        a.findViewById<View>(R.id.btn_done).performClick()
        val p = stored().single()
        assertEquals("FR1700000000.jpg", p.photoFileName)
        // The visit time comes from the archive and is not replaced by the time of import.
        assertEquals(1_650_000_000_000L, p.timeOfVisit)
    }

    @Test
    fun archiveWithNamesLeavingTheFolderIsRefused() {
        // The place names its photo one level above the folder it is meant to be in.
        val place = PlaceEntity("no_user_id", "Trap", "", 1L, 1, "../trap.jpg", PlaceLocation(1.0, 2.0, 3), "", 1L)
        val json = "place.json" to Gson().toJson(place).toByteArray()
        val cache = app.externalCacheDir!!
        // An entry that leaves the cache folder, then a photo name that does.
        for (zip in listOf(archive("evil.fpc", json, "../../evil.jpg" to GRAY_JPEG), archive("trap.fpc", json, "x.jpg" to GRAY_JPEG))) {
            // Each refused import finishes the activity.
            assertTrue(open(Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))).isFinishing)
        }
        // "../../evil.jpg" resolved from the cache folder lands in its grandparent, so that is
        // where an escaped file would appear.
        assertFalse(File(cache.parentFile!!.parentFile, "evil.jpg").exists())
        // "../trap.jpg" resolved from Pictures lands in its parent.
        assertFalse(File(pictures.parentFile, "trap.jpg").exists())
    }

    @Test
    fun archiveWithBrokenDescriptionIsRefused() {
        // place.json holds a JSON array rather than an object, so no place can be read from it.
        val zip = archive("broken.fpc", "place.json" to "[\"not a place\"]".toByteArray())
        assertTrue(open(Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))).isFinishing)
    }

    @Test
    fun sharedImageBecomesPlaceWithItsExifDate() {
        val photo = jpeg(File(app.cacheDir, "meadow.jpg"), "2021:07:08 09:10:11", 56.9 to 60.7)
        // A JPEG shared to the app arrives as a send intent with the file in EXTRA_STREAM.
        val a = open(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The EXIF value "2021:07:08 09:10:11" is split into the date "08.07.2021" and the time
        // "09:10".
        assertEquals("08.07.2021", d.findViewById<EditText>(R.id.et_date)!!.text.toString())
        assertEquals("09:10", d.findViewById<EditText>(R.id.et_time)!!.text.toString())
        d.findViewById<EditText>(R.id.et_name)!!.setText("Meadow")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.findViewById<View>(R.id.btn_done).performClick()

        val p = stored().single()
        assertEquals("Meadow", p.placeName)
        assertEquals(56.9, p.placeLocation.latitude, 1e-6)
        // The stored time is that minute, parsed in the same pattern and default time zone the
        // screen uses.
        assertEquals(time("08.07.2021 09:10"), p.timeOfVisit)
        // The image is copied into Pictures; the copy is at least as large as the bare JPEG
        // because it also carries the EXIF block.
        assertTrue(File(pictures, p.photoFileName).readBytes().size >= GRAY_JPEG.size)
    }

    @Test
    fun mapPickPutsThePointIntoTheCoordinates() {
        val a = open()
        a.findViewById<View>(R.id.btn_show_google).performClick()
        val google = shadowOf(a).nextStartedActivityForResult
        assertEquals(MapGoogleActivity::class.java.name, google.intent.component!!.className)
        // The activity passes its request code 444 to the map screen as an extra.
        assertEquals(444, google.intent.getIntExtra("requestCode", 0))
        a.findViewById<View>(R.id.btn_show_osm).performClick()
        val osm = shadowOf(a).nextStartedActivityForResult
        assertEquals(MapOsmActivity::class.java.name, osm.intent.component!!.className)

        // The map returns the chosen point as a PlaceEntity under "instance_place_entity".
        shadowOf(a).receiveResult(osm.intent, Activity.RESULT_OK,
            Intent().putExtra("instance_place_entity", PlaceEntity(0L, "New place", LatLng(56.85, 60.65), 0)))
        idle()
        assertEquals("56.85", text(a, R.id.tv_latitude))
        assertEquals("60.65", text(a, R.id.tv_longitude))
        // A picked point has no measured accuracy, so the view is hidden as INVISIBLE, which keeps
        // its space in the layout.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.tv_accuracy).visibility)
        assertEquals(app.getString(R.string.title_edit_place), a.title)
    }

    /**
     * Runs every task queued on the main looper; the tests call it after each input the activity
     * handles there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup takes the activity through create, start and resume; a null intent opens the new-place
     * screen.
     */
    private fun open(intent: Intent? = null): PlaceDetailActivity =
        Robolectric.buildActivity(PlaceDetailActivity::class.java, intent).setup().get().also { idle() }

    /** Opens a stored place and waits for it to be read from the database. */
    private fun openStored(id: Long): PlaceDetailActivity {
        val a = open(Intent(app, PlaceDetailActivity::class.java).putExtra("instance_place_id", id))
        // The stored place is read off the main thread, so idle alone is not enough; this polls
        // for up to ten seconds and returns regardless, leaving the next assertion to fail if
        // nothing arrived.
        val end = System.currentTimeMillis() + 10_000
        while (text(a, R.id.tv_latitude).isEmpty() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        return a
    }

    /** A fix handed to the activity as its location client does. */
    private fun fix(a: PlaceDetailActivity, lat: Double, lon: Double, accuracy: Float) {
        // The fix carries the current time, as a live fix would.
        val fix = Location("gps").apply { latitude = lat; longitude = lon; this.accuracy = accuracy; time = System.currentTimeMillis() }
        // The private callback is read by reflection and called directly, so no real location
        // client is needed.
        ReflectionHelpers.getField<LocationCallback>(a, "mLocationCallback").onLocationResult(LocationResult.create(listOf(fix)))
        idle()
    }

    /**
     * Works for EditText as well, since it is a TextView.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Parses in the default locale and time zone with the pattern the screen shows dates in.
     */
    private fun time(s: String) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).parse(s)!!.time

    private fun insert(place: PlaceEntity): Long {
        // Relies on the database being empty, so the one stored row is the place just inserted and
        // single() returns its id.
        app.repository.insertPlace(place)
        return stored().single().id
    }

    /** The stored places, read after every queued database write. */
    private fun stored(): List<PlaceEntity> =
        FutureTask { app.getDatabase().placeDao().places }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)

    /**
     * Writes the JPEG bytes first, then adds the optional EXIF date and location; saveAttributes
     * rewrites the file with them.
     */
    private fun jpeg(file: File, date: String?, latLon: Pair<Double, Double>? = null): File {
        file.writeBytes(GRAY_JPEG)
        ExifInterface(file).apply {
            if (date != null) setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date)
            if (latLon != null) setLatLong(latLon.first, latLon.second)
            saveAttributes()
        }
        return file
    }

    /**
     * Builds the zip in cache/inbox, with entries in the given order and their names exactly as
     * given, "../" parts included.
     */
    private fun archive(name: String, vararg entries: Pair<String, ByteArray>): File {
        val file = File(File(app.cacheDir, "inbox").apply { mkdirs() }, name)
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for ((entry, bytes) in entries) { zip.putNextEntry(ZipEntry(entry)); zip.write(bytes) }
        }
        return file
    }

    private companion object {
        /** An 8x8 grey baseline JPEG. */
        val GRAY_JPEG: ByteArray = ("ffd8ffdb004300" + "01".repeat(64) + "ffc0000b080008000801011100" +
            "ffc40014000100000000000000000000000000000000ffc40014100100000000000000000000000000000000" +
            "ffda0008010100003f003fffd9").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}

/** The host's Geocoder, given the addresses it finds for any point. */
@Implements(Geocoder::class)
class GivenAddressGeocoder {
    /**
     * Answers every lookup from the shared list whatever the coordinates, capped at maxResults.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

    companion object {
        // Shared by all tests; nothing in this class resets it, so a list set in one test stays
        // until another sets it.
        var addresses: List<Address> = emptyList()
    }
}
