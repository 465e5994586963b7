/*
 * Shows the user's saved places in two swipeable tabs, points and tracks, and keeps them sorted by
 * time or by distance from the current location. The location first comes from an intent extra or
 * the last stored location, and fused location updates then keep it current. Sort changes go to
 * every page that implements SortablePlaces, and menu actions go to the visible page if it
 * implements GroupOperationWithPlaces. onCreate must build the pager adapter before onResume
 * re-applies the sort order. Location updates run only between onResume and onPause, and only
 * after setupLocationClient has run once permission is granted and GPS is on.
 */
package su.selralia.forestplaces.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import su.selralia.forestplaces.BuildConfig
import su.selralia.forestplaces.Constants
import su.selralia.forestplaces.GlobalParam
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ads.GoogleAdBanner
import su.selralia.forestplaces.ads.HuaweiAdBanner
import su.selralia.forestplaces.ads.IAdBanner
import su.selralia.forestplaces.ads.YandexAdBanner
import su.selralia.forestplaces.utils.AccessLocationUtils
import su.selralia.forestplaces.utils.PlaceTools
import su.selralia.forestplaces.utils.PreferencesTools

class PlacesActivity : AppCompatActivity() {

    /**
     * onOptionsItemSelected calls these only when the visible page implements this interface; a
     * page without it silently ignores clear, share and map actions.
     */
    interface GroupOperationWithPlaces {
        fun deletePlaces()
        fun sharePlaces(context: Context)
        fun showPlacesOnMap(mapType: Constants.MapType)
    }

    /**
     * The returned Boolean means "this page changed"; changeSortOrder combines the answers of all
     * pages to decide whether the new order is saved.
     */
    interface SortablePlaces {
        fun setSortOrder(sortOrderId: Int, location: Location?): Boolean
    }

    companion object {
        /**
         * Saved through PreferencesTools and compared with mSortOrderId; any value other than
         * ORDER_BY_DISTANCE gets the time icon in the menu.
         */
        const val ORDER_BY_DISTANCE = 1
        const val ORDER_BY_TIME = 2

        private const val HUAWEI_ADVIEW_ID = "adView_map_hw"
        private const val HUAWEI_AD_BLOCK_ID = "your-huawei-ad-block-id"
        private const val GOOGLE_ADVIEW_ID = "adView_places_google"
        private const val YANDEX_ADVIEW_ID = "adView_places_yandex"
        private const val YANDEX_AD_BLOCK_ID = "your-yandex-ad-block-id"
    }

    /**
     * Stays null outside the free flavor, or when the provider number matches no branch in
     * getAdBanner, so every use goes through a safe call.
     */
    private var adBanner: IAdBanner? = null
    private var showAds = false

    lateinit var mPagerAdapter: PlacesPagerAdapter
    lateinit var mViewPager: ViewPager2
    /**
     * onCreate and onCreateOptionsMenu overwrite this default from preferences; after that only
     * setSortOrder changes it, and only when some page accepted the new order.
     */
    private var mSortOrderId: Int = ORDER_BY_TIME
    lateinit var mTabLayout: TabLayout
    /**
     * These three stay null until setupLocationClient runs, so startLocationUpdates and
     * stopLocationUpdates do nothing before then.
     */
    private var mLocationRequest: LocationRequest? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null
    private var mCurrentLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_places)

        // Without permission, the answer arrives in onRequestPermissionsResult, which calls
        // initLocation on grant; with permission, location starts only if checkGPSSettings returns
        // true.
        if (!AccessLocationUtils.isLocationPermissionGranted(this)) {
            AccessLocationUtils.requestLocationPermissions(this)
        } else {
            if (AccessLocationUtils.checkGPSSettings(
                    this,
                    findViewById(R.id.sliding_tabs)
                )
            ) {
                initLocation()
            }
        }

        // The extra takes priority over the stored location; if neither exists, the location stays
        // null and distance sorting is refused.
        if (intent != null && intent.hasExtra("instance_current_location")) {
            mCurrentLocation =
                intent.getParcelableExtra("instance_current_location")
        } else {
            mCurrentLocation = PlaceTools.readMyLatestLocation(this)
        }

        mSortOrderId = PreferencesTools.getSortOrder(this)
        mViewPager = findViewById(R.id.viewpager)
        // The adapter gets only the starting location and order; later changes are pushed through
        // changeSortOrder rather than by rebuilding the adapter.
        mPagerAdapter =
            PlacesPagerAdapter(supportFragmentManager, lifecycle, mCurrentLocation, mSortOrderId)
        mViewPager.adapter = mPagerAdapter

        mTabLayout = findViewById(R.id.sliding_tabs)
        // The track-only menu items depend on the selected tab, so the menu must be rebuilt on
        // every tab change.
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                invalidateOptionsMenu()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Both arrays are indexed by page position, so the adapter must provide exactly two pages;
        // a third position would throw ArrayIndexOutOfBoundsException.
        TabLayoutMediator(
            mTabLayout, mViewPager
        ) { tab, position ->
            val tabTitles = arrayOf(getString(R.string.points), getString(R.string.tracks))
            val imageResources = intArrayOf(R.drawable.ic_location_on_small, R.drawable.ic_walk_red)
            val drawable = ResourcesCompat.getDrawable(resources, imageResources[position], null)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
                // The icon span covers only character 0, so "   Points" shows the icon followed by
                // two spaces of gap before the title.
                val spannableString = SpannableString("   " + tabTitles[position])
                spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tab.text = spannableString
            } else {
                // If the drawable cannot be loaded, the tab falls back to its plain title.
                tab.text = SpannableString(tabTitles[position])
            }
        }.attach()

        // Only the free flavor creates a banner; setupAdBanner shows it later from onResume.
        if (BuildConfig.FLAVOR == "free") {
            adBanner = getAdBanner()
        } else {
            showAds = false
        }
    }

    /**
     * Runs from onResume and after every setSortOrder call; it hides any current banner before
     * showing it again.
     */
    private fun setupAdBanner() {
        adBanner?.hide()
        if (BuildConfig.FLAVOR != "free") {
            showAds = false
            return
        }
        showAds = false
        adBanner?.showAdView()
    }

    /**
     * Provider numbers map as 3 to Huawei, 1 to Google and 2 to Yandex; any other value gives no
     * banner.
     */
    private fun getAdBanner(): IAdBanner? {
        val globalParams = GlobalParam(this)
        return when (globalParams.getAdProvider()) {
            3 -> HuaweiAdBanner(
                this,
                HUAWEI_ADVIEW_ID,
                HUAWEI_AD_BLOCK_ID
            )
            1 -> GoogleAdBanner(this, GOOGLE_ADVIEW_ID)
            2 -> YandexAdBanner(
                this,
                YANDEX_ADVIEW_ID,
                YANDEX_AD_BLOCK_ID
            )
            else -> null
        }
    }

    override fun onResume() {
        super.onResume()
        // Updates start here and stop in onPause, so location callbacks arrive only while the
        // activity is in the foreground.
        startLocationUpdates()
        // A saved distance order with no known location falls back to time, so setSortOrder does
        // not show the no-location toast.
        if (mCurrentLocation == null && mSortOrderId == ORDER_BY_DISTANCE) {
            this.setSortOrder(ORDER_BY_TIME)
        } else {
            this.setSortOrder(mSortOrderId)
        }
        setupAdBanner()
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_places, menu)

        val accItem = menu.findItem(R.id.action_acc_on_tracks)
        // Returning false leaves the click unconsumed, so onOptionsItemSelected also receives it
        // and passes it to super through the else branch.
        accItem.setOnMenuItemClickListener {
            PreferencesTools.setAccuracyOnTracks(application, !accItem.isChecked)
            invalidateOptionsMenu()
            false
        }

        // Re-read from preferences so the sort icon matches the saved order when the menu is first
        // built.
        mSortOrderId = PreferencesTools.getSortOrder(this)
        if (mSortOrderId == ORDER_BY_DISTANCE) {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_d)
        } else {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_t)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Position 1 is the tracks tab, as the title array in onCreate shows.
        menu.findItem(R.id.action_clear_tracks).isVisible = mTabLayout.selectedTabPosition == 1
        menu.findItem(R.id.action_share_tracks).isVisible = mTabLayout.selectedTabPosition == 1
        val accItem = menu.findItem(R.id.action_acc_on_tracks)
        accItem.isVisible = mTabLayout.selectedTabPosition == 1
        accItem.isChecked = PreferencesTools.isAccuracyOnTracks(this)

        if (mSortOrderId == ORDER_BY_DISTANCE) {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_d)
        } else {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_t)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_backup -> {
                startBackupActivity()
            }
            R.id.action_sort -> {
                this.switchSortOrder()
            }
            R.id.action_clear_tracks -> {
                // Every group action follows the same pattern: delegate only when the visible page
                // implements GroupOperationWithPlaces, otherwise do nothing; the item is still
                // reported as handled.
                if (mPagerAdapter.getItem(mViewPager.currentItem) is GroupOperationWithPlaces) {
                    val fragment =
                        mPagerAdapter.getItem(mViewPager.currentItem) as GroupOperationWithPlaces
                    fragment.deletePlaces()
                }
            }
            R.id.action_share_tracks -> {
                if (mPagerAdapter.getItem(mViewPager.currentItem) is GroupOperationWithPlaces) {
                    val fragment =
                        mPagerAdapter.getItem(mViewPager.currentItem) as GroupOperationWithPlaces
                    fragment.sharePlaces(this)
                }
            }
            R.id.action_show_google_maps -> {
                if (mPagerAdapter.getItem(mViewPager.currentItem) is GroupOperationWithPlaces) {
                    val fragment =
                        mPagerAdapter.getItem(mViewPager.currentItem) as GroupOperationWithPlaces
                    fragment.showPlacesOnMap(Constants.MapType.GOOGLE_MAP)
                }
            }
            R.id.action_show_osm -> {
                if (mPagerAdapter.getItem(mViewPager.currentItem) is GroupOperationWithPlaces) {
                    val fragment =
                        mPagerAdapter.getItem(mViewPager.currentItem) as GroupOperationWithPlaces
                    fragment.showPlacesOnMap(Constants.MapType.OSM)
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Toggles the order. Time becomes distance only when a location is known and otherwise nothing
     * happens; any other value, including distance, becomes time.
     */
    private fun switchSortOrder() {
        when (mSortOrderId) {
            ORDER_BY_TIME -> {
                if (mCurrentLocation == null) {
                    return
                }
                this.setSortOrder(ORDER_BY_DISTANCE)
            }
            else -> {
                this.setSortOrder(ORDER_BY_TIME)
            }
        }
    }

    private fun setSortOrder(orderId: Int) {
        // Refuses distance sorting without a location and shows a toast, leaving the current order
        // untouched.
        if (orderId == ORDER_BY_DISTANCE && mCurrentLocation == null) {
            Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show()
            return
        }

        // The order is saved, announced and shown in the menu only when at least one page reports
        // a change; the ad banner is refreshed either way.
        if (changeSortOrder(orderId, mCurrentLocation)) {
            mSortOrderId = orderId
            PreferencesTools.setSortOrder(this, mSortOrderId)
            showSortOrderToast()
            invalidateOptionsMenu()
        }

        setupAdBanner()
    }

    private fun showSortOrderToast() {
        when (mSortOrderId) {
            ORDER_BY_DISTANCE -> {
                Toast.makeText(this, R.string.sort_by_distance, Toast.LENGTH_SHORT).show()
            }
            ORDER_BY_TIME -> {
                Toast.makeText(this, R.string.sort_by_time, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the OR of all SortablePlaces answers: if points returns false and tracks returns
     * true, the result is true. Other pages are skipped, and with no sortable pages it returns
     * false. notifyDataSetChanged runs regardless.
     */
    private fun changeSortOrder(sortId: Int, location: Location?): Boolean {
        var anyChanges = false
        for (i in 0 until mPagerAdapter.itemCount) {
            val fragment = mPagerAdapter.getItem(i)
            if (fragment is SortablePlaces) {
                val itemSorted = fragment.setSortOrder(sortId, location)
                if (!anyChanges && !itemSorted) {
                    anyChanges = false
                } else {
                    anyChanges = true
                }
            }
        }

        mPagerAdapter.notifyDataSetChanged()
        return anyChanges
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. An OK result from the backup screen closes this activity
     * too.
     */
    private val backupActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    private fun startBackupActivity() {
        val intent = Intent(this, BackupActivity::class.java)
        backupActivityLauncher.launch(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On grant, location setup starts. On denial, a settings prompt appears with an
        // explanation, and its callback does nothing.
        AccessLocationUtils.onRequestLocationPermissionsResult(
            grantResults,
            {
                initLocation()
            }
        ) {
            AccessLocationUtils.showAppSysSettings(
                this,
                getString(R.string.can_not_run_properly)
            ) { }
        }
    }

    private fun initLocation() {
        // Permission is checked again because this also runs from the permission callback; without
        // GPS hardware or permission it asks for permission again.
        if (PlaceTools.hasGPSDevice(this) && AccessLocationUtils.isLocationPermissionGranted(this)) {
            if (PlaceTools.isGpsOn(this)) {
                setupLocationClient()
                startLocationUpdates()
            } else {
                // With GPS off, no client is created; the user is only prompted through
                // checkGPSSettings.
                AccessLocationUtils.checkGPSSettings(
                    this,
                    findViewById(R.id.sliding_tabs)
                )
            }
        } else {
            AccessLocationUtils.requestLocationPermissions(this)
        }
    }

    private fun setupLocationClient() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The last known location fills mCurrentLocation asynchronously and is saved under the
        // same preference key the update callback uses.
        val lastLocation = mFusedLocationClient?.lastLocation
        if (lastLocation != null) {
            lastLocation.addOnSuccessListener(
                this
            ) { location ->
                if (location != null) {
                    mCurrentLocation = location
                    PreferencesTools.putLocationInSharedPreferences(
                        applicationContext,
                        "pref_my_latest_location",
                        location
                    )
                }
            }
        }

        // Asks for high-accuracy fixes every 5000 ms, and no faster than that.
        mLocationRequest = LocationRequest.create()
        mLocationRequest!!.setInterval(5000L)
            .setFastestInterval(5000L)
            .priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Each update replaces the current location and saves it, so a later launch without the
        // intent extra can start from the stored value.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                mCurrentLocation = locationResult.lastLocation
                PreferencesTools.putLocationInSharedPreferences(
                    applicationContext,
                    "pref_my_latest_location",
                    locationResult.lastLocation
                )
            }
        }
    }

    private fun startLocationUpdates() {
        if (AccessLocationUtils.isLocationPermissionGranted(this)) {
            if (mLocationRequest != null && mLocationCallback != null && mFusedLocationClient != null) {
                // Callbacks run on the main looper, so mCurrentLocation is written on the UI
                // thread, the same thread that reads it when sorting.
                mFusedLocationClient!!.requestLocationUpdates(
                    mLocationRequest!!, mLocationCallback!!,
                    Looper.getMainLooper()
                )
            }
        }
    }

    private fun stopLocationUpdates() {
        if (mLocationCallback != null && mFusedLocationClient != null)
            // The same callback instance that was registered must be passed here, or the updates
            // keep running.
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
    }
}
