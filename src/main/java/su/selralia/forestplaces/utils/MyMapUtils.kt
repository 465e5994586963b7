/*
 * Map helpers that compute magnetic declination at a location, run a dialog that turns a marker's
 * PlaceEntity into a saved place, and tint vector drawables into marker icons. The dialog
 * pre-fills the coordinates in the user's preferred format along with the visit date and time.
 * Save checks the input with its own click listener, writes the fields back into the same entity
 * and inserts it through an activity-scoped PlaceDetailViewModel unless the free-place limit is
 * reached. Share sends the entity with the edited name and description without saving it.
 */
package su.selralia.forestplaces.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.GeomagneticField
import android.location.Location
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import su.selralia.forestplaces.GlobalParam
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.PlaceLocation
import su.selralia.forestplaces.vm.PlaceDetailViewModel
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory
import timber.log.Timber

object MyMapUtils {
    /**
     * Get the current declination from the user's location.
     *
     * @return The current declination.
     */
    fun getDeclination(location: Location?): Float {
        // A null location yields 0, so no correction is applied.
        var declination = 0f
        if (location != null) {
            // GeomagneticField takes degrees, altitude in metres and the current time; its
            // declination is in degrees, positive when magnetic north lies east of true north.
            val gmf = GeomagneticField(
                location.latitude.toFloat(),
                location.longitude.toFloat(),
                location.altitude.toFloat(),
                System.currentTimeMillis()
            )
            declination = gmf.declination
        }
        return declination
    }

    fun showSaveMarkerDialog(
        activity: FragmentActivity,
        markerPlace: PlaceEntity,
        isUnlimited: Boolean,
        onNewPoint: () -> Unit
    ) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_save_marker, null)
        val locationFormat = PreferencesTools.getLocationStringFormat(activity)
        // The preference value is both the index into the hint labels and the Location.convert
        // format, so it must fit both; for example, 1 renders 55.5 as "55:30".
        val hint = activity.resources.getStringArray(R.array.pref_coordinate_format_str)[locationFormat]
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.title_new_place)
            .setView(dialogView)
        val latitudeEditText = dialogView.findViewById<EditText>(R.id.latitudeEditText)
        latitudeEditText.hint = hint
        val longitudeEditText = dialogView.findViewById<EditText>(R.id.longitudeEditText)
        longitudeEditText.hint = hint
        latitudeEditText.setText(
            Location.convert(
                markerPlace.latLng.latitude,
                locationFormat
            )
        )
        longitudeEditText.setText(
            Location.convert(
                markerPlace.latLng.longitude,
                locationFormat
            )
        )
        val nameEditText = dialogView.findViewById<EditText>(R.id.et_name)
        val descriptionEditText = dialogView.findViewById<TextInputEditText>(R.id.et_desc)
        // An empty name, or one containing "|", is not pre-filled, which leaves the field blank
        // for the user to type.
        if (markerPlace.placeName.isNotEmpty() && !markerPlace.placeName.contains("|")) {
            nameEditText.setText(markerPlace.placeName)
        }
        val dateEditText = dialogView.findViewById<EditText>(R.id.et_date)
        val timeEditText = dialogView.findViewById<EditText>(R.id.et_time)
        dateEditText.setText(
            SimpleDateFormat(
                activity.getString(R.string.format_date_only),
                Locale.getDefault()
            ).format(Date(markerPlace.timeOfVisit))
        )
        timeEditText.setText(
            SimpleDateFormat(
                activity.getString(R.string.format_time_only),
                Locale.getDefault()
            ).format(Date(markerPlace.timeOfVisit))
        )
        // Positive and negative get no-op listeners only so that the buttons exist; Cancel then
        // closes the dialog by default.
        dialog.setPositiveButton(R.string.save) { _, _ -> }
        dialog.setNegativeButton(android.R.string.cancel) { _, _ -> }
        // Share copies the name and description into the entity only when they are non-empty,
        // ignores the edited coordinates and date, and does not save the place.
        dialog.setNeutralButton(R.string.menu_action_share) { _, _ ->
            if (nameEditText.text.toString().isNotEmpty()) markerPlace.placeName = nameEditText.text.toString()
            if (descriptionEditText.text?.isNotEmpty() == true) {
                markerPlace.description = descriptionEditText.text.toString()
            }
            PlaceTools.sharePlaceWithDynaLink(activity, markerPlace, false)
        }
        val alertDialog = dialog.create()
        alertDialog.setOnShowListener { dlg: DialogInterface ->
            // Own click listener so the dialog stays open when the input is invalid
            val button = (dlg as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Trimming characters up to space drops whitespace and control characters, so a
                // name made only of spaces counts as empty.
                val placeName = nameEditText.text.toString().trim { it <= ' ' }
                if (placeName.isEmpty()) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.place_must_have_name),
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }
                // Commas become points, so "55,5" parses as 55.5. Location.convert also accepts
                // degree:minute(:second) strings and throws IllegalArgumentException on anything
                // else, which the catch below reports.
                val latS = latitudeEditText.text.toString().trim { it <= ' ' }.replace(",", ".")
                val lngS = longitudeEditText.text.toString().trim { it <= ' ' }.replace(",", ".")
                try {
                    val datetime = "${dateEditText.text} ${timeEditText.text}"

                    // The visit time is written before the coordinates are parsed, so the entity
                    // keeps the new time even when a coordinate is rejected and the dialog stays
                    // open.
                    markerPlace.setTimeOfVisit(datetime, activity.getString(R.string.format_date_and_time))
                    val lat = Location.convert(latS)
                    val lng = Location.convert(lngS)
                    markerPlace.placeLocation = PlaceLocation(lat, lng, 0)
                    // The stored name is untrimmed, although the check above used the trimmed one.
                    markerPlace.placeName = nameEditText.text.toString()
                    // Unlike Share, this overwrites the description even with an empty string.
                    if (descriptionEditText.text != null) markerPlace.description = descriptionEditText.text.toString()
                    addNewPlace(activity, markerPlace, isUnlimited)
                    // onNewPoint and dismiss run after addNewPlace even when the limit stopped the
                    // insert.
                    onNewPoint()
                    alertDialog.dismiss()
                } catch (nfe: IllegalArgumentException) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.invalid_coordinate_format),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        alertDialog.show()
    }

    private fun addNewPlace(activity: FragmentActivity, place: PlaceEntity, isUnlimited: Boolean) {
        val gp = GlobalParam( activity.applicationContext)
        val max = gp.getFreePlacesLimit()
        // ViewModelProvider returns the activity's existing PlaceDetailViewModel if there is one,
        // so the factory, and place.id with it, only matter on first creation.
        val model: PlaceDetailViewModel = ViewModelProvider(
            activity,
            PlaceDetailViewModelFactory(activity.application, place.id)
        ).get(
            PlaceDetailViewModel::class.java)
        // With a limit of 10 and 10 stored places, the insert is refused unless isUnlimited is
        // true.
        if (model.placesCount >= max && !isUnlimited) {
            val info = String.format(activity.getString(R.string.warn_app_limits), max)
            Toast.makeText(
                activity,
                info,
                Toast.LENGTH_LONG
            ).show()
        } else {
            model.insert(place)
            Timber.i("A new place was added.")
            Toast.makeText(activity, activity.getString(R.string.msg_place_added), Toast.LENGTH_SHORT).show()
        }
    }

    fun vectorToBitmap(context: Context, @DrawableRes id: Int, @ColorInt color: Int): BitmapDescriptor? {
        // Returns null when getDrawable yields no drawable. Otherwise the bitmap takes the
        // drawable's intrinsic size, so a drawable that reports -1 makes createBitmap throw.
        return ResourcesCompat.getDrawable(context.resources, id, null)?.let { vectorDrawable ->
            val bitmap = Bitmap.createBitmap(
                vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The bounds must cover the canvas before draw, otherwise the drawable paints nothing.
            vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
            DrawableCompat.setTint(vectorDrawable, color)
            vectorDrawable.draw(canvas)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }
}
