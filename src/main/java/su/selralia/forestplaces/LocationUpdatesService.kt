/*
 * Runs location tracking toward a target place as a service that clients bind to and that can keep
 * running in the foreground. The fused location client delivers a fix about every 10 seconds to
 * onNewLocation. That method records the fix in the current track, broadcasts it locally,
 * refreshes the ongoing notification and, throttled by the notification period, speaks distance
 * and turn prompts. Marker locations kept in shared preferences give the direction of travel
 * between prompts. BearingController decides whether the device's own bearing can be used instead.
 * When the target is a person, a Firebase listener moves the target with that person's latest
 * point. Clients bind through LocalBinder and pass the target, track id and leader key as intent
 * extras. Unbinding while updates are requested promotes the service to the foreground, and the
 * notification's Stop action ends it.
 */
package su.selralia.forestplaces

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

import org.apache.commons.collections4.queue.CircularFifoQueue

import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.fb.FirebaseRepository
import su.selralia.forestplaces.fb.FirebaseTrackDao
import su.selralia.forestplaces.fb.TrackedPoint
import su.selralia.forestplaces.ui.MapGoogleActivity
import su.selralia.forestplaces.ui.MapOsmActivity
import su.selralia.forestplaces.utils.DeviceUtils
import su.selralia.forestplaces.utils.HelpSpeaker
import su.selralia.forestplaces.utils.PlaceTools
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.vm.TrackListViewModel

import timber.log.Timber

/**
 * Is both bound and started: requestLocationUpdates calls startService so the service outlives its
 * clients, and onUnbind returns true so later binds go through onRebind.
 */
class LocationUpdatesService : LifecycleService() {
    /**
     * Set by onConfigurationChanged and cleared on every bind and rebind; while it is true,
     * onUnbind does not start foreground mode.
     */
    private var mChangingConfiguration = false

    private var firebaseRepository: FirebaseRepository? = null
    /**
     * Assigned only in addTrackedPointId, which replaces it on every call.
     */
    private lateinit var tmnReference: DatabaseReference

    private var mNotificationManager: NotificationManager? = null

    private var mLocationRequest: LocationRequest? = null

    private var mFusedLocationClient: FusedLocationProviderClient? = null

    private var mLocationCallback: LocationCallback? = null
    private var mServiceHandler: Handler? = null

    /**
     * Latest fix. setupLocationRequest seeds it from the last known location, and makeNotification
     * returns null until it is set.
     */
    private var mMyLocation: Location? = null

    /**
     * Comes from EXTRA_TRACK_ID with a default of 0; writeNewLocation stores points only while it
     * is not negative.
     */
    private var mCurrentTrackId:Long = 0

    private var mTrackListViewModel: TrackListViewModel? = null

    /**
     * Null means there is no guidance: fixes are still broadcast and stored, but nothing is spoken
     * or written to the track.
     */
    var mTargetPlace : PlaceEntity? = null
    /**
     * Counts consecutive arrival prompts. getTextForDirection increments it in its arrival branch
     * and resets it to 0 when the user is away from the place, so onNewLocation speaks at most
     * three arrival prompts in a row.
     */
    private var mSaidCount = 0
    /**
     * Last accuracy in whole meters, clamped to at least 1. The value 1 means there is no
     * baseline, so the next deterioration check only records a value.
     */
    private var mPrevAccuracy = 1

    private var mSayBatteryLevel = false

    private var mSpeaker: HelpSpeaker? = null

    /**
     * Key passed to setFromEncrypted when a leader point arrives with a zero location.
     */
    private var mLeaderDataKey: String = ""

    /**
     * Set only in onRebind and never cleared there, so a later rebind subscribes to the same
     * leader again.
     */
    private var mLeaderTrackId: String = ""

    private var mBearingController: BearingController? = null

    /**
     * Time in epoch milliseconds before which onNewLocation does not speak; 0 lets the first fix
     * speak.
     */
    private var mTimeToSay:Long = 0

    /**
     * Builds the location request and its callback before any client can call
     * requestLocationUpdates. The HandlerThread is quit in onDestroy. On API 26 and newer the
     * channel is created with sound and vibration off, so the frequent notification refreshes stay
     * silent. The battery-prompt preference is read once, with a default of true.
     */
    override fun onCreate() {
        super.onCreate()
        mTrackListViewModel = TrackListViewModel(application)
        mBearingController = BearingController()

        setupLocationRequest()

        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        mServiceHandler = Handler(handlerThread.looper)
        mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val channel =
                    NotificationChannel(MESSAGES_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)

            channel.setSound(null, null)
            channel.vibrationPattern = longArrayOf(0)
            channel.enableVibration(false)
            mNotificationManager!!.createNotificationChannel(channel)
        }
        val context = applicationContext
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        mSayBatteryLevel = sharedPreferences.getBoolean(context.resources.getString(R.string.pref_key_say_battery_level), true)

        mSpeaker = HelpSpeaker(context)
    }

    /**
     * Clears the bearing history on every start command. The intent!! read throws on a null
     * intent. START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Timber.i("Service started")

        val startedFromNotification = intent!!.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false)
        if (mBearingController != null) {
            mBearingController!!.clearData()
        }
        // Only the notification's Stop action sets this extra, so the action stops updates and
        // ends the service.
        if (startedFromNotification) {
            removeLocationUpdates()
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mChangingConfiguration = true
    }

    /**
     * Reads the target, leader key and track id from the binding intent. For a person target it
     * subscribes to that person's track by userId. stopForeground drops the ongoing notification
     * because a client is bound again.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)

        Timber.i("in onBind()")

        mTargetPlace = intent.getParcelableExtra(EXTRA_TARGET_PLACE)
        
        mLeaderDataKey = intent.getStringExtra(EXTRA_LEADER_DATA_KEY) ?: ""
        if (mTargetPlace != null) {
            if (mTargetPlace!!.isPersonPlace) {
                addTrackedPointId(mTargetPlace!!.userId)
            }
        }

        mCurrentTrackId = intent.getLongExtra(EXTRA_TRACK_ID, 0)

        stopForeground(true)
        mChangingConfiguration = false
        return mBinder
    }

    /**
     * Does the same work as onBind, except the leader id is kept in mLeaderTrackId. A rebind whose
     * target is not a person place still resubscribes to a leader stored earlier.
     */
    override fun onRebind(intent: Intent) {
        Timber.i("in onRebind()")

        mTargetPlace = intent.getParcelableExtra(EXTRA_TARGET_PLACE)
        if (mTargetPlace?.isPersonPlace == true) mLeaderTrackId = mTargetPlace!!.userId ?: ""

        mLeaderDataKey = intent.getStringExtra(EXTRA_LEADER_DATA_KEY) ?: ""
        if(mLeaderTrackId.isNotEmpty()) {
            addTrackedPointId(mLeaderTrackId)
        }

        mCurrentTrackId = intent.getLongExtra(EXTRA_TRACK_ID, 0)

        stopForeground(true)
        mChangingConfiguration = false
        super.onRebind(intent)
    }

    /**
     * Enters foreground mode only when the unbind is not caused by a configuration change, updates
     * are requested, and makeNotification has both a fix and a target. Returning true makes the
     * system call onRebind on the next bind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Timber.i("Client unbound from service")

        if (!mChangingConfiguration && PreferencesTools.isRequestingLocationUpdates(this)) {
            val notification = makeNotification()
            if (notification != null) {
                Timber.i("Starting foreground service")
                startForeground(NOTIFICATION_ID, notification)
            }
        }

        return true
    }

    /**
     * Quits the handler thread and clears the requesting flag, so a later launch does not treat
     * updates as active.
     */
    override fun onDestroy() {
        super.onDestroy()

        mSpeaker?.stopSpeaking()

        mServiceHandler!!.removeCallbacksAndMessages(null)
        mServiceHandler!!.looper.quitSafely()

        PreferencesTools.setRequestingLocationUpdates(this, false)
    }

    /**
     * Clears both marker locations so direction of travel is measured only from fixes of this
     * session.
     */
    fun requestLocationUpdates() {
        Timber.i("Requesting location updates")
        PreferencesTools.removeLocationFromSharedPreferences(this,
                "PREF_PREV_MARKER_LOCATION")
        PreferencesTools.removeLocationFromSharedPreferences(this,
                "PREF_LATEST_MARKER_LOCATION")

        // The flag is set before the request and set back to false if permission is missing.
        // onUnbind reads it to decide on foreground mode.
        PreferencesTools.setRequestingLocationUpdates(this, true)
        startService(Intent(applicationContext, LocationUpdatesService::class.java))
        try {
            if (mFusedLocationClient != null) {
                // Callbacks run on the caller's looper; the !! on Looper.myLooper() throws when
                // the calling thread has no looper.
                mFusedLocationClient!!.requestLocationUpdates(mLocationRequest!!,
                        mLocationCallback!!, Looper.myLooper()!!)
            }
        } catch (unlikely: SecurityException) {
            ErrorTrap.showErrorMsg(this, unlikely, "Lost location permission. Could not request updates.")
            PreferencesTools.setRequestingLocationUpdates(this, false)
        }

    }

    /**
     * Also ends foreground mode and stops the service. If removal throws SecurityException, the
     * flag stays true because updates were not removed.
     */
    fun removeLocationUpdates() {
        Timber.i("Removing location updates")
        try {
            if (mLocationCallback != null && mFusedLocationClient != null)
                mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
            PreferencesTools.setRequestingLocationUpdates(this, false)
            stopForeground(true)
            stopSelf()
        } catch (unlikely: SecurityException) {
            PreferencesTools.setRequestingLocationUpdates(this, true)
            ErrorTrap.showErrorMsg(this, unlikely, "Lost location permission. Could not remove updates.")
        }

    }

    /**
     * Returns null until there is both a fix and a target; onUnbind and onNewLocation then skip
     * the notification.
     */
    private fun makeNotification(): Notification? {
        if(mMyLocation == null || mTargetPlace == null)
            return  null


        // Targets this service with EXTRA_STARTED_FROM_NOTIFICATION, so tapping Stop goes through
        // onStartCommand and removes updates.
        val intent = Intent(this, LocationUpdatesService::class.java)
        // The notification text must not count as a spoken arrival prompt.
        val saidCount = mSaidCount
        val directionText = getTextForDirection(null, mMyLocation, mTargetPlace!!.location)
        mSaidCount = saidCount

        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras.
        val stopServicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Opens the map screen chosen in preferences: OSM when selected, Google for every other
        // value.
        val mapActivityIntent: Intent =
            when (PreferencesTools.getPreferredMapType(applicationContext)) {
                Constants.MapType.OSM -> Intent(this, MapOsmActivity::class.java)
                else -> Intent(this, MapGoogleActivity::class.java)
            }
        mapActivityIntent.putExtra("instance_place_id", mTargetPlace!!.id)
        val activityPendingIntent = PendingIntent.getActivity(this, 0, mapActivityIntent,
                PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, MESSAGES_CHANNEL_ID)
                .addAction(R.drawable.ic_walk_white, getString(R.string.launch_activity),
                        activityPendingIntent)
                .addAction(R.drawable.ic_pause_octagon_white, getString(R.string.stop),
                        stopServicePendingIntent)
                .setContentText(directionText)
                .setContentTitle(PlaceTools.getLocationTitle(this))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setTicker(directionText)
                .setSound(null)
                .setSilent(true)
                .setWhen(System.currentTimeMillis())

        // On API 26 and newer the channel created in onCreate governs sound and vibration; these
        // builder settings cover older versions.
        builder.setDefaults(Notification.DEFAULT_LIGHTS)
        builder.setVibrate(longArrayOf(0))
        builder.setSound(null)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(MESSAGES_CHANNEL_ID)
        }

        return builder.build()
    }

    /**
     * Runs for every fix in this order: store the fix, broadcast it, decide whether speaking is
     * allowed, refresh the notification, then choose a prompt toward the target. Each early return
     * ends processing of that fix.
     */
    private fun onNewLocation(newLocation: Location?) {
        var canSpeak = false

        if(newLocation == null) {
            Toast.makeText(applicationContext, R.string.msg_no_navigation_signal, Toast.LENGTH_LONG).show()

            return
        }
		
		Timber.i("New location: %s", newLocation)
        mMyLocation = newLocation

        // Appends the fix to the current track before any other step, as long as
        // writeNewLocation's conditions hold.
        writeNewLocation(newLocation)

        PreferencesTools.putLocationInSharedPreferences(this.applicationContext, "pref_my_latest_location", newLocation)
        val intent = Intent(ACTION_BROADCAST)
        intent.putExtra(EXTRA_LOCATION, newLocation)
        // Bearing history is fed only by fixes that carry a bearing. EXTRA_USE_BEARING tells
        // receivers whether BearingController currently trusts it.
        if (mBearingController != null && newLocation.hasBearing()) {
            mBearingController!!.addData(newLocation.bearing, newLocation.speed)
            intent.putExtra(EXTRA_USE_BEARING, mBearingController!!.isBearingOk)
        } else {
            intent.putExtra(EXTRA_USE_BEARING, false)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)

        // The notification period is in seconds. With a period of 30, a prompt at time T blocks
        // further throttled prompts until T + 30000 ms; arrival prompts ignore this throttle.
        val timeInterval = PreferencesTools.getNotificationPeriod(this.applicationContext)
        val now = System.currentTimeMillis()
        if (now >=  mTimeToSay) {
            canSpeak = true
            mTimeToSay = now + 1000L * timeInterval
        }

        // While in the foreground, every fix rewrites the same notification, so its direction text
        // follows the user.
        if (serviceIsRunningInForeground(this)) {
            val notification = makeNotification()
            if(notification != null)
                mNotificationManager!!.notify(NOTIFICATION_ID, notification)
        }

		// Without a target the fix is only broadcast and stored; there is nothing to guide to.
		if (mTargetPlace == null) return
		val accuracy = newLocation.accuracy.toInt()
        val targetAccuracy = mTargetPlace!!.location.accuracy.toInt()
        // Distance and combined accuracy of the user and the target decide below whether the user
        // has arrived.
        val totalAccuracy = PlaceTools.getTotalAccuracy(accuracy, targetAccuracy)
        val dist = FloatArray(3)
        val targetLocation = mTargetPlace!!.location
        Location.distanceBetween(targetLocation.latitude, targetLocation.longitude, newLocation.latitude,
                newLocation.longitude, dist)
        val distance = dist[0].toInt()

        val latestMarkerLocation = PreferencesTools.getLocationFromSharedPreferences(this,
                "PREF_LATEST_MARKER_LOCATION")

        if (canSpeak) {
			// Deterioration is checked only when speaking is allowed, so the baseline in
			// mPrevAccuracy changes once per notification period.
			detectAccuracyDeterioration(newLocation.accuracy)
        }

        // Fixes whose accuracy is at or above accuracy_track_limit produce no direction or arrival
        // prompt.
        if (newLocation.accuracy.toInt() < this.resources.getInteger(R.integer.accuracy_track_limit)) {
            // At the place, a prompt is spoken on each fix until mSaidCount reaches 3.
            // getTextForDirection increments the count, so three such fixes give three prompts and
            // then silence until the user leaves.
            if (areYouThere(distance, totalAccuracy)) {
                if (mSaidCount < 3)
                    sayDirection(null, newLocation)
                return
            } else {
                // The first usable fix becomes the marker. Its prompt has no travel direction
                // because there is no earlier point yet.
                if (latestMarkerLocation == null) {
                    PreferencesTools.putLocationInSharedPreferences(this,
                            "PREF_LATEST_MARKER_LOCATION", newLocation)
                    if (canSpeak)
                        sayDirection(null, newLocation)
                    return
                }

                // Travel counts only once the user is more than twice the current accuracy away
                // from the marker. With accuracy 10 m and the marker 25 m away, 25 > 20, so the
                // prompt uses the marker-to-fix direction and the markers shift forward.
                val distanceTransition = FloatArray(3)
                Location.distanceBetween(latestMarkerLocation.latitude,
                        latestMarkerLocation.longitude,
                        newLocation.latitude, newLocation.longitude, distanceTransition)
                if (distanceTransition[0].toInt().toFloat() > newLocation.accuracy * 2 && canSpeak) {
                    sayDirection(latestMarkerLocation, newLocation)

                    PreferencesTools.putLocationInSharedPreferences(this,
                            "PREF_PREV_MARKER_LOCATION", latestMarkerLocation)
                    PreferencesTools.putLocationInSharedPreferences(this,
                            "PREF_LATEST_MARKER_LOCATION", newLocation)
                    return
                }
                // A fix with less than half the marker's accuracy value replaces both markers. A
                // marker with 30 m accuracy is replaced by a 12 m fix, since 24 < 30. Later travel
                // is then measured from the more precise point.
                if (newLocation.accuracy * 2 < latestMarkerLocation.accuracy) {
                    PreferencesTools.putLocationInSharedPreferences(this,
                            "PREF_LATEST_MARKER_LOCATION", newLocation)
                    PreferencesTools.putLocationInSharedPreferences(this,
                            "PREF_PREV_MARKER_LOCATION", newLocation)
                }
                // Short moves or throttled fixes fall through to a plain distance and direction
                // prompt.
                if (canSpeak)
                    sayDirection(null, newLocation)
            }
        }
    }

    /**
     * Arrival needs the distance to be within the combined accuracy and that accuracy to be below
     * accuracy_track_limit, so a very poor fix can never count as arrival.
     */
    private fun areYouThere(targetDistance: Int, totalAccuracy: Int): Boolean {
        return targetDistance <= totalAccuracy && totalAccuracy < this.resources.getInteger(R.integer.accuracy_track_limit)
    }

    /**
     * Writes only when there is a target whose id is not -1 and the track id is not negative.
     */
    private fun writeNewLocation(location: Location) {
        if (mTargetPlace != null) {
            if (mTargetPlace!!.id != - 1L && mCurrentTrackId >= 0) {
                mTrackListViewModel?.insertTrackPoint(mCurrentTrackId, System.currentTimeMillis(), location)
            }
        }
    }

    /**
     * Requests high-accuracy fixes every 10 s, or every 5 s at the fastest. Each callback passes
     * only the batch's lastLocation on. The asynchronous last-location lookup seeds mMyLocation,
     * so a notification can be built before the first live fix arrives.
     */
    private fun setupLocationRequest() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                onNewLocation(locationResult.lastLocation)
            }
        }
        mLocationRequest = LocationRequest.create()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval = UPDATE_INTERVAL_IN_MILLISECONDS / 2
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        try {
            mFusedLocationClient!!.lastLocation
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful && task.result != null) {
                            mMyLocation = task.result
                        } else {
                            Timber.w("Failed to get location.")
                        }
                    }
        } catch (unlikely: SecurityException) {
            Timber.e("Last location failed. ${unlikely.message}")
        }

    }

    /**
     * Lets clients in the same process reach the service object and call requestLocationUpdates or
     * removeLocationUpdates directly.
     */
    inner class LocalBinder : Binder() {
        fun getService():LocationUpdatesService {
            return this@LocationUpdatesService
        }
    }

    /**
     * Scans the running services for this class's name and reports whether its entry is marked
     * foreground.
     */
    private fun serviceIsRunningInForeground(context: Context): Boolean {
        val manager = context.getSystemService(
                Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (javaClass.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Speaks the direction text and can add a battery message. A level above the stored one
     * becomes the new baseline. A level below 90% of the baseline appends the message and resets
     * the baseline: with a baseline of 80, a level of 71 is below 72, so the message is added and
     * 71 is stored.
     */
    private fun sayDirection(prevLocation: Location?, newLocation: Location?) {
        if (mTargetPlace == null)
            return
        var text = getTextForDirection(prevLocation, newLocation, mTargetPlace!!.location)
        if (mSayBatteryLevel) {
            val context = applicationContext
            val percentage = DeviceUtils.getBatteryPercentage(context)
            val prevLevel = PreferencesTools.getPrevBatteryLevel(context)
            if (percentage > prevLevel) {
                PreferencesTools.setBatteryLevel(context, percentage)
            } else if (percentage < 0.9 * prevLevel) {
                text += " " + String.format(context.getString(R.string.voice_msg_battery_is_charged), percentage)
                PreferencesTools.setBatteryLevel(context, percentage)
            }

        }

        // The second argument is true when voice is disabled in preferences.
        mSpeaker!!.showAndSay(text, !PreferencesTools.isVoiceEnabled(applicationContext))
    }

    /**
     * Compares the new accuracy with the baseline as a whole-number ratio. From 10 m to 45 m the
     * ratio is 4, and 45 > 30, so the deterioration message is built. Above
     * accuracy_gps_signal_limit the no-signal message replaces it. A fix that rounds below 1 m is
     * stored as 1, so the next comparison is skipped.
     */
    private fun detectAccuracyDeterioration(newAccuracy: Float) {
        val previousAccuracy = mPrevAccuracy
        mPrevAccuracy = newAccuracy.roundToInt()
        if (mPrevAccuracy < 1)
            mPrevAccuracy = 1
        if (previousAccuracy == 1)
            return
        var text = ""
        val res = this.resources
        val times = (newAccuracy / previousAccuracy).toInt()
        if (newAccuracy > 30 && times >= 3) {
            text = String.format(getString(R.string.msg_accuracy_deteriorated),
                    res.getQuantityString(R.plurals.number_of_times, times, times),
                    getApplicationContext().resources.getQuantityString(R.plurals.number_of_meters, newAccuracy.toInt(), newAccuracy.toInt()))
        }
		
        if (newAccuracy.toInt() > res.getInteger(R.integer.accuracy_gps_signal_limit)) {
            text = res.getString(R.string.msg_no_navigation_signal)
        }
		
		if (text.isNotEmpty())
            mSpeaker!!.showAndSay(text, !PreferencesTools.isVoiceEnabled(applicationContext))
    }

    /**
     * Builds the prompt text and has a side effect: it resets mSaidCount away from the place and
     * increments it at the place. That is why makeNotification saves and restores the count.
     */
    private fun getTextForDirection(prevLocation: Location?, newLocation: Location?, targetLocation: Location?): String {
        if(newLocation == null || targetLocation == null)
            return ""
        val targetAccuracy = targetLocation.accuracy.toInt()
        val accuracy = newLocation.accuracy.toInt()

        val totalAccuracy = PlaceTools.getTotalAccuracy(targetAccuracy, accuracy)

        val results = FloatArray(3)

        Location.distanceBetween(newLocation.latitude, newLocation.longitude,
                targetLocation.latitude, targetLocation.longitude, results)

        val distance = results[0].toInt()

        // bearingTo gives degrees east of true north in the range -180..180, which the branches
        // below map onto eight compass points. For example, -90 gives west, 30 gives northeast,
        // and -40 gives northwest.
        val bearingToTarget = newLocation.bearingTo(targetLocation).toInt()

        var text: String
        var direction = R.string.voice_east
        if (!areYouThere(distance, totalAccuracy)) {
            mSaidCount = 0

            text = String.format(Locale.getDefault(),
            getString(R.string.voice_the_distance_to), PlaceTools.getDistanceString(this, distance.toLong()))
            direction = if (bearingToTarget <= -67) {
                if (bearingToTarget < -113) {
                    if (bearingToTarget > -157) R.string.voice_southwest else R.string.voice_south
                } else
                    R.string.voice_west
            } else {
                if (bearingToTarget >= -23) {
                    if (bearingToTarget <= 23) {
                        R.string.voice_north
                    } else {
                        if (bearingToTarget < 67) R.string.voice_northeast else {
                            if (bearingToTarget <= 113)
                                R.string.voice_east
                            else {
                                if (bearingToTarget < 157)
                                    R.string.voice_southeast
                                else
                                    if (bearingToTarget > 180)
                                        R.string.voice_no_direction
                                    else
                                        R.string.voice_south
                            }
                        }
                    }
                } else
                    R.string.voice_northwest
            }

            text += if (direction != R.string.voice_no_direction)
                " " + getString(R.string.voice_direction_preposition) + " " + getString(direction)
            else
                getString(direction)

            // Integer division keeps the accuracy clause out when the distance is more than about
            // a thousand times the accuracy: 5000 m with 4 m accuracy gives 1250, so the clause is
            // omitted.
            if (totalAccuracy > 0) {
                if (distance / totalAccuracy < 1000) {
                    val accuracyText = String.format(Locale.getDefault(),
                            getString(R.string.voice_accuracy),
                            getApplicationContext().resources.getQuantityString(R.plurals
                                    .number_of_meters, totalAccuracy, totalAccuracy))
                    text += ". $accuracyText."
                }
            }

            // When the device's own heading is trusted, it is compared with the bearing to the
            // target. Both are normalized to 0..359 and their difference is wrapped into
            // -180..180. A positive value means the target is to the left: heading 90 with target
            // 30 gives 60, which means turn left.
            if (mBearingController!!.isBearingOk) {

                val bearingUnit = PreferencesTools.getBearingUnit(this)
                var bearing = newLocation.bearing.toInt()
                if (bearing < 0)
                    bearing += 360
                var targetBearing = bearingToTarget
                if (targetBearing < 0)
                    targetBearing += 360
                val degrees = bearing - targetBearing
                val degreeConverted: Int
                val degreeString: String
                val aroundString: String
                if (degrees > 180)
                    degreeConverted = degrees - 360
                else if (degrees < -180)
                    degreeConverted = degrees + 360
                else
                    degreeConverted = degrees
                if (bearingUnit == PreferencesTools.BEARING_PROMPTS_O_CLOCK) {
                    // The o'clock value comes from the signed difference, with left turns counting
                    // back from 12. The same difference is also passed as a format argument.
                    val oClock = convertDegreesToOClock(degreeConverted)
                    degreeString = String.format(Locale.getDefault(),
                            getApplicationContext().resources.getQuantityString(R.plurals.o_clock_plurals,
                                    oClock, oClock), degreeConverted)
                    aroundString = degreeString
                } else {
                    // rounded to the nearest ten degrees
                    degreeString = String.format(Locale.getDefault(), getString(R.string.format_turn_to_degrees),
                            (abs(degreeConverted) + 5) / 10 * 10)
                    aroundString = ""
                }

                // The bands are under 15° straight, 15–44° go, 45–135° turn, and anything wider is
                // turn around. The o'clock text is kept for turning around, but the degree text is
                // not.
                text += if (abs(degreeConverted) < 15)
                    " " + getString(R.string.voice_go_straight) + "."
                else if (degreeConverted in 15..44)
                    " " + getString(R.string.voice_go_left) + " $degreeString."
                else if (degreeConverted > -45 && degreeConverted <= -15)
                    " " + getString(R.string.voice_go_right) + " $degreeString."
                else if (degreeConverted in 45..135)
                    " " + getString(R.string.voice_turn_left) + " $degreeString!"
                else if (degreeConverted <= -45 && degreeConverted >= -135)
                    " " + getString(R.string.voice_turn_right) + " $degreeString!"
                else
                    " " + getString(R.string.voice_turn_around) + " $aroundString!"
            } else if (prevLocation != null) {
                // Without a trusted heading, travel direction comes from the previous marker. It
                // is used only if the user moved more than twice their combined accuracy. The
                // bands here are wider than above: up to 60° for go and up to 134° for turn.
                // Travel north with the target east gives -90, which means turn right.
                val prevTotalAccuracy = PlaceTools.getTotalAccuracy(prevLocation.accuracy.toInt(), accuracy)
                Location.distanceBetween(newLocation.latitude, newLocation.longitude, prevLocation.latitude, prevLocation.longitude, results)
                if (results[0].toInt() > 2 * prevTotalAccuracy) {
                    val bearingFromPrev = prevLocation.bearingTo(newLocation).toInt()
                    var degrees = bearingFromPrev - bearingToTarget
                    if (degrees > 180)
                        degrees -= 360
                    else if (degrees < -180)
                        degrees += 360

                    text += if (abs(degrees) < 15)
                        " " + getString(R.string.voice_go_straight) + "."
                    else if (degrees in 15..60)
                        " " + getString(R.string.voice_go_left) + "."
                    else if (degrees >= -60 && degrees <= -15)
                        " " + getString(R.string.voice_go_right) + "."
                    else if (degrees in 61..134)
                        " " + getString(R.string.voice_turn_left) + "!"
                    else if (degrees in -134..-61)
                        " " + getString(R.string.voice_turn_right) + "!"
                    else
                        " " + getString(R.string.voice_turn_around) + "!"
                }
            }
        } else {
            // Arrival branch: counts the prompt and reports the combined accuracy instead of a
            // direction.
            ++mSaidCount

            text = getString(R.string.voice_at_the_place)
            text += ". " + String.format(Locale.getDefault(), getString(R.string.voice_accuracy),
                    getApplicationContext().resources.getQuantityString(R.plurals.number_of_meters, totalAccuracy, totalAccuracy)) + "."
        }
        return text
    }

    /**
     * Needs the Firebase app named "tmn_database" to be initialized already; getInstance throws
     * otherwise. Each call builds a new repository and listener. Leader updates reach
     * changeLeaderPosition through the callback, and the LiveData is observed for as long as the
     * service lifecycle lasts.
     */
    private fun addTrackedPointId(newTrackId: String?) {
        if (newTrackId == null || newTrackId.isEmpty())
            return

        val firebaseApp = FirebaseApp.getInstance("tmn_database")
        tmnReference =
            FirebaseDatabase.getInstance(firebaseApp).reference
        val firebaseTrackDao = FirebaseTrackDao(tmnReference)
        firebaseRepository = FirebaseRepository(firebaseTrackDao)

        val newPoint: LiveData<TrackedPoint?>? =
            firebaseRepository!!.getLatestPoint(newTrackId) { changeLeaderPosition(it) }
        newPoint?.observe(this, Observer<TrackedPoint?> { p -> if (p != null) {
            if(p.accuracy != null) {
                val accuracy = p.accuracy!!.toInt()
            }
        } })
    }

    /**
     * A point with a zero location is first decoded from its name with the leader key; if it is
     * still zero, it is dropped. Only a target whose id is PERSON_PLACE_ID is moved. The !! reads
     * require latitude, longitude and accuracy to be present.
     */
    private fun changeLeaderPosition(point: TrackedPoint) {
        Timber.d("New data from FB in the service $point")
        
        if(point.is0Location()) {
            point.setFromEncrypted(point.name, mLeaderDataKey)
        }
            
        if(point.is0Location()) {
            Timber.d("Error data of location $point")
            return
        }
        
        if(mTargetPlace != null) {
            if (mTargetPlace!!.id == PERSON_PLACE_ID) {
                mTargetPlace!!.placeLocation.latitude = point.latitude!!
                mTargetPlace!!.placeLocation.longitude = point.longitude!!
                mTargetPlace!!.placeLocation.sigma = point.accuracy!!
                mTargetPlace!!.timeOfVisit = point.locTime
            }
        }
    }

    /**
     * Converts a signed angle to a clock hour with 30° per hour, rounded to the nearest hour. For
     * example, 45 gives 10, 60 gives 10, 0 gives 12, and -60 gives 2. Both 180 and -180 give 6.
     */
    private fun convertDegreesToOClock(degreesVal:Int): Int {
        if(degreesVal >= 0)
            return 12 - (degreesVal + 15) / 30
        else
            return (-degreesVal + 15) / 30
    }

    // Bearing is trusted only when the last readings are fast enough and steady.
    private class BearingController {
        /**
         * Holds the last three readings; when a queue is full, adding a reading evicts the oldest
         * one.
         */
        private val mBearingQueue = CircularFifoQueue<Float>(QUEUE_SIZE)
        private val mSpeedQueue = CircularFifoQueue<Float>(QUEUE_SIZE)

        /**
         * A zero bearing empties both queues, so three new nonzero readings are needed before
         * isBearingOk can be true again.
         */
        fun addData(bearing: Float, speed: Float) {
            if (bearing == 0f) {
                clearData()
            } else {
                mSpeedQueue.add(speed)
                mBearingQueue.add(bearing)
            }
        }

        /**
         * Requires three readings, each with a speed of at least 0.28 m/s, and a total change
         * between consecutive bearings under 20°. For example, 100, 105, 110 gives 10, which
         * passes. The differences are not wrapped, so readings on either side of north fail.
         */
        val isBearingOk: Boolean
            get() {
                if (!mSpeedQueue.isAtFullCapacity || !mBearingQueue.isAtFullCapacity)
                    return false

                mSpeedQueue.forEach {
                    if (it < MIN_SPEED_LIMIT_M_S) {
                        return false
                    }
                }

                return abs(mBearingQueue[0] - mBearingQueue[1]) +
                    abs(mBearingQueue[1] - mBearingQueue[2]) < MAX_BEARING_DELTA_GRAD

            }

        fun clearData() {
            mSpeedQueue.clear()
            mBearingQueue.clear()
        }

        companion object {
            private const val MIN_SPEED_LIMIT_M_S = 0.28f
            private const val MAX_BEARING_DELTA_GRAD = 20f
            private const val QUEUE_SIZE = 3
        }
    }

    companion object {
        private const val TAG = "LocationUpdatesService"

        private const val MESSAGES_CHANNEL_ID = "FORSTER_MESSAGES_CHANNEL_02"

        /**
         * Also sets the fastest interval, at half this value.
         */
        private const val UPDATE_INTERVAL_IN_MILLISECONDS = 10000L

        /**
         * changeLeaderPosition moves only a target place with this id.
         */
        private const val PERSON_PLACE_ID = -7L

        const val ACTION_BROADCAST = "su.selralia.forestplaces.locationupdatesforegroundservice.broadcast"

        const val EXTRA_LOCATION = "su.selralia.forestplaces.locationupdatesforegroundservice.location"
        const val EXTRA_STARTED_FROM_NOTIFICATION = "su.selralia.forestplaces.locationupdatesforegroundservice.started_from_notification"
        const val EXTRA_TARGET_PLACE = "su.selralia.forestplaces.locationupdatesforegroundservice.EXTRA_TARGET_PLACE"
        const val EXTRA_LEADER_DATA_KEY = "su.selralia.forestplaces.locationupdatesforegroundservice.EXTRA_LEADER_DATA_KEY"
        const val EXTRA_TRACK_ID = "su.selralia.forestplaces.locationupdatesforegroundservice.track_id"
        const val EXTRA_USE_BEARING = "su.selralia.forestplaces.locationupdatesforegroundservice.use_bearing"

        const val PACKAGE_NAME = "su.selralia.forestplaces.locationupdatesforegroundservice"

        /**
         * startForeground and notify share this id, so each refresh replaces the same
         * notification.
         */
        private const val NOTIFICATION_ID = 1242
    }

	/**
	 * Every onBind returns this same binder instance.
	 */
	private val mBinder = LocalBinder()
}
