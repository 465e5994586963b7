/*
 * Converts between the app's database records and GPX 1.1 XML. Export paths build `trk` and `wpt`
 * elements in StringBuilders, then write them inside a fixed `gpx` header that declares an `fnx`
 * extension namespace for accuracy and place metadata. Import paths open a content URI, parse it
 * with GPXParser, and map tracks to Track objects and waypoints to PlaceEntity objects; a parse
 * failure yields an empty list. shareTracks reads tracks on the disk executor, writes them to a
 * cache file and offers it through a share chooser, while copyDatabaseToGpx exports the whole
 * database to the cache before copying it to a chosen URI.
 */
package su.selralia.forestplaces.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.xmlpull.v1.XmlPullParserException

import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.PlaceLocation
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.gpx_parser.GPXParser
import su.selralia.forestplaces.gpx_parser.domain.Gpx

import timber.log.Timber

class GpxTool(val context: Context) {


    /**
     * Runs on the disk executor because the DAO lookups block. Each picked id adds one Track, so
     * the list is empty, and the toast branch taken, only when no ids were passed.
     */
    fun shareTracks(pickedTrackIds: List<Long>, database: AppDatabase) {
        AppExecutors.getInstance().diskIO().execute {
            val tracks = mutableListOf<Track>()
            for (id in pickedTrackIds) {
                val points = database.trackDao().getTrackById(id)
                val header = database.trackHeaderDao().getTrackHeaderById(id)
                tracks.add(Track(header, points))
            }

            if (tracks.size > 0) {
                // The name is fixed, so each share overwrites the file left by the previous one.
                val fileName: String = context.externalCacheDir.toString() + "/track.gpx"
                writeTracksToGpxFile(fileName, tracks)

                val fileToShare = File(fileName)
                // getUriForFile needs an authority that matches a declared FileProvider whose
                // paths cover the external cache; otherwise it throws IllegalArgumentException.
                val fileUri: Uri = FileProvider.getUriForFile(
                        context, "su.selralia.forestplaces.free.fileprovider", fileToShare)

                val uriList = arrayListOf<Uri>()
                uriList.add(fileUri)
                val shareIntent:Intent = Intent()
                // SEND_MULTIPLE is used even though the list holds exactly one URI.
                shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                shareIntent.type = "application/vnd.foresttracks"
                shareIntent.putExtra(Intent.EXTRA_TITLE, context.resources.getString(R.string.app_name))
                // For several tracks, the body lists one line per track as "name: start - finish",
                // using the pattern below. A single track just supplies its name as the subject.
                if (tracks.size > 1) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.desc_list_of_tracks))
                    val sb: StringBuilder = StringBuilder()
                    val sdf = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault())
                    for (track in tracks) {
                        sb.append("${track.trackHeader.name}: ${sdf.format(track.trackHeader.startTime)} - ${sdf.format(track.trackHeader.finishTime)} \n\n")
                    }
                    sb.append("\n\n")
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
                } else {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, tracks[0].trackHeader.name)
                }

                val chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.title_share_track_by))
                // The check is made on the inner intent. When no installed app accepts this type,
                // nothing is started and the user gets no feedback.
                if (shareIntent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(chooserIntent)
                }
            } else {
                // Toasts need the main looper, and this block runs on the disk thread, so the
                // toast is posted through a Handler.
                android.os.Handler(android.os.Looper.getMainLooper()).post { Toast.makeText(context, "No data for this track.", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Each track becomes one `trk` with a single `trkseg`, and points are sorted by pointTime so
     * the file is chronological whatever order the DAO returned. The name passes through string
     * interpolation before htmlEncode, so a null name is written as the text "null".
     */
    private fun writeTracksToGpxFile(fileName: String, tracks: List<Track>) {
        // XXX writes the zone offset with a colon, for example +03:00, or Z for UTC, which is the
        // form GPX time values use.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
        val sb = StringBuilder()
        for (track in tracks) {
            sb.append("<trk>\n")
                    .append("<name>${TextUtils.htmlEncode("${track.trackHeader.name}")}</name>\n")
                    .append("<trkseg>\n")
            for (item in track.listOfPoints.sortedBy { it.pointTime }) {
                sb.append("<trkpt lat=\"${item.latitude}\" lon=\"${item.longitude}\"><time>${dateFormat.format(Date(item.pointTime))}</time><extensions><fnx:accuracy>${item.sigma}</fnx:accuracy></extensions></trkpt>\n")
            }
            sb.append("</trkseg>\n")
                    .append("</trk>\n")
        }

        // An IOException is only logged. The caller is not told and goes on to share whatever the
        // file holds.
        try {
            // use closes the writer even if an append throws. The header declares UTF-8, and
            // FileWriter uses the platform default charset, which is UTF-8 on Android.
            FileWriter(fileName).use { writer ->
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" +
                        "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" " +
                        "creator=\"Forest Navigator\" " +
                        "version=\"1.1\" " +
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  " +
                        "xmlns:fnx=\"http://www.gpx-ext.example/GPX/1/1\"  " +
                        "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
                writer.append(sb)
                writer.append("</gpx>")
                writer.flush()
            }
            Timber.i("Saved ${tracks.size} tracks.")
        } catch (e: IOException) {
            Timber.e("Error writing GPX file")
            Timber.e(e)
        }
    }

    /**
     * Every GPX track becomes one Track, with all of its segments merged into a single point list.
     * If the stream cannot be opened or parsed, the exceptions are swallowed and an empty list is
     * returned.
     */
    fun loadTracksFromGpxFile(sourceUri: Uri): List<Track> {
        val trackList = mutableListOf<Track>()
        val parser = GPXParser()
        var parsedGpx: Gpx? = null
        try {
            parsedGpx = parser.parse(context.contentResolver.openInputStream(sourceUri))
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        }

        if (parsedGpx == null) {
            Timber.e("Error parsing gpx track!")
        } else {
            parsedGpx.tracks.forEachIndexed { i, track ->
                Timber.d("track $i:")
                val pointsList = mutableListOf<TrackPoint>()
                track.trackSegments.forEachIndexed { j, segment ->
                    Timber.d("  segment $j:")
                    segment.trackPoints.forEach { point ->
                        // Fall back to PDOP when no accuracy is given
                        var accuracy = point.accuracy ?: 0
                        if (accuracy == 0) {
                            accuracy = point.pdop?.toInt() ?: 0
                        }
                        // A point without a time gets 0L, the epoch. Such points sort first
                        // wherever points are ordered by time.
                        val pointTime = point.time?.millis ?: 0L

                        Timber.d("    point: lat ${point.latitude}, lon ${point.longitude}")
                        // The `!!` throws NullPointerException for a point lacking lat or lon.
                        // That exception is not caught here, so the whole import stops.
                        pointsList.add(TrackPoint(0L, pointTime, point.latitude!!, point.longitude!!, accuracy))
                    }
                }
                // The header's other fields come from PlaceTools using the points. The name is
                // then overwritten with the GPX track name.
                val trk = Track(PlaceTools.getTrackHeaderFromPoints(pointsList), pointsList)
                trk.trackHeader.name = track.trackName
                trackList.add(trk)
            }
        }
        return trackList
    }

    /**
     * Waypoints are written before tracks, which matches the element order the GPX 1.1 schema
     * requires. Places are sorted by timeOfVisit, and null text fields are written as empty
     * elements rather than as "null".
     */
    fun writePlacesAndTracksToGpxFile(fileName: String, places: List<PlaceEntity>, tracks: List<Track>) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
        val sb = StringBuilder()
        for (place in places.sortedBy { it.timeOfVisit }) {
            sb.append("<wpt lat=\"${place.latLng.latitude}\" lon=\"${place.latLng.longitude}\">\n")
                    .append("    <name>${TextUtils.htmlEncode("${place.placeName}")}</name>\n")
                    .append("    <desc>${TextUtils.htmlEncode(place.description?:"")}</desc>\n")
                    .append("    <time>${dateFormat.format(Date(place.timeOfVisit))}</time> \n")
                    .append("    <extensions>\n")
                    .append("        <fnx:accuracy>${place.placeLocation.sigma}</fnx:accuracy>\n")
                    .append("        <fnx:photoFileName>${TextUtils.htmlEncode(place.photoFileName?:"")}</fnx:photoFileName>\n")
                    .append("        <fnx:userId>${TextUtils.htmlEncode(place.userId?:"")}</fnx:userId>\n")
                    .append("        <fnx:lastUpdateTime>${dateFormat.format(Date(place.lastUpdateTime))}</fnx:lastUpdateTime>\n")
                    .append("        <fnx:updateStatus>${place.updateStatus}</fnx:updateStatus>\n")
                    .append("        <fnx:author>${TextUtils.htmlEncode(place.author?:"")}</fnx:author>\n")
                    .append("    </extensions>\n")
                    .append("</wpt>\n")
        }

        // A separate builder keeps all `trk` elements after the waypoints, whatever order the
        // inputs arrive in.
        val tracksWriter = StringBuilder()
        for (track in tracks) {
            tracksWriter.append("<trk>\n")
                    .append("<name>${TextUtils.htmlEncode(track.trackHeader.name?:"")}</name>\n")
                    .append("<trkseg>\n")
            for (item in track.listOfPoints.sortedBy { it.pointTime }) {
                tracksWriter.append("<trkpt lat=\"${item.latitude}\" lon=\"${item.longitude}\"><time>${dateFormat.format(Date(item.pointTime))}</time><extensions><fnx:accuracy>${item.sigma}</fnx:accuracy></extensions></trkpt>\n")
            }
            tracksWriter.append("</trkseg>\n")
                    .append("</trk>\n")
        }

        // As in writeTracksToGpxFile, an IOException is only logged and the caller gets no signal.
        try {
            FileWriter(fileName).use { writer ->
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" +
                        "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" " +
                        "creator=\"Forest Navigator\" " +
                        "version=\"1.1\" " +
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  " +
                        "xmlns:fnx=\"http://www.gpx-ext.example/GPX/1/1\"  " +
                        "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
                writer.append(sb)
                writer.append(tracksWriter)
                writer.append("</gpx>")
                writer.flush()
            }
            Timber.i("Saved ${places.size} places.")
            Timber.i("Saved ${tracks.size} tracks.")
        } catch (e: IOException) {
            Timber.e("Error writing GPX file")
            Timber.e(e)
        }
    }

    /**
     * The GPX is built in the external cache first and then copied to the destination URI.
     */
    fun copyDatabaseToGpx(database: AppDatabase, fileName: String, destUri: Uri) {
        val gpxDir = context.externalCacheDir.toString()
        val gpxFilePath = "${gpxDir}/$fileName"
        // This blocks on database reads, so it must be called off the main thread when the
        // database enforces that.
        copyDatabaseToGpxFile(database, gpxFilePath)
        FileTools.copyFileToUri(context, gpxDir, fileName, "application/gpx+xml", destUri)
    }

    fun copyDatabaseToGpxFile(database: AppDatabase, gpxFileName: String) {
        val tracks = mutableListOf<Track>()
        // Tracks are assembled from every header plus one points query per header.
        for (header in database.trackHeaderDao().allTrackHeaders) {
            tracks.add(Track(header, database.trackDao().getTrackById(header.trackId)))
        }
        val places = database.placeDao().places
        // Nothing is written when there are neither places nor tracks, so no file is created at
        // that path in that case.
        if (places.size + tracks.size > 0) {
            writePlacesAndTracksToGpxFile(gpxFileName, places, tracks)
        }
    }

    /**
     * Waypoints are the only elements read here; tracks in the same file are ignored. A parse
     * failure returns an empty list.
     */
    fun loadPlacesFromGpx(sourceUri: Uri): List<PlaceEntity> {
        val placesList = mutableListOf<PlaceEntity>()
        val parser = GPXParser()
        var parsedGpx: Gpx? = null
        try {
            parsedGpx = parser.parse(context.contentResolver.openInputStream(sourceUri))
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        }

        if (parsedGpx == null) {
            Timber.e("Error parsing gpx points!")
        } else {
            parsedGpx.wayPoints.forEachIndexed { i, place ->
                Timber.d("way point $i:")
                // The literal text "null" is treated like a missing value. Files written by this
                // class use empty strings instead, so this applies to input from elsewhere.
                var userIdValue = place.extensions?.userId ?: "no_user_id"
                if (userIdValue == "null") {
                    userIdValue = "no_user_id"
                }
                var description = place.desc ?: ""
                if (description == "null") {
                    description = ""
                }
                var photoFileName = place.extensions?.photoFileName ?: ""
                if (photoFileName == "null") {
                    photoFileName = ""
                }
                // Defaults fill gaps: lastUpdateTime becomes the import moment, updateStatus
                // becomes 1, and accuracy becomes 0. A waypoint without lat, lon or time throws
                // NullPointerException and aborts the whole import.
                placesList.add(PlaceEntity(
                        userIdValue,
                        place.name,
                        description,
                        place.extensions?.lastUpdateTime ?: System.currentTimeMillis(),
                        place.extensions?.updateStatus ?: 1,
                        photoFileName,
                        PlaceLocation(place.latitude!!, place.longitude!!, place.accuracy ?: 0),
                        place.extensions?.author ?: "",
                        place.time!!.millis
                        ))
            }
        }

        return placesList
    }
}
