/*
 * Shows places, stored tracks and a followed leader on a Google map, and guides the walker from
 * the current location toward one target place. The target can come from intent extras, saved
 * state, a long tap, a marker tap, a geo Uri with a "q" parameter, an imported GPX file or a
 * Firebase Dynamic Link. Each target change redraws the map through setupMap and rebinds
 * LocationUpdatesService, passing the target, the leader key and the current track id. A shared
 * preference flag holds the guidance state: setGuidanceState copies it into mGuidanceStarted and
 * clears or restores the overlays, while MyLocationReceiver turns the service's location
 * broadcasts into the direction line, the distance text and the recorded track. Leader positions
 * arrive from FirebaseTrackViewModel in changeLeaderPosition, and compass rotation reads the
 * rotation-vector sensor between onResume and onPause.
 */
package su.selralia.forestplaces.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.CustomCap
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import su.selralia.forestplaces.Constants
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.GlobalParam
import su.selralia.forestplaces.LocationUpdatesService
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ads.GoogleAdBanner
import su.selralia.forestplaces.ads.HuaweiAdBanner
import su.selralia.forestplaces.ads.IAdBanner
import su.selralia.forestplaces.ads.YandexAdBanner
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.fb.FirebaseTrackViewModel
import su.selralia.forestplaces.fb.FirebaseTrackViewModelFactory
import su.selralia.forestplaces.fb.TrackedPoint
import su.selralia.forestplaces.utils.AccessLocationUtils
import su.selralia.forestplaces.utils.Beeper
import su.selralia.forestplaces.utils.ContentTool
import su.selralia.forestplaces.utils.DeviceUtils
import su.selralia.forestplaces.utils.GpxTool
import su.selralia.forestplaces.utils.MyMapUtils
import su.selralia.forestplaces.utils.PlaceTools
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.vm.NetworkStateViewModel
import su.selralia.forestplaces.vm.PlaceDetailViewModel
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory
import su.selralia.forestplaces.vm.PlaceListViewModel
import su.selralia.forestplaces.vm.TrackListViewModel

import timber.log.Timber

/**
 * The activity is itself the listener for camera, marker, long-click and info-window events, for
 * preference changes, map readiness and sensor readings. All of these callbacks therefore read and
 * write the same fields below.
 */
class MapGoogleActivity : FragmentActivity(), GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener, SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback, SensorEventListener {

    /**
     * Null until onMapReady. setupMap returns early while it is null, but the drawing helpers
     * dereference it with !!, so they may run only after the map is ready.
     */
    private var mMap: GoogleMap? = null
    /**
     * Created in onCreate and registered for the service's location broadcast only between
     * onResume and onPause.
     */
    private var myLocationReceiver: MyLocationReceiver? = null

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     * changeLeaderPosition checks it before it touches mService.
     */
    internal var mBound = false
    /**
     * Whether hybrid imagery is shown. onCreate reads it from the map type preference and the
     * map-type checkbox changes it.
     */
    private var mIsHybridMap = false
    /**
     * The target: -1 means none, 0 an unsaved place from a long tap or a geo Uri, and
     * LEADER_MARKER_TAG the followed leader. Any other value is a place id, which
     * populateMapWithMarkersAndTracks matches against the place list.
     */
    private var mTargetPlaceId = -1L
    private var mPlaceViewModel: PlaceDetailViewModel? = null
    private var mPlaceListViewModel: PlaceListViewModel? = null
    private var mTrackListViewModel: TrackListViewModel? = null
    /**
     * The place sent to LocationUpdatesService on every rebind. Guidance can start only while it
     * is non-null.
     */
    private var mTargetPlace: PlaceEntity? = null
    /**
     * Holds the last accuracy circle drawn for the target or for the leader. setLeaderMarker
     * removes whatever circle it holds before drawing its own.
     */
    private var mTargetCircle: Circle? = null
    /**
     * The marker that info-window clicks and second taps act on: the target marker, a long-tap
     * marker, or the leader marker when the leader is the target.
     */
    private var mActivePlaceMarker: Marker? = null
    private var mActivePlaceCircle: Circle? = null
    /**
     * Toggled by repeated taps on the target marker, so the second tap opens the detail screen
     * instead of only showing the window.
     */
    private var isMarkerInfoWindowVisible = false
    /**
     * A single track passed in by the intent or by saved state. When the camera is fitted to
     * tracks, it takes precedence over mStoredTracks.
     */
    private var mTargetTrack: List<TrackPoint>? = null

    /**
     * Tracks from the intent, from saved state or from an imported GPX file. All of them are drawn
     * in cyan on every redraw.
     */
    private var mStoredTracks: List<Track>? = null
    /**
     * The line of the track being recorded now. showCurrentTrackAndFlags removes it and draws it
     * again on each location update.
     */
    private var mTrackLine: Polyline? = null

    /**
     * Written on the main thread by applyNextTrackId, which setNextTrackId runs in an
     * application-scope coroutine, and read by the receiver and stopTracking.
     */
    @Volatile
    internal var mCurrentTrackId = 0L

    /**
     * Flag markers placed at the locations stored under PREF_PREV_MARKER_LOCATION and
     * PREF_LATEST_MARKER_LOCATION.
     */
    private var mLatestMarker: Marker? = null
    private var mPrevMarker: Marker? = null
    private var mSensorManager: SensorManager? = null
    /**
     * Degrees added to the sensor's magnetic heading to get the camera bearing. It is recomputed
     * from each accepted location.
     */
    private var mDeclination = 0f
    /**
     * Sized 16 so that getRotationMatrixFromVector fills a 4x4 matrix. getOrientation accepts this
     * size as well as 9.
     */
    private val mRotationMatrix = FloatArray(16)
    /**
     * Set by setupAdBanner. Until then, setGuidanceState leaves the banner alone.
     */
    private var showAds = false
    private var isUnlimited = false
    private var isVoiceEnabled = true

    /**
     * Set by each location broadcast from its use_bearing extra. It decides whether the bearing
     * arrow is drawn.
     */
    private var mIsBearingOk = false
    /**
     * 0 leaves the map where the user turns it; 1 turns it by the compass. Only onSensorChanged
     * acts on 1.
     */
    private var mMapRotationType = 0
    /**
     * The magnetic heading in degrees, without declination, at the last camera turn. Readings
     * within half a degree of it are ignored.
     */
    private var mOldMapBearing = 0.0
    private var mDirectionLine: Polyline? = null
    private var mSightLine: Polyline? = null
    private var mBearingArrow: Marker? = null
    /**
     * Local copy of the location-updates preference flag, refreshed by setGuidanceState. It gates
     * marker taps, long taps, Back handling and onDestroy.
     */
    private var mGuidanceStarted = false
    /**
     * The latest accepted location, seeded from preferences or from the intent. It is used for
     * declination, for the bearing arrow and as the last camera fallback in setupMap.
     */
    private var mMyLocation: Location? = null
    private var adBanner: IAdBanner? = null
    /**
     * Number of places in the last list delivered by the place LiveData; 0 when that list is null.
     */
    private var mPlaceCount = 0L
    private lateinit var mGuidanceFab: ExtendedFloatingActionButton
    private var walkAnimation: AnimationDrawable? = null
    private lateinit var tvDistance: TextView

    /**
     * Set only by a dynamic link. Its id is LEADER_MARKER_TAG, which the marker handlers test for.
     */
    private var mLeaderPlace: PlaceEntity? = null
    /**
     * The "k" query parameter of the link. It is passed to the service on every rebind, and
     * changeLeaderPosition uses it to decode a point that arrives without plain coordinates.
     */
    private var mLeaderDataKey = ""
    /**
     * The name from the link. It is written back into every decoded point.
     */
    private var mLeaderName = ""
    private var mLeaderMarker: Marker? = null

    // connection to Firebase Realtime Database
    private lateinit var tmnReference: DatabaseReference
    /**
     * Created by the first addTrackedPointId and reused afterwards with a new set of ids.
     */
    private var trackViewModel: FirebaseTrackViewModel? = null
    /**
     * One LiveData per tracked id. addTrackedPointId observes each only if nothing observes it
     * yet, so a repeated link adds no second observer.
     */
    private var trackedPoints: List<LiveData<TrackedPoint?>> = ArrayList()

    /**
     * Listens for preference changes until onStop. It binds the service again, because onStop
     * unbound it, so a chosen target reaches the service after the screen returns.
     */
    override fun onStart() {
        super.onStart()
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)
        if (mTargetPlace != null) {
            rebindLocationService()
        }
    }

    /**
     * Reads the same keys that onCreate reads from savedInstanceState. getLong gives 0 for an
     * absent key, so both ids become 0 then, and 0 means an unsaved place.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mTargetPlaceId = savedInstanceState.getLong("instance_place_id")
        mCurrentTrackId = savedInstanceState.getLong("instance_track_id")
        if (savedInstanceState.containsKey("instance_place_entity")) {
            mTargetPlace = savedInstanceState.getParcelable("instance_place_entity")
        }
        if (savedInstanceState.containsKey("instance_track_points")) {
            mTargetTrack = savedInstanceState.getParcelableArrayList("instance_track_points")
        }
        if (savedInstanceState.containsKey("instance_stored_tracks")) {
            mStoredTracks =
                savedInstanceState.getParcelableArrayList("instance_stored_tracks")
        }
    }

    /**
     * A link delivered to the running screen goes straight to dynamic-link handling. onCreate, by
     * contrast, first tries a GPX file and a plain "q" parameter.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleFirebaseDynamicLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Rotation-vector readings arrive at UI rate only while the screen is resumed. onPause
        // stops them.
        mSensorManager?.registerListener(
            this,
            mSensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI
        )
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        // myLocationReceiver was created in onCreate, so it is non-null here. The action string
        // must match the one the service broadcasts.
        broadcastManager.registerReceiver(
            myLocationReceiver!!,
            IntentFilter("su.selralia.forestplaces.locationupdatesforegroundservice.broadcast")
        )
        // Guidance may have started or stopped while the screen was paused, so the overlays and
        // buttons are brought back in line with the preference flag.
        setGuidanceState()
    }

    /**
     * Stops location broadcasts and sensor readings, so nothing is drawn while the screen is not
     * in front.
     */
    override fun onPause() {
        super.onPause()
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(myLocationReceiver!!)
        if (mSensorManager != null) mSensorManager?.unregisterListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Releases the binding while the screen is stopped. onStart binds again when a target
        // exists.
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Only the first result is checked, so a request counts as granted when its first
        // permission is. setupMap runs on every outcome, and it turns on the my-location layer
        // once fine location is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.i("onRequestPermissionResult")
        when {
            grantResults.isEmpty() -> {
                // If user interaction was interrupted, the permission request
                // is cancelled and you receive empty arrays.
                Timber.i("User interaction was cancelled.")
            }

            grantResults[0] == PackageManager.PERMISSION_GRANTED -> Timber.i("Permissions was granted.")
            else -> {
                // A refused fine-location request closes the screen from the settings dialog's
                // callback. A refused background request only explains the limit. Any other
                // request code gets an empty message.
                val msg = when (requestCode) {
                    RC_MAP_IS_WORKING -> getString(R.string.can_not_run_properly)
                    RC_BACKGROUND_LOCATION -> getString(R.string.can_not_work_background_tracking)
                    else -> ""
                }
                AccessLocationUtils.showAppSysSettings(this, msg) {
                    if (requestCode == RC_MAP_IS_WORKING) finish()
                }
            }
        }
        setupMap()
    }


    override fun onInfoWindowClick(marker: Marker) {
        // During guidance, info-window clicks do nothing. The leader's window never opens the
        // detail screen.
        if (mGuidanceStarted) return
        if (marker.tag != LEADER_MARKER_TAG)
            showMarkerDetail(marker)
    }

    private fun showMarkerDetail(marker: Marker) {
        // The tag decides the action. A stored place id opens PlaceDetailActivity for that id.
        // Null, -1 and the leader tag fall through to the next check.
        if (marker.tag != null && marker.tag != 0L && marker.tag != -1L && marker.tag != LEADER_MARKER_TAG) {
            val intent = Intent(this@MapGoogleActivity, PlaceDetailActivity::class.java)
            intent.putExtra("instance_place_id", marker.tag as Long)
            startActivity(intent)
        } else if (marker == mActivePlaceMarker && marker.tag == 0L) {
            val newName = marker.title ?: getString(R.string.title_new_place)
            // The unsaved place gets id 0, the marker title or a default name, and the current
            // time as its visit time.
            val newPlace = PlaceEntity(0, newName, marker.position, 0)
            newPlace.timeOfVisit = System.currentTimeMillis()
            val mapRequestCode = intent.getIntExtra("requestCode", 0)
            // If the caller started this screen with requestCode REQUEST_CODE_MAP, the new place
            // goes back as the activity result and the screen closes. Otherwise the save dialog
            // opens, and the map redraws after it.
            if (mapRequestCode == REQUEST_CODE_MAP) {
                val mySelectedPoint = Intent()
                mySelectedPoint.putExtra("instance_place_entity", newPlace)
                setResult(Activity.RESULT_OK, mySelectedPoint)
                finish()
            } else {
                MyMapUtils.showSaveMarkerDialog(this, newPlace, isUnlimited) { setupMap() }
            }
        }
    }

    override fun onMapLongClick(point: LatLng) {
        setTempPlaceMark(point)
    }

    private fun setTempPlaceMark(point: LatLng) {
        // Ignored during guidance. Otherwise the pressed point becomes an unsaved target named by
        // its coordinates. The redraw puts the active marker there, and the rebind hands the new
        // target to the service.
        if (mGuidanceStarted) return
        Beeper.beep(ToneGenerator.TONE_PROP_BEEP)
        mTargetPlaceId = 0L // long tap means new place
        val newName = PlaceTools.pointCoordinates(this, point)
        mTargetPlace = PlaceEntity(0, newName, point, 0)
        populateMapWithMarkersAndTracks(point, newName)
        rebindLocationService()
        setButtonState()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Acts only in compass mode, which onCameraMoveStarted switches off during any camera
        // move.
        if (mMapRotationType != 1) {
            return
        }
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(mRotationMatrix, orientation)
            // The azimuth from getOrientation is in radians. It must differ from the last applied
            // heading by more than 0.5 degrees. Example: a heading of 10 with declination 11 turns
            // the camera to 21 and stores 10, so a next reading of 10.3 is skipped.
            if (abs(Math.toDegrees(orientation[0].toDouble()) - mOldMapBearing) > .5) {
                val magneticHeading =
                    Math.toDegrees(SensorManager.getOrientation(mRotationMatrix, orientation)[0].toDouble())
                        .toFloat()
                // The bearing given to the camera includes the declination. mOldMapBearing keeps
                // the bare magnetic heading for the next comparison.
                val newBearing = magneticHeading + mDeclination
                updateCamera(newBearing)
                mOldMapBearing = Math.toDegrees(SensorManager.getOrientation(mRotationMatrix, orientation)[0].toDouble())
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onCameraMoveStarted(reason: Int) {
        // Any camera move the map reports, whatever its reason, switches compass rotation off and
        // removes the bearing arrow. This includes the moves made by updateCamera.
        mMapRotationType = 0
        mBearingArrow?.remove()
    }


    override fun onCameraIdle() {
        // Restores the preferred rotation type that onCameraMoveStarted cleared, and draws the
        // bearing arrow again against the new camera bearing.
        mMapRotationType = PreferencesTools.getMapRotationType(this)
        if (mIsBearingOk) {
            showMyBearing(mMyLocation)
        } else {
            mBearingArrow?.remove()
        }
    }

    private fun onClickMapRotationType(view: View) {
        if (isVoiceEnabled) Beeper.beep()
        // Cycles 0, 1, 0 and stores the choice. Entering compass mode resets mOldMapBearing to 0,
        // so the first heading more than half a degree away from 0 turns the map at once.
        if (mMapRotationType < 1) {
            mMapRotationType++
        } else {
            mMapRotationType = 0
        }
        PreferencesTools.setMapRotationType(this, mMapRotationType)
        setMapRotationTypeIcon(mMapRotationType)
        if (mMapRotationType == 1) {
            mOldMapBearing = 0.0
        }
        Toast.makeText(
            this,
            getString(R.string.map_rotation) + " " + PreferencesTools.getMapRotationTypeStr(this),
            Toast.LENGTH_LONG
        ).show()

    }

    private fun setMapRotationTypeIcon(mapRotationType: Int) {
        // Any value other than 1 gets the manual icon.
        val iconRes = if (mapRotationType == 0) {
            R.drawable.ic_rotation_manual
        } else if (mapRotationType == 1) {
            R.drawable.ic_rotation_by_compass
        } else {
            R.drawable.ic_rotation_manual
        }
        findViewById<AppCompatImageButton>(R.id.btn_rotation_type).setImageResource(iconRes)
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Returning false lets the map apply its default marker behavior, both during guidance and
        // for untagged markers.
        if (mGuidanceStarted) return false
        if (marker.tag == null) {
            return false
        }
        // another marker becomes the target
        if (marker.tag != mTargetPlaceId) {
            mTargetPlaceId = marker.tag as Long
            if (mLeaderPlace != null && mTargetPlaceId == mLeaderPlace?.id) {
                mTargetPlace = mLeaderPlace
            }
            setupMap()
        } else {
            // On the current target, taps alternate: the first shows the info window, and the
            // second hides it and opens the place through showMarkerDetail.
            if (isMarkerInfoWindowVisible) {
                if (marker.tag == mTargetPlaceId) {
                    marker.hideInfoWindow()
                    isMarkerInfoWindowVisible = false
                    showMarkerDetail(marker)
                }
            } else {
                marker.showInfoWindow()
                isMarkerInfoWindowVisible = true
            }
        }
        // Returning true consumes the tap, so the map does not also center the camera or open the
        // window itself.
        return true
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast expects the service's LocalBinder. getService gives the instance used to
            // start and stop updates and to swap the leader target.
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }
    /**
     * Drops any current binding and binds again, so the service receives the current target,
     * leader key and track id as extras of the bind intent. BIND_AUTO_CREATE creates the service
     * if it is not running, and mBound becomes true only when onServiceConnected runs.
     */
    internal fun rebindLocationService() {
        if (mBound) {
            unbindService(mServiceConnection)
        }
        val bindIntent = Intent(this, LocationUpdatesService::class.java)
        bindIntent.putExtra(
                "su.selralia.forestplaces.locationupdatesforegroundservice.EXTRA_TARGET_PLACE", mTargetPlace
        )
        bindIntent.putExtra(
                "su.selralia.forestplaces.locationupdatesforegroundservice.EXTRA_LEADER_DATA_KEY", mLeaderDataKey
        )
        bindIntent.putExtra("su.selralia.forestplaces.locationupdatesforegroundservice.track_id", mCurrentTrackId)
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Null while unbound. startTracking and stopTracking then skip their service calls through the
     * safe call.
     */
    private var mService: LocationUpdatesService? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Changes to the location-updates flag from any source update the screen while it is
        // started.
        if (key == "pref_key_requesting_location_updates") {
            setGuidanceState()
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Stores the target, the ids and the tracks under the keys that onCreate and
        // onRestoreInstanceState read back. Bundle stores Parcelable lists only as ArrayList, so
        // the lists are cast.
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean("instance_image_type", mIsHybridMap)
        savedInstanceState.putParcelable("instance_place_entity", mTargetPlace)
        savedInstanceState.putLong("instance_place_id", mTargetPlaceId)
        savedInstanceState.putLong("instance_track_id", mCurrentTrackId)
        savedInstanceState.putParcelableArrayList(
            "instance_track_points",
            mTargetTrack as ArrayList<TrackPoint>?
        )
        savedInstanceState.putParcelableArrayList(
            "instance_stored_tracks",
            mStoredTracks as ArrayList<Track>?
        )
        if (mActivePlaceMarker != null) {
            savedInstanceState.putParcelable("instance_destination", mActivePlaceMarker?.position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings, sensors, the receiver and the view models are set up first. The target then
        // comes from intent extras or from the data Uri, and saved state, read afterwards,
        // overrides both. The map loads asynchronously, and onMapReady does the first drawing.
        setContentView(R.layout.activity_google_map)
        isUnlimited = true
        mPlaceListViewModel = ViewModelProvider(this).get(PlaceListViewModel::class.java)
        mTrackListViewModel = ViewModelProvider(this).get(TrackListViewModel::class.java)
        mMyLocation =
            PreferencesTools.getLocationFromSharedPreferences(this, "pref_my_latest_location")
        val btnRotation = findViewById<AppCompatImageButton>(R.id.btn_rotation_type)
        mDeclination = MyMapUtils.getDeclination(mMyLocation)
        // Without a compass, the rotation button is hidden and rotation starts in manual mode.
        if (DeviceUtils.hasCompass(applicationContext)) {
            mMapRotationType = PreferencesTools.getMapRotationType(this)
            setMapRotationTypeIcon(mMapRotationType)
        } else {
            mMapRotationType = 0
            btnRotation.visibility = View.INVISIBLE
        }
        btnRotation.setOnClickListener { onClickMapRotationType(it) }
        val btnVoice = findViewById<AppCompatImageButton>(R.id.btn_mute)
        isVoiceEnabled = PreferencesTools.isVoiceEnabled(this)
        if (isVoiceEnabled) {
            btnVoice.setImageResource(R.drawable.ic_volume_up)
        } else {
            btnVoice.setImageResource(R.drawable.ic_volume_off)
        }
        btnVoice.setOnClickListener { setSwitchMuteMode(it) }
        val fabAdd = findViewById<View>(R.id.fab_add)
        fabAdd.setOnClickListener { addNewPlace() }
        tvDistance = findViewById(R.id.tv_distance)
        tvDistance.text = ""
        tvDistance.visibility = View.GONE
        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        mDeclination = MyMapUtils.getDeclination(mMyLocation)
        val networkStateViewModel = ViewModelProvider(this).get(NetworkStateViewModel::class.java)
        // Each time the network is reported unavailable, a toast asks the user to turn it on.
        networkStateViewModel.isNetworkAvailable().observe(this, { isConnected ->
            if (!isConnected) {
                showTurnNetworkOnMessage()
            }
        })
        myLocationReceiver = MyLocationReceiver()
        mIsHybridMap = (PreferencesTools.getMapType(this) != GoogleMap.MAP_TYPE_NORMAL)

        if (intent != null) {
            if (intent.hasExtra("instance_track_points")) {
                mTargetTrack =
                    intent.getParcelableArrayListExtra("instance_track_points")
            }
            if (intent.hasExtra("instance_stored_tracks")) {
                mStoredTracks =
                    intent.getParcelableArrayListExtra("instance_stored_tracks")
            }
            // A location passed in replaces the stored one, and the declination is recomputed from
            // it.
            if (intent.hasExtra("instance_current_location")) {
                mMyLocation = intent.getParcelableExtra("instance_current_location")
                mDeclination = MyMapUtils.getDeclination(mMyLocation)
            }
            // At this point mTargetPlaceId still holds its initial -1, so this branch depends only
            // on the place id extra. The data Uri is examined only when that extra is absent.
            if (mTargetPlaceId == -1L && intent.hasExtra("instance_place_id")) {
                mTargetPlaceId = intent.getLongExtra("instance_place_id", -1L)
                if (intent.hasExtra("instance_place_entity")) {
                    mTargetPlace = intent.getParcelableExtra("instance_place_entity")
                }
            } else if (intent.data != null) {
                val dataUri = intent.data
                dataUri?.let { it ->
                    val uriStr = intent.dataString
                    Timber.i("MapActivity started via link has been clicked: %s", uriStr)

                    // A Uri whose display name ends in ".gpx" in any case is imported as tracks.
                    // When no display name is found, isFileGpx is null and the Uri is ignored
                    // entirely.
                    val fileDisplayName = ContentTool(this).getFileDisplayName(it)
                    Timber.i("Display file name: %s", fileDisplayName)
                    val isFileGpx = fileDisplayName?.lowercase(Locale.getDefault())?.endsWith(".gpx")
                    isFileGpx?.let { isGpx ->
                        if (isGpx) {
                            // The file is parsed before the stored headers arrive, so the
                            // duplicate check can compare both.
                            val gpxTracks = GpxTool(this).loadTracksFromGpxFile(it)

                            // Observe one-time response with existing headers
                            mTrackListViewModel!!.loadAllTrackHeaders().observe(this, object : Observer<List<TrackHeader>> {
                                override fun onChanged(loadedTrackHeaders: List<TrackHeader>?) {

                                    // Stop further observations after first response
                                    mTrackListViewModel!!.loadAllTrackHeaders().removeObserver(this)

                                    // check for duplicates
                                    loadedTrackHeaders?.let { existingTrackHeaders ->
                                        val thereIsDuplication = PlaceTools.thereIsDuplication(gpxTracks, existingTrackHeaders)
                                        // Tracks that PlaceTools.thereIsDuplication reports as
                                        // already stored need confirmation, and No closes the
                                        // screen without importing. A null header list imports
                                        // nothing.
                                        if (thereIsDuplication) {
                                            val duplicatesDialogBuilder = AlertDialog.Builder(this@MapGoogleActivity)
                                            duplicatesDialogBuilder.setMessage(R.string.confirm_upload_duplicates)
                                                .setPositiveButton(R.string.yes) { _, _ ->
                                                    mTrackListViewModel!!.insertTracks(gpxTracks)
                                                    mStoredTracks = gpxTracks
                                                    Toast.makeText(
                                                        this@MapGoogleActivity, String.format(
                                                            Locale.getDefault(),
                                                            getString(R.string.file_with_tracks_loaded),
                                                            mStoredTracks!!.size
                                                        ), Toast.LENGTH_LONG
                                                    ).show()
                                                    // After an import, the next track id is taken, so a
                                                    // later recording does not continue the same id.
                                                    setNextTrackId()
                                                    setupMap() // recreate map with loaded tracks
                                                }
                                                .setNegativeButton(R.string.no) { dialog, _ ->
                                                    dialog?.dismiss()
                                                    finish()
                                                }
                                            val warnDialog = duplicatesDialogBuilder.create()
                                            warnDialog.show()

                                        } else {
                                            mTrackListViewModel!!.insertTracks(gpxTracks)
                                            mStoredTracks = gpxTracks
                                            Toast.makeText(
                                                this@MapGoogleActivity, String.format(
                                                    Locale.getDefault(),
                                                    getString(R.string.file_with_tracks_loaded),
                                                    mStoredTracks!!.size
                                                ), Toast.LENGTH_LONG
                                            ).show()
                                            setNextTrackId()
                                            setupMap() // recreate map with loaded tracks
                                        }
                                    }
                                }
                            })


                        } else {

                            // Expects "q" as "lat,lon". For example, q=55.75,37.61 gives
                            // LatLng(55.75, 37.61). A value that is not two numbers sets no
                            // target. Parsing through Float limits precision to about 4e-6
                            // degrees near 55°.
                            val geoDataString: String? = it.getQueryParameter("q")
                            geoDataString?.let {
                                val geoData: List<String> = it.split(",")
                                val latitude: Float = geoData[0].toFloatOrNull() ?: return@let
                                val longitude: Float = geoData.getOrNull(1)?.toFloatOrNull() ?: return@let
                                val position = LatLng(latitude.toDouble(), longitude.toDouble())
                                val newName = PlaceTools.pointCoordinates(this, position)
                                mTargetPlaceId = 0L // any new place
                                mTargetPlace =
                                    PlaceEntity(mTargetPlaceId, newName, position, 0)

                            }

                            // Only a Uri without "q" is tried as a dynamic link. A "q" that fails
                            // to parse ends here with no target.
                            if (geoDataString == null) { // try Firebase Dynamic link
                                handleFirebaseDynamicLink(intent)
                            }
                        }
                    }
                }
            }
        }
        if (savedInstanceState != null) {
            // Saved state is read after the intent, so after a rotation it wins over the extras
            // that started the screen.
            mTargetPlaceId = savedInstanceState.getLong("instance_place_id")
            mCurrentTrackId = savedInstanceState.getLong("instance_track_id")
            if (savedInstanceState.containsKey("instance_place_entity")) {
                mTargetPlace = savedInstanceState.getParcelable("instance_place_entity")
            }
            if (savedInstanceState.containsKey("instance_track_points")) {
                mTargetTrack = savedInstanceState.getParcelableArrayList("instance_track_points")
            }
            if (savedInstanceState.containsKey("instance_stored_tracks")) {
                mStoredTracks =
                    savedInstanceState.getParcelableArrayList("instance_stored_tracks")
            }
        }
        // 0 here means that neither the intent path nor saved state supplied a track id, so the
        // next id is taken from preferences.
        if (mCurrentTrackId == 0L)
            mCurrentTrackId = PreferencesTools.getNextTrackId(applicationContext)
        val mapCheckBox: CheckBox = findViewById(R.id.btn_switch_map_type)
        mapCheckBox.isChecked = mIsHybridMap
        // The chosen map type is stored and the map is redrawn with it.
        mapCheckBox.setOnCheckedChangeListener { _, isChecked ->
            PreferencesTools.setMapType(applicationContext,
                if (isChecked) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL
            )
            mIsHybridMap = isChecked
            setupMap()
        }

        mGuidanceFab = findViewById(R.id.fab_guidance)
        // The drawable returned here is the one setButtonState starts and stops with the guidance
        // state.
        walkAnimation = WalkAnimation.initAnimation(mGuidanceFab)
        mGuidanceFab.setOnClickListener { tapGuidanceButton() }
        // getMapAsync calls onMapReady later. All drawing waits for that call.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        setupAdBanner()

        // The answer arrives in onRequestPermissionsResult, which redraws the map.
        if (!AccessLocationUtils.isLocationPermissionGranted(this)) {
            AccessLocationUtils.requestLocationPermissions(this)
        }
        PreferencesTools.setPreferredMapType(this, Constants.MapType.GOOGLE_MAP)
    }

    private fun setupAdBanner() {
        // Provider ids 1, 2 and 3 each select a banner class; any other value leaves no banner.
        // The banner is visible only while guidance is off, and showAds lets setGuidanceState
        // switch it later.
        val adProviderId = GlobalParam(this).getAdProvider()
        adBanner = when (adProviderId) {
            2 -> YandexAdBanner(this, YANDEX_ADVIEW_ID, YANDEX_AD_BLOCK_ID, 10)
            3 -> HuaweiAdBanner(this, HUAWEI_ADVIEW_ID, HUAWEI_AD_BLOCK_ID)
            1 -> GoogleAdBanner(this, GOOGLE_ADVIEW_ID)
            else -> null
        }
        showAds = true
        if (!mGuidanceStarted) {
            adBanner?.showAdView()
        } else {
            adBanner?.hide()
        }
    }

    private fun tapGuidanceButton() {
        if (isVoiceEnabled) Beeper.beep()
        // While guiding, a tap stops guidance and closes the current track.
        if (mGuidanceStarted) {
            stopTracking(mCurrentTrackId)
        } else {
            // Otherwise the checks run in order: fine-location permission, a chosen target,
            // background permission. The first one missing requests it or explains it, and stops
            // there.
            if (!AccessLocationUtils.isLocationPermissionGranted(this)) {
                AccessLocationUtils.requestLocationPermissions(this)
            } else if (mTargetPlace == null) {
                Toast.makeText(
                        application, getString(R.string.pick_target_place_on_map),
                        Toast.LENGTH_LONG
                ).show()
            } else if (!AccessLocationUtils.backgroundLocationPermissionGranted(this)
            ) {
                // The background request is made only from Android Q on. Its callback starts
                // tracking once the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AccessLocationUtils.requestBackgroundLocationPermissions(this) { startTracking() }
                }
            } else {
                startTracking()
            }
        }
        setGuidanceState()
    }

    internal fun startTracking() {
        // Does nothing while the preference says updates are already requested. Updates are
        // requested only when checkGPSSettings passes and a service is bound; the map is redrawn
        // either way.
        if (PreferencesTools.isRequestingLocationUpdates(this)) return
        if (AccessLocationUtils.checkGPSSettings(this, findViewById(R.id.map)))
            mService?.requestLocationUpdates()
        setupMap()
    }


    private fun handleFirebaseDynamicLink(intent: Intent) {
        // An intent without a data Uri returns before any request. The callbacks are tied to this
        // activity, and the waiting text shows until one of them runs.
        intent.data ?: return
        showWaiting(true)
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                showWaiting(false)
                val data = pendingDynamicLinkData?.link
                if (data == null) {
                    // A link that resolves to nothing gets two toasts and changes nothing on the
                    // map.
                    Toast.makeText(this, getString(R.string.no_data_message), Toast.LENGTH_LONG).show()
                    Toast.makeText(this, getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show()
                    return@addOnSuccessListener
                }
                // getQueryParameter throws on an opaque Uri, so only hierarchical links are read.
                // Any other link ends silently.
                if (data.isHierarchical) {
                    Timber.d(data.toString())
                    val geoDataString: String? = data.getQueryParameter("q")
                    mMap?.stopAnimation()
                    if (geoDataString != null) {
                        val geoData: List<String> = geoDataString.split(",")
                        // A link whose "q" is not two numbers shows nothing.
                        val latitude: Float =
                            geoData[0].toFloatOrNull() ?: return@addOnSuccessListener
                        val longitude: Float =
                            geoData.getOrNull(1)?.toFloatOrNull() ?: return@addOnSuccessListener
                        var leaderName: String? = data.getQueryParameter(LEADER_NAME)
                        // A missing or empty "n" gives the name "NO NAME".
                        if (TextUtils.isEmpty(leaderName)) leaderName = "NO NAME"
                        val position = LatLng(latitude.toDouble(), longitude.toDouble())
                        // The previous target is cleared, so after this only the leader, or
                        // nothing, is targeted.
                        mTargetPlaceId = -1L
                        mTargetPlace = null
                        // The leader starts at the link's coordinates and is named by them until
                        // the name is set on the next line.
                        mLeaderPlace = PlaceEntity(
                            LEADER_MARKER_TAG,
                            PlaceTools.pointCoordinates(applicationContext, position), position, 0
                        )
                        mLeaderPlace?.placeName = leaderName ?: ""
                        val domainName = data.host

                        // Only links from TMN_DOMAIN connect to the database for live positions
                        // and make the leader the target. Other links only show the leader at the
                        // link's position, and mTargetPlaceId stays -1.
                        if (domainName == TMN_DOMAIN) {
                            // The FirebaseApp with this name must already be initialized, because
                            // getInstance with a name throws otherwise.
                            val firebaseApp = FirebaseApp.getInstance(FIREBASE_APP_NAME)
                            // The reference is taken without waiting for the sign-in, whose result
                            // is only logged.
                            signInAnonymously(firebaseApp)
                            tmnReference = FirebaseDatabase.getInstance(firebaseApp).reference
                            mLeaderPlace?.userId = data.getQueryParameter(LEADER_USER_ID)
                            val signalStrength: String? = data.getQueryParameter(LEADER_SIGMA)
                            // A missing or non-numeric "s" gives sigma 0.
                            signalStrength?.let {
                                mLeaderPlace?.placeLocation?.sigma = it.toIntOrNull() ?: 0
                            } ?: run {
                                mLeaderPlace?.placeLocation?.sigma = 0
                            }
                            val timestamp: String? = data.getQueryParameter(LEADER_TIMESTAMP)
                            // A missing or non-numeric "t" leaves timeOfVisit at its constructor
                            // value.
                            timestamp?.let {
                                val locationTimestamp: Long? = timestamp.toLongOrNull()
                                locationTimestamp?.let {
                                    mLeaderPlace?.timeOfVisit = it
                                }
                            }
                            val batteryCharge: String? = data.getQueryParameter(LEADER_BATTERY)
                            batteryCharge?.let {
                                // Example: b=57 sets the description to "57 %", while b=0 or b=x
                                // leaves it unchanged.
                                if ((it.toIntOrNull() ?: 0) > 0)
                                    mLeaderPlace?.description = "$it %"
                            }

                            // A missing "k" gives an empty key for the service and for decoding.
                            mLeaderDataKey = data.getQueryParameter(LEADER_KEY) ?: ""
                            mLeaderName = leaderName ?: ""
                            mLeaderPlace?.id = LEADER_MARKER_TAG
                            // The leader becomes the target. setupMap checks for a leader before a
                            // target, so the camera jumps to the leader without animation.
                            mTargetPlaceId = mLeaderPlace!!.id
                            setupMap()
                            // Starts live updates for the leader's user id. A missing "id" adds
                            // nothing.
                            addTrackedPointId(mLeaderPlace?.userId)
                        } else {
                            setupMap()
                        }
                    }
                }

            }
            .addOnFailureListener(this) { e -> // Handle failure
                showWaiting(false)
                // A failed lookup is only logged, and the waiting text is already cleared.
                Timber.w("getDynamicLink:onFailure %s", e)
            }
    }

 private fun showWaiting(isWaiting: Boolean) {
        // The blinking waiting text reuses the distance view. Hiding it clears any distance shown
        // there.
        if (isWaiting) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.blink_text)
            tvDistance.startAnimation(animation)
            tvDistance.text = getString(R.string.waiting_for_internet)
            tvDistance.visibility = View.VISIBLE
        } else {
            tvDistance.clearAnimation()
            tvDistance.text = ""
            tvDistance.visibility = View.GONE
        }
    }

    private fun showTurnNetworkOnMessage() {
        Toast.makeText(this, getString(R.string.msg_no_internet_for_map), Toast.LENGTH_LONG).show()
    }

    private fun setSwitchMuteMode(view: View) {
        // The new state is the stored preference inverted, not the field, and it is written back.
        // The icon and a short toast follow, and the beep plays in either state.
        Beeper.beep()
        isVoiceEnabled = !PreferencesTools.isVoiceEnabled(this)
        PreferencesTools.setVoiceEnabled(this, isVoiceEnabled)
        val iconRes: Int
        val msgRes: Int
        if (!isVoiceEnabled) {
            iconRes = R.drawable.ic_volume_off
            msgRes = R.string.voice_prompts_off
        } else {
            iconRes = R.drawable.ic_volume_up
            msgRes = R.string.voice_prompts_on
        }
        findViewById<AppCompatImageButton>(R.id.btn_mute).setImageResource(iconRes)
        Toast.makeText(this, getString(msgRes), Toast.LENGTH_SHORT).show()
    }

    private fun setButtonState() {
        // The guidance button follows mGuidanceStarted, so that flag must be current before this
        // runs.
        WalkAnimation.setButtonImageWalking(
            this,
            mGuidanceStarted,
            mGuidanceFab,
            walkAnimation
        )
    }

    /**
     * The preference flag is the source of truth for guidance. When it is off, the direction line,
     * track, flags and distance text are cleared and ads return. Guidance that ended while this
     * screen still guided (the notification's Stop) closes its track here.
     */
    private fun setGuidanceState() {
        // This check must come before the next line: once mGuidanceStarted is overwritten, a walk
        // that ended elsewhere could no longer be detected. After that the two flags agree, so the
        // stop is not repeated.
        if (mGuidanceStarted && !PreferencesTools.isRequestingLocationUpdates(this)) stopTracking(mCurrentTrackId)
        mGuidanceStarted = PreferencesTools.isRequestingLocationUpdates(this)
        if (!mGuidanceStarted) {
            mSightLine?.remove()
            removeDirectionLine()
            removeCurrentTrack()
            // The banner comes back only after setupAdBanner has set showAds.
            if (showAds) adBanner?.showAdView()
            tvDistance.clearAnimation()
            tvDistance.text = ""
            tvDistance.visibility = View.GONE
        } else {
            if (showAds) adBanner?.hide()
        }

        setButtonState()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Camera listeners are set once here. setupMap sets the click listeners again on every
        // redraw.
        mMap!!.setOnCameraIdleListener(this)
        mMap!!.setOnCameraMoveStartedListener(this)
        val placeDetailViewModelFactory =
                PlaceDetailViewModelFactory(this.application, mTargetPlaceId)
        // For any id other than -1 and 0, the place is loaded through PlaceDetailViewModel, and
        // every emission replaces the target and redraws. For the other two ids, the map is drawn
        // at once.
        if (mTargetPlaceId != -1L && mTargetPlaceId != 0L) {
            mPlaceViewModel = ViewModelProvider(this, placeDetailViewModelFactory).get(
                    PlaceDetailViewModel::class.java
            )
            mPlaceViewModel!!.place.observe(this, { place ->
                mTargetPlace = place
                setupMap()
            })
        } else {
            setupMap()
        }
    }

    fun debugMessage(msg: String) {
    }

    @SuppressLint("MissingPermission")
    private fun setupMap(focus: LatLng? = null) {
        // Until onMapReady, the call does nothing. Each later call resets the map type, listeners
        // and UI settings, redraws every overlay, rebinds the service when a target exists, and
        // then places the camera.
        if (mMap == null) return
        if (mIsHybridMap) {
            mMap?.setMapType(GoogleMap.MAP_TYPE_HYBRID)
        } else {
            mMap?.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        }
        mMap!!.setOnMapLongClickListener(this)
        mMap!!.setOnInfoWindowClickListener(this)
        mMap!!.setOnMarkerClickListener(this)
        val uiSettings = mMap!!.uiSettings
        // The my-location layer is on only with location permission. The check made here is why
        // the lint warning is suppressed.
        mMap!!.isMyLocationEnabled = AccessLocationUtils.isLocationPermissionGranted(this)
        uiSettings.isMapToolbarEnabled = true
        uiSettings.setAllGesturesEnabled(true)
        uiSettings.isRotateGesturesEnabled = true
        uiSettings.isZoomControlsEnabled = true
        uiSettings.isMyLocationButtonEnabled = true
        uiSettings.isCompassEnabled = true
        populateMapWithMarkersAndTracks(null, null)

        // Rebinding on every redraw gives the service the latest target each time.
        if (mTargetPlace != null) rebindLocationService()
        // Camera priority: an explicit focus, then the leader without animation, then the target
        // with animation, then the tracks' bounds, then the last location. If none applies, the
        // camera stays where it is.
        if (focus != null) {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(focus, DEFAULT_ZOOM))
        } else if (mLeaderPlace != null) {
            val lastTarget = mLeaderPlace?.latLng
            mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(lastTarget!!, DEFAULT_ZOOM))
        } else if (mTargetPlace != null) {
            val lastTarget = mTargetPlace?.latLng
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(lastTarget!!, DEFAULT_ZOOM))
        } else if (mTargetTrack != null || !mStoredTracks.isNullOrEmpty()
        ) { // fit the tracks on the screen
            // The single mTargetTrack wins over stored tracks. A null bounds result leaves the
            // camera unmoved.
            val bounds = if (mTargetTrack != null) {
                PlaceTools.getTrackBounds(mTargetTrack)
            } else {
                PlaceTools.getBoundOfTracks(mStoredTracks!!)
            }
            bounds?.let {
                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                val width = size.x
                val height = size.y
                // The padding is a third of the display width on each side; for example, a 1080 px
                // wide display leaves 360 px.
                mMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(it, width, height, width / 3))
            }
        } else if (mMyLocation != null) {
            val latitude = mMyLocation!!.latitude
            val longitude = mMyLocation!!.longitude
            mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), DEFAULT_ZOOM))
        }
        // Guidance state and the scale bar are refreshed after each redraw, because mMap.clear
        // removed every overlay.
        setGuidanceState()
        setScaleBar()
    }


    private fun setScaleBar() {
        val scaleBar = findViewById<MapScaleBar>(R.id.scaleBar)
        scaleBar.mColorMode = MapScaleBar.ColorMode.COLOR_MODE_DARK
        scaleBar.mColorMode = MapScaleBar.ColorMode.COLOR_MODE_WHITE
        scaleBar.mColorMode = MapScaleBar.ColorMode.COLOR_MODE_AUTO
        // The scale bar is attached to the map again on each redraw.
        scaleBar.addTarget(mMap!!)
    }

    internal fun showCurrentTrackAndFlags(track: List<TrackPoint>?) {
        // A null or empty track returns before anything is removed, so the previous line stays.
        // Otherwise the old line and flags are replaced by a 12 px blue line.
        if (track == null || track.isEmpty()) return
        removeCurrentTrack()
        val lineOfPoints = ArrayList<LatLng>()
        for (point in track) {
            lineOfPoints.add(LatLng(point.latitude, point.longitude))
        }
        val polylineOptions = PolylineOptions().addAll(lineOfPoints).width(12F).color(Color.BLUE)
        mTrackLine = mMap!!.addPolyline(polylineOptions)
        mTrackLine?.startCap = RoundCap()
        mTrackLine?.endCap = RoundCap()


        // The flag positions come from preferences, not from the track points.
        val startPointLocation =
            PreferencesTools.getLocationFromSharedPreferences(this, "PREF_PREV_MARKER_LOCATION")
        startPointLocation?.let {
            mPrevMarker?.remove()
            val startMarkerOptions = MarkerOptions()
                .position(LatLng(startPointLocation.latitude, startPointLocation.longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_golf_course_red))
            mPrevMarker = mMap!!.addMarker(startMarkerOptions)
        }
        val latestMarkerLocation =
            PreferencesTools.getLocationFromSharedPreferences(this, "PREF_LATEST_MARKER_LOCATION")
        latestMarkerLocation?.let {
            mLatestMarker?.remove()
            val endMarkerOptions = MarkerOptions()
                .position(LatLng(latestMarkerLocation.latitude, latestMarkerLocation.longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_golf_course_red))
            mLatestMarker = mMap!!.addMarker(endMarkerOptions)
        }
        // The dashed red sight line is drawn only when both flag positions exist, and it replaces
        // the previous one.
        startPointLocation?.let {
            latestMarkerLocation?.let {
                mSightLine?.remove()
                val p1 = LatLng(startPointLocation.latitude, startPointLocation.longitude)
                val p2 = LatLng(latestMarkerLocation.latitude, latestMarkerLocation.longitude)
                val finishLinePoly = PolylineOptions().add(p1).add(p2).width(6F).pattern(
                    listOf(Gap(12f), Dash(36f))
                ).color(Color.RED)
                mSightLine = mMap!!.addPolyline(finishLinePoly)
            }
        }
    }

    private fun showStoredTrack(track: List<TrackPoint>?, colorCode: Int) {
        // Each call adds a new polyline without removing earlier ones;
        // populateMapWithMarkersAndTracks clears the map before calling it.
        if (track == null || track.isEmpty()) return
        val lineOfPoints = ArrayList<LatLng>()
        var isStart = true
        var p1: LatLng
        var vicinityCircle: Circle? = null
        val showAllAccuracy = PreferencesTools.isAccuracyOnTracks(this)
        for (point in track) {
            p1 = LatLng(
                point.latitude, point.longitude
            )
            lineOfPoints.add(p1)
            if (isStart) {
                vicinityCircle = mMap!!.addCircle(
                    CircleOptions().center(p1).radius(0.2)
                        .strokeWidth(16f)
                        .strokeColor(colorCode)
                )
            }
            isStart = false
            // With the accuracy preference on, every point gets a circle whose radius is its sigma
            // in meters.
            if (showAllAccuracy) {
                mMap!!.addCircle(CircleOptions().center(p1).radius(point.sigma.toDouble())
                    .strokeColor(colorCode)
                    .strokeWidth(1f)
                    .fillColor(colorCode and 0x0dffffff)
                )
            }
        }
        vicinityCircle?.isVisible = false
        val polylineOptions = PolylineOptions().addAll(lineOfPoints).width(9F).color(colorCode)
        val storedTrackLine = mMap!!.addPolyline(polylineOptions)
        val startCap = BitmapDescriptorFactory.fromResource(R.mipmap.ic_arrow_down_cyan)
        // The arrow bitmaps show at native size at a 150 px stroke, so on this 9 px line they are
        // scaled to 9/150 = 0.06.
        storedTrackLine.startCap = CustomCap(startCap, 150f)
        val endCap = BitmapDescriptorFactory.fromResource(R.mipmap.ic_arrow_up_cyan)
        storedTrackLine.endCap = CustomCap(endCap, 150f)

    }

    private fun removeCurrentTrack() {
        // The sight line is not removed here; callers remove it themselves.
        mTrackLine?.remove()
        mPrevMarker?.remove()
        mLatestMarker?.remove()
    }

    /*
    Draw a line from the current location to the target place
     */
    private fun showDirectionLine(currentLocation: TrackPoint) {
        // Needs a target and a position. The previous direction line is removed, and a red 12 px
        // line with an arrow cap is drawn from the position to the target.
        if (mTargetPlace == null || currentLocation.latLng == null) return
        removeDirectionLine()
        val lineOptions = PolylineOptions()
        val targetPointLocation = mTargetPlace!!.placeLocation
        val p1 = LatLng(currentLocation.latitude, currentLocation.longitude)
        val p2 = LatLng(targetPointLocation.latitude, targetPointLocation.longitude)
        val endLinePoly = lineOptions.add(p1).add(p2).width(12f).color(Color.RED)
        mDirectionLine = mMap!!.addPolyline(endLinePoly)
        val endCap: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.arrow_up_red_128)
        // With a reference width of 18 and a 12 px line, the arrow bitmap is drawn at two thirds
        // of its size.
        mDirectionLine?.endCap = CustomCap(endCap, 18F)
        mTargetPlace?.let { displayDistance(currentLocation, it) }
    }

    private fun displayDistance(
            currentPosition: TrackPoint,
            targetPlace: PlaceEntity?
    ) {
        targetPlace?.let {
            // Any earlier blink is cleared, and the distance to the target is shown.
            val distance = targetPlace.getDistanceTo(currentPosition.latLng)
            tvDistance.text = PlaceTools.getDistanceBriefString(this, distance)
            tvDistance.clearAnimation()
            tvDistance.visibility = View.VISIBLE
            val thresholdAccuracy = PlaceTools.getTotalAccuracy(
                    currentPosition.sigma,
                    targetPlace.placeLocation.sigma
            )
            // The text blinks when the accuracy PlaceTools.getTotalAccuracy derives from both
            // sigmas exceeds the distance. For example, a combined 20 m with 15 m left means the
            // target is within the error.
            if (thresholdAccuracy > distance) {
                val animation = AnimationUtils.loadAnimation(this, R.anim.blink_text)
                tvDistance.startAnimation(animation)
            }
        }
    }


    private fun updateCamera(bearing: Float) {
        mMap?.let {
            val oldPos = it.cameraPosition
            // Keeps the current target and zoom, replaces the bearing, flattens the tilt, and
            // moves without animation.
            val pos = CameraPosition.builder(oldPos).bearing(bearing).tilt(0f).build()
            it.moveCamera(CameraUpdateFactory.newCameraPosition(pos))
        }
    }

    private fun populateMapWithMarkersAndTracks(
            activePointPosition: LatLng?,
            activePointTitle: String?
    ) {
        // The map is cleared, and the tracks are drawn right after the observer is set. The places
        // are added whenever the LiveData delivers a list, which can happen after this method
        // returns.
        mMap!!.clear()
        // One observer at a time: the one from an earlier redraw would draw the places again.
        mPlaceListViewModel?.allPlaces?.removeObservers(this)
        mPlaceListViewModel?.allPlaces?.observe(this, { places ->
            Timber.d("Updating list of places from LiveData in ViewModel from MapActivity")
            if (places == null) {
                mPlaceCount = 0
                return@observe
            } else {
                mPlaceCount = places.size.toLong()
            }
            val color = resources.getColor(R.color.colorCyan)
            for (p in places) {
                // The matching list entry replaces mTargetPlace, so the red marker shows the
                // stored name and position, and that place gets no azure marker.
                if (p.id == mTargetPlaceId) mTargetPlace = p
                if (p.id != mTargetPlaceId) {
                    val otherMarker = mMap!!.addMarker(
                        MarkerOptions().position(p.latLng)
                            .title(p.placeName)
                            .snippet(p.description)
                            .icon(
                                BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_AZURE
                                )
                            ).alpha(.7f)
                    )
                    otherMarker?.tag = p.id
                }
                // Places with a positive accuracy get a faint cyan circle of that radius in
                // meters.
                if (p.location.accuracy > 0) {
                    mMap!!.addCircle(CircleOptions().center(p.latLng)
                        .radius(p.location.accuracy.toDouble())
                        .strokeColor(color)
                        .strokeWidth(1f)
                        .fillColor(color and 0x0dffffff)
                    )
                }
            }
            mTargetPlace?.let {
                val targetMarker = mMap!!.addMarker(
                    MarkerOptions().position(it.latLng)
                        .title(it.placeName)
                        .snippet(it.description)
                        .icon(
                            BitmapDescriptorFactory.defaultMarker(
                                BitmapDescriptorFactory.HUE_RED
                            )
                        ).alpha(.7f)
                )
                if (targetMarker != null) {
                    targetMarker.tag = mTargetPlace!!.id
                    // The info window opens by itself only for a name that is not blank and
                    // contains no "|".
                    if (mTargetPlace?.placeName.isNullOrBlank().not() && (mTargetPlace?.placeName?.contains("|") == false)) {
                        targetMarker.showInfoWindow()
                    }
                    mActivePlaceMarker = targetMarker
                }

                if (it.location.accuracy > 0) {
                    // The target's accuracy circle has a red stroke and a fill of 0x0dff0000,
                    // about 5% red.
                    mTargetCircle = mMap!!.addCircle(
                        CircleOptions().center(it.latLng)
                            .radius(it.location.accuracy.toDouble())
                            .strokeColor(Color.RED)
                            .strokeWidth(1f)
                            .fillColor(0x0dff0000)
                    )
                }
            }

            // mMap.clear removed the leader marker too, so it is drawn again.
            mLeaderPlace?.let { setLeaderMarker(it) }

            // After a long tap, a plain marker at the pressed point replaces the active marker.
            // Its tag is mTargetPlaceId, which is 0 there, so showMarkerDetail treats it as an
            // unsaved place.
            if (activePointPosition != null) {
                mActivePlaceMarker?.remove()
                mActivePlaceCircle?.remove()
                mActivePlaceMarker = mMap!!.addMarker(
                    MarkerOptions().position(activePointPosition)
                        .title(activePointTitle ?: "")
                )
                mActivePlaceMarker?.let { it.tag = mTargetPlaceId }
            }


        }) //LiveData observer
        // Stored tracks and the passed-in track are drawn once per call, in cyan, outside the
        // observer.
        mStoredTracks?.forEach { showStoredTrack(it.listOfPoints, resources.getColor(R.color.colorCyan)) }
        mTargetTrack?.let { showStoredTrack(mTargetTrack, resources.getColor(R.color.colorCyan)) }

    }

    private fun removeDirectionLine() {
        mDirectionLine?.remove()
    }

    override fun onBackPressed() {
        // Back ends running guidance and closes its track before the screen closes.
        if (mGuidanceStarted) {
            stopTracking(mCurrentTrackId)
        }
        super.onBackPressed()
    }

    private fun stopTracking(trackId: Long) {
        // The local flag goes false first, so a following setGuidanceState does not stop the same
        // walk again. The header is written for trackId, the id passed in, because setNextTrackId
        // changes mCurrentTrackId asynchronously.
        mGuidanceStarted = false
        mSightLine?.remove()
        mBearingArrow?.remove()
        mService?.removeLocationUpdates()
        setNextTrackId()
        mTrackListViewModel?.writeTrackHeader(trackId)
    }

    override fun onDestroy() {
        // Only a screen that is closed ends running guidance (after Back it has ended already). A
        // rotation or the system reclaiming the screen leaves it to the service in the foreground.
        // A walk that the notification's Stop ended while the screen was away is closed here.
        val guiding = PreferencesTools.isRequestingLocationUpdates(this)
        // && binds tighter than ||. A rotation while guiding (not finishing, guiding, local flag
        // true) matches neither case, so guidance continues. A close while guiding matches the
        // first case.
        if (isFinishing && guiding || mGuidanceStarted && !guiding)
            stopTracking(mCurrentTrackId)
        super.onDestroy()
    }

    /**
     * launch returns before applyNextTrackId has run, so callers cannot rely on mCurrentTrackId
     * having changed when this returns.
     */
    private fun setNextTrackId() {
        (application as ForestPlacesApp).let { app ->
            app.applicationScope.launch {
                applyNextTrackId(app)
            }
        }
    }

    internal suspend fun drawDirectionTrack(currentTrackId: Long) {
        val app = application as ForestPlacesApp
        // Loads the points of the given track in the application scope and waits for them. An
        // empty list draws nothing. Drawing switches to the main thread because map objects must
        // be touched there, and the second await returns the same list.
        val trackPoints = app.applicationScope.async {
            app.loadTrackPoints(currentTrackId)
        }
        if (trackPoints.await().isEmpty()) return
        withContext(Dispatchers.Main) {
            showCurrentTrackAndFlags(trackPoints.await())
        }
    }

    private fun showMyBearing(location: Location?) {
        // Drawn only when the location has a bearing. The rotation is relative to the camera
        // bearing: a heading of 90 under a camera bearing of 30 rotates the arrow by 60.
        location?.let {
            if (location.hasBearing()) {
                mBearingArrow?.remove()
                val bearingArrowOptions = MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pointer_top))
                val bearing = it.bearing
                mBearingArrow = mMap!!.addMarker(bearingArrowOptions.rotation(bearing - mMap!!.cameraPosition.bearing))
            }
        }
    }

    private fun addNewPlace() {
        if (isVoiceEnabled) Beeper.beep(ToneGenerator.TONE_PROP_BEEP)
        // Opens the detail screen with no place id, for entering a new place.
        startActivity(Intent(this, PlaceDetailActivity::class.java))
    }

    inner class MyLocationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // mIsBearingOk is updated even for a fix that is rejected below.
            val location = intent.getParcelableExtra<Location>("su.selralia.forestplaces.locationupdatesforegroundservice.location")
            mIsBearingOk = intent.getBooleanExtra("su.selralia.forestplaces.locationupdatesforegroundservice.use_bearing", false)
            // A null fix, or one whose accuracy is at or above accuracy_track_limit, shows the
            // no-signal toast and changes nothing else. With a limit of 50, a 50 m fix is rejected
            // and a 49.9 m fix is accepted.
            if (location == null || location.accuracy >= resources.getInteger(R.integer.accuracy_track_limit)) {
                val noSignalMessage = getString(R.string.msg_no_navigation_signal)
                Toast.makeText(
                    applicationContext, noSignalMessage,
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            mMyLocation = location
            mDeclination = MyMapUtils.getDeclination(mMyLocation)
            // The fix is persisted so that the next onCreate starts from it.
            PreferencesTools.putLocationInSharedPreferences(
                applicationContext, "pref_my_latest_location", location
            )
            if (mIsBearingOk) {
                showMyBearing(mMyLocation)
            } else {
                mBearingArrow?.remove()
            }
            // Guidance state is refreshed before drawing, so a walk stopped elsewhere is closed
            // first.
            setGuidanceState()
            showDirectionLine(TrackPoint(mCurrentTrackId, location))
            val applicationScope = (application as ForestPlacesApp).applicationScope
            applicationScope.launch {
                // The recorded track is redrawn in the background with the id current when the
                // broadcast arrived.
                drawDirectionTrack(mCurrentTrackId)
            }
        }
    }

    private fun signInAnonymously(firebaseApp: FirebaseApp) {
        val auth: FirebaseAuth = FirebaseAuth.getInstance(firebaseApp)
        // The result is only logged, and the callback is tied to this activity.
        auth.signInAnonymously()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Signed in
                    Timber.d("signInAnonymously:success")
                } else {
                    Timber.d("signInAnonymously:failed")
                }
            }
    }

    private fun addTrackedPointId(newTrackId: String?) {
        // A null or empty id adds nothing. Otherwise a set with just this id replaces the view
        // model's ids, or a new view model is built with tmnReference and changeLeaderPosition as
        // its callback. tmnReference must be set first, which the link handler does before calling
        // this method.
        if (newTrackId.isNullOrEmpty()) return
        val trackedIds: MutableSet<String> = LinkedHashSet()
        trackedIds.add(newTrackId)

        // adding or replacing tracked ID
        trackViewModel?.let {
            trackViewModel?.resetTrackedPoints(trackedIds)
        }
            ?: run {
                trackViewModel = ViewModelProvider(
                    this, FirebaseTrackViewModelFactory(
                        tmnReference, trackedIds, this::changeLeaderPosition
                    )
                ).get(FirebaseTrackViewModel::class.java)
            }

        trackedPoints = trackViewModel!!.trackedPoints
        // Update listeners
        for (pointLiveData in trackedPoints) {
            // Observing keeps each point LiveData active while the screen is started. A LiveData
            // that already has an observer is skipped.
            if (!pointLiveData.hasObservers()) {
                pointLiveData.observe(this, { data ->
                    data?.let { point ->
                        point.accuracy?.let {
                            point.accuracy!!.toInt()
                        }
                    }
                })
            }
        }
    }

    internal fun changeLeaderPosition(trackedPoint: TrackedPoint) {
        Timber.d("New data from FB in the activity $trackedPoint")
        // A point with a zero location carries encrypted coordinates in its name. They are decoded
        // with the link key, and the name is replaced by the one from the link.
        if (trackedPoint.is0Location()) {
            trackedPoint.setFromEncrypted(trackedPoint.name, mLeaderDataKey)
            trackedPoint.name = mLeaderName
        }
        // If decoding still leaves a zero location, an error toast shows and the leader is not
        // moved.
        if (trackedPoint.is0Location()) {
            Toast.makeText(this, getString(R.string.error_decoding_coordinates_msg), Toast.LENGTH_SHORT)
                .show()
            return
        }

        mLeaderPlace?.apply {
            placeLocation.latitude = trackedPoint.latitude!!
            placeLocation.longitude = trackedPoint.longitude!!
            placeLocation.sigma = trackedPoint.accuracy!!
            timeOfVisit = trackedPoint.locTime!!
            // A positive battery level becomes "N %"; otherwise the description is cleared.
            description = if (trackedPoint.battery != null && trackedPoint.battery!! > 0) {
                "${trackedPoint.battery} %"
            } else {
                ""
            }
            // When the leader is the target during active guidance, the bound service gets the new
            // position so its distance follows the leader. The first position makes the leader
            // the target, and the service is bound for it as for any other target.
            if (mTargetPlaceId == LEADER_MARKER_TAG) {
                val firstTarget = mTargetPlace == null
                mTargetPlace = mLeaderPlace
                if (firstTarget) rebindLocationService()
                // mService is non-null whenever mBound is true, because the connection callbacks
                // set both together.
                if (mBound && mGuidanceStarted) {
                    mService!!.mTargetPlace = mLeaderPlace
                }
            }
            // The marker is redrawn with the new position, and with a color that reflects the
            // fresh update time.
            setLeaderMarker(this)
        }
    }

    private fun setLeaderMarker(place: PlaceEntity) {
        mLeaderMarker?.remove()
        // Removes the previous leader marker and whatever circle mTargetCircle held, which can be
        // the target circle drawn by populateMapWithMarkersAndTracks.
        mTargetCircle?.remove()
        // Red marks the leader as target. Bright green marks a position under A_MINUTE old, so 45
        // s gives green and 75 s gives cyan. Anything older is cyan.
        val color: Int = if (mTargetPlaceId == place.id) {
            Color.RED
        } else if (System.currentTimeMillis() - place.timeOfVisit < A_MINUTE) { // updated location
            getColor(
                R.color.colorBrightGreen
            )
        } else {
            getColor(R.color.colorCyan)
        }
        // The snippet is the visit time text alone, or that text, a comma, two spaces and the
        // battery description.
        val snippet = if (TextUtils.isEmpty(place.description)) {
            place.timeOfVisitStr
        } else {
            place.timeOfVisitStr + ",  " + place.description
        }
        mLeaderMarker = mMap!!.addMarker(
            MarkerOptions().position(place.latLng).title(place.placeName).snippet(snippet)
                .icon(MyMapUtils.vectorToBitmap(this, R.drawable.ic_person_marker, color))
                .alpha(.7f)
        )
        if (place.location.accuracy > 0) {
            mTargetCircle = mMap!!.addCircle(
                CircleOptions().center(place.latLng).radius(place.location.accuracy.toDouble())
                    .strokeColor(color)
                    .strokeWidth(1f)
                    .fillColor(color and 0x0dffffff)
            )
        }
        mLeaderMarker?.let {
            it.tag = place.id
            // When the leader is the target, it replaces the active marker and circle and opens
            // its info window. The window is marked visible, so the next tap opens the detail
            // path.
            if (place.id == mTargetPlaceId) {
                mActivePlaceCircle?.remove()
                mActivePlaceMarker?.remove()
                mActivePlaceMarker = mLeaderMarker
                mLeaderMarker?.showInfoWindow()
                isMarkerInfoWindowVisible = true
            }
        }
    }

    companion object {
        private const val DEFAULT_ZOOM = 17.0f
        /**
         * Query parameter names read from a dynamic link: name, user id, key, timestamp, battery
         * and sigma.
         */
        private const val LEADER_NAME = "n"
        private const val LEADER_USER_ID = "id"

        private const val LEADER_KEY = "k"
        private const val LEADER_TIMESTAMP = "t"
        private const val LEADER_BATTERY = "b"
        private const val LEADER_SIGMA = "s"

        /**
         * Marker tag and place id of the leader, kept apart from -1 (no target) and 0 (unsaved
         * place).
         */
        private const val LEADER_MARKER_TAG = -7L
        /**
         * In milliseconds. A leader updated within this time is drawn bright green.
         */
        private const val A_MINUTE = 60000L
        /**
         * The value of the "requestCode" extra that makes a picked new place return as the
         * activity result.
         */
        private const val REQUEST_CODE_MAP = 444
        /**
         * Taken from AccessLocationUtils, so that onRequestPermissionsResult recognizes the
         * requests it makes.
         */
        private const val RC_MAP_IS_WORKING = AccessLocationUtils.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
        private const val RC_BACKGROUND_LOCATION = AccessLocationUtils.PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION

        /**
         * Compared with the link's host. Only an equal host gets live database tracking.
         */
        private const val TMN_DOMAIN = "tmn.example"

        // Firebase project
        private const val FIREBASE_APP_NAME = "tmn_database"
        /**
         * Identifiers passed to the banner constructors in setupAdBanner.
         */
        private const val YANDEX_ADVIEW_ID = "adView_map_yandex"
        private const val YANDEX_AD_BLOCK_ID = "YOUR_YANDEX_AD_BLOCK_ID"
        private const val HUAWEI_ADVIEW_ID = "adView_map_hw"
        private const val HUAWEI_AD_BLOCK_ID = "YOUR_HUAWEI_AD_BLOCK_ID"
        private const val GOOGLE_ADVIEW_ID = "adView_map_google"
    }
}
