/*
 * Shows an osmdroid map of stored places and tracks, lets the user pick a target by tapping a
 * place or long-pressing the map, and guides toward it. onCreate builds the overlays, reads the
 * Intent and then the saved state, and calls setupMap, which draws through the places LiveData and
 * binds LocationUpdatesService with the target place and the current track id. The preference
 * pref_key_requesting_location_updates is read as the guidance state, again on resume and on each
 * change. While resumed, MyLocationReceiver takes location broadcasts, redraws the direction line
 * and distance, and reloads the current track. The rotation sensor turns the map only in compass
 * mode.
 */
package su.selralia.forestplaces.ui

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
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.AnimationDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.osmdroid.api.IGeoPoint
import org.osmdroid.api.IMapController
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.infowindow.InfoWindow
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlay
import org.osmdroid.views.overlay.simplefastpoint.SimpleFastPointOverlayOptions
import org.osmdroid.views.overlay.simplefastpoint.SimplePointTheme

import su.selralia.forestplaces.Constants
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.LocationUpdatesService
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.db.TrackPoint
import su.selralia.forestplaces.utils.AccessLocationUtils
import su.selralia.forestplaces.utils.Beeper
import su.selralia.forestplaces.utils.ContentTool
import su.selralia.forestplaces.utils.DeviceUtils
import su.selralia.forestplaces.utils.GpxTool
import su.selralia.forestplaces.utils.MyMapUtils
import su.selralia.forestplaces.utils.PlaceTools
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.utils.osmpl.PolylineWithArrow
import su.selralia.forestplaces.vm.PlaceDetailViewModel
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory
import su.selralia.forestplaces.vm.PlaceListViewModel
import su.selralia.forestplaces.vm.TrackListViewModel

import timber.log.Timber

/**
 * A simple MapActivity that uses osmdroid library for maps
 *
 */

class MapOsmActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    /**
     * Controller of mOsmMap, set in onCreate and used for zooming and centering; the !! calls on
     * it assume onCreate has already run.
     */
    var iMapController: IMapController? = null

    /**
     * Assigned in onCreate right after setContentView; any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mOsmMap: MapView
    /**
     * Created only when a stored target place, with an id that is neither -1 nor 0, has to be
     * loaded by id.
     */
    private var mPlaceViewModel: PlaceDetailViewModel? = null
    /**
     * Guidance destination. When it is null there is nothing to guide to, so tapGuidanceButton
     * only shows a hint. It is passed to the service as an extra on every rebind.
     */
    private var mTargetPlace: PlaceEntity? = null
    /**
     * Number of places in the latest LiveData emission, or 0 when the emission is null.
     */
    private var mPlaceCount: Long = 0
    /**
     * Local copy of the guidance preference, refreshed by setGuidanceState and cleared by
     * stopTracking. Comparing it with the preference shows guidance that ended outside this
     * screen.
     */
    private var mGuidanceStarted = false
    private var tvDistance: TextView? = null
    /**
     * Tracks drawn in cyan. They come from the Intent, from a loaded GPX file or from the saved
     * state.
     */
    private var mStoredTracks: List<Track>? = null
    /**
     * A single track's points, drawn in cyan. When it is set, setupMap fits the map to it in
     * preference to mStoredTracks.
     */
    private var mTargetTrack: List<TrackPoint>? = null
    /**
     * Latest accepted location, seeded from the preference pref_my_latest_location so the
     * declination and the my-location button work before a live location arrives.
     */
    private var mMyLocation: Location? = null
    private var mMyLocationOverlay: MyLocationNewOverlay? = null
    /**
     * Dashed red line between the previous and the latest flag markers.
     */
    private var mSightLine: Polyline? = null
    /**
     * Flag markers are created lazily by showCurrentTrackAndFlags and moved, not recreated, on
     * later redraws.
     */
    private var mLatestMarker: Marker? = null
    private var mPrevMarker: Marker? = null
    /**
     * Red arrow line from the latest accepted location to the target place, rebuilt on each
     * accepted broadcast.
     */
    private var mDirectionLine: PolylineWithArrow? = null
    /**
     * Blue line of the track being recorded, replaced on each redraw.
     */
    private var mTrackLine: Polyline? = null
    private var walkAnimation: AnimationDrawable? = null
    private lateinit var mGuidanceFab: ExtendedFloatingActionButton
    /**
     * Disabled in compass rotation mode, so touch rotation does not compete with the sensor for
     * the map orientation.
     */
    private var mRotationGestureOverlay: RotationGestureOverlay? = null
    private var mSensorManager: SensorManager? = null
    /**
     * Raw sensor azimuth in degrees, without declination, at the last applied rotation.
     * onSensorChanged measures its 0.5-degree threshold against it.
     */
    private var mOldAngle = 0.0
    /**
     * Accuracy circle around the active place marker, replaced on each places emission.
     */
    private var mActivePlaceCircle: Polygon? = null
    private var mMyCompassView: MyCompassView? = null
    /**
     * Created once and reused. Its id string is "-1" for an unsaved point or the stored place id,
     * and onActiveMarkerClick parses it back.
     */
    private var mActivePlaceMarker: Marker? = null
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach this screen only
     * while it is resumed.
     */
    private var myLocationReceiver: MyLocationReceiver? = null

    // Used for managing map rotation modes
    private var mMapRotationType = 0
    /**
     * Gates most beeps; loaded from PreferencesTools in onCreate and flipped by setSwitchMuteMode.
     */
    private var isVoiceEnabled = true


    // Stored Place data source
    private var mPlaceListViewModel: PlaceListViewModel? = null
    /**
     * Replaced as a whole on each places emission, so only one set of place points is on the map
     * at a time.
     */
    private var mStoredPointsOverlay: SimpleFastPointOverlay? = null
    // The stored tracks' lines and circles now on the map
    private val mStoredTrackOverlays = ArrayList<Overlay>()

    //Stored Tracks data source
    private var mTrackListViewModel: TrackListViewModel? = null

    /**
     * -1 means no target, 0 an unsaved point from a long press or a coordinate link, and any other
     * value a stored place id.
     */
    private var mTargetPlaceId: Long = -1

    // Location service binding
    @Volatile
    internal var mCurrentTrackId = 0L
    /**
     * Set and cleared by mServiceConnection. It stays null until the binding connects, so calls
     * through it are skipped until then.
     */
    private var mService: LocationUpdatesService? = null
    /**
     * True only between onServiceConnected and an unbind or a disconnect; a bindService call that
     * has not connected yet leaves it false.
     */
    internal var mBound = false
    /**
     * Set to true in onCreate and passed on to showSaveMarkerDialog.
     */
    private var isUnlimited = false

    // Compass on a map
    private var mDeclination = 0f
    /**
     * 4x4 rotation matrix filled by getRotationMatrixFromVector and read by getOrientation; kept
     * as a field so every sensor event reuses the same array.
     */
    private val mRotationMatrix = FloatArray(16)

    /**
     * Binding callbacks. The binder is cast to LocationUpdatesService.LocalBinder, which works
     * only for a service running in this process.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isUnlimited = true
        mPlaceListViewModel = ViewModelProvider(this).get(PlaceListViewModel::class.java)
        mTrackListViewModel = ViewModelProvider(this).get(TrackListViewModel::class.java)
        val ctx = applicationContext

        // Set the user agent and the tile expiration
        if (Configuration.getInstance() != null) {
            // Loads the osmdroid settings from the default shared preferences. onResume loads them
            // again and onPause saves them.
            Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
            // osmdroid sends this value as the User-Agent of its tile requests; here it is the
            // app's package name.
            Configuration.getInstance().userAgentValue = ctx.packageName
            Configuration.getInstance().expirationExtendedDuration = 1296000000L //expire osmdroid tiles after 15 days
            Configuration.getInstance().expirationOverrideDuration = 1296000000L //expire osmdroid tiles after 15 days
        }
        setContentView(R.layout.activity_osm_map)
        mOsmMap = findViewById(R.id.map)
        // The stored source id picks the tile source before any overlay is added.
        setMapSourceType(PreferencesTools.getMapSource(ctx))
        val copyrightOverlay = CopyrightOverlay(ctx)
        mOsmMap.overlays.add(copyrightOverlay)


        // Get the location from shared preferences for the compass
        mMyLocation = PreferencesTools.getLocationFromSharedPreferences(ctx, "pref_my_latest_location")
        // Declination depends on position, so it is recomputed whenever mMyLocation changes.
        mDeclination = MyMapUtils.getDeclination(mMyLocation)

        // Sensor Manager for the Rotation Vector Sensor.
        // This is a virtual sensor that makes Rotation Matrix
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Enabled here; setMapRotationTypeIcon below turns it off again when compass mode is
        // stored.
        mRotationGestureOverlay = RotationGestureOverlay(mOsmMap)
        mRotationGestureOverlay!!.isEnabled = true
        mOsmMap.setMultiTouchControls(true)
        mOsmMap.overlays.add(mRotationGestureOverlay)

        val gpsMyLocationProvider: IMyLocationProvider = GpsMyLocationProvider(ctx)
        mMyLocationOverlay = MyLocationNewOverlay(gpsMyLocationProvider, mOsmMap)
        // Starts the overlay's own GPS provider; goToMyCurrentLocation prefers its position over
        // mMyLocation.
        mMyLocationOverlay!!.enableMyLocation()
        mOsmMap.overlays.add(mMyLocationOverlay)
        val displayMetrics = resources.displayMetrics
        val scaleBarOverlay = ScaleBarOverlay(mOsmMap)
        scaleBarOverlay.setCentred(true)
        // Centred, with offsets of half the screen width horizontally and 10 pixels vertically.
        scaleBarOverlay.setScaleBarOffset(displayMetrics.widthPixels / 2, 10)
        mOsmMap.overlays.add(scaleBarOverlay)
        iMapController = mOsmMap.controller
        val myLocationButton = findViewById<AppCompatImageButton>(R.id.btn_my_location)
        myLocationButton.setOnClickListener { onClickMyLocation(it) }
        val fabAdd = findViewById<View>(R.id.fab_add)
        fabAdd.setOnClickListener { addNewPlace() }
        tvDistance = findViewById(R.id.tv_distance)
        tvDistance?.text = ""
        tvDistance?.visibility = View.GONE
        val buttonRotationType = findViewById<AppCompatImageButton>(R.id.btn_rotation_type)
        // Without a compass the rotation button is hidden and manual mode is forced, so
        // onSensorChanged never turns the map.
        if (DeviceUtils.hasCompass(applicationContext)) {
            mMapRotationType = PreferencesTools.getMapRotationType(this)
            buttonRotationType.setOnClickListener { onClickMapRotationType(it) }
        } else {
            buttonRotationType.visibility = View.INVISIBLE
            mMapRotationType = 0
        }
        // Must run after mRotationGestureOverlay exists, because it enables or disables that
        // overlay.
        setMapRotationTypeIcon(mMapRotationType)
        val buttonMute = findViewById<AppCompatImageButton>(R.id.btn_mute)
        isVoiceEnabled = PreferencesTools.isVoiceEnabled(this)
        buttonMute.setImageResource(if (isVoiceEnabled) R.drawable.ic_volume_up else R.drawable.ic_volume_off)
        buttonMute.setOnClickListener { setSwitchMuteMode(it) }
        // Created here but registered only in onResume.
        myLocationReceiver = MyLocationReceiver()

        // Process Intent if any
        intent?.let { intent ->
            if (intent.hasExtra("instance_track_points")) {
                // Track views show the home button and title; the home item goes through
                // onBackPressed.
                supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_TITLE)
                mTargetTrack = intent.getParcelableArrayListExtra("instance_track_points")
            }
            if (intent.hasExtra("instance_stored_tracks")) {
                supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_TITLE)
                mStoredTracks = intent.getParcelableArrayListExtra("instance_stored_tracks")
            }
            if (intent.hasExtra("instance_current_location")) {
                // A location passed by the caller replaces the one from preferences, and its
                // declination is recomputed.
                mMyLocation = intent.getParcelableExtra("instance_current_location")
                mDeclination = MyMapUtils.getDeclination(mMyLocation)
            }
            // mTargetPlaceId still holds its initial -1 here, so this branch depends on the place
            // id extra alone, and the data URI is examined only when that extra is absent.
            if (mTargetPlaceId == -1L && intent.hasExtra("instance_place_id")) {
                mTargetPlaceId = intent.getLongExtra("instance_place_id", -1L)
                if (intent.hasExtra("instance_place_entity")) {
                    // A passed entity gives the marker data at once; a stored id still triggers
                    // the view model load further down, which replaces it.
                    mTargetPlace = intent.getParcelableExtra("instance_place_entity")
                }
            } else {
                val intentData: Uri? = intent.data
                intentData?.apply {
                    Timber.i("MapActivity started via link has been clicked: %s", intent.dataString)
                    // ContentTool resolves the display name of the content URI; only names ending
                    // in ".gpx", in any letter case, are parsed as GPX.
                    val fileDisplayName = ContentTool(this@MapOsmActivity).getFileDisplayName(this)
                    Timber.i("Display file name: %s", fileDisplayName)
                    if (fileDisplayName.lowercase(Locale.getDefault()).endsWith(".gpx")) {
                        // The file is parsed on the main thread before any track is inserted.
                        val listOfTracks: List<Track> = GpxTool(this@MapOsmActivity).loadTracksFromGpxFile(this)
                        // Check duplication on insert
                        mTrackListViewModel?.loadAllTrackHeaders()?.observe(this@MapOsmActivity, object : Observer<List<TrackHeader>?> {
                            // The observer detaches itself on its first emission, so the duplicate
                            // check and the insert run once per launch and not on every later
                            // change to the headers.
                            override fun onChanged(existingTrackHeaders: List<TrackHeader>?) {
                                mTrackListViewModel?.let { listViewModel -> listViewModel.loadAllTrackHeaders()?.removeObserver(this) }
                                // With duplicates the user decides: Yes inserts the tracks anyway,
                                // No closes the screen without loading the file.
                                if (PlaceTools.thereIsDuplication(listOfTracks, existingTrackHeaders!!)) {
                                    AlertDialog.Builder(this@MapOsmActivity).apply {
                                        setMessage(R.string.confirm_upload_duplicates)
                                        setPositiveButton(R.string.yes) { _, _ ->
                                            mTrackListViewModel!!.insertTracks(listOfTracks) //then add tracks to db
                                            mStoredTracks = listOfTracks
                                            Toast.makeText(this@MapOsmActivity, String.format(Locale.getDefault(), getString(R.string.file_with_tracks_loaded), mStoredTracks!!.size), Toast.LENGTH_LONG).show()
                                            // Fetches a fresh next track id from the repository
                                            // after the insert, then draws the loaded tracks.
                                            setNextTrackId()
                                            setupMap()
                                        }
                                        setNegativeButton(R.string.no) { dialog, _ ->
                                            dialog?.dismiss()
                                            // Declining finishes the screen, so nothing from the
                                            // file is shown or stored.
                                            finish()
                                        }
                                        val alert = create()
                                        alert.show()
                                    }
                                } else {
                                    // Without duplicates the tracks are inserted and shown without
                                    // asking.
                                    mTrackListViewModel?.insertTracks(listOfTracks) //then add tracks to db
                                    mStoredTracks = listOfTracks
                                    Toast.makeText(this@MapOsmActivity, String.format(Locale.getDefault(), getString(R.string.file_with_tracks_loaded), mStoredTracks!!.size), Toast.LENGTH_LONG).show()
                                    setNextTrackId()
                                    setupMap()
                                }
                            }
                        })
                    } else if (this.isHierarchical) {
                        // Let's try work with coordinates
                        val coordinates = getQueryParameter("q")?.split(",")
                        // For a link with q=10.5,20.25 the target becomes an unsaved place at
                        // latitude 10.5, longitude 20.25, named by its formatted coordinates. Any
                        // third value is ignored, and the values pass through Float, so only about
                        // seven significant digits survive.
                        coordinates?.apply {
                            // A "q" that is not two numbers sets no target.
                            val lat = get(0).toFloatOrNull() ?: return@apply
                            val lng = getOrNull(1)?.toFloatOrNull() ?: return@apply
                            val latLngPosition = LatLng(lat.toDouble(), lng.toDouble())
                            // Id 0 marks the point as unsaved, so the view model load below is
                            // skipped and onActiveMarkerClick later offers to save it.
                            mTargetPlaceId = 0
                            mTargetPlace = PlaceEntity(0L, PlaceTools.pointCoordinates(this@MapOsmActivity, latLngPosition), latLngPosition, 0)
                        }
                    }
                }
            }
        }

        // Restore the saved state over the Intent data
        if (savedInstanceState != null) {
            // The saved id may be 0 for an unsaved point, which also keeps the view model load
            // below from running.
            mTargetPlaceId = savedInstanceState.getLong("instance_place_id")
            mCurrentTrackId = savedInstanceState.getLong("instance_track_id")
            if (savedInstanceState.containsKey("instance_place_entity")) {
                mTargetPlace = savedInstanceState.getParcelable("instance_place_entity")
            }
            if (savedInstanceState.containsKey("instance_track_points")) {
                mTargetTrack = savedInstanceState.getParcelableArrayList("instance_track_points")
            }
            if (savedInstanceState.containsKey("instance_stored_tracks")) {
                mStoredTracks = savedInstanceState.getParcelableArrayList("instance_stored_tracks")
            }
        }
        if (mCurrentTrackId == 0L) {
            // 0 means no track id yet, so the next id kept in preferences is used;
            // applyNextTrackId later keeps that preference in step with the repository.
            mCurrentTrackId = PreferencesTools.getNextTrackId(applicationContext)
        }

        //Add leading/trailing line animation
        mGuidanceFab = findViewById(R.id.fab_guidance)
        // WalkAnimation supplies the animated drawable that setButtonState starts or stops
        // according to the guidance state.
        walkAnimation = WalkAnimation.initAnimation(mGuidanceFab)
        mGuidanceFab.setOnClickListener { tapGuidanceButton() }

        // Create MyCompassView to use in the layout, visible and placed at the top
        mMyCompassView = createCompassView(true, true)

        // Set an Overlay that reacts on long taps, it will be used for adding new places
        val mapEventsReceiver: MapEventsReceiver = object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                return false
            }

            override fun longPressHelper(p: GeoPoint): Boolean {
                // A long press makes a temporary target place; returning false leaves the event
                // unconsumed.
                setTempPlaceMark(p)
                return false
            }
        }
        val mapEventsOverlay = MapEventsOverlay(mapEventsReceiver)
        mOsmMap.overlays.add(mapEventsOverlay)


        // Keep the compass view in sync with the map orientation
        mOsmMap.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent): Boolean {
                val newRotation = mOsmMap.mapOrientation
                // For example, a map orientation of 30 gives a compass azimuth of 330 through
                // getRotationAngle.
                val rotationAngle = getRotationAngle(newRotation)
                mMyCompassView!!.setAzimuth(rotationAngle)
                mMyCompassView!!.invalidate()
                return false
            }

            override fun onZoom(event: ZoomEvent): Boolean {
                val newRotation = mOsmMap.mapOrientation
                val rotationAngle = getRotationAngle(newRotation)
                mMyCompassView!!.setAzimuth(rotationAngle)
                mMyCompassView!!.invalidate()
                return false
            }
        })

        // Load the target place by its id
        if (mTargetPlaceId != -1L && mTargetPlaceId != 0L) {
            // The observer detaches after the first value, so setupMap runs once; a null place
            // leaves the map without a target.
            val factory = PlaceDetailViewModelFactory(application, mTargetPlaceId)
            mPlaceViewModel = ViewModelProvider(this, factory).get(PlaceDetailViewModel::class.java)
            mPlaceViewModel!!.place.observe(this, object : Observer<PlaceEntity?> {
                override fun onChanged(place: PlaceEntity?) {
                    mPlaceViewModel!!.place.removeObserver(this)
                    mTargetPlace = place
                    setupMap()
                }
            })
        } else {
            // No stored id to wait for, so the map is drawn right away with whatever target the
            // Intent or the saved state gave.
            setupMap()
        }
        if (!AccessLocationUtils.isLocationPermissionGranted(this)) {
            // The answer arrives in onRequestPermissionsResult, which redraws the map in every
            // case.
            AccessLocationUtils.requestLocationPermissions(this@MapOsmActivity)
        }

        // Call up the options menu
        invalidateOptionsMenu()
        // Records OSM as the preferred map type in preferences.
        PreferencesTools.setPreferredMapType(this, Constants.MapType.OSM)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_osm_type, menu)
        return true
    }

    // Reflect a selected map type in an Options menu
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Ids 1, 2 and 3 match the menu items and setMapSourceType; any other stored value checks
        // no item.
        when (PreferencesTools.getMapSource(this)) {
            1 -> menu.findItem(R.id.action_set_openstreetmap).isChecked = true
            2 -> menu.findItem(R.id.action_set_hikebikemap).isChecked = true
            3 -> menu.findItem(R.id.action_set_opentopo).isChecked = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                // The home item goes through onBackPressed, so running guidance is stopped before
                // the screen closes.
                onBackPressed()
                return true
            }
            R.id.action_set_openstreetmap -> {
                setMapSourceType(1)
                true
            }
            R.id.action_set_hikebikemap -> {
                setMapSourceType(2)
                true
            }
            R.id.action_set_opentopo -> {
                setMapSourceType(3)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setMapSourceType(typeId: Int) {
        // The id is stored before it is applied, so onPrepareOptionsMenu and the next onCreate use
        // it. An id other than 1, 2 or 3 is stored but leaves the tiles unchanged.
        PreferencesTools.setMapSource(this, typeId)
        when (typeId) {
            1 -> mOsmMap.setTileSource(TileSourceFactory.MAPNIK)
            2 -> mOsmMap.setTileSource(TileSourceFactory.HIKEBIKEMAP)
            3 -> mOsmMap.setTileSource(TileSourceFactory.OpenTopo)
        }
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Tiles are scaled to screen density only on devices whose isTablet resource is false.
        mOsmMap.setTilesScaledToDpi(!isTablet)
        mOsmMap.invalidate()
    }

    private fun onClickMyLocation(v: View) {
        goToMyCurrentLocation()
    }

    private fun goToMyCurrentLocation() {
        // The overlay's live position wins; mMyLocation, from preferences, the Intent or a
        // broadcast, is the fallback. With neither, the map does not move.
        var currentLocation: GeoPoint? = mMyLocationOverlay!!.myLocation
        if (currentLocation != null) {
            // lastFix is the overlay's Location behind myLocation; taking it also refreshes the
            // declination.
            mMyLocation = mMyLocationOverlay!!.lastFix
            mDeclination = MyMapUtils.getDeclination(mMyLocation)
        } else if (mMyLocation != null) {
            currentLocation = GeoPoint(mMyLocation!!)
        }
        if (currentLocation != null) {
            // Zooms to DEFAULT_ZOOM, 17, and centres on the chosen position.
            iMapController!!.setZoom(DEFAULT_ZOOM.toDouble())
            iMapController!!.setCenter(currentLocation)
            mOsmMap.invalidate()
        }
    }

    override fun onStart() {
        super.onStart()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Lets onSharedPreferenceChanged follow guidance changes while the screen is started;
        // onStop removes the listener.
        prefs.registerOnSharedPreferenceChangeListener(this)
        if (mTargetPlace != null) {
            // Rebinding sends the target place and track id to the service; without a target no
            // binding is made here.
            rebindLocationService()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the osmdroid settings saved by onPause before the map view resumes.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        mOsmMap.onResume()

        // Register the listener
        mSensorManager?.registerListener(this, mSensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI)

        // OSM related broadcast listener
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(myLocationReceiver!!, IntentFilter("su.selralia.forestplaces.locationupdatesforegroundservice.broadcast"))

        // Recourse from the LocationTracker
        setGuidanceState()
    }

    public override fun onPause() {
        super.onPause()
        // Saves the osmdroid settings, the counterpart of the load in onResume.
        Configuration.getInstance().save(this, PreferenceManager.getDefaultSharedPreferences(this))
        mOsmMap.onPause()
        // OSM related broadcast listener
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(myLocationReceiver!!)
        // SensorManager
        mSensorManager?.unregisterListener(this)
    }

    override fun onStop() {
        super.onStop()
        // Unbinds only a connected binding and clears the flag itself, since onServiceDisconnected
        // is not called for an explicit unbind.
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Active only between onStart and onStop, where the listener is registered.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) { // Update the guidance state in response to changes in
// shared preferences.
        if ("pref_key_requesting_location_updates" == key) {
            setGuidanceState()
        }
    }

    // onCreate and onRestoreInstanceState both read the same saved bundle.

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //Put PlaceEntity instance to save it
        outState.putParcelable("instance_place_entity", mTargetPlace) //Saving
        // The ids and lists are saved so that onCreate and onRestoreInstanceState rebuild the same
        // target and the same drawings.
        outState.putLong("instance_place_id", mTargetPlaceId)
        outState.putLong("instance_track_id", mCurrentTrackId)
        // A null list is stored as a null entry under its key, so containsKey is still true on
        // restore and the field is set back to null.
        outState.putParcelableArrayList("instance_track_points", mTargetTrack as ArrayList<out Parcelable>?)
        outState.putParcelableArrayList("instance_stored_tracks", mStoredTracks as ArrayList<out Parcelable>?)
        if (mActivePlaceMarker != null) {
            outState.putParcelable("instance_destination", mActivePlaceMarker!!.position)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        //On restoring this activity restore PlaceEntity instance
        mTargetPlaceId = savedInstanceState.getLong("instance_place_id")
        // This runs after onStart, so a rebind done in onStart already used the values read in
        // onCreate; these reads set the same values again.
        mCurrentTrackId = savedInstanceState.getLong("instance_track_id")
        if (savedInstanceState.containsKey("instance_place_entity")) {
            mTargetPlace = savedInstanceState.getParcelable("instance_place_entity") //Restoring
        }
        if (savedInstanceState.containsKey("instance_track_points")) {
            mTargetTrack = savedInstanceState.getParcelableArrayList("instance_track_points")
        }
        if (savedInstanceState.containsKey("instance_stored_tracks")) {
            mStoredTracks = savedInstanceState.getParcelableArrayList("instance_stored_tracks")
        }
    }

    // Reads the guidance state and clears the guidance overlays when it is off
    private fun setGuidanceState() {
        // The preference is the source of truth for guidance. This is also re-run from
        // onSharedPreferenceChanged when the service flips it. Guidance that ended while this
        // screen still guided (the notification's Stop) closes its track here.
        if (mGuidanceStarted && !PreferencesTools.isRequestingLocationUpdates(this)) stopTracking(mCurrentTrackId)
        // Re-read after the possible stopTracking, because the preference, not the local flag,
        // decides the state.
        mGuidanceStarted = PreferencesTools.isRequestingLocationUpdates(this)
        if (!mGuidanceStarted) {
            // With guidance off, the sight line, direction line, current track, flags and distance
            // text are removed, so a later start draws on a map without leftovers.
            if (mSightLine != null) mOsmMap.overlays.remove(mSightLine)
            mSightLine = null
            removeDirectionLine()
            removeCurrentTrack()
            tvDistance!!.clearAnimation()
            tvDistance!!.text = ""
            tvDistance!!.visibility = View.GONE
        }
        // The guidance button follows the state just read.
        setButtonState()
    }

    // Sets the rotation button icon. Map rotation by Rotation Gesture is unlocked except for the compass mode.
    private fun setMapRotationTypeIcon(rotationType: Int) {
        var mapRotationTypeDrawable = R.drawable.ic_rotation_manual
        // 0 is manual rotation and 1 is compass rotation; any other value falls back to manual,
        // with gestures on and the manual icon.
        when (rotationType) {
            0 -> {
                mRotationGestureOverlay!!.isEnabled = true
            }
            1 -> {
                mRotationGestureOverlay!!.isEnabled = false
                mapRotationTypeDrawable = R.drawable.ic_rotation_by_compass
            }
            else -> {
                mRotationGestureOverlay!!.isEnabled = true
            }
        }
        val btnRotationType = findViewById<AppCompatImageButton>(R.id.btn_rotation_type)
        btnRotationType.setImageResource(mapRotationTypeDrawable)
    }

    // Toggles the map rotation type between manual and by compass
    private fun onClickMapRotationType(v: View) {
        if (isVoiceEnabled) Beeper.beep(ToneGenerator.TONE_PROP_BEEP)
        // Cycles 0 to 1 and back to 0; any value of 1 or more becomes 0.
        mMapRotationType = if (mMapRotationType < 1) mMapRotationType + 1 else 0
        PreferencesTools.setMapRotationType(this, mMapRotationType)
        setMapRotationTypeIcon(mMapRotationType)
        if (mMapRotationType == 1) {
            // Resetting the reference to 0 makes the next rotation-vector event move the map at
            // once, unless the raw azimuth lies within 0.5 degrees of 0.
            mOldAngle = 0.0
        }
        Toast.makeText(this, getString(R.string.map_rotation) + " " +
            PreferencesTools.getMapRotationTypeStr(this), Toast.LENGTH_LONG).show()
    }

    private fun setSwitchMuteMode(v: View) {
        var buttonIcon = R.drawable.ic_volume_up
        // Beeps on every toggle, including the switch to muted, regardless of isVoiceEnabled.
        Beeper.beep(ToneGenerator.TONE_PROP_BEEP)
        // The new state is the negation of the stored preference, not of the field.
        isVoiceEnabled = !PreferencesTools.isVoiceEnabled(this)
        PreferencesTools.setVoiceEnabled(this, isVoiceEnabled)
        // Set the button state
        if (!isVoiceEnabled) {
            buttonIcon = R.drawable.ic_volume_off
            Toast.makeText(this, getString(R.string.voice_prompts_off), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.voice_prompts_on), Toast.LENGTH_SHORT).show()
        }
        val buttonMute = findViewById<AppCompatImageButton>(R.id.btn_mute)
        buttonMute.setImageResource(buttonIcon)
    }

    // Working with Sensors. At the moment, it's used for the map rotation and the Compass View rotation
    override fun onSensorChanged(event: SensorEvent) {
        // If the compass mode is selected
        if (mMapRotationType != 1) return
        // Only rotation-vector events are used; onAccuracyChanged ignores accuracy changes.
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values)
            val orientationAngles = FloatArray(3)
            // Get the azimuth to recalc it to take into account a declination
            SensorManager.getOrientation(mRotationMatrix, orientationAngles)
            // Map and compass update only when the raw azimuth moved more than 0.5 degrees from
            // the raw azimuth of the last applied rotation (stored below), so slow turns add up.
            if (Math.abs(Math.toDegrees(orientationAngles[0].toDouble()) - mOldAngle) > 0.5) {
                // For a raw azimuth of 90 and a declination of 5, the azimuth is 95 and the map
                // orientation 360 - 95 = 265. For a raw -30 with declination 10, -20 becomes 380
                // and then wraps to 20.
                val azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat() + mDeclination
                var newRotation = Math.toDegrees(orientationAngles[0].toDouble()).toFloat() + mDeclination
                if (newRotation > 360) newRotation -= 360.0f
                newRotation = 360 - newRotation
                if (newRotation < 0f) newRotation += 360.0f
                if (newRotation > 360f) newRotation -= 360.0f
                mOsmMap.setMapOrientation(newRotation)
                // The compass gets the azimuth before wrapping, which can be negative, such as -20
                // in the second example.
                mMyCompassView!!.setAzimuth(azimuth)
                mMyCompassView!!.invalidate()
                mOldAngle = Math.toDegrees(orientationAngles[0].toDouble())
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    // Creates a Compass View and puts it onto the map layout
    private fun createCompassView(isEnabled: Boolean, isSideTop: Boolean): MyCompassView {
        // Compass overlay on the Map
        val myCompassView = MyCompassView(applicationContext, isSideTop)

        // Apply the specified Visibility
        myCompassView.visibility = if (isEnabled) View.VISIBLE else View.INVISIBLE

        // Init the Compass Layout
        val myCompassParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Top-left when isSideTop is true, bottom-left otherwise; onCreate asks for the top.
        myCompassParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        myCompassParams.addRule(if (!isSideTop) RelativeLayout.ALIGN_PARENT_BOTTOM else RelativeLayout.ALIGN_PARENT_TOP)

        // Assign it
        val relativeLayout = findViewById<RelativeLayout>(R.id.relative_layout_osm_map)
        // Added as the last child of the RelativeLayout, so it is drawn over the map.
        relativeLayout.addView(myCompassView, myCompassParams)
        return myCompassView
    }

    /**
     * Rebuilds the place points, the active marker with its accuracy circle and the stored tracks
     * inside a places LiveData observer, so everything is redrawn on each emission.
     * activePlaceLocation places the marker and caption titles it when mTargetPlace is null;
     * accuracy sizes the circle unless the target place supplies its own sigma. The calls from
     * setupMap, setTempPlaceMark and onMarkerClick replace one another.
     */
    private fun populateMapWithMarkersAndTracks(activePlaceLocation: GeoPoint?, accuracy: Int, caption: String?) {
        if (mPlaceListViewModel != null) {
            val allLivePlaces = mPlaceListViewModel!!.allPlaces
            // One observer at a time, with this call's arguments: earlier ones would redraw too.
            allLivePlaces?.removeObservers(this)
            allLivePlaces?.observe(this) { places ->
                // Here we will rebuild the SimpleFastPointOverlay
                if (places == null) {
                    // A null emission only zeroes the count and leaves the existing overlays in
                    // place.
                    mPlaceCount = 0
                    return@observe
                }
                mPlaceCount = places.size.toLong()
                Timber.d("Updating list of places from LiveData in ViewModel from MapActivity")
                val labelledPlaces = ArrayList<LabelledGeoPlace>()
                // A stored target is looked up again in the fresh list, while an unsaved point
                // with id 0 keeps its entity. If the stored place has gone from the list, or the
                // id is -1, mTargetPlace ends up null.
                if (mTargetPlaceId != 0L) {
                    mTargetPlace = null
                }
                for (place in places) {
                    val latitude = place.location.latitude
                    val longitude = place.location.longitude
                    val placeName = place.placeName
                    val id = place.id.toString()
                    labelledPlaces.add(LabelledGeoPlace(latitude, longitude, placeName, id))
                    if (place.id == mTargetPlaceId) {
                        mTargetPlace = place
                    }
                }
                if (mStoredPointsOverlay != null) {
                    // The old point overlay goes before the new one is added.
                    mOsmMap.overlays.remove(mStoredPointsOverlay)
                }
                mStoredPointsOverlay = getFastPointOverlay(labelledPlaces)
                mOsmMap.overlays.add(mStoredPointsOverlay)
                //Closing all info windows brought in the SimpleFastPointOverlay
                InfoWindow.closeAllInfoWindowsOn(mOsmMap)
                // Starts from the caller's accuracy; a target place overrides it below.
                var sigma = accuracy
                activePlaceLocation?.let { point ->
                    val pointCaption = caption ?: ""
                    // Create the active place marker once and reuse it
                    if (mActivePlaceMarker == null) {
                        mActivePlaceMarker = Marker(mOsmMap).apply {
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            icon = AppCompatResources.getDrawable(this@MapOsmActivity, R.drawable.ic_location_on_red)
                            setOnMarkerClickListener { _, _ -> onActiveMarkerClick() }
                        }
                        mOsmMap.overlays.add(mActivePlaceMarker)
                    }
                    mActivePlaceMarker?.let {
                        // Defaults for a bare point: the caller's caption, no description and id
                        // "-1".
                        it.title = pointCaption
                        it.subDescription = null
                        it.id = "-1"
                        it.position = point
                        mTargetPlace?.also { place ->
                            // Place data description
                            it.title = place.placeName
                            it.subDescription = place.description
                            it.id = place.id.toString()
                            it.position = GeoPoint(place.location)
                            // Apply the Place accuracy
                            sigma = place.placeLocation.sigma
                            // The info window opens only for stored places.
                            if (place.id != -1L && place.id != 0L) {
                                it.showInfoWindow()
                            }
                        }
                    }
                    // The previous circle is removed first, and a new one is drawn only for a
                    // positive sigma; a long press passes 0 and so gets no circle.
                    mOsmMap.overlays.remove(mActivePlaceCircle)
                    if (mActivePlaceMarker != null && sigma > 0) {
                        val colorDeepOrange = resources.getColor(R.color.colorDeepOrange600)
                        mActivePlaceCircle = OsmCircle(mActivePlaceMarker?.position, sigma.toDouble(), colorDeepOrange, 1).also {
                            mOsmMap.overlays.add(it)
                        }.apply {
                            this.setOnClickListener { _, _, _ ->
                                onActiveMarkerClick()
                            }
                        }
                    }
                }
                // The tracks drawn by the previous emission are removed before drawing them again.
                mOsmMap.overlays.removeAll(mStoredTrackOverlays)
                mStoredTrackOverlays.clear()
                // showStoredTracks refills mStoredTrackOverlays, which is what the next emission
                // removes again.
                mStoredTracks?.forEach {
                    showStoredTracks(it.listOfPoints, resources.getColor(R.color.colorCyan))
                }
                // The single track is drawn in addition to the stored tracks, in the same cyan.
                mTargetTrack?.also {
                    showStoredTracks(it, resources.getColor(R.color.colorCyan))
                }
                mOsmMap.invalidate()
            }
        }
    }

    private fun onActiveMarkerClick(): Boolean {
        val place: PlaceEntity
        if (mActivePlaceMarker == null) return false
        // The first tap opens the info window; a tap while it is shown acts on the place.
        if (mActivePlaceMarker!!.isInfoWindowShown) {
            // Don't react while the guidance is on
            if (mGuidanceStarted) return false
            // Marker without id
            if (TextUtils.isEmpty(mActivePlaceMarker!!.id)) return false
            // The ids "-1" and "0" stand for an unsaved point; any other id is opened as a stored
            // place.
            val placeId = mActivePlaceMarker!!.id.toLong()
            if (placeId == 0L || placeId == -1L) { // Check is it an imaginary temp place
                // Make a name for the temp place
                val placeName = mActivePlaceMarker!!.title ?: getString(R.string.title_new_place)
                place = PlaceEntity(0L, placeName, LatLng(mActivePlaceMarker!!.position.latitude, mActivePlaceMarker!!.position.longitude), 0)
                // The new entity is stamped with the current time as its time of visit.
                place.timeOfVisit = System.currentTimeMillis()
                // If started for a result, return the place data to the caller
                if (intent.getIntExtra("requestCode", 0) == 444) {
                    val resultIntent = Intent()
                    resultIntent.putExtra("instance_place_entity", place)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                    return true
                } else {
                    // Otherwise the save dialog runs, with setupMap as its callback to redraw the
                    // map.
                    MyMapUtils.showSaveMarkerDialog(this, place, isUnlimited) {
                        setupMap()
                    }
                }
            } else { // The place is already saved in the DB, open it for review
                // Stored places open in PlaceDetailActivity by their id.
                val intent = Intent(this, PlaceDetailActivity::class.java).apply {
                    putExtra("instance_place_id", placeId)
                }
                startActivity(intent)
            }
        } else {
            mActivePlaceMarker!!.showInfoWindow()
        }
        return true
    }

    private fun getFastPointOverlay(labelledPlaces: List<IGeoPoint>): SimpleFastPointOverlay {
        // The labelled points serve both as coordinates and, with the second argument true, as
        // labels.
        val simplePointTheme: SimplePointTheme = SimplePointTheme(labelledPlaces, true)

        // create point style
        val pointStyle = Paint()
        pointStyle.style = Paint.Style.FILL
        pointStyle.color = Color.BLUE

        // create label style
        val textStyle = Paint()
        textStyle.style = Paint.Style.FILL
        textStyle.color = Color.BLUE
        textStyle.textAlign = Paint.Align.CENTER
        textStyle.textSize = 32f

        // set some visual options for the overlay
        // we use here MAXIMUM_OPTIMIZATION algorithm
        val options: SimpleFastPointOverlayOptions = SimpleFastPointOverlayOptions.getDefaultStyle()
            .setAlgorithm(SimpleFastPointOverlayOptions.RenderingAlgorithm.MAXIMUM_OPTIMIZATION)
            .setRadius(8f).setIsClickable(true).setCellSize(16).setTextStyle(textStyle)
            .setPointStyle(pointStyle)
        val fastPointOverlay: SimpleFastPointOverlay = SimpleFastPointOverlay(simplePointTheme, options)

        // Setting the clickListener to react on a tap
        fastPointOverlay.setOnClickListener { points, index -> onMarkerClick(points[index] as LabelledGeoPlace) }
        return fastPointOverlay
    }

    private fun removeDirectionLine() {
        // Removes and forgets the direction line; with none on the map it only invalidates.
        if (mDirectionLine != null) {
            mOsmMap.overlays.remove(mDirectionLine)
        }
        mDirectionLine = null
        mOsmMap.invalidate()
    }

    private fun removeCurrentTrack() {
        // Removes and forgets the track line and both flag markers, so showCurrentTrackAndFlags
        // creates the markers afresh next time.
        if (mTrackLine != null) {
            mOsmMap.overlays.remove(mTrackLine)
        }
        mTrackLine = null
        if (mPrevMarker != null) {
            mOsmMap.overlays.remove(mPrevMarker)
        }
        mPrevMarker = null
        if (mLatestMarker != null) {
            mOsmMap.overlays.remove(mLatestMarker)
        }
        mLatestMarker = null
        mOsmMap.invalidate()
    }

    override fun onBackPressed() {
        // Back ends running guidance before the screen closes, so onDestroy then sees guidance
        // already stopped.
        if (mGuidanceStarted) {
            stopTracking(mCurrentTrackId)
        }
        super.onBackPressed()
    }

    /**
     * Добавление и разметка пустого места на основе того, на какое место пользователь лонг-тапнул на карте.
     */
    private fun setTempPlaceMark(point: GeoPoint) {
        // Ignored while guiding, so the destination cannot change during a walk.
        if (mGuidanceStarted) return
        Beeper.beep(ToneGenerator.TONE_PROP_BEEP)
        val position = LatLng(point.latitude, point.longitude)
        // Id 0 keeps populateMapWithMarkersAndTracks from clearing this unsaved target.
        mTargetPlaceId = 0
        val coordinates = PlaceTools.pointCoordinates(this, position)
        mTargetPlace = PlaceEntity(0L, coordinates, position, 0)
        // The formatted coordinates serve as the caption, and accuracy 0 draws no circle.
        populateMapWithMarkersAndTracks(point, 0, coordinates)
        // Sends the new target to the service.
        rebindLocationService()
        setButtonState()
    }

    private fun setButtonState() {
        WalkAnimation.setButtonImageWalking(this, mGuidanceStarted, mGuidanceFab, walkAnimation)
    }

    /**
     * Stops location updates and writes the track header
     */
    private fun stopTracking(trackId: Long) {
        // The local flag is cleared first, so a later setGuidanceState does not call here again
        // for the same stop.
        mGuidanceStarted = false
        if (mSightLine != null) {
            mOsmMap.overlays.remove(mSightLine)
        }
        // The request goes through the bound service; while unbound, no removal request is sent
        // from here.
        mService?.removeLocationUpdates()
        // The header is written for the trackId argument, so the asynchronous change of
        // mCurrentTrackId by setNextTrackId cannot redirect it.
        setNextTrackId()
        mTrackListViewModel?.writeTrackHeader(trackId)
    }

    private fun setNextTrackId() {
        val app = application as ForestPlacesApp
        app.applicationScope.launch {
            // Runs in the application coroutine scope; applyNextTrackId writes mCurrentTrackId back
            // on the main thread.
            applyNextTrackId(app)
        }
    }

    private suspend fun applyNextTrackId(app: ForestPlacesApp) {
        // Loads the id in the application scope's context and writes the preference only when the
        // value differs.
        val newTrackId = withContext(app.applicationScope.coroutineContext) { app.loadNewTrackId() }
        if (newTrackId != PreferencesTools.getNextTrackId(app.applicationContext)) {
            PreferencesTools.setNextTrackId(app.applicationContext, newTrackId)
        }
        // The field and the binding are the main thread's. Rebinding happens only when already
        // bound. An unbound activity is left unbound.
        withContext(Dispatchers.Main.immediate) {
            mCurrentTrackId = newTrackId
            if (mBound) {
                // Привязываемся к службе.
                rebindLocationService()
            }
        }
    }

    private suspend fun ForestPlacesApp.loadNewTrackId(): Long {
        return repository.getNewTrackId()
    }

    internal fun rebindLocationService() {
        // Drops a connected binding, then binds again with the current target place and track id
        // as extras; BIND_AUTO_CREATE creates the service if it is not running.
        if (mBound) unbindService(mServiceConnection)
        val bindIntent = Intent(this@MapOsmActivity, LocationUpdatesService::class.java)
        bindIntent.putExtra("su.selralia.forestplaces.locationupdatesforegroundservice.EXTRA_TARGET_PLACE", mTargetPlace)
        bindIntent.putExtra("su.selralia.forestplaces.locationupdatesforegroundservice.track_id", mCurrentTrackId)
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) { // Callback received when a permissions request has been completed.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.i("onRequestPermissionResult")
        if (grantResults.isEmpty()) {
            // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
            Timber.i("User interaction was cancelled.")
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.i("Permissions was granted.")
        } else {
            // A denial of fine or background location picks its own message; any other request
            // code gets an empty one.
            val buttonMessage: String = when (requestCode) {
                AccessLocationUtils.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> getString(R.string.can_not_run_properly)
                AccessLocationUtils.PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION -> getString(R.string.can_not_work_background_tracking)
                else -> ""
            }
            // The dialog's callback passes the request code on, so only a background-location
            // denial can start tracking from here.
            AccessLocationUtils.showAppSysSettings(this, buttonMessage) {
                Timber.i("App settings offered for request code %d", requestCode)
                startTrackingForRequest(requestCode)
            }
        }
        // Redraws the map whatever the outcome of the request.
        setupMap()
    }

    private fun startTrackingForRequest(requestCode: Int) {
        // Only the background-location request starts tracking. Any other code is ignored.
        if (requestCode == AccessLocationUtils.PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION) {
            startTracking()
        }
    }
// TrackService communication ends

    /**
     * Called when the "Leading" button is tapped.
     */
    private fun tapGuidanceButton() {
        if (isVoiceEnabled) Beeper.beep()
        // Running guidance is stopped first; otherwise location permission, a target place and
        // background permission must all be present before startTracking runs.
        if (mGuidanceStarted) {
            stopTracking(mCurrentTrackId)
        } else if (!AccessLocationUtils.isLocationPermissionGranted(this)) {
            AccessLocationUtils.requestLocationPermissions(this@MapOsmActivity)
        } else if(mTargetPlace == null) {
            Toast.makeText(application, getString(R.string.pick_target_place_on_map), Toast.LENGTH_LONG).show()
        } else if (!AccessLocationUtils.backgroundLocationPermissionGranted(this)) {
            // Below Android Q nothing is requested here, so the tap only refreshes the state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AccessLocationUtils.requestBackgroundLocationPermissions(this) { startTracking() }
            }
        } else {
            startTracking()
        }
        // Syncs the button at once for whichever branch ran.
        setGuidanceState()
    }

    /**
     * Starts location updates if they are not running yet
     */
    internal fun startTracking() {
        // Nothing happens while location updates are already being requested.
        if (!PreferencesTools.isRequestingLocationUpdates(this)) {
            // Updates are requested only when checkGPSSettings returns true, and only through the
            // bound mService, so nothing is requested before the binding connects.
            if (AccessLocationUtils.checkGPSSettings(this, findViewById(R.id.map))) {
                mService?.requestLocationUpdates()
            }
            // setupMap redraws and also rebinds with the target place.
            setupMap()
        }
    }

    /**
     * Draws the places and tracks. Centers the map on the target place if any,
     * otherwise fits the map to the shown tracks, otherwise goes to the current location.
     */
    private fun setupMap() {
        if (mTargetPlace != null) {
            val activePlaceLocation: GeoPoint? = GeoPoint(mTargetPlace!!.placeLocation.latitude, mTargetPlace!!.placeLocation.longitude)
            val accuracy = mTargetPlace!!.placeLocation.sigma
            populateMapWithMarkersAndTracks(activePlaceLocation, accuracy, mTargetPlace!!.placeName)
            // Rebinding hands the service the target place and the current track id.
            rebindLocationService()
        } else {
            populateMapWithMarkersAndTracks(null, 0, "")
        }
        if (mTargetPlace != null) {
            iMapController!!.setZoom(DEFAULT_ZOOM.toDouble())
            iMapController!!.setCenter(GeoPoint(mTargetPlace!!.location))
            mOsmMap.invalidate()
        } else if (mTargetTrack != null || mStoredTracks?.isEmpty() == false) {
            val geoPoints = ArrayList<GeoPoint>()
            mTargetTrack?.forEach { geoPoints.add(GeoPoint(it.latitude, it.longitude)) } ?: mStoredTracks?.forEach { track -> track.listOfPoints.forEach { point -> geoPoints.add(GeoPoint(point.latitude, point.longitude)) } }
            val boundingBox = BoundingBox.fromGeoPoints(geoPoints)
            // Posting defers the zoom until the view has handled its pending layout, so the span
            // is fitted to the map's measured size.
            mOsmMap.post {
                // zoomToSpan belongs to MapController, so the IMapController is cast; the
                // date-line-aware span and centre fit tracks that cross longitude 180.
                val mapController: MapController = mOsmMap.controller as MapController
                mapController.zoomToSpan(boundingBox.latitudeSpan, boundingBox.getLongitudeSpanWithDateLine())
                mapController.setCenter(boundingBox.centerWithDateLine)
            }
        } else {
            goToMyCurrentLocation()
        }
        // Ends by syncing the guidance UI with the preference.
        setGuidanceState()
    }

    private fun showDirectionLine(currentLocation: TrackPoint?) {
        // Without a target place or a location there is nothing to draw, and the old line stays.
        if (mTargetPlace == null || currentLocation == null) return
        removeDirectionLine()
        val polyline = ArrayList<GeoPoint>()
        polyline.add(GeoPoint(currentLocation.latitude, currentLocation.longitude))
        polyline.add(GeoPoint(mTargetPlace!!.placeLocation.latitude, mTargetPlace!!.placeLocation.longitude))
        mDirectionLine = PolylineWithArrow()
        mDirectionLine!!.setPoints(polyline)
        mDirectionLine!!.color = Color.RED
        mDirectionLine!!.width = 12f
        mDirectionLine!!.setDrawDirectionalArrows(true, false)
        // The listener returns false, so taps on the line are not consumed.
        mDirectionLine!!.setOnClickListener { _, _, _ -> false }
        mOsmMap.overlayManager.add(mDirectionLine)
        mTargetPlace?.apply {
            displayDistance(currentLocation, this)
        }
        mOsmMap.invalidate()
    }

    /**
     * Loads the track's points on the application scope, awaits them and draws them on the main
     * thread; an empty result draws nothing.
     */
    internal suspend fun drawDirectionTrack(trackId: Long) {
        val trackPoints: List<TrackPoint> = (application as ForestPlacesApp).let { app ->
            app.applicationScope.async {
                app.loadTrackPoints(trackId)
            }
        }.await()
        if (trackPoints.isEmpty()) return
        withContext(Dispatchers.Main) {
            showTrackIfCurrent(trackPoints)
        }
    }

    private suspend fun showTrackIfCurrent(trackPoints: List<TrackPoint>) {
        // check if it's current
        if (trackPoints.last().trackId == mCurrentTrackId) {
            // Points loaded for an earlier track id, for example after stopTracking moved to the
            // next id, are not drawn.
            showCurrentTrackAndFlags(trackPoints)
        }
    }

    private suspend fun redrawCurrentTrack() {
        // Called on the application scope after each accepted location broadcast.
        drawDirectionTrack(mCurrentTrackId)
    }

    private fun displayDistance(currentPosition: TrackPoint, targetPlace: PlaceEntity?) {
        targetPlace ?: return
        val distance = targetPlace.getDistanceTo(currentPosition.latLng)
        tvDistance!!.text = PlaceTools.getDistanceBriefString(this, distance)
        tvDistance!!.clearAnimation()
        tvDistance!!.visibility = View.VISIBLE
        // The text blinks when the distance is within the combined accuracy of the location and
        // the place; for example, a total accuracy of 20 against a distance of 12 blinks.
        if (PlaceTools.getTotalAccuracy(currentPosition.sigma, targetPlace.placeLocation.sigma) > distance) {
            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.blink_text)
            tvDistance!!.startAnimation(animation)
        }
    }

    // This method should draw the current track
    internal fun showCurrentTrackAndFlags(trackPoints: List<TrackPoint>?) {
        // A null or empty list returns without touching the map.
        if (trackPoints?.isNotEmpty() != true) return
        //Track line draw
        if (mTrackLine != null) {
            mOsmMap.overlays.remove(mTrackLine)
        }
        val polyline = ArrayList<GeoPoint>()
        for (trkPoint in trackPoints) {
            polyline.add(GeoPoint(trkPoint.latitude, trkPoint.longitude))
        }

        // remove the sight line, it needs to be redrawn
        if (mTrackLine != null) {
            mOsmMap.overlays.remove(mSightLine)
        }
        // A new blue line, 12 pixels wide, through every point of the track.
        mTrackLine = Polyline()
        mTrackLine!!.setPoints(polyline)
        mTrackLine!!.outlinePaint.color = Color.BLUE
        mTrackLine!!.width = 12f
        mOsmMap.overlayManager.add(mTrackLine)
        mOsmMap.invalidate()
        val ctx: Context = this
        // Taking the last marker locations from the preferences
        val prevLocation = PreferencesTools.getLocationFromSharedPreferences(ctx, "PREF_PREV_MARKER_LOCATION")
        val latestLocation = PreferencesTools.getLocationFromSharedPreferences(ctx, "PREF_LATEST_MARKER_LOCATION")

        // redraw the line connecting the previous and the latest markers
        if (prevLocation != null && latestLocation != null) {
            if (mSightLine != null) mOsmMap.overlays.remove(mSightLine)
            mSightLine = Polyline()
            mSightLine = Polyline(mOsmMap, true)
            mSightLine!!.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(36f, 12f), 0f)
            mSightLine!!.addPoint(GeoPoint(prevLocation.latitude, prevLocation.longitude))
            mSightLine!!.addPoint(GeoPoint(latestLocation.latitude, latestLocation.longitude))
            mSightLine!!.outlinePaint.color = Color.RED
            mSightLine!!.width = 6f
            mOsmMap.overlays.add(mSightLine)
        }
        if (prevLocation != null) {
            // Each marker is created once and then only moved.
            if (mPrevMarker == null) {
                mPrevMarker = Marker(mOsmMap).apply {
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    icon = AppCompatResources.getDrawable(ctx, R.drawable.ic_golf_course_red)
                    mOsmMap.overlays.add(this@apply)
                }
            }
            mPrevMarker!!.position = GeoPoint(prevLocation.latitude, prevLocation.longitude)
        }
        if (latestLocation != null) {
            if (mLatestMarker == null) {
                mLatestMarker = Marker(mOsmMap).apply {
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    icon = AppCompatResources.getDrawable(ctx, R.drawable.ic_golf_course_red)
                    mOsmMap.overlays.add(this@apply)
                }
            }
            mLatestMarker!!.position = GeoPoint(latestLocation.latitude, latestLocation.longitude)
        }
        mOsmMap.invalidate()
    }

    private fun onMarkerClick(place: LabelledGeoPlace) {
        // Ignored while guiding, so the target cannot change during a walk.
        if (mGuidanceStarted) return
        // We know here places id's
        mTargetPlaceId = place.id.toLong()
        // The tapped point places the marker until the places observer finds the stored entity for
        // mTargetPlaceId.
        populateMapWithMarkersAndTracks(place, 0, place.label)
        rebindLocationService()
    }

    private fun showStoredTracks(tracks: List<TrackPoint>?, color: Int) {
        // A null or empty list draws nothing.
        if(tracks.isNullOrEmpty()) return
        // draw track line marks and the track line, and accuracy looping through the list
        val polyline = ArrayList<GeoPoint>()
        var isFirstPoint = true
        var firstPointCircle: OsmCircle? = null
        // Read once per track, not per point.
        val preferenceAccuracyOnTracks = PreferencesTools.isAccuracyOnTracks(this)
        var circle: OsmCircle
        for (trackPoint in tracks) {
            val geoPoint = GeoPoint(trackPoint.latitude, trackPoint.longitude)
            polyline.add(geoPoint)

            // Only for the very first point
            // First add the point but make it invisible, then show accuracy or not
            if (isFirstPoint) {
                firstPointCircle = OsmCircle(geoPoint, 0.2, color, 16)
                mOsmMap.overlays.add(firstPointCircle)
                // Every overlay drawn here is also recorded in mStoredTrackOverlays so the next
                // places emission can remove it.
                mStoredTrackOverlays.add(firstPointCircle)
            }
            if (preferenceAccuracyOnTracks) {
                // With the preference on, each point gets a circle whose radius is its sigma.
                circle = OsmCircle(geoPoint, trackPoint.sigma.toDouble(), color, 1)
                mOsmMap.overlays.add(circle)
                mStoredTrackOverlays.add(circle)
            }
            isFirstPoint = false
        }
        // The first point's circle is hidden once the loop has finished.
        firstPointCircle?.apply { isVisible = false }
        val polyLine = Polyline().apply {
            setPoints(polyline)
            outlinePaint.color = color
            width = 9f
        }
        mOsmMap.overlayManager.add(polyLine)
        mStoredTrackOverlays.add(polyLine)
    }

    private fun addNewPlace() {
        if (isVoiceEnabled) Beeper.beep(ToneGenerator.TONE_PROP_BEEP)
        // Opens PlaceDetailActivity without a place id, unlike the stored-place path in
        // onActiveMarkerClick.
        startActivity(Intent(this, PlaceDetailActivity::class.java))
    }

    override fun onDestroy() {
        // Only a screen that is closed ends running guidance (after Back it has ended already). A
        // rotation or the system reclaiming the screen leaves it to the service in the foreground.
        // A walk that the notification's Stop ended while the screen was away is closed here.
        val guiding = PreferencesTools.isRequestingLocationUpdates(this)
        // && binds tighter than ||: guidance stops when the screen is finishing while guiding, or
        // when the local flag says guiding but the preference no longer does.
        if (isFinishing && guiding || mGuidanceStarted && !guiding)
            stopTracking(mCurrentTrackId)
        super.onDestroy()
    }

    // Normalizing map rotation angle
    private fun getRotationAngle(newRotation: Float): Float {
        // An orientation of 30 gives 330; 0 gives 360, which stays because only values above 360
        // wrap; -30 gives 390 and wraps to 30.
        var newAngle = 360 - newRotation
        if (newAngle < 0f) newAngle += 360.0f
        if (newAngle > 360f) newAngle -= 360.0f
        return newAngle
    }

    // Receives location updates broadcast by the LocationUpdatesService
    inner class MyLocationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Skip locations that are missing or not accurate enough
            val location = intent.getParcelableExtra<Location>("su.selralia.forestplaces.locationupdatesforegroundservice.location")
            // A location with accuracy at or above the accuracy_track_limit resource is handled
            // like a missing one: a toast, and no redraw.
            if (location == null || location.accuracy >= resources.getInteger(R.integer.accuracy_track_limit)) {
                Toast.makeText(applicationContext, R.string.msg_no_navigation_signal, Toast.LENGTH_LONG).show()
                return
            } else {
                mMyLocation = location
                mDeclination = MyMapUtils.getDeclination(mMyLocation)
                // Stored under the key that onCreate reads, so the next start begins from this
                // location.
                PreferencesTools.putLocationInSharedPreferences(applicationContext, "pref_my_latest_location", location)
            }
            setGuidanceState()
            // The location is wrapped in a TrackPoint tagged with the current track id for the
            // direction line and the distance.
            showDirectionLine(TrackPoint(mCurrentTrackId, location))
            (application as ForestPlacesApp).applicationScope.launch {
                // The track reload runs on the application scope; drawDirectionTrack switches back
                // to the main thread to draw.
                redrawCurrentTrack()
            }
        }
    }

    companion object {
        /**
         * Zoom used when centering on the user's location or on the target place.
         */
        private const val DEFAULT_ZOOM = 17.0f
        /**
         * Tile source with zoom levels 0 to 18 and 256-pixel PNG tiles, spread over three base
         * URLs.
         */
        val HIKEBIKEMAP_ABC: OnlineTileSourceBase = XYTileSource("HikeBikeMap", 0, 18, 256, ".png",
            arrayOf("https://a.tiles.wmflabs.org/hikebike/", "https://b.tiles.wmflabs.org/hikebike/", "https://c.tiles.wmflabs.org/hikebike/"))
    }
}
