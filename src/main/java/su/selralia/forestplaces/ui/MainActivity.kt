package su.selralia.forestplaces.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.gridlayout.widget.GridLayout
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar

import java.sql.Time
import java.util.ArrayList
import java.util.Locale

import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.Constants
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.ErrorTrap.showErrorMsg
import su.selralia.forestplaces.GlobalParam
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.utils.AccessLocationUtils.checkGPSSettings
import su.selralia.forestplaces.utils.AccessLocationUtils.isLocationPermissionGranted
import su.selralia.forestplaces.utils.AccessLocationUtils.onRequestLocationPermissionsResult
import su.selralia.forestplaces.utils.AccessLocationUtils.requestLocationPermissions
import su.selralia.forestplaces.utils.AccessLocationUtils.showAppSysSettings
import su.selralia.forestplaces.utils.DeviceUtils.requestIgnoreBatteryOptimization
import su.selralia.forestplaces.utils.GpxTool
import su.selralia.forestplaces.utils.PlaceTools.hasGPSDevice
import su.selralia.forestplaces.utils.PlaceTools.isGpsOn
import su.selralia.forestplaces.utils.PlaceTools.isRecent
import su.selralia.forestplaces.utils.PlaceTools.pointCoordinates
import su.selralia.forestplaces.utils.PlaceTools.readMyLatestLocation
import su.selralia.forestplaces.utils.PlaceTools.thereIsDuplication
import su.selralia.forestplaces.utils.PreferencesTools.checkAskRating
import su.selralia.forestplaces.utils.PreferencesTools.checkIfDisclaimerWasShown
import su.selralia.forestplaces.utils.PreferencesTools.getAskRatingTime
import su.selralia.forestplaces.utils.PreferencesTools.getNumberOfStarts
import su.selralia.forestplaces.utils.PreferencesTools.incNumberOfStarts
import su.selralia.forestplaces.utils.PreferencesTools.putLocationInSharedPreferences
import su.selralia.forestplaces.utils.PreferencesTools.setAppVersionCode
import su.selralia.forestplaces.utils.PreferencesTools.setAskRatingTime
import su.selralia.forestplaces.utils.PreferencesTools.setDisclaimerWasShown
import su.selralia.forestplaces.utils.PreferencesTools.setDoNotAskRating
import su.selralia.forestplaces.utils.PreferencesTools.setPreferredMapType
import su.selralia.forestplaces.vm.PlaceListViewModel

class MainActivity : AppCompatActivity() {

    // a link to app's user interface controller
    // that is responsible for preparing data and
    // communications between the UI controller and the repository
    private var mViewModel: PlaceListViewModel? = null
    private var mPlaceCount: Long = 0
    private var mCurrentLocation: Location? = null

    // Location updates
    private var mFusedLocationClient : FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null
    private var isUnlimited = false

    companion object {
        /**
         * Request code handed to the Play services error dialog for its resolution result.
         */
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        /**
         * Minimum gap in days between rating prompts, used in isItTimeToRate.
         */
        private const val DAYS_BETWEEN_RATING_REQUEST = 7
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // finish() does not return from onCreate, so the setup below still runs when this check
        // fails.
        checkGooglePlayServicesAvailability(this)

        // The cached location is read without asking for permission, so the map and SMS buttons
        // have a position before the first fix.
        mCurrentLocation = readMyLatestLocation(this)

        // Create a Notification channel
        // for notification through the Notification bar
        // several notifications can be linked to one notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            // Low importance shows notifications without sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            // The channel name string also serves as the channel id, so notifications for this
            // channel must be posted with that same string.
            val channel = NotificationChannel(name.toString(), description, importance)
            // Register the channel with the system
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager?.createNotificationChannel(channel)
        }

        // Landscape uses 3 x 2 and portrait 2 x 3. Both give six cells, matching the six button
        // ids handled in onMenuButtonClick.
        val mainGroup = findViewById<GridLayout>(R.id.grid_of_buttons)
        // Check the device orientation and set the column and row counts accordingly.
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainGroup.columnCount = 3
            mainGroup.rowCount = 2
        } else {
            mainGroup.columnCount = 2
            mainGroup.rowCount = 3
        }


        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this).get(PlaceListViewModel::class.java)
        }
        // mPlaceCount stays 0 until the first emission, and a null list also counts as 0.
        mViewModel!!.allPlaces.observe(this) { entities -> mPlaceCount = entities?.size?.toLong() ?: 0 }

        // After a grant, onRequestPermissionsResult runs initLocation. Here location starts only
        // when the settings already allow it.
        if (!isLocationPermissionGranted(this)) {
            requestLocationPermissions(this)
        } else if(checkGPSSettings(this, findViewById(R.id.grid_of_buttons))) {
            initLocation()
        }

        if (!checkIfDisclaimerWasShown(this)) {
            showAboutDialog()
        }

        intent?.also {

            intent.data?.also { uri ->

                try {
                    // A received file is shown in the detailed view
                    showPlaceFromFile(uri)
                    // if tracks are present
                    // then we display them on the map
                    showTracksFromGpxFile(uri)
                } catch (ex: Exception) {
                    // Any failure while opening the place or parsing the tracks ends here. If
                    // showPlaceFromFile throws, the tracks are not loaded.
                    Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        isUnlimited = true

        incNumberOfStarts(this)
        requestIgnoreBatteryOptimization(this)
        setAppVersionCode(this)

    } // of onCreate


    /**
     * A received file is shown in the detailed view
     *
     * @param uri - open from Uri
     */
    private fun showPlaceFromFile(uri: Uri) {
        val intent = Intent(this, PlaceDetailActivity::class.java)
        intent.data = uri
        startActivity(intent)
    }


    /**
     * Checks to be sure Google Play services is installed
     * and that a compatible version of it is available
     *
     * @param activity MainActivity
     */
    private fun checkGooglePlayServicesAvailability(activity: Activity) : Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                val errorDialog = googleApiAvailability.getErrorDialog(
                    activity,
                    status,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                )
                // getErrorDialog can return null, and in that case the activity closes after a
                // toast.
                if (errorDialog != null) {
                    // Back and outside touches cannot dismiss the dialog. If it is cancelled
                    // anyway, the activity closes.
                    errorDialog.setCancelable(false)
                    errorDialog.setOnCancelListener {
                        activity.finish()
                    }
                    errorDialog.show()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.msg_no_gms), Toast.LENGTH_LONG).show()
                    activity.finish()
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.msg_no_gms), Toast.LENGTH_LONG).show()
                activity.finish()
            }
            // Every failure path returns false.
            return false
        }
        return true
    }

    private fun startLocationUpdates() {
        // The client may not be set up yet on an early onResume, because permission is pending or
        // GPS is off. The call is then skipped until setupLocationClient has run.
        if (isLocationPermissionGranted(this) &&
            mLocationRequest != null
            && mLocationCallback != null
            && mFusedLocationClient != null
        ) {
            // Updates are delivered on the main looper, so mCurrentLocation is written only from
            // the UI thread.
            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest!!, mLocationCallback!!, Looper.getMainLooper())
        }
    }

    private fun stopLocationUpdates() {
        if (mLocationCallback != null  && mFusedLocationClient != null ) {
            // The callback object is kept after removal, so onResume can register it again.
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
        }
    }


    override fun onResume() {
        super.onResume()
        // we don't ask a permission, just keep last coordinates
        mCurrentLocation = readMyLatestLocation(this)
        // This registers again after onPause removed the updates, and it does nothing until the
        // client is set up.
        startLocationUpdates()
        // Within {@code onPause()}, we stop location updates.
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Displays the window for the user to rate
        // how much they like the quality of the program.
        if (isItTimeToRate()) {
            showRateDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops location updates while the screen is not in front.
        stopLocationUpdates()
    }

    /**
     * This method corresponds to the onClick attributes
     * of all menu buttons of the application.
     *
     * @param view A widget which the user presses.
     */
    fun onMenuButtonClick(view: View) {
        when(view.id) {
            R.id.btn_my_places ->
                showPlacesAndTracks()
            R.id.btn_show_osm_map ->  {
                showOsmMapActivity()
                setPreferredMapType(this, Constants.MapType.OSM)
            }
            R.id.btn_show_google_map -> {
                showGoogleMapActivity()
                setPreferredMapType(this, Constants.MapType.GOOGLE_MAP)
            }
            R.id.btn_add_place -> addNewPlace()
            R.id.btn_sos_sms -> sendMyLocationBySms()
            R.id.btn_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun showAboutDialog() {
        // Inflate the layout for the dialogue box
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_about_app, null)

        // Create dialogue box
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        // About dialogue
        val appVersion = dialogView.findViewById<TextView>(R.id.tv_version)
        appVersion.text = appVersionName

        dialogView.findViewById<View>(R.id.tv_privacy_policy)
            .setOnClickListener {
                val link = getString(R.string.privacy_policy_link)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }

        // Send email to firm's support
        dialogView.findViewById<View>(R.id.tv_mail_address)
            .setOnClickListener {
                sendMailToSupport()
            }

        // the button to switch off DIALOGUE
        val okText = getString(android.R.string.ok)
        // The disclaimer is recorded only through OK. Closing the dialog with back leaves it
        // unrecorded, so it is shown again on the next start.
        builder.setPositiveButton(okText) { _, _ ->
            if (!checkIfDisclaimerWasShown(applicationContext)) {
                setDisclaimerWasShown(applicationContext)
            }
        }
        val dialog = builder.create()
        dialog.show()
    } //of showAboutDialog

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun Context.getPackageInfo(packageName: String): PackageInfo {
        // Android 13 (TIRAMISU) takes PackageInfoFlags, and older releases need the deprecated
        // int-flags call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
    }

    /**
     * Mail thread to support of apps
     */
    private fun sendMailToSupport() {
        val googlePackageName = "com.google.android.gms"
        val gmsVersion = try {
            val gms = getPackageInfo(googlePackageName)
            // The mail body reports the Play services version, or a note when that package is
            // absent.
            gms.versionName.toString()
        } catch (ex: NameNotFoundException) {
            "$googlePackageName not found"
        }

        val versionName = appVersionName
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.app_support_email_address), null))
        // The subject is left empty, and the body carries app, device and Play services details.
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        val emailBody = """
                 App Name: ${getString(R.string.app_name)}
                 App Version: $versionName
                 
                 
                 """.trimIndent() +
                String.format(Locale.getDefault(), "Android SDK: %d", Build.VERSION.SDK_INT) + "\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Brand: " + Build.BRAND + "\n" +
                "Device: " + Build.DEVICE + "\n" +
                "Hardware: " + Build.HARDWARE + "\n" +
                "GMS: $gmsVersion" + "\n\n" +
                getString(R.string.msg_do_not_delete_tech_info) + "\n\n"
        intent.putExtra(Intent.EXTRA_TEXT, emailBody)
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)))
    } //of sendMailToSupport

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_about_app) {
            showAboutDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Start of the activity with the list of places
     */
    private fun showPlacesAndTracks() {
        // Pass an Intent or the detail activity
        val intent = Intent(this, PlacesActivity::class.java)
        // we pass the page the current user's location
        if (mCurrentLocation != null) {
            // Location is Parcelable, and the cast selects the Parcelable overload of putExtra.
            // The receiving activity must read the same key.
            intent.putExtra("instance_current_location", mCurrentLocation as Parcelable)
        }
        startActivity(intent)
    }

    /**
     * Start of the activity with the Google map
     */
    private fun showGoogleMapActivity() {
        // Pass an Intent or the detail activity
        val intent = Intent(this, MapGoogleActivity::class.java)

        // we pass the page the current user's location
        // and go to create a new place,
        // so we pass the id as 0.
        if (mCurrentLocation != null) {
            // Without a current location no extras are sent, and the map opens with no place.
            intent.putExtra("instance_place_id", 0L)
            val latLng = LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude)
            val place = PlaceEntity(0, pointCoordinates(this, latLng), latLng, 0)
            intent.putExtra("instance_place_entity", place)
            intent.putExtra("instance_current_location", mCurrentLocation as Parcelable)
        }
        startActivity(intent)
    }

    /**
     * Start of the activity with the OSM map
     */
    private fun showOsmMapActivity() {
        // Pass an Intent or the detail activity
        val intent = Intent(this, MapOsmActivity::class.java)

        // we pass the page the current user's location
        // and go to create a new place,
        // so we pass the id as 0.
        if (mCurrentLocation != null) {
            // These are the same extras as for the Google map screen, so both map activities read
            // the same keys.
            intent.putExtra("instance_place_id", 0L)
            val latLng = LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude)
            val place = PlaceEntity(0, pointCoordinates(this, latLng), latLng, 0)
            intent.putExtra("instance_place_entity", place)
            intent.putExtra("instance_current_location", mCurrentLocation as Parcelable)
        }
        startActivity(intent)
    }


    private val appVersionName: String
        get() {

            return try {
                getPackageInfo(packageName).versionName
            } catch (ex: NameNotFoundException) {
                // On failure the error is shown, and an empty version is used in the about dialog
                // and the support mail.
                showErrorMsg(applicationContext, ex)
                ""
            }

        }

    /**
     * Opens the app page on Google Play
     *
    * @param view on which button clicked
    */
    fun goToGooglePlay(view: View?) {
        // The view argument is unused, and the rate dialog calls this with null.
        val link = getString(R.string.link_to_google_play)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }


    /**
     * Handles the answer to the location permission request
     *
     * @param requestCode The request code passed in
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // One callback starts location, and the other sends the user to the app's system settings
        // with a message.
        onRequestLocationPermissionsResult(grantResults,
            {
                initLocation()
            },
            {
                showAppSysSettings(this, getString(R.string.can_not_run_properly)) { }
            }
        )
    }

    /**
     * Initiating location by checking of resources,
     * enabling, permission
     */
    private fun initLocation() {
        if (hasGPSDevice(this) && isLocationPermissionGranted(this)) {
            // With GPS off, checkGPSSettings prompts the user, and location is not started from
            // this branch.
            if (isGpsOn(this)) {
                // prepare location data
                setupLocationClient()
                // Start update of location
                startLocationUpdates()
            } else {
                // Location services must be enabled
                checkGPSSettings(this, findViewById(R.id.grid_of_buttons))
            }
        } else {
            // permission to use location not allowed
            requestLocationPermissions(this)
        }
    }


    @SuppressLint("MissingPermission") //Permissions already checked in initLocation()
    private fun setupLocationClient() {

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // get last location:
        // it is usually needed after restarting the main activity
        val locTask = mFusedLocationClient?.lastLocation
        // lastLocation can yield null when the device has no cached fix, hence the null check.
        locTask?.addOnSuccessListener(this) { location ->
            if (location != null) {
                mCurrentLocation = location
                // This key must match the one written in onLocationResult below.
                putLocationInSharedPreferences(applicationContext, "pref_my_latest_location", location)
            }
        }

        // Updates are requested every 5 seconds, and a fastest interval of 5 seconds keeps them
        // from arriving more often.
        mLocationRequest = LocationRequest.create()
            .setInterval((5000L))
            .setFastestInterval(5000L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                mCurrentLocation = locationResult.lastLocation
                // Caching location to get it quickly next time you start the application
                putLocationInSharedPreferences(applicationContext, "pref_my_latest_location", locationResult.lastLocation)
            }
        }
    }

    /**
     * Sending your location by sms
     */
    private fun sendMyLocationBySms() {

        // Checks run in this order: permission, GPS hardware, then location settings. The message
        // is built only when all of them pass.
        if (!isLocationPermissionGranted(this)) {
            requestLocationPermissions(this)

        } else if (!hasGPSDevice(this)) {
            showNoGpsHardwareMessage()

        } else if (checkGPSSettings(this, findViewById(R.id.grid_of_buttons))) {
            val currentLocation = mCurrentLocation

            // Transmitted location must be recent
            if ((currentLocation != null) && isRecent(currentLocation)) {

                val locationMsg = String.format(Locale.getDefault(), "%s:\n", getString(R.string.my_location))
                // %tc prints the time of the fix as a full date and time in the default locale.
                val dateTimeLocMsg = String.format(Locale.getDefault(), "%tc\n", Time(currentLocation.time))
                // toString() always uses '.' as the decimal separator, so the link stays valid in
                // locales that would format a number as 55,75.
                val linkToMyCoords =
                    String.format(Locale.getDefault(), getString(R.string.link_for_google_maps_app),
                        currentLocation.latitude.toString(), currentLocation.longitude.toString())
                val linkToThirdPartyMaps =
                    String.format(Locale.getDefault(), "https://maps.example/?q=%s,%s\n",
                        currentLocation.latitude,
                        currentLocation.longitude)
                // Accuracy is truncated to whole metres, so 12.7 becomes "12 m".
                val locationAccuracyMsg = String.format(Locale.getDefault(), "%d m\n",
                    currentLocation.accuracy.toInt())

                // The parts are joined in this order, and each one ends in a newline.
                val smsMsg = (locationMsg
                        + dateTimeLocMsg
                        + linkToMyCoords
                        + linkToThirdPartyMaps
                        + locationAccuracyMsg)

                composeSmsMessage(smsMsg)
            } else {
                // Shown when there is no fix yet or the last fix is not recent.
                Snackbar.make(
                    findViewById(R.id.grid_of_buttons), R.string.sms_is_not_ready_yet,
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showNoGpsHardwareMessage() {
        Snackbar.make(
            findViewById(R.id.grid_of_buttons),
            getString(R.string.no_location_hardware),
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * Fill the sms app with the message
     */
    private fun composeSmsMessage(message: String) {
        val sendIntent = Intent(Intent.ACTION_SENDTO)
        // No recipient is given, so the messaging app lets the user choose one, and "sms_body"
        // fills in the text.
        sendIntent.data = Uri.parse("smsto:")
        sendIntent.putExtra("sms_body", message)
        // Verify that the intent will resolve to an activity
        if (sendIntent.resolveActivity(packageManager) != null) {
            // If no app handles smsto:, nothing is sent and no message is shown.
            startActivity(sendIntent)
        }
    }

    private fun addNewPlace() {
        if (!hasGPSDevice(this)) {
            showNoGpsHardwareMessage()
            return
        }
        val globalParam = GlobalParam(this)
        val versionLimit = globalParam.getFreePlacesLimit()

        if ("free" == "full_version" || isUnlimited || mPlaceCount < versionLimit) {
            if (!isLocationPermissionGranted(this)) {
                requestLocationPermissions(this)
            }
             else  {
                val intent = Intent(this, PlaceDetailActivity::class.java)
                startActivity(intent)
            }
        } else {
            showLimitedVersionDialog(versionLimit)
        }
    }

    private fun showLimitedVersionDialog(versionLimit: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.qust_app_limits))
        val messageTemplate = getString(R.string.warn_app_limits)
        // The limit is inserted into the template's placeholder.
        val message = String.format(messageTemplate, versionLimit)
        builder.setMessage(message)

        // the button to agree to go to the distributive in Market.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            goToFullVerAtGooglePlay()
        }
        // the button to switch off DIALOGUE.
        val cancelText = getString(android.R.string.cancel)
        // Cancel only closes the dialog.
        builder.setNegativeButton(cancelText) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A dialogue asking about the quality of your work
     */
    private fun showRateDialog() {
        // Inflate the layout for the rating box
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_rating, null)

        // Create dialogue box
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        // Rating bar
        val ratingBar = dialogView.findViewById<RatingBar>(R.id.ratingBar)

        // the button that applies the rating
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            // If your rating is ok,
            // go to Google Play
            // and never ask again
            if (ratingBar.rating >= 4) {
                setDoNotAskRating(this)
                goToGooglePlay(null)
            }

            // If your score is less than 4,
            // it means you need to work
            if (ratingBar.rating >= 1 && ratingBar.rating < 4) {
                setDoNotAskRating(this)
                val developerBuilder = AlertDialog.Builder(this)
                developerBuilder.setMessage(R.string.report_the_problem)
                developerBuilder.setPositiveButton(R.string.yes) { _, _ -> sendMailToSupport() }
                developerBuilder.setNegativeButton(R.string.no) { _, _ -> }
                val dialog = developerBuilder.create()
                dialog.show()
            }
        }
        // Button to ask later
        builder.setNeutralButton(R.string.ask_me_later) { _, _ -> setAskRatingTime(this) }

        // the button to switch off DIALOGUE.forever
        builder.setNegativeButton(R.string.no_thanks) { _, _ -> setDoNotAskRating(this) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun isItTimeToRate(): Boolean {
        val mayAskRating = checkAskRating(this)
        // The counter is incremented in onCreate, which runs before onPostCreate, so the current
        // launch is already counted here.
        val enoughStarts = getNumberOfStarts(this) > 80
        val currentTime = System.currentTimeMillis()
        val lastTime = getAskRatingTime(this)
        val millis = DAYS_BETWEEN_RATING_REQUEST * DateUtils.DAY_IN_MILLIS
        // Seven days in milliseconds is 7 * 86,400,000 = 604,800,000, and the elapsed time since
        // the stored ask time must be strictly greater than that.
        val enoughTime = (currentTime - lastTime) > millis
        // All three conditions must hold for the rate dialog to appear.
        return mayAskRating && enoughStarts && enoughTime
    }

    /**
     * Opens track files and displays only them on GoogleMap
     * @param uri - Uri of the opened gpx-file
     */
    private fun showTracksFromGpxFile(uri: Uri) {

        // create an instance of the GPX tool
        val gpxTool = GpxTool(this)

        // Get the array of imported Track objects from GPX file
        val gpxFileTracks = gpxTool.loadTracksFromGpxFile(uri)

        // The GPX file is parsed above on the calling thread, so parse errors reach the catch in
        // onCreate. Errors inside the executor block do not reach it.
        val dataRepository = DataRepository.getInstance(applicationContext)

        // Stored track headers are read and new tracks are written off the main thread. Dialogs,
        // toasts and activity starts go back through runOnUiThread.
        AppExecutors.getInstance().diskIO().execute {

            // Get old tracks
            val oldTrackHeaders = dataRepository.allTrackHeaders
            // Duplicates are checked against headers already stored, and the user is asked before
            // anything is inserted.
            val thereIsDuplication = thereIsDuplication(gpxFileTracks, oldTrackHeaders)

            if (thereIsDuplication) {
                // Dialogue Box asking to import duplicate tracks
                // shown on the UI thread
                this@MainActivity.runOnUiThread {

                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(R.string.confirm_upload_duplicates)
                    builder.setPositiveButton(R.string.yes
                    ) { _, _ ->
                        for (gpsTrack in gpxFileTracks) {
                            dataRepository.insertTrack(gpsTrack)
                        }
                        val message =
                            String.format(Locale.getDefault(),
                                getString(R.string.file_with_tracks_loaded),
                                gpxFileTracks.size
                            )
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                        // The map receives the tracks under "instance_stored_tracks".
                        // putParcelableArrayListExtra accepts only an ArrayList, hence the cast of
                        // the loaded list.
                        if (gpxFileTracks.isNotEmpty()) {
                            // Pass an Intent or the detail activity
                            val intent = Intent(this, MapGoogleActivity::class.java)
                            // we pass the loaded tracks
                            intent.putParcelableArrayListExtra("instance_stored_tracks", gpxFileTracks as ArrayList<Track>)
                            startActivity(intent)
                        }
                    }
                    builder.setNegativeButton(R.string.no
                    ) { dialogInterface, _ ->
                        dialogInterface?.dismiss()
                        // Declining the duplicate import also closes MainActivity.
                        finish()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
            else {
                // Update unconditionally

                for (gpsTrack in gpxFileTracks) {
                    dataRepository.insertTrack(gpsTrack)
                }
                // Return to our main thread
                this@MainActivity.runOnUiThread {
                    // An empty file inserts nothing and shows neither a toast nor the map.
                    if (gpxFileTracks.isNotEmpty()) {
                        val message =
                            String.format(Locale.getDefault(),
                                getString(R.string.file_with_tracks_loaded),
                                gpxFileTracks.size
                            )
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

                        // Pass an Intent or the detail activity
                        val intent = Intent(this, MapGoogleActivity::class.java)
                        // we pass the loaded tracks
                        intent.putParcelableArrayListExtra("instance_stored_tracks", gpxFileTracks as ArrayList<Track>)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Calls the link with the full version of program
     */
    private fun goToFullVerAtGooglePlay() {
        val link = getString(R.string.link_to_paid_version)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

} // of main class
