package su.selralia.forestplaces.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.text.InputType
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.Reader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects
import kotlin.math.sqrt
import su.selralia.forestplaces.R
import su.selralia.forestplaces.FetchAddressIntentService
import su.selralia.forestplaces.GlobalParam
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.PlaceLocation
import su.selralia.forestplaces.utils.AccessLocationUtils
import su.selralia.forestplaces.utils.ContentTool
import su.selralia.forestplaces.utils.DeviceUtils
import su.selralia.forestplaces.utils.FileTools
import su.selralia.forestplaces.utils.MyMapUtils
import su.selralia.forestplaces.utils.PlaceTools
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.utils.ZipManager
import su.selralia.forestplaces.vm.NetworkStateViewModel
import su.selralia.forestplaces.vm.PlaceDetailViewModel
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory
import timber.log.Timber

/**
 * Activity for showing, adding, editing and importing a place.
 */
class PlaceDetailActivity: AppCompatActivity(), PlaceTools.Waiting, SensorEventListener {
    /* Interface for waiting buttons. */
    override fun startWaiting() {
        Toast.makeText(this, R.string.composing_message, Toast.LENGTH_SHORT).show()
    }
    override fun stopWaiting() {
    }

    private var mDateVisitedTextView: TextView? = null
    private var mLongitudeTextView: TextView? = null
    private var mLatitudeTextView: TextView? = null
    private var mAccuracyTextView: TextView? = null
    private var mNameEditText: EditText? = null
    private var mNoteEditText: EditText? = null
    private var mNoteTextInputLayout: TextInputLayout? = null
    private var mNoteTextView: TextView? = null
    private var mTakePhotoImageView: ImageView? = null
    private var mDetailPhotoImageView: ImageView? = null
    private var mTakePhotoFab: FloatingActionButton? = null
    private var mChoosePhotoFab: FloatingActionButton? = null
    private var mDoneFab: FloatingActionButton? = null
    private var mGetAddressBtn: AppCompatImageButton? = null
    private var mVoiceInputBtn: AppCompatImageButton? = null

    /**
     * One of [MODE_ADDING], [MODE_SHOWING], [MODE_EDITING] and [MODE_SHARING].
     */
    private var mCurrentMode: Int = 0

    /* True if any modifications were made. */
    private var mHasChanged = false

    /* True if there is no limit on the number of places. */
    private var isUnlimited = false

    /* Preferences to control showing ads or not. */
    private var showAds = false

    /* GPS cordinates format. */
    private var mCoordinateFormat = 0

    /** current time in milliseconds. */
    private var mCurrentTime: Long? = null

    /* Id of current place in DB. */
    private var mPlaceId: Long = -1

    // Loaded place (if available)
    private var mPlace: PlaceEntity? = null

    private var mPhotoFileName: String? = null
    private var mCurrentPhotoPath: String? = null
    // The photo that a cancelled camera leaves in place.
    private var mPhotoFileNameBeforeCamera: String? = null

    private var mNetworkStateViewModel: NetworkStateViewModel?=null

    private var mPlaceDetailViewModel: PlaceDetailViewModel? = null

    /**
     * Returns false so the note field still handles the touch. Any touch counts as a change.
     */
    private val mTouchListener = View.OnTouchListener { _, _ ->
        mHasChanged = true
        false
    }

    /* A receiver object to get the result of the FetchAddressService. */
    private var mResultReceiver: AddressResultReceiver? = null

    /** represents a geographical location. */
    private var mCurrentLocation: Location? = null

    /* A fused location client variable to keep the history of updated locations. */
    private var mFusedLocationClient: FusedLocationProviderClient?=null

    /* Stores parameters for requests to the FusedLocationProviderApi. */
    private var mLocationRequest: LocationRequest?=null

    /* Callback for Location events. */
    private var mLocationCallback: LocationCallback?=null

    /**
     * Tracks the status of the location updates request. Location updates are requested
     * only while a new place is being added.
     */
    private var mRequestingLocationUpdates = false

    /* Magnetic declination. */
    private var mDeclination = 0.0F
    /* Sensor manager to work with sensors. */
    private var mSensorManager: SensorManager? = null

    private var mPlacePointer: MyPlacePointer?=null

    /* A rotation matrix. */
    private val mRotationMatrix = FloatArray(16)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_detail)
        mNetworkStateViewModel=ViewModelProvider(this).get(NetworkStateViewModel::class.java)
        mNetworkStateViewModel?.isNetworkAvailable()?.observe(this) { isNetworkOn ->
            setUiByNetworkState(isNetworkOn)
        }

        isUnlimited = true
        showAds = false
        mCoordinateFormat = PreferencesTools.getLocationStringFormat(this)
        val appBarLayout=findViewById<AppBarLayout>(R.id.detail_appbar)
        mDateVisitedTextView = findViewById(R.id.tv_date)
        mLongitudeTextView = findViewById(R.id.tv_longitude)
        mLatitudeTextView = findViewById(R.id.tv_latitude)
        mAccuracyTextView = findViewById(R.id.tv_accuracy)
        mNameEditText = findViewById(R.id.et_name)
        mNoteTextInputLayout = findViewById(R.id.til_description)
        mNoteEditText = findViewById(R.id.et_description)
        mNoteTextView = findViewById(R.id.tv_note)
        mTakePhotoImageView = findViewById(R.id.iv_take_a_photo)
        mDetailPhotoImageView = findViewById(R.id.iv_detail_photo)
        mTakePhotoFab = findViewById(R.id.btn_take_photo)
        mChoosePhotoFab = findViewById(R.id.btn_gallery_open)
        mDoneFab = findViewById(R.id.btn_done)
        mGetAddressBtn = findViewById(R.id.btn_get_address)
        mVoiceInputBtn = findViewById(R.id.btn_voice_input)

        // Restore saved instance state.
        setMode(MODE_SHOWING)
        // setMode(MODE_SHOWING) has already put every view into the read-only layout. The branches
        // below change the mode only when saved state or the intent asks for it.
        if(savedInstanceState!=null) {
            mPlaceId = savedInstanceState.getLong(EXTRA_PLACE_ID, -1)
            mCurrentMode = savedInstanceState.getInt(EXTRA_MODE, MODE_SHOWING)
            mHasChanged = savedInstanceState.getBoolean(EXTRA_HAS_CHANGED, false)
            mPhotoFileName = savedInstanceState.getString(EXTRA_PHOTO_FILENAME, null)
            // A place restored from saved state keeps any unsaved edits. Because mPlace is then
            // non-null, the database observer below is not registered again.
            if(savedInstanceState.containsKey(EXTRA_PLACE_ENTITY)) {
                mPlace = with(savedInstanceState) { parcelable<PlaceEntity>(EXTRA_PLACE_ENTITY) }
            }
            if(savedInstanceState.containsKey(EXTRA_CURRENT_LOCATION)){
                mCurrentLocation = with(savedInstanceState) { parcelable<Location>(EXTRA_CURRENT_LOCATION) }
            }
            setMode(mCurrentMode)
            populateUI(mPlace)
        } else {
            val action: String? = intent.action
            val type: String? = intent.type

            // An image shared from another app is treated as the source of a new place. Its EXIF
            // data are offered in a dialog by handleImage.
            if (Intent.ACTION_SEND == action && type != null) {
                if (type.startsWith("image/")) {
                    val imageUri = with(intent) { parcelable<Uri>(Intent.EXTRA_STREAM) }
                    if(imageUri!=null) {
                        handleImage(imageUri)
                        setMode(MODE_SHARING)
                    }
                }
            } else {
                val data: Uri? = intent.data
                if (data != null) {
                    setMode(MODE_SHARING)
                    // A data URI is read as a place archive. If it cannot be read or is rejected,
                    // the activity closes at once.
                    mPlace = getPlaceFromFile(data)
                    if (mPlace==null) {
                        finish()
                    } else {
                        mPlaceId=mPlace!!.id
                        mHasChanged=true
                        populateUI(mPlace)
                    }
                } else
                    if(intent.hasExtra(EXTRA_PLACE_ID) && mPlaceId==-1L) {
                        mPlaceId=intent.getLongExtra(EXTRA_PLACE_ID, -1)
                        if (intent.hasExtra(EXTRA_CURRENT_LOCATION)) {
                            mCurrentLocation = with(intent) {
                                parcelable<Location>(EXTRA_CURRENT_LOCATION)
                            }
                        }
                    }
            }
        }

        val factory = PlaceDetailViewModelFactory(application, mPlaceId)
        mPlaceDetailViewModel = ViewModelProvider(this, factory).get(PlaceDetailViewModel::class.java)
        // Only when mPlaceId refers to an existing place.
        if(mPlace==null && mPlaceId!=-1L && mPlaceId!=0L && mPlaceDetailViewModel!=null) {
            mPlaceDetailViewModel!!.place?.observe(this, object : Observer<PlaceEntity?> {
                override fun onChanged(placeEntity: PlaceEntity?) {
                    // Only the first value from the database is used. Later changes to the row
                    // would otherwise overwrite what the user is editing.
                    mPlaceDetailViewModel?.place?.removeObserver(this)
                    // Keep the loaded place and show it.
                    mPlace = placeEntity
                    populateUI(placeEntity)
                }
            })
        }

        if(mPlaceId==-1L) {
            // This is a new place, so change the app bar to say "Add a place".
            mHasChanged=true
            // A place with id -1 in editing mode keeps that mode. This is the mode a restored
            // state has after a map point or photo data were accepted, and it prevents the name
            // and time from being reset.
            if(mCurrentMode!=MODE_EDITING) {
                setMode(MODE_ADDING)
                mNameEditText!!.setText(PlaceTools.getNewPlaceNameByDefault(getString(R.string.place)))
                // Get the current time in milliseconds
                mCurrentTime=System.currentTimeMillis()
                val myDateFormat = SimpleDateFormat(resources.getString(R.string.format_date_and_time), Locale.getDefault())
                if(mDateVisitedTextView!=null) {
                    mDateVisitedTextView!!.text = myDateFormat.format(mCurrentTime!!)
                }

                // A photo taken before a configuration change is shown again from the restored
                // file name.
                if (!TextUtils.isEmpty(mPhotoFileName)) {
                    setPicture(mPhotoFileName)
                }
            }
        }

        // Results from the address service are delivered on the main thread, so onReceiveResult
        // can change views directly.
        mResultReceiver = AddressResultReceiver(Handler(Looper.getMainLooper()))

        /***
         * Set up the toolbar and enable the Toolbar to function as the action bar for this activity.
         ***/
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        if(toolbar!=null) {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        mNoteEditText?.setOnTouchListener(mTouchListener)

        mDetailPhotoImageView?.setOnClickListener {
            if(mCurrentPhotoPath!=null && mCurrentPhotoPath!!.isNotEmpty()) {
                // The viewer app receives a FileProvider URI with a read grant, because it cannot
                // open a file in this app's external files folder by path.
                val fileUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, File(mCurrentPhotoPath!!))
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(fileUri, "image/*")
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(intent)
            }
        }

        mChoosePhotoFab?.setOnClickListener {
            choosePhoto()
        }

        mTakePhotoFab?.setOnClickListener {
            takePhoto()
        }

        mDoneFab?.setOnClickListener {
            savePlace()
        }

        mGetAddressBtn?.setOnClickListener {
            fetchAddressButtonHandler(it)
        }
        mVoiceInputBtn?.setOnClickListener(View.OnClickListener { _ ->
            val sttIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
            try {
                // The target follows focus first. The name is filled by voice while it is empty or
                // still the default name; otherwise the description is.
                if (mNoteEditText!!.isFocused) {
                    sttIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.describe_the_place))
                    speech2TextDescLauncher.launch(sttIntent)
                } else if (mNameEditText!!.text.toString().isEmpty() || PlaceTools.isPlaceNameByDefault(mNameEditText!!.text.toString()) || mNameEditText!!.isFocused) {
                    sttIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.name_the_place))
                    speech2TextNameLauncher.launch(sttIntent)
                } else {
                    sttIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.describe_the_place))
                    speech2TextDescLauncher.launch(sttIntent)
                }
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(applicationContext,
                        "Sorry your device not supported TTS", Toast.LENGTH_SHORT).show()
            }
        })

        invalidateOptionsMenu()

        // Location updates run only while adding a new place. An existing place keeps its stored
        // coordinates.
        mRequestingLocationUpdates=mCurrentMode==MODE_ADDING
        if(mRequestingLocationUpdates) {
            if (PlaceTools.isGpsOn(this)) {
                initLocation()
            } else {
                AccessLocationUtils.checkGPSSettings(this, findViewById<View>(R.id.block_coordinates))
            }
        }
        if(mCurrentMode==MODE_ADDING) {
            appBarLayout.setExpanded(true, true)
        }
        // A null location is passed here when none is known yet. updateUI recomputes the
        // declination on every new fix.
        mDeclination=MyMapUtils.getDeclination(mCurrentLocation)
        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        mPlacePointer=livePlacePointerViewFactory(findViewById(R.id.frame_direction))
    }

    private val takePhotoLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result ->
                if (result?.resultCode == Activity.RESULT_OK) {
                    setPicture(mPhotoFileName)
                } else {
                    // When the camera is cancelled, the empty file prepared by createPhotoFile is
                    // removed and the photo fields go back to the photo taken before, if any. This
                    // keeps a later save from referring to a missing photo or dropping that one.
                    if(!TextUtils.isEmpty(mCurrentPhotoPath)) {
                        val photoFile = File(mCurrentPhotoPath!!)
                        if (photoFile.exists()) {
                            photoFile.delete()
                        }
                    }
                    mPhotoFileName=mPhotoFileNameBeforeCamera
                    mCurrentPhotoPath=null
                    setPicture(mPhotoFileName)
                }
            }

    /**
     * This callback is invoked when an image was chosen from the gallery.
     */
    private val choosePhotoLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if(result?.resultCode == RESULT_OK) {
            val photoUri = result.data?.data
            if (photoUri != null) {
                handleImage(photoUri)
            }
        }
    }

    private fun handleImage(photoUri: Uri?) {
        if(photoUri==null) return
        /* try to replace a target pair latitude/longitude by data of the photo */
        try {
            // createPhotoFile also sets mPhotoFileName and mCurrentPhotoPath. From here on the
            // copied photo belongs to the current place.
            val photoFile = createPhotoFile()
            FileTools.copyUriToFile(this@PlaceDetailActivity, photoUri, photoFile)
            this@PlaceDetailActivity.mHasChanged=true
            if(mCurrentTime==null)mCurrentTime = System.currentTimeMillis()
            val exif = ExifInterface(photoFile)
            val latLong:DoubleArray? = exif.latLong
            val exifTime = ContentTool(this@PlaceDetailActivity).getExifDateTime(photoUri)
            var targetLat = 0.0
            var targetLon = 0.0
            val message:String
            // Without EXIF coordinates the fallback order is: the coordinates already on screen,
            // then the last device fix, then 0,0. A decimal comma is turned into a dot before
            // Location.convert parses the text.
            if (latLong == null) {
                val latText = mLatitudeTextView!!.text.toString().trim { it <= ' ' }.replace(",", ".")
                val lonText = mLongitudeTextView!!.text.toString().trim { it <= ' ' }.replace(",", ".")
                if (latText.isNotEmpty() && lonText.isNotEmpty()) {
                    targetLat = Location.convert(latText)
                    targetLon = Location.convert(lonText)
                } else if (mCurrentLocation != null) {
                    targetLat = mCurrentLocation!!.latitude
                    targetLon = mCurrentLocation!!.longitude
                } else {
                    targetLat = 0.0
                }
                message=getString(R.string.no_location_data_in_photo)
            }else{
                targetLat = latLong[0]
                targetLon = latLong[1]
                message = getString(R.string.msg_take_exif_data)
            }

            // This is a temporary place when exists [mPlace]
            val tmpPlace=if(mPlace!=null) {
                PlaceEntity(mPlace!!).apply {
                    placeLocation=PlaceLocation(targetLat, targetLon, 0)
                    timeOfVisit=exifTime
                }
            } else {
                // This is newly shared place.
                PlaceEntity(
                        PlaceEntity(NO_USER_ID,
                                mNameEditText!!.text.toString(),
                                mNoteEditText!!.text.toString(),
                                mCurrentTime!!,
                                ENTITY_MODE_ADDING,
                                mPhotoFileName,
                                PlaceLocation(targetLat,targetLon,0),
                                "",
                                exifTime
                        )
                )
            }
            // The copied photo is shown before the dialog and stays even if the dialog is
            // cancelled.
            setPicture(mPhotoFileName)
            askAndReplaceCurrentPlaceData(this@PlaceDetailActivity,tmpPlace, message)
        } catch (e: IOException) {
            Timber.e(e)
        }
    }

    private fun setActivityTitle(title: String) {
        this@PlaceDetailActivity.title=title
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbar?.title=title
    }

    /**
     * Update the views on the screen with the values from the place.
     */
    private fun populateUI(place: PlaceEntity?) {
        if(place==null) return
        mNameEditText!!.setText(place.placeName)
        if(mCurrentMode==MODE_SHOWING || mCurrentMode==MODE_SHARING) {
            setActivityTitle(place.placeName)
        }
        mNoteEditText!!.setText(place.description)
        mNoteTextView!!.text=place.description
        mCurrentTime=place.timeOfVisit
        val myDateFormat = SimpleDateFormat(resources.getString(R.string.format_date_and_time), Locale.getDefault())
        mDateVisitedTextView!!.text= myDateFormat.format(mCurrentTime!!)
        // The place must have a location, or this line throws. mCoordinateFormat is passed as a
        // Location.convert format.
        mLatitudeTextView!!.text= Location.convert(place.placeLocation!!.latitude,mCoordinateFormat)
        mLongitudeTextView!!.text = Location.convert(place.placeLocation!!.longitude, mCoordinateFormat)
        val sigma: Int = place.placeLocation!!.sigma
        // A sigma of 0 means the accuracy is unknown, so the accuracy views are hidden. savePlace
        // then stores "0" again.
        if (sigma == 0) {
            mAccuracyTextView!!.visibility = View.INVISIBLE
            findViewById<View>(R.id.tv_accuracy_label).visibility = View.INVISIBLE
            findViewById<View>(R.id.tv_accuracy_unit).visibility = View.INVISIBLE
        } else {
            mAccuracyTextView!!.visibility = View.VISIBLE
            findViewById<View>(R.id.tv_accuracy_label).visibility=View.VISIBLE
            findViewById<View>(R.id.tv_accuracy_unit).visibility = View.VISIBLE
            if (sigma > 30) {
                mAccuracyTextView!!.setTextColor(Color.RED)
            } else {
                mAccuracyTextView!!.setTextColor(findViewById<TextView>(R.id.tv_accuracy_unit).textColors)
            }
            mAccuracyTextView!!.text = place.placeLocation!!.sigma.toString()
        }
        // Keep a photo file name that is already set.
        if(TextUtils.isEmpty(mPhotoFileName)) {
            // A photo name that is already set, from a new photo or an import, wins over the one
            // stored in the place.
            mPhotoFileName=place.photoFileName
        }
        setPicture(mPhotoFileName)
    }

    /**
     * @param mode may be [MODE_ADDING], [MODE_SHOWING], [MODE_EDITING] or [MODE_SHARING]
     */
    private fun setMode(mode:Int) {
        // Needs the views and mNetworkStateViewModel to be initialised. Each branch sets the full
        // state of every control, so modes can be switched in any order. At the end the network
        // state is applied again; a LiveData with no value yet counts as offline.
        mCurrentMode=mode

        // Select-all is reset first, so only adding, and editing a default name, turn it back on.
        mNameEditText!!.setSelectAllOnFocus(false)

        when(mCurrentMode) {
            MODE_ADDING -> {
                val title=getString(R.string.title_new_place)
                this.title=title
                val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
                collapsingToolbar?.title=title

                mTakePhotoFab!!.show()
                mChoosePhotoFab!!.show()
                this.mGetAddressBtn!!.visibility=View.VISIBLE
                this.mVoiceInputBtn!!.visibility=View.VISIBLE

                this.mNameEditText!!.isFocusable=true
                this.mNameEditText!!.inputType=InputType.TYPE_CLASS_TEXT
                this.mNameEditText!!.setSelectAllOnFocus(true)
                this.mNoteTextView!!.visibility=View.GONE
                this.mNoteTextInputLayout!!.visibility=View.VISIBLE
                this.mNoteTextInputLayout!!.isFocusable=false
                this.mDoneFab!!.show()
            }
            MODE_SHOWING -> {
                setActivityTitle(mNameEditText!!.text.toString())
                mTakePhotoFab!!.hide()
                mChoosePhotoFab!!.hide()
                this.mGetAddressBtn!!.visibility=View.GONE
                this.mVoiceInputBtn!!.visibility=View.GONE
                this.mNameEditText!!.inputType=InputType.TYPE_NULL
                this.mNoteTextView!!.visibility=View.VISIBLE
                this.mNoteTextInputLayout!!.visibility=View.GONE
                this.mDoneFab!!.hide()
            }
            MODE_SHARING -> {
                setActivityTitle(mNameEditText!!.text.toString())
                mTakePhotoFab!!.hide()
                mChoosePhotoFab!!.hide()
                this.mGetAddressBtn!!.visibility=View.GONE
                this.mVoiceInputBtn!!.visibility=View.GONE
                this.mNameEditText!!.inputType=InputType.TYPE_NULL
                this.mNoteTextView!!.visibility=View.VISIBLE
                this.mNoteTextInputLayout!!.visibility=View.GONE
                this.mDoneFab!!.show()
            }
            MODE_EDITING -> {
                val title=getString(R.string.title_edit_place)
                this.title=title
                val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
                collapsingToolbar?.title=title

                mTakePhotoFab!!.hide()
                mChoosePhotoFab!!.show()
                this.mGetAddressBtn!!.visibility=View.VISIBLE
                this.mVoiceInputBtn!!.visibility=View.VISIBLE
                this.mNameEditText!!.isFocusable=true
                this.mNameEditText!!.inputType=InputType.TYPE_CLASS_TEXT
                this.mNameEditText!!.setSelectAllOnFocus(PlaceTools.isPlaceNameByDefault(mNameEditText!!.text.toString()))
                this.mNoteTextView!!.visibility=View.GONE
                this.mNoteTextInputLayout!!.visibility=View.VISIBLE
                this.mDoneFab!!.show()
            }
        }
        // Set up UI by current network state.
        setUiByNetworkState(mNetworkStateViewModel!!.isNetworkAvailable().value==true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_place_detail,menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        when(mCurrentMode) {
            // A place that is still unsaved cannot be deleted or edited from the menu. Share is
            // hidden in these modes and reads mPlace directly when used.
            MODE_ADDING, MODE_SHARING -> {
                menu.findItem(R.id.action_save).isVisible = true
                menu.findItem(R.id.action_delete).isVisible = false
                menu.findItem(R.id.action_edit).isVisible = false
                menu.findItem(R.id.action_share).isVisible=false
            }
            MODE_SHOWING -> {
                menu.findItem(R.id.action_save).isVisible = false
                menu.findItem(R.id.action_delete).isVisible = true
                menu.findItem(R.id.action_edit).isVisible = true
                menu.findItem(R.id.action_share).isVisible=true
            }
            MODE_EDITING -> {
                menu.findItem(R.id.action_save).isVisible = true
                menu.findItem(R.id.action_delete).isVisible = true
                menu.findItem(R.id.action_edit).isVisible = false
                menu.findItem(R.id.action_share).isVisible = true
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete -> {
                // Pop up confirmation dialog for deletion
                showDeleteConfirmationDialog()
                return true
            }
            R.id.action_edit -> {
                // Set mode for editing place data.
                setMode(MODE_EDITING)
                // Invalidate the options menu, so the
                // editing mode depending items set to invisible and
                // vice versa.
                invalidateOptionsMenu()
                return true
            }
            R.id.action_save -> {
                savePlace()
                return true
            }
            R.id.action_share -> {
                PlaceTools.sharePlaceWithDynaLink(this, mPlace!!,true)
                return true
            }
            android.R.id.home -> {
                // In showing mode, and whenever nothing has changed, the screen leaves without
                // asking.
                if(mCurrentMode!=MODE_SHOWING) {
                    if (mHasChanged) {
                        val discardButtonClickListener = DialogInterface.OnClickListener { _, _ -> /* Navigate to parent activity. */
                            NavUtils.navigateUpFromSameTask(this)
                        }
                        showUnsavedChangesDialog(discardButtonClickListener)
                        return true
                    }
                }
                // Navigate to parent activity.
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The row is deleted by id and the photo through mCurrentPhotoPath, which setPicture sets. The
     * file is deleted whether or not the database delete has finished.
     */
    private fun deletePlace() {
        // Delete place
        mPlaceDetailViewModel?.delete(mPlaceId)
        // Delete the image file.
        if(!TextUtils.isEmpty(mCurrentPhotoPath)) {
            val photoFile = File(mCurrentPhotoPath!!)
            photoFile.delete()
        }
        finish()
    }

    private fun savePlace() {
        val name=mNameEditText!!.text.toString().trim { it <= ' ' }
        val description=mNoteEditText!!.text.toString().trim { it <= ' ' }
        val longitude=mLongitudeTextView!!.text.toString().trim { it <= ' ' }.replace(',','.')
        val latitude=mLatitudeTextView!!.text.toString().trim { it <= ' ' }.replace(',','.')
        val accuracy=if(mAccuracyTextView!!.visibility==View.VISIBLE) mAccuracyTextView!!.text.toString().trim { it <= ' ' }.replace(',','.') else "0"

        // A place must have a name.
        if (TextUtils.isEmpty(name)) {
            val toast=Toast.makeText(this,R.string.place_must_have_name,Toast.LENGTH_LONG)
            // Create a toast pop-up window.
            toast.show()
            return
        }
        // A place must have a location.
        if(longitude.isEmpty() ||  latitude.isEmpty()) {
            val toast=Toast.makeText(this,getString(R.string.msg_location_is_undefined),Toast.LENGTH_LONG)
            // Create a toast pop-up window.
            toast.show()
            return
        }
        var place: PlaceEntity?
        val mode = if(mPlaceId==-1L || mPlaceId==0L) ENTITY_MODE_ADDING else ENTITY_MODE_EDITING
        // An imported place keeps its own object, with its location, photo and time of visit. Only
        // the name and description are taken from the screen.
        if(mPlaceId==0L) { // For sharing place modify an existing place object.
            place=mPlace!!
            place.placeName=name
            place.description=description
        } else {
            /**
             * Create a new [PlaceEntity] and add it into the database.
             */
            place=PlaceEntity(NO_USER_ID, name, description, System.currentTimeMillis(),mode,mPhotoFileName,PlaceLocation(Location.convert(latitude), Location.convert(longitude), accuracy.toInt()),"",mCurrentTime!!)
        }
        if(mode== ENTITY_MODE_ADDING) {
            val limit=GlobalParam(this).getFreePlacesLimit()
            // Adding is refused with a snackbar only when the stored count has reached
            // freePlacesLimit and isUnlimited is false. Updates are never limited.
            if(mPlaceDetailViewModel!!.placesCount>=limit && !isUnlimited) {
                Snackbar.make(mNameEditText!!,String.format(getString(R.string.warn_app_limits), limit),Snackbar.LENGTH_LONG).show()
            }else {
                // Insert a new place into the database.
                mPlaceDetailViewModel!!.insert(place)
                Timber.i("A new place was added.")
                Toast.makeText(this, getString(R.string.msg_place_added), Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            // The update targets the row with mPlaceId. The freshly built entity would otherwise
            // carry no id of its own.
            place.id=mPlaceId
            // Update the place
            mPlaceDetailViewModel!!.update(place)
            Timber.i("The place was updated.")
            Toast.makeText(this, getString(R.string.msg_place_updated), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Show a dialog that warns the user there are unsaved changes that will be lost
     * if they continue leaving the editor.
     *
     * @param discardButtonClickListener is the click listener for what to do when
     * the user confirms they want to discard their changes
     */
    private fun showUnsavedChangesDialog(discardButtonClickListener:DialogInterface.OnClickListener) {
        // Create an [AlertDialog.Builder] and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        val builder=AlertDialog.Builder(this)
        builder.setMessage(R.string.msg_unsaved_changes_dialog)
        builder.setPositiveButton(R.string.discard_changes,discardButtonClickListener)
        builder.setNegativeButton(R.string.keep_editing) { dialog, _ ->
            // User clicked the "Keep editing" button, so dismiss the dialog
            // and continue editing the place.
            dialog?.dismiss()
        }

        val dialog=builder.create()
        dialog.show()
    }

    /**
     * Prompt the user to confirm that they want to delete this place.
     */
    private fun showDeleteConfirmationDialog() {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        val builder = AlertDialog.Builder(this)
        val placeName = if(mPlace!=null) mPlace!!.placeName else ""
        var message=String.format(Locale.getDefault(), getString(R.string.msg_delete_dialog), placeName)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.delete
        ) { _, _ -> // User clicked the "Delete" button, so delete the place.
            deletePlace()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            // User clicked the "Cancel" button, so dismiss the dialog
            if (dialog != null) {
                dialog.dismiss()
            }
        }

        // Create and show the AlertDialog
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Asks before discarding unsaved changes.
     */
    override fun onBackPressed() {
        if(mCurrentMode!=MODE_SHOWING) {
            // If the editor has changed, warn the user before leaving.
            if (mHasChanged) {
                // Setup a dialog to warn the user that there are unsaved changes
                val discardButtonClickListener = DialogInterface.OnClickListener { _, _ ->
                    // Clean up the photo file of a place that wasn't saved
                    // when user clicks "discard"
                    if ((mPlaceId == -1L || mPlaceId == 0L) && !TextUtils.isEmpty(mCurrentPhotoPath)) {
                        val photoFile = File(mCurrentPhotoPath!!)
                        if (photoFile.exists()) photoFile.delete()
                    }
                    // User clicked "Discard" button, close the current activity.
                    finish()
                }

                showUnsavedChangesDialog(discardButtonClickListener)
                return
            }
        }
        super.onBackPressed()
    }

    /** Called when the user taps the Google's place map button
     * @param view the tapped view
     *
     */
    fun showGoogleMapsActivity(view: View) {
        val intent = Intent(this,MapGoogleActivity::class.java)
        intent.putExtra(EXTRA_PLACE_ID, mPlaceId)
        intent.putExtra(EXTRA_MODE, mCurrentMode)
        // The picker mode is choosed. Call MapsActivity for a result.
        if(mCurrentMode == MODE_ADDING || mCurrentMode == MODE_EDITING) {
            intent.putExtra(PARAM_REQUEST_CODE, MAP_REQUEST_CODE)
            pickPointLauncher.launch(intent)
        } else {
            // A new place has no row yet, so the current fix is sent as a place entity. An
            // imported place, with id 0, is sent as the entity itself for the same reason.
            if(mPlaceId==-1L && mCurrentLocation!=null) {
                // This is a map for a new place. At least try to show the current location.
                intent.putExtra(EXTRA_PLACE_ENTITY, PlaceEntity( -1,getString(R.string.my_location) , LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude), mCurrentLocation!!.accuracy.toInt()))
            }else if(mPlaceId==0L) {
                intent.putExtra(EXTRA_PLACE_ENTITY, mPlace)
            }
            startActivity(intent)
        }
    }

    /** Called when the user taps the Osm's place map button
     * @param view the tapped view
     *
     */
    fun showOsmActivity(view: View) {
        val intent = Intent(this,MapOsmActivity::class.java)
        intent.putExtra(EXTRA_PLACE_ID, mPlaceId)
        intent.putExtra(EXTRA_MODE, mCurrentMode)
        // The picker mode is choosed. Call MapsActivity for a result.
        if(mCurrentMode == MODE_ADDING || mCurrentMode == MODE_EDITING) {
            intent.putExtra(PARAM_REQUEST_CODE, MAP_REQUEST_CODE)
            pickPointLauncher.launch(intent)
        } else {
            if(mPlaceId==-1L && mCurrentLocation!=null) {
                // This is a map for a new place. At least try to show the current location.
                intent.putExtra(EXTRA_PLACE_ENTITY, PlaceEntity( -1,getString(R.string.my_location) , LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude), mCurrentLocation!!.accuracy.toInt()))
            }else if(mPlaceId==0L) {
                intent.putExtra(EXTRA_PLACE_ENTITY, mPlace)
            }
            startActivity(intent)
        }
    }

    /**
     * Updates the latitude, the longitude, and the last location time in the UI.
     */
    private fun updateUI() {
        if (mCurrentLocation == null) return
        this.mLatitudeTextView!!.text = Location.convert(mCurrentLocation!!.latitude, mCoordinateFormat)
        this.mLongitudeTextView!!.text = Location.convert(mCurrentLocation!!.longitude, mCoordinateFormat)

        if(mCurrentLocation!!.hasAccuracy()) {
            // Above 30 m the accuracy is shown in orange, otherwise in green. populateUI uses red
            // for stored values over 30.
            if(mCurrentLocation!!.accuracy > 30) {
                mAccuracyTextView!!.setTextColor(getColor(R.color.colorDeepOrange600))
            } else {
                mAccuracyTextView!!.setTextColor(getColor(R.color.colorBrightGreen))
            }
            mAccuracyTextView?.text=mCurrentLocation!!.accuracy.toInt().toString()
        }

        val myDateFormat = SimpleDateFormat(resources.getString(R.string.format_date_and_time), Locale.getDefault())
        // Get the current time in milliseconds
        mCurrentTime=System.currentTimeMillis()
        mDateVisitedTextView!!.text=myDateFormat.format(mCurrentTime!!)

        mDeclination=MyMapUtils.getDeclination(mCurrentLocation)
    }

    /**
     * Handles the Geocode button.
     */
    private fun fetchAddressButtonHandler(view: View) {
        // Only for Editing and New places
        if(mCurrentMode!=MODE_ADDING && mCurrentMode!=MODE_EDITING) return
        val targetLat = mLatitudeTextView!!.text.toString().trim { it <= ' ' }.replace(",", ".")
        val targetLon = mLongitudeTextView!!.text.toString().trim { it <= ' ' }.replace(",", ".")
        if (targetLat.isEmpty() || targetLon.isEmpty()) return
        // Location.convert throws on text it cannot parse. The lookup is then skipped silently.
        try {
            val location = Location("gps")
            val latitude=Location.convert(targetLat)
            val longitude=Location.convert(targetLon)
            // 0,0 is the value handleImage uses when no location is known, so it is not sent for
            // address lookup.
            if (latitude == 0.0 && longitude == 0.0) return

            location.latitude = latitude
            location.longitude = longitude

            // Start service and update UI to reflect new location
            val intent = Intent(this, FetchAddressIntentService::class.java).apply {
                // Pass the result receiver as an extra to the service.
                putExtra(EXTRA_RECEIVER, mResultReceiver)
                // Pass the location data as an extra to the service.
                putExtra(EXTRA_LOCATION_DATA, location)
            }
            startService(intent)
        } catch (e: Exception) {
            Timber.e(e)
            return
        }
    }

    private fun createPhotoFile():File {
        // The name uses whole seconds. Example: 1700000000123 ms gives "FR1700000000.jpg". Two
        // files created within the same second get the same name.
        mPhotoFileName=getPhotoFileName(System.currentTimeMillis())
        val photoFile=File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mPhotoFileName!!)
        mCurrentPhotoPath=photoFile.absolutePath
        return photoFile
    }

    private fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that can take pictures, nothing happens. Otherwise the file is created
        // first so the camera app can write into it through the FileProvider URI.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            mPhotoFileNameBeforeCamera=mPhotoFileName
            val photoFile=createPhotoFile()
            val photoURI = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, photoFile)

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            takePhotoLauncher.launch(takePictureIntent)
        }
    }

    private fun setPicture(photoFileName: String?) {
        // The previous Glide request is cleared so that an earlier load cannot finish into the
        // view after the new image is set.
        Glide.with(mDetailPhotoImageView!!.context).clear(mDetailPhotoImageView!!)
        // Check if the image exists.
        // Decide which image to show - a photo or a placeholder.
        if (photoFileName == null || TextUtils.isEmpty(photoFileName)) {
            mDetailPhotoImageView!!.visibility = View.GONE
            mTakePhotoImageView!!.visibility = View.VISIBLE
            // Placeholder rules: unknown accuracy shows the touch icon. A userId other than
            // NO_USER_ID shows the person icon. Everything else shows the landscape icon. With no
            // mPlace the placeholder stays as it is.
            if(mPlace!=null) {
                if(mPlace!!.placeLocation!!.sigma==0) {
                    mTakePhotoImageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
                    mTakePhotoImageView!!.setImageResource(R.drawable.ic_touch)
                } else {
                    if(mPlace!!.userId!=null && mPlace!!.userId!=NO_USER_ID) {
                        mTakePhotoImageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
                        mTakePhotoImageView!!.setImageResource(R.drawable.ic_person_gray)
                    } else {
                        mTakePhotoImageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
                        mTakePhotoImageView!!.setImageResource(R.drawable.ic_landscape_gray)
                    }
                }
            }
        } else {
            if(mDetailPhotoImageView!!.visibility!=View.VISIBLE) {
                mDetailPhotoImageView!!.visibility = View.VISIBLE
                mTakePhotoImageView!!.visibility = View.GONE
            }
            // It's possible that the mPhotoFileName was modified by loading from the ZIP archive.
            val photoFile=File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), photoFileName)
            // mCurrentPhotoPath always follows the photo shown. deletePlace and onBackPressed
            // delete the file at this path.
            mCurrentPhotoPath=photoFile.absolutePath
            Glide.with(mDetailPhotoImageView!!.context)
                    .load(mCurrentPhotoPath)
                    .centerCrop()
                    .into(mDetailPhotoImageView!!)
        }
    }

    private fun getPhotoFileName(timeMillis: Long):String {
        return "FR${timeMillis/1000}.jpg"
    }

    /**
     * This callback receives the recognized speech for the place name.
     */
    private val speech2TextNameLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if(result?.resultCode==RESULT_OK) {
            // Fill the text box w/ the String will all the speech recognized
            val resultMatches = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

            if (resultMatches != null) {
                // The first entry is the recognizer's top match. It replaces the whole name.
                mNameEditText?.setText(capFirst(resultMatches[0]))
            }
        }
    }

    /**
     * This callback receives the recognized speech for the place description.
     */
    private val speech2TextDescLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if(result?.resultCode==RESULT_OK) {
            // Fill the text box w/ the String will all the speech recognized
            val resultMatches = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (resultMatches != null) {
                // The first entry is the recognizer's top match. It replaces the whole
                // description.
                mNoteEditText?.setText(capFirst(resultMatches[0]))
            }
        }
    }

    /**
     * This callback is invoked when the Map's activity is invoked for result.
     */
    private val pickPointLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if(result?.resultCode == RESULT_OK) {
            val placeEntity = result.data?.parcelable<PlaceEntity>(EXTRA_PLACE_ENTITY)
            if(placeEntity!=null) {
                // An existing place gets only the new location and keeps its name, photo and time.
                // Without one, the returned entity becomes the place.
                setMode(MODE_EDITING)
                if(mPlace!=null) {
                    mPlace!!.setPlaceLocation(placeEntity.placeLocation)
                } else {
                    mPlace=placeEntity
                }
                populateUI(mPlace)
            }
        }
    }

    /**
     * Capitalize first letter for a String.
     */
    private fun capFirst(text: String): String {
        // text must not be empty, or substring throws. Example: "forest glade" becomes "Forest
        // glade".
        return text.substring(0, 1).uppercase(Locale.getDefault()) + text.substring(1)
    }

    /**
     * These keys mirror the ones read back in onCreate. The place and the location are stored only
     * when present.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.let {
            it.putLong(EXTRA_PLACE_ID, mPlaceId)
            it.putInt(EXTRA_MODE, mCurrentMode)
            it.putBoolean(EXTRA_HAS_CHANGED, mHasChanged)
            it.putString(EXTRA_PHOTO_FILENAME, mPhotoFileName)
            if(mPlace!=null) it.putParcelable(EXTRA_PLACE_ENTITY, mPlace)
            if (mCurrentLocation!=null) it.putParcelable(EXTRA_CURRENT_LOCATION, mCurrentLocation)
            super.onSaveInstanceState(it)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AccessLocationUtils.onRequestLocationPermissionsResult(
                grantResults,
                { initLocation() }, {
            val permissionDeniedMessage=getString(R.string.can_not_run_properly)
            AccessLocationUtils.showAppSysSettings(this, permissionDeniedMessage) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // The same rule as in onCreate: updates restart only in adding mode. onPause always stops
        // them.
        mRequestingLocationUpdates=mCurrentMode==MODE_ADDING
        if(mRequestingLocationUpdates) {
            startLocationUpdates()
        }
        // The direction pointer needs the rotation vector sensor. onPause unregisters it again.
        if(!DeviceUtils.hasCompass(applicationContext)) {
            mPlacePointer!!.visibility = View.INVISIBLE
        } else {
            if (mSensorManager != null) {
                mSensorManager!!.registerListener(
                        this,
                        mSensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                        SensorManager.SENSOR_DELAY_UI)
                mPlacePointer!!.visibility = View.VISIBLE
            } else {
                mPlacePointer!!.visibility = View.INVISIBLE
            }
        }
    }

    private fun setUiByNetworkState(isNetworkOn: Boolean) {
        // Address lookup and voice input need the network and are used only in adding and editing
        // modes. The offline toast shows on every call made in those modes while offline.
        if(isNetworkOn && (mCurrentMode==MODE_ADDING || mCurrentMode==MODE_EDITING)) {
            mGetAddressBtn!!.isEnabled=true
            mVoiceInputBtn!!.isEnabled=true
            mGetAddressBtn!!.setImageResource(R.drawable.ic_location_city_black)
            mVoiceInputBtn!!.setImageResource(R.drawable.ic_keyboard_voice_black)
        } else {
            mGetAddressBtn!!.isEnabled=false;
            mVoiceInputBtn!!.isEnabled=false
            mGetAddressBtn!!.setImageResource(R.drawable.ic_location_city_gray)
            mVoiceInputBtn!!.setImageResource(R.drawable.ic_keyboard_voice_gray)
            if(mCurrentMode==MODE_ADDING || mCurrentMode==MODE_EDITING) {
                Toast.makeText(this, getString(R.string.msg_no_internet_for_voice_input), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
        if (mSensorManager != null) {
            mSensorManager!!.unregisterListener(this)
        }
    }

    /**
     * Loads a place from a shared ZIP archive with a JSON description and an optional photo.
     */
    private fun getPlaceFromFile(uri: Uri): PlaceEntity? {
        val fileName = FileTools.getFileName(Objects.requireNonNull(uri.path))
        val cachePath = externalCacheDir!!.path
        // A place.json left by an earlier import is deleted first. Otherwise an archive without
        // its own place.json would load the stale description.
        val jsonFile = File("$cachePath/place.json")
        if (jsonFile.exists()) {
            jsonFile.delete()
        }
        var place: PlaceEntity? = null
        try {
            val archiveFile = if (fileName != null) File(cachePath, fileName) else null
            FileTools.copyUriToFile(this, uri, archiveFile)
            if (archiveFile != null && archiveFile.exists()) {
                ZipManager.unpackZip(cachePath, archiveFile.path)
                if (jsonFile.exists()) {
                    val gson = GsonBuilder().create()
                    val reader: Reader = FileReader(jsonFile)
                    place = BufferedReader(reader).use { gson.fromJson(it, PlaceEntity::class.java) }
                    jsonFile.delete()
                    if (place != null) {
                        // Id 0 marks a place that was imported but is not yet in the database.
                        // savePlace, onBackPressed and the map buttons all branch on this value.
                        place.id = 0L
                        mPhotoFileName = place.photoFileName
                        if (!TextUtils.isEmpty(mPhotoFileName)) {
                            val picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            val photoFile = File(picturesDir, mPhotoFileName!!)
                            // The photo name comes from the archive, so it must resolve inside
                            // both the pictures folder and the cache folder. A name such as
                            // "../x.jpg" fails the check, and the whole import is then dropped by
                            // returning null, which makes onCreate finish the activity.
                            if (!isInsideFolder(picturesDir ?: File(""), photoFile)
                                    || !isInsideFolder(File(cachePath), File(cachePath, mPhotoFileName!!))) {
                                // The archive names a photo outside of the expected folders.
                                mPhotoFileName = null
                                return null
                            }
                            // An existing photo file with the archive's name is taken to mean the
                            // place was imported before. The screen switches to showing mode and
                            // offers only a close action.
                            if (photoFile.exists()) {
                                // The place was already imported.
                                setMode(MODE_SHOWING)
                                Snackbar.make(mNoteTextView!!, R.string.msg_photo_already_loaded, Snackbar.LENGTH_INDEFINITE)
                                        .setAction(R.string.close) { finish() }.show()
                                return place
                            }
                            val unpackedPhoto = File("$cachePath/$mPhotoFileName")
                            if (unpackedPhoto.exists()) {
                                // mCurrentPhotoPath is set before the copy so that discarding the
                                // import in onBackPressed deletes the copied photo. The unpacked
                                // copy in the cache is removed once it has been copied.
                                mCurrentPhotoPath = photoFile.absolutePath
                                FileTools.copyFile(unpackedPhoto, photoFile)
                                unpackedPhoto.delete()
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            Timber.e(e)
        } catch (e: SecurityException) {
            // ZipManager refuses an entry whose name leaves the cache folder.
            Timber.e(e)
        } catch (e: JsonParseException) {
            // A description that is not a place is refused like an unreadable archive.
            Timber.e(e)
        }
        return place
    }

    /**
     * Returns true only when the canonical path of file lies strictly below base. The separator is
     * appended so that "/data/pics2/a.jpg" does not count as inside "/data/pics", and base itself
     * does not count as inside base.
     */
    private fun isInsideFolder(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath + File.separator)
    }

    private fun choosePhoto() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        choosePhotoLauncher.launch(Intent.createChooser(intent, getString(R.string.msg_choose_image)))
    }

    /**
     * Handles the Request Updates button and requests start of location updates.
     */
    private fun startLocationUpdates() {
        // Whenever the user clicks the Request Updates button to begin tracking
        // their location, check for fine location permissions.
        if (AccessLocationUtils.isLocationPermissionGranted(this)) {
            // Nothing starts until setupLocationClient has created the client, request and
            // callback.
            if(mLocationRequest!=null && mLocationCallback!=null && mFusedLocationClient!=null)
                mFusedLocationClient!!.requestLocationUpdates(
                    mLocationRequest!!,
                    mLocationCallback!!,
                    Looper.getMainLooper()
                )
        }
    }

    /**
     * Handles the Stop Updates button and requests stop of location updates.
     */
    private fun stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        if(mLocationCallback!=null && mFusedLocationClient!=null)
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
    }

    /**
     * Checking if the device has GPS and permission to access location sevice.
     */
    private fun initLocation() {
        // Without permission, a request is made and onRequestPermissionsResult calls initLocation
        // again once it is granted.
        if (PlaceTools.hasGPSDevice(this) && AccessLocationUtils.isLocationPermissionGranted(this)) {
            if (PlaceTools.isGpsOn(this)) {
                setupLocationClient()
                startLocationUpdates()
            } else {
                AccessLocationUtils.checkGPSSettings(this,findViewById<View>(R.id.block_coordinates))
            }
        } else {
            AccessLocationUtils.requestLocationPermissions(this)
        }
    }

    /**
     * Initialize the [FusedLocationProviderClient]
     * bundled with [PlaceDetailActivity] by [Context] objects. Create a new Location Client for managing
     * location services.
     */
    private fun setupLocationClient() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this).apply {
            lastLocation.addOnSuccessListener(this@PlaceDetailActivity, OnSuccessListener<Location> { location ->
                /* The part of code skips a null value */
                if (location == null) {
                    return@OnSuccessListener
                }

                // Take the last known location when there is no current one, when it is more
                // accurate, or when it is far away while its accuracy is less than 30m.
                if (mCurrentLocation == null || location.accuracy < mCurrentLocation!!.accuracy || (location.distanceTo(mCurrentLocation!!) > 2 * location.accuracy && location.accuracy < 30)) {
                    mCurrentLocation = location
                    updateUI()
                }
            })
        }
        // Updates are requested every 3 s, and are accepted as often as every 1 s.
        mLocationRequest= LocationRequest.create().apply {
            // Set the desired interval for active location updates, in milliseconds.
            interval = UPDATE_INTERVAL_IN_MILLISECONDS

            // Set the fastest rate for active location updates, in milliseconds.
            fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS

            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        mLocationCallback=object:LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Each fix is also cached in preferences under PREF_MY_LATEST_LOCATION.
                mCurrentLocation = locationResult.lastLocation
                updateUI()
                // Cache the current location.
                PreferencesTools.putLocationInSharedPreferences(applicationContext, PREF_MY_LATEST_LOCATION, mCurrentLocation)
            }
        }
    }

    /**
     * Returns null when the frame is missing. onResume and onSensorChanged dereference the pointer
     * without a check.
     */
    private fun livePlacePointerViewFactory(parent: FrameLayout?):MyPlacePointer? {
        return if(parent!=null) {
            val placePointer=MyPlacePointer(this, true)
            placePointer.visibility=View.VISIBLE
            parent.addView(placePointer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            placePointer
        } else null
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {

            if(mCurrentLocation!=null && mPlace?.location!=null) {
                // We receive sensor's changes
                val results = FloatArray(3)
                Location.distanceBetween(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude, mPlace!!.location!!.latitude, mPlace!!.location!!.longitude, results)
                val distance = results[0].toInt()
                val accuracy: Int = getTotalAccuracy(mCurrentLocation!!.accuracy.toInt(), mPlace!!.location!!.accuracy.toInt())

                // Compare the distance with accuracy
                if (distance < 2 * accuracy) {
                    // Got it
                    mPlacePointer!!.setInPlace(this)
                } else {
                    mPlacePointer!!.setPointer(this)
                    // Detect the azimuth to the place
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values)
                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(mRotationMatrix, orientation)

                    // orientation[0] is the azimuth in radians relative to magnetic north. Adding
                    // the declination turns it into degrees from true north, the same reference
                    // bearingTo uses.
                    var azimuth: Float = Math.toDegrees(orientation[0].toDouble()).toFloat()
                    // Correct azimuth
                    azimuth += mDeclination
                    if (azimuth > 360) azimuth -= 360
                    // Correct place direction related the current direction
                    azimuth -= mCurrentLocation!!.bearingTo(mPlace!!.location)
                    if (azimuth > 360) azimuth -= 360
                    // The pointer shows the arrow of direction to the place
                    mPlacePointer!!.setAzimuth(azimuth)
                }
                mPlacePointer!!.visibility=View.VISIBLE
                mPlacePointer!!.invalidate()
            } else {
                mPlacePointer!!.visibility=View.INVISIBLE
            }
        }
    }

    /**
     * Root of the sum of squares of both radii. Example: 3 and 4 give 5. The result is truncated
     * to whole metres.
     */
    private fun getTotalAccuracy(sig1: Int, sig2: Int): Int = sqrt((sig1 * sig1 + sig2 * sig2).toDouble()).toInt()

    /**
     * Shows the place data found in a photo and lets the user correct it before it replaces the current data.
     */
    private fun askAndReplaceCurrentPlaceData(activity: FragmentActivity, changedPlace: PlaceEntity, title: String) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_save_marker, null)
        val coordinateFormat = PreferencesTools.getLocationStringFormat(activity)
        // The index into the hint array is the same value used as the Location.convert format. The
        // array order must therefore match the format constants.
        val coordinateHint = activity.resources.getStringArray(R.array.pref_coordinate_format_str)[coordinateFormat]
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setView(dialogView)
        val etLatitude = dialogView.findViewById<EditText>(R.id.latitudeEditText)
        etLatitude.hint = coordinateHint
        val etLongitude = dialogView.findViewById<EditText>(R.id.longitudeEditText)
        etLongitude.hint = coordinateHint
        val etName = dialogView.findViewById<EditText>(R.id.et_name)
        val etDesc: TextInputEditText = dialogView.findViewById(R.id.et_desc)
        etLatitude.setText(Location.convert(changedPlace.latLng.latitude, coordinateFormat))
        etLongitude.setText(Location.convert(changedPlace.latLng.longitude, coordinateFormat))
        etName.setText(changedPlace.placeName)
        etDesc.setText(changedPlace.description)
        val etDate = dialogView.findViewById<EditText>(R.id.et_date)
        val etTime = dialogView.findViewById<EditText>(R.id.et_time)
        etDate.setText(SimpleDateFormat(resources.getString(R.string.format_date_only), Locale.getDefault())
                .format(Date(changedPlace.timeOfVisit)))
        etTime.setText(SimpleDateFormat(resources.getString(R.string.format_time_only), Locale.getDefault())
                .format(Date(changedPlace.timeOfVisit)))
        // The real button handlers are set when the dialog is shown, so it stays open on invalid input.
        builder.setPositiveButton(R.string.ok) { _, _ -> }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (etName.text.toString().trim { it <= ' ' }.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.place_must_have_name), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                val latitudeText = etLatitude.text.toString().trim { it <= ' ' }.replace(",", ".")
                val longitudeText = etLongitude.text.toString().trim { it <= ' ' }.replace(",", ".")
                try {
                    // The date and time are parsed back with the combined format. They must match
                    // the date-only and time-only formats used to fill the fields.
                    changedPlace.setTimeOfVisit("${etDate.text} ${etTime.text}", getString(R.string.format_date_and_time))
                    val latitude = Location.convert(latitudeText)
                    val longitude = Location.convert(longitudeText)
                    changedPlace.placeLocation = PlaceLocation(latitude, longitude, 0)
                    changedPlace.placeName = etName.text.toString()
                    if (etDesc.text != null) {
                        changedPlace.description = etDesc.text.toString()
                    }
                    setMode(MODE_EDITING)
                    // The place now has fixed coordinates, so stop following the device location.
                    if (mFusedLocationClient != null && mLocationCallback != null) {
                        mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
                    }
                    mPlace = changedPlace
                    populateUI(changedPlace)
                    // Editing mode does not allow a new photo, so the take-photo button stays
                    // hidden.
                    mTakePhotoFab!!.visibility = View.GONE
                    dialog.dismiss()
                } catch (e: IllegalArgumentException) {
                    Toast.makeText(activity, activity.getString(R.string.invalid_coordinate_format), Toast.LENGTH_LONG).show()
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                dialog.cancel()
            }
        }
        dialog.show()
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private inner class AddressResultReceiver(handler: Handler?):ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // Display the address string or an error message sent from the intent service.
            val addressString = resultData.getString(EXTRA_RESULT_DATA)
            if(!TextUtils.isEmpty(addressString)) {
                // An address already present in the note is not appended again.
                if (!mNoteEditText!!.text.toString().contains(addressString!!)) {
                    mNoteEditText!!.append(addressString.trimIndent())
                }
            } else {
                Timber.w(resources.getString(R.string.no_data_message))
            }
        }
    }

    /**
     * Reads a [Parcelable] extra from the [Intent] on any API level.
     */
    inline fun <reified T:Parcelable>Intent.parcelable(key:String):T?=when {
        // From API 33 the typed getter is used. Older levels fall back to the deprecated one with
        // a safe cast, which gives null for a value of another type.
        Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU->getParcelableExtra(key,T::class.java)
        else->@Suppress("DEPRECATION") getParcelableExtra(key) as?T
    }
    /**
     * Reads a [Parcelable] value from the [Bundle] on any API level.
     */
    inline fun <reified T:Parcelable>Bundle.parcelable(key:String):T?=when {
        Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU->getParcelable(key,T::class.java)
        else->@Suppress("DEPRECATION") getParcelable(key) as? T
    }

    private companion object {
        /**
         * Screen modes. They are numbered apart from the ENTITY_MODE values stored in a
         * PlaceEntity, and the two must not be mixed.
         */
        const val MODE_ADDING = 0
        const val MODE_SHOWING = 1
        const val MODE_EDITING = 2
        const val MODE_SHARING = 3

        /* Mode values stored in a [PlaceEntity]. */
        const val ENTITY_MODE_ADDING = 1
        const val ENTITY_MODE_EDITING = 2

        const val NO_USER_ID = "no_user_id"

        /**
         * These keys are used for both saved instance state and intent extras.
         */
        const val EXTRA_PLACE_ID = "instance_place_id"
        const val EXTRA_MODE = "instance_mode"
        const val EXTRA_HAS_CHANGED = "instance_has_changed"
        const val EXTRA_PHOTO_FILENAME = "instance_photo_file_name"
        const val EXTRA_PLACE_ENTITY = "instance_place_entity"
        const val EXTRA_CURRENT_LOCATION = "instance_current_location"

        const val PARAM_REQUEST_CODE = "requestCode"
        const val MAP_REQUEST_CODE = 444

        const val FILE_PROVIDER_AUTHORITY = "su.selralia.forestplaces.free.fileprovider"

        /* Key of the result receiver passed to the FetchAddressService. */
        const val EXTRA_RECEIVER = "com.selralia.forestroute.geolocation.RECEIVER"
        /* Key of the address string returned by the FetchAddressService. */
        const val EXTRA_RESULT_DATA = "com.selralia.forestroute.geolocation.RESULT_DATA_KEY"
        /* Key of the location passed to the FetchAddressService. */
        const val EXTRA_LOCATION_DATA = "com.selralia.forestroute.geolocation.LOCATION_DATA_EXTRA"

        const val PREF_MY_LATEST_LOCATION = "pref_my_latest_location"

        const val UPDATE_INTERVAL_IN_MILLISECONDS = 3000L
        const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000L
    }
}
