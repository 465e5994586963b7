/*
 * Collects stateless helpers for places and tracks: it formats distances, coordinates and times
 * for display, sorts places and tracks, derives a track header and map bounds from raw points, and
 * shares a place. Sharing runs in two stages. sharePlaceWithDynaLink asks Firebase Dynamic Links
 * for a short link to a URI built by location2Uri, and its completion listener hands the result to
 * sharePlace, which builds the send intent. When files are requested, sharePlace also writes and
 * zips a JSON copy of the place. The object keeps no mutable state of its own; it reads settings
 * through PreferencesTools.
 */
package su.selralia.forestplaces.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.gson.Gson
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import su.selralia.forestplaces.ErrorTrap
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import timber.log.Timber

object PlaceTools {
    /**
     * The deep link built by location2Uri starts here, and DOMAIN_URI_PREFIX is the short-link
     * domain under it; the PARAM_ names are the query keys of that link.
     */
    private const val LINK_PREFIX = "https://links.example"
    private const val DOMAIN_URI_PREFIX = "$LINK_PREFIX/map"
    private const val PARAM_LOCATION = "q"
    private const val PARAM_NAME = "n"
    private const val PARAM_TIME = "t"
    private const val PARAM_ACCURACY = "s"

    /**
     * Reports whether a GPS provider exists on the device at all, whether or not it is switched
     * on; isGpsOn checks whether it is enabled.
     */
    fun hasGPSDevice(context: Context): Boolean {
        val locationManager = context
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.allProviders
        return providers.contains(LocationManager.GPS_PROVIDER)
    }

    @JvmStatic
    fun getLocationTitle(context: Context): String {
        val simpleDateFormat = SimpleDateFormat(context.getString(R.string.format_date_and_time), Locale.getDefault())
        return simpleDateFormat.format(Date(System.currentTimeMillis()))
    }

    @JvmStatic
    @SuppressLint("DefaultLocale")
    fun getDistanceString(context: Context, distance: Long): String {
        return when {
            distance < 100 -> {
                String.format(context.getString(R.string.format_distance_m), distance)
            }
            distance < 1000 -> {
                // round to tens of meters
                val roundRange: Long = 10
                val roundDistance = distance / roundRange * roundRange
                String.format(context.getString(R.string.format_distance_m), roundDistance)
            }
            distance < 10000 -> {
                val distance10 = (distance / 1000.0)
                String.format(context.getString(R.string.format_distance_10km), distance10)
            }
            else -> {
                val distanceInKm = distance / 1000
                String.format(context.getString(R.string.format_distance_km), distanceInKm)
            }
        }
    }

    @JvmStatic
    @SuppressLint("DefaultLocale")
    fun getDistanceBriefString(context: Context, distance: Long): String {
        return when {
            distance < 100 -> {
                String.format(context.getString(R.string.format_distance_m_brief),
                    distance)
            }
            distance < 1000 -> {
                // round to tens of meters
                val roundRange: Long = 10
                val roundDistance = distance / roundRange * roundRange
                String.format(context.getString(R.string.format_distance_m_brief),
                    roundDistance)
            }
            distance < 10000 -> {
                val distance10 = (distance / 1000.0)
                String.format(context.getString(R.string.format_distance_10km_brief), distance10)
            }
            else -> {
                val distanceInKm = distance / 1000
                String.format(context.getString(R.string.format_distance_km_brief), distanceInKm)
            }
        }
    }

    @JvmStatic
    fun getSortedByDistanceToThePoint(places: List<PlaceEntity>, basePoint: Location):
            List<PlaceEntity> {
        // Nearest first; the key is recomputed by PlaceEntity.getDistanceTo for the base point,
        // and sortedBy returns a new list while leaving the input unchanged.
        return places.sortedBy { it.getDistanceTo(basePoint) }
    }

    @JvmStatic
    fun getSortedByVisitTime(places: List<PlaceEntity>): List<PlaceEntity> {
        // Negating the visit time turns the ascending sort into newest first.
        return places.sortedBy { -it.timeOfVisit }
    }

    @JvmStatic
    fun getSortedByMinDistanceToThePoint(tracks: List<TrackHeader>, basePoint: Location): List<TrackHeader> {
        // Orders track headers by their minimum distance to the base point as computed by
        // TrackHeader.getMinDistanceToArea, nearest first.
        return tracks.sortedBy { track ->
            track.getMinDistanceToArea (basePoint) }
    }

    @JvmStatic
    fun getSortedByFinishTime(tracks: List<TrackHeader>): List<TrackHeader> {
        // Newest finished track first, by the same negation trick as getSortedByVisitTime.
        return tracks.sortedBy { -it.finishTime }
    }

    @JvmStatic
    fun getTrackHeaderFromPoints(trackPoints: List<TrackPoint>): TrackHeader {
        val trackId = trackPoints[0].trackId
        var last = trackPoints[0]
        var startTime = trackPoints[0].pointTime
        var finishTime = trackPoints[0].pointTime
        var minLat = trackPoints[0].latitude
        var minLng = trackPoints[0].longitude
        var maxLat = trackPoints[0].latitude
        var maxLng = trackPoints[0].longitude
        var length = 0L
        // The first pass compares the first point with itself; after that, each step adds the
        // distance from the previous point, so length is the path length in list order, while the
        // time and coordinate extremes do not depend on order.
        for (trackPoint in trackPoints) {
            length += last.distanceTo(trackPoint)
            last = trackPoint
            if (startTime > last.pointTime) startTime = last.pointTime
            if (finishTime < last.pointTime) finishTime = last.pointTime
            if (minLat > last.latitude) minLat = last.latitude
            if (maxLat < last.latitude) maxLat = last.latitude
            if (minLng > last.longitude) minLng = last.longitude
            if (maxLng < last.longitude) maxLng = last.longitude
        }
        // The name is left empty and the last argument is 0; the bounding box is set afterwards
        // through the properties.
        val track = TrackHeader(trackId, startTime, finishTime, length, "", 0)
        track.minLat = minLat
        track.minLng = minLng
        track.maxLat = maxLat
        track.maxLng = maxLng
        return track
    }

    @JvmStatic
    fun getTrackBounds(track: List<TrackPoint>?): LatLngBounds? {
        // Null or empty input yields null rather than bounds, so callers must handle the missing
        // case.
        if (track == null || track.isEmpty()) return null

        var startTime = track[0].pointTime
        var finishTime = track[0].pointTime
        var minLat = track[0].latitude
        var maxLat = track[0].latitude
        var minLng = track[0].longitude
        var maxLng = track[0].longitude

        for (trackPoint in track) {
            if (trackPoint.pointTime < startTime) {
                startTime = trackPoint.pointTime
            }
            if (trackPoint.pointTime > finishTime) {
                finishTime = trackPoint.pointTime
            }
            if (minLat > trackPoint.latitude) minLat = trackPoint.latitude
            if (maxLat < trackPoint.latitude) maxLat = trackPoint.latitude
            if (minLng > trackPoint.longitude) minLng = trackPoint.longitude
            if (maxLng < trackPoint.longitude) maxLng = trackPoint.longitude
        }
        // Including all four corners of the min/max box makes the builder's result cover exactly
        // the extent of the points.
        val builder = LatLngBounds.Builder()
        builder.include(LatLng(minLat, minLng))
        builder.include(LatLng(minLat, maxLng))
        builder.include(LatLng(maxLat, minLng))
        builder.include(LatLng(maxLat, maxLng))
        return builder.build()
    }


    /**
     * Merges the stored bounds of each track by including their two corners. Tracks with null
     * bounds are skipped, and at least one must have bounds, because LatLngBounds.Builder.build()
     * throws when nothing was included.
     */
    fun getBoundOfTracks(trackList: List<Track>): LatLngBounds {
        val builder = LatLngBounds.Builder()
        for (track in trackList) {
            val bounds = track.bounds
            if (bounds != null) {
                builder.include(bounds.northeast)
                builder.include(bounds.southwest)
            }
        }
        return builder.build()
    }

    @JvmStatic
    fun pointCoordinates(context: Context, point: LatLng?): String {
        // The coordinate style (degrees, minutes or seconds) comes from user preferences and is
        // passed to Location.convert for both axes.
        val locationFormat = PreferencesTools.getLocationStringFormat(context)
        return if (point == null) {
            ""
        } else String.format(locale = Locale.getDefault(), "%s | %s",
            Location.convert(point.latitude, locationFormat),
            Location.convert(point.longitude, locationFormat)
        )
    }

    /**
     * Like pointCoordinates, but lays the two values into the format_coordinates resource, for
     * text that leaves the app.
     */
    fun pointCoordinatesForSharing(context: Context, point: LatLng?): String {
        val locationFormat = PreferencesTools.getLocationStringFormat(context)
        return if (point == null) {
            ""
        } else String.format(Locale.getDefault(),
            context.getString(R.string.format_coordinates),
            Location.convert(point.latitude, locationFormat), Location.convert(point.longitude, locationFormat))
    }

    @JvmStatic
    fun areDatesTheSame(t1: Long, t2: Long): Boolean {
        // Compares calendar days in the default time zone by formatting both timestamps, so 23:59
        // and 00:01 of the next day differ.
        val simpleDateFormat= SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        return simpleDateFormat.format(Date(t1)).equals(simpleDateFormat.format(Date(t2)))
    }

    /**
     * A location counts as recent if its fix time is under 900000 ms (0.25 of an hour) before now;
     * null is never recent.
     */
    fun isRecent(location: Location?): Boolean {
        return when (location) {
            null -> false
            else -> System.currentTimeMillis() - location.time < 3600 * 1000 * 0.25
            // quarter of an hour in ms
        }
    }

    fun readMyLatestLocation(context: Context): Location? {
        // Reads the last own location that was saved under this preference key; it returns
        // whatever PreferencesTools stored, possibly null.
        return PreferencesTools.getLocationFromSharedPreferences(context, "pref_my_latest_location")
    }

    /**
     * An activity may implement this to show progress while the short link is being built;
     * otherwise sharePlaceWithDynaLink falls back to a toast.
     */
    interface Waiting {
        fun startWaiting()
        fun stopWaiting()
    }

    @JvmStatic
    fun sharePlaceWithDynaLink(activity: Activity, place: PlaceEntity,
                               addFiles: Boolean) {
        if (activity is Waiting) {
            activity.startWaiting()
        } else {
            Toast.makeText(activity, R.string.composing_message, Toast.LENGTH_SHORT).show()
        }
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(location2Uri(LINK_PREFIX, place.location, place.placeName))
            .setDomainUriPrefix(DOMAIN_URI_PREFIX)
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
            .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        // Passing the activity binds the listener to its lifecycle, so the callback is removed
        // when the activity stops.
        dynamicLink.addOnCompleteListener(activity)
        { task ->
            if (activity is Waiting) {
                // Waiting stops on both success and failure, before the outcome is handled.
                activity.stopWaiting()
            }
            if (task.isSuccessful) {
                // A successful task with no result still shares the place, just without the short
                // link.
                var shortLink: Uri? = null
                if (task.result != null) {
                    shortLink = task.result!!.shortLink
                }
                sharePlace(activity, place, shortLink, addFiles)
            } else {
                // On failure nothing is shared; the message is shown, and spoken unless voice is
                // disabled in preferences.
                HelpSpeaker(activity).showAndSay(activity.getString(R.string.check_internet_connection),
                    !PreferencesTools.isVoiceEnabled(activity))
            }
        }
    }

    /**
     * Builds the deep link target: q holds "lat,lng", n the place name, t the fix time in ms and s
     * the accuracy, each URL-encoded by the Uri builder.
     */
    private fun location2Uri(baseUrl: String, location: Location, name: String): Uri {
        val builder = Uri.parse(baseUrl).buildUpon()
        return builder.appendQueryParameter(
            PARAM_LOCATION,
            String.format("%s,%s", location.latitude, location.longitude)
        )
            .appendQueryParameter(PARAM_NAME, name)
            .appendQueryParameter(PARAM_TIME,
                location.time.toString())
            .appendQueryParameter(PARAM_ACCURACY,
                location.accuracy.toString())
            .build()
    }

    /**
     * Builds a send intent for the place. With addFiles it attaches a zip (and the photo when
     * present); otherwise it sends plain text. Either way the text body holds the name,
     * description, coordinates, the optional short link and a maps link.
     */
    private fun sharePlace(context: Context, place: PlaceEntity?, link: Uri?, addFiles: Boolean) {
        val files: Array<String>
        val newPlaceFileName: String
        place ?: return
        var photoFileName = place.photoFileName
        // Mutates the passed place so that a null description is neither printed as "null" in the
        // text nor omitted from the JSON.
        if (place.description == null)
            place.description = ""
        val shareIntent = Intent()
        if (addFiles) {
            shareIntent.action = Intent.ACTION_SEND_MULTIPLE
            shareIntent.type = "vnd.android.cursor.dir/email"
            val placeJsonFileName = "${context.externalCacheDir}/place.json"
            var bitmapExists = false
            // Without a photo, the archive gets a fixed name. With one, it is named after the
            // photo minus its extension, and photoFileName is replaced by the absolute path in the
            // app's pictures directory.
            if (TextUtils.isEmpty(photoFileName)) {
                newPlaceFileName = "${context.externalCacheDir}/from_my_places.fpc"
            } else {
                newPlaceFileName = "${context.externalCacheDir}/${FileTools.stripExtension(photoFileName)}.fpc"
                photoFileName = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), place.photoFileName).absolutePath
                bitmapExists = File(photoFileName).exists()
            }
            val gson = Gson()
            try {
                // Serializes the whole entity with Gson into place.json in the external cache; use
                // closes the writer even if writing fails.
                FileWriter(placeJsonFileName).use { writer: Writer ->
                    gson.toJson(place, writer)
                    writer.flush()
                }
            } catch (e: IOException) {
                ErrorTrap.showErrorMsg(context.applicationContext, e)
                // A write failure aborts the share entirely after reporting the error.
                return
            }
            // The photo goes into the archive only if the file actually exists on disk, so a stale
            // photo name still yields a JSON-only archive.
            if (!bitmapExists) files = arrayOf(placeJsonFileName)
            else files = arrayOf(photoFileName, placeJsonFileName)
            ZipManager.zip(files, newPlaceFileName)

            var uriBitmap : Uri? = null
            if (bitmapExists)
                // FileProvider URIs let the receiving app read files that live in this app's
                // storage.
                uriBitmap = FileProvider.getUriForFile(context,
                    "su.selralia.forestplaces.free.fileprovider", File(photoFileName))

            val fileUris2Send: ArrayList<Uri> = ArrayList()

            val uriPlace = FileProvider.getUriForFile(context,
                "su.selralia.forestplaces.free.fileprovider", File(newPlaceFileName))

            // The photo, when present, is sent both inside the archive and as a separate
            // attachment, ahead of the archive.
            if (uriBitmap != null) fileUris2Send.add(uriBitmap)
            fileUris2Send.add(uriPlace)
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris2Send)
        } else {
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
        }
        // Subject and title both carry the place name, so mail clients and the share sheet label
        // the message.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, place.placeName)
        shareIntent.putExtra(Intent.EXTRA_TITLE, place.placeName)

        val shareTextStringBuilder = StringBuilder()
        shareTextStringBuilder.append(place.placeName).append("\n")
            .append(place.description).append("\n")
            .append(pointCoordinatesForSharing(context, place.latLng)).append("\n\n")
        if (link != null) {
            shareTextStringBuilder.append(link.toString()).append("\n\n")
        }
        // The maps link uses the raw Double.toString coordinates, not the user's preferred format.
        shareTextStringBuilder.append(
            String.format(Locale.getDefault(),
                context.getString(R.string.link_for_google_maps_app),
                place.location.latitude.toString(),
                place.location.longitude.toString()
            ))
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextStringBuilder.toString())

        val chooser = Intent.createChooser(shareIntent, context.getString(R.string.title_share_place_by))
        // The chooser is launched only if some activity can handle the intent; otherwise the
        // method ends silently.
        if (shareIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(chooser)
        }
    }

    /**
     * True as soon as any incoming track matches an existing header; an empty track list gives
     * false.
     */
    fun thereIsDuplication(tracks: List<Track>, trackHeaders: List<TrackHeader>): Boolean {
        for (track in tracks) {
            if (trackExists(track, trackHeaders)) return true
        }
        return false
    }

    /**
     * A match needs name, start time and finish time all equal; a track without a header never
     * matches.
     */
    private fun trackExists(track: Track, trackHeaders: List<TrackHeader>): Boolean {
        if (track.trackHeader == null) return false
        for (record in trackHeaders) {
            if (track.trackHeader.name == record.name &&
                track.trackHeader.startTime == record.startTime &&
                track.trackHeader.finishTime == record.finishTime
            ) return true
        }
        return false
    }

    fun isGpsOn(context: Context): Boolean {
        val locationManager = context
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Any exception from the provider query is logged and treated as GPS being off.
        return try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            Timber.e(ex)
            false
        }
    }

    /**
     * Appends the current time as HH:mm, so "Camp" at 14:05 becomes "Camp 14:05".
     */
    fun getNewPlaceNameByDefault(name: String): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val currentDate = simpleDateFormat.format(Date(System.currentTimeMillis()))
        return "$name $currentDate"
    }

    /**
     * Treats any name containing a colon as a default one, matching the HH:mm suffix added by
     * getNewPlaceNameByDefault.
     */
    fun isPlaceNameByDefault(s: String) = s.contains(":")

    @JvmStatic
    fun getTotalAccuracy(sig1: Int, sig2: Int): Int = Math.sqrt((sig1 * sig1 + sig2 * sig2).toDouble()).toInt()
}
