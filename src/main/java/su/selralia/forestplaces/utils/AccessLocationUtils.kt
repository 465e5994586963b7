/*
 * Handles the location permission flow for an activity. A disclosure dialog comes before each
 * runtime permission request, and the activity's permission result is passed to
 * onRequestLocationPermissionsResult. On denial,
 * showAppSettingsAndRunIfBackgroundLocationPermissionRequest points the user to the app's system
 * settings. The permission check, both requests and the GPS check first bail out when PlaceTools
 * reports no GPS device. The request-code constants tie each request to its result, so the
 * activity must pass back the code it received.
 */
package su.selralia.forestplaces.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import su.selralia.forestplaces.R

import timber.log.Timber

object AccessLocationUtils {
    /**
     * Request codes passed to requestPermissions; the activity gets them back with the result and
     * can hand them to showAppSettingsAndRunIfBackgroundLocationPermissionRequest to pick the
     * message.
     */
    const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 235
    const val PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION = 236

    /**
     * Returns false without a GPS device even when the permission is granted, so callers treat a
     * missing receiver like a missing permission.
     */
    fun isLocationPermissionGranted(context: Context): Boolean {
        if (!PlaceTools.hasGPSDevice(context))
            return false
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Below Android 10 (API 29) background access comes with the foreground permission, so this
     * reports true there.
     */
    fun backgroundLocationPermissionGranted(activity: Activity): Boolean {
        // Determine whether you already have the permission to use the user's location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    fun requestLocationPermissions(activity: Activity) {
        if (!PlaceTools.hasGPSDevice(activity)) return

        // There is no negative action: declining the foreground disclosure just closes the dialog.
        showLocationDisclosure(activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
            R.string.prominent_in_app_disclosure_text,
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
            {})
    }

    /**
     * onNegativeButton runs only when the user declines the disclosure, not when the system prompt
     * is denied.
     */
    fun requestBackgroundLocationPermissions(activity: Activity, onNegativeButton: () -> Unit) {
        if (!PlaceTools.hasGPSDevice(activity)) return

        showLocationDisclosure(activity,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            R.string.background_location_permission_rationale,
            PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION,
            onNegativeButton)
    }

    /**
     * The system permission prompt appears only after the positive button is tapped, so the result
     * reaches the activity later, keyed by requestCode.
     */
    private fun showLocationDisclosure (activity: Activity,
                                        permission: String,
                                        messageResId: Int,
                                        requestCode: Int,
                                        onNegativeButton: () -> Unit) {

        // getting the LayoutInflater
        val inflater = activity.layoutInflater
        // creating the view with our custom-dialog-box-layout
        val dialogLayout = inflater.inflate(R.layout.dialog_disclosure, null)
        val builder:AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(dialogLayout)
        val imageView = dialogLayout.findViewById<ImageView>(R.id.imageView)
        imageView.setImageDrawable(ContextCompat.getDrawable(activity,
            R.drawable.track_sample_320))

        builder.setIcon(R.drawable.ic_person_marker_cyan)
        builder.setTitle(R.string.prominent_in_app_disclosure_title)
            .setMessage(activity.getString(messageResId))

        builder.setPositiveButton(activity.getString(R.string.turn_on)) {
                _, _ ->
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(permission),
                requestCode
            )
        }
        builder.setNegativeButton(activity.getString(R.string.no_thanks)) {
                _, _ ->
            onNegativeButton()
        }
        // finally creating the alert dialog and displaying it
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Only the first grant result is read, which matches the single-permission arrays requested
     * here; an empty array calls neither callback.
     */
    fun onRequestLocationPermissionsResult(grantResults: IntArray,
                                        onGranted: () -> Unit,
                                        onDenied: () -> Unit) {
        Timber.i("onRequestPermissionResult")
        if (grantResults.isEmpty()) {
            // If user interaction was interrupted, the permission request
            // is cancelled and you receive empty arrays.
            Timber.i("User interaction was cancelled.")
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted.
            Timber.i("Permissions was granted.")
            onGranted()
        } else {
            onDenied()
        }
    }

    /**
     * Maps requestCode to an explanation and offers the settings screen. whatToRun runs only for
     * the background request and only when the user presses OK. Any other code leaves msg empty.
     */
    fun showAppSettingsAndRunIfBackgroundLocationPermissionRequest(
        activity: Activity,
        requestCode: Int,
        whatToRun: () -> Unit) {
        var msg = ""
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {
                msg = activity.getString(R.string.can_not_run_properly)
            }
            PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION -> {
                msg = activity.getString(R.string.can_not_work_background_tracking)
            }
        }
        showAppSysSettings(activity, msg,
            onNegativeButton = {
                if (requestCode == PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION) {
                    whatToRun()
                }
            })
    }

    fun showAppSysSettings(activity: Activity,
                           msg: String,
                           onNegativeButton: () -> Unit) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.attention)
            .setMessage(msg)
        builder.setPositiveButton(activity.getString(R.string.settings)) {
                _, _ ->
            val intent = Intent()
            // Opens this app's details page in system settings, where the user can grant the
            // permission by hand; FLAG_ACTIVITY_NEW_TASK starts it in a separate task.
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // Settings opens for the running package.
            val uri = Uri.fromParts("package",
                activity.packageName, null)
            intent.data = uri
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
        // Pressing OK closes the dialog and runs the callback; opening settings does not run it.
        builder.setNegativeButton(activity.getString(R.string.ok)) {
                _, _ ->
            onNegativeButton()
        }
        builder.show()
    }

    /**
     * Request code for the location source settings screen, so the activity can check GPS again
     * when it returns.
     */
    const val REQUEST_CHECK_GPS_SETTINGS = 322

    /**
     * Returns whether the GPS provider is enabled right now. When it is off, a snackbar offers a
     * settings action and the method still returns false, since the result of that screen arrives
     * later.
     */
    fun checkGPSSettings(activity: Activity, view: View): Boolean {
        if (!PlaceTools.hasGPSDevice(activity)) {
            Toast.makeText(activity, R.string.no_location_hardware, Toast.LENGTH_LONG).show()
            return false
        }
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false

        // Any exception from the provider query is logged and treated as GPS being off.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            Timber.e(ex)
        }

        if (!gpsEnabled) {
            val snackbar: Snackbar = Snackbar.make(
                view,
                R.string.set_gps_on,
                Snackbar.LENGTH_LONG
            )
                .setAction(activity.getString(R.string.settings), { _ ->
                    val intent = Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    activity.startActivityForResult(intent, REQUEST_CHECK_GPS_SETTINGS)
                })
            snackbar.show()
        }
        return gpsEnabled
    }

}
