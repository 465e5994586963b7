/*
 * Shows the stored places in a RecyclerView and lets the user open, share, delete, sort and map
 * them. The list comes from PlaceListViewModel's allPlaces LiveData, which setupViewModel observes
 * from onCreateView. Each update is kept in mPoints and handed to PointsAdapter together with the
 * current location and sort order, and setSortOrder later re-sorts that kept list without a new
 * query. The scroll position saved in onSaveInstanceState is read back in onViewCreated and
 * applied once, after the next list update. The swipe-to-delete helper is rebuilt on every resume
 * from the preferences, and the companion keeps the last created instance until that instance is
 * destroyed.
 */
package su.selralia.forestplaces.ui

import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.util.Locale

import su.selralia.forestplaces.BuildConfig
import su.selralia.forestplaces.Constants
import su.selralia.forestplaces.GlobalParam
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.utils.PlaceTools
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.vm.PlaceDetailViewModel
import su.selralia.forestplaces.vm.PlaceDetailViewModelFactory
import su.selralia.forestplaces.vm.PlaceListViewModel

import timber.log.Timber

/**
 * The fragment with the list of registered points.
 */

class PointsFragment : Fragment(), PointsAdapter.ItemClickListener,
    PointsAdapter.PopUpMenuItemClickListener, PlacesActivity.SortablePlaces,
    PlacesActivity.GroupOperationWithPlaces {

    /**
     * Last list received from the view model. It is null until the first LiveData update, so
     * setSortOrder returns false before then.
     */
    private var mPoints: List<PlaceEntity>? = null
    private var mViewModel: PlaceListViewModel? = null
    private var mAdapter: PointsAdapter? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * A linear manager in portrait and a two-column grid otherwise. It is kept so the saved scroll
     * state can be restored into it.
     */
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    private var mTapButtonText: TextView? = null
    private var mEmptyTextView: TextView? = null
    /**
     * Scroll state read in onViewCreated, then applied and cleared by the first setupPointList
     * call after it.
     */
    private var mSavedRecyclerLayoutState: Parcelable? = null
    /**
     * Set from the arguments or by setSortOrder and may stay null. While it is null, distance
     * ordering is refused and the map opens without a starting point.
     */
    private var mCurrentLocation: Location? = null
    /**
     * Starts as time ordering and is replaced by ARG_SORT_ORDER_ID when arguments are present.
     */
    private var mSortOrderId = PlacesActivity.ORDER_BY_TIME
    /**
     * Reset to true in onCreateView. addNewPlace shows the limit dialog only while this is false.
     */
    private var isUnlimited = true
    /**
     * Kept between resumes so the previous helper can be detached before a new one is attached.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    @RequiresApi(Build.VERSION_CODES.P)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps fields such as mPoints and mViewModel across configuration
        // changes instead of rebuilding them.
        retainInstance = true
        arguments?.let {
            // From API 33 the typed getParcelable overload is used, and older releases fall back
            // to the untyped one.
            mCurrentLocation = if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable(ARG_LOCATION, Location::class.java)
            } else {
                @Suppress("DEPRECATION") it.getParcelable(ARG_LOCATION)
            }
            mSortOrderId = (it.getInt(ARG_SORT_ORDER_ID))
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_points, container, false)
        mTapButtonText = rootView.findViewById(R.id.tv_tap_the_plus_button)
        mEmptyTextView = rootView.findViewById(R.id.tv_empty_link)
        mEmptyTextView?.let{
            it.visibility = View.GONE
        }
        mRecyclerView = rootView.findViewById(R.id.rv_point_list)
        // The fragment is passed twice, as the item click listener and as the popup menu listener.
        mAdapter = PointsAdapter(requireActivity(), this, this)

        mRecyclerView?.adapter = mAdapter
        // R.bool.isPortrait is resolved from resource qualifiers, so a rotation that recreates the
        // view can pick the other manager.
        mLayoutManager = if (resources.getBoolean(R.bool.isPortrait)) {
            LinearLayoutManager(activity)
        } else {
            GridLayoutManager(activity, 2)
        }
        mRecyclerView?.layoutManager = mLayoutManager

        rootView.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener { addNewPlace() }

        isUnlimited = true

        // Must run after mAdapter is set, because the observer ignores updates while the adapter
        // is null.
        setupViewModel()

        return rootView
    }

    private fun checkEmptyTextVisibility() {
        // The link text is always hidden. The tap hint shows only while the list has zero
        // items (the adapter takes a changed list after its diff, later).
        mEmptyTextView?.visibility = View.GONE
        if (mPoints.isNullOrEmpty()) {
            mTapButtonText?.visibility = View.VISIBLE
        } else {
            mTapButtonText?.visibility = View.GONE
        }
    }

    /**
     * Opens the detail screen for the row id and also passes the current location. When the row
     * has a thumbnail, the image takes part in a scene transition keyed by its transitionName.
     */
    override fun onItemClickListener(view: View, itemId: Long) {
        // Start place activity
        val detailIntent = Intent(activity, PlaceDetailActivity::class.java).apply {
            putExtra("instance_place_id", itemId)
            putExtra(
                "instance_current_location", mCurrentLocation
            )
        }

        val imageRoot =
            view.findViewById<View>(R.id.iv_thumbnail_photo)
        if (imageRoot != null) {
            val options = ActivityOptions.makeSceneTransitionAnimation(
                activity, imageRoot,
                imageRoot.transitionName
            )
            startActivity(
                detailIntent,
                options.toBundle()
            )
        } else {
            startActivity(detailIntent)
        }
    }

    override fun onSpecialItemClickListener() {
        buyUnlimitedPlaces()
    }

    /**
     * Dispatches the popup action. Delete ignores a null entity, while open and share assert a
     * non-null entity with !!, which throws on null.
     */
    override fun onPopUpMenuItemClickListener(view: View, menuId: Int, placeEntity: PlaceEntity?) {
        when (menuId) {
            R.id.menu_item_delete -> placeEntity?.let { showDeleteConfirmationDialog(it) }
            R.id.menu_item_open -> onItemClickListener(view, placeEntity!!.id)
            R.id.menu_item_share -> PlaceTools.sharePlaceWithDynaLink(
                requireActivity(),
                placeEntity!!,
                true
            )
        }
    }

    /**
     * Gets a PlaceDetailViewModel keyed by the place id and scoped to this fragment. It then asks
     * for confirmation before removing the photo file and the stored place.
     */
    private fun showDeleteConfirmationDialog(placeEntity: PlaceEntity) {
        val factory = PlaceDetailViewModelFactory(requireActivity().application, placeEntity.id)
        val detailViewModel: PlaceDetailViewModel =
            ViewModelProvider(this, factory).get(PlaceDetailViewModel::class.java)
        // Create an AlertDialog.Builder and set the message and click listeners for
        // the positive and negative buttons on the dialog.
        val builder = AlertDialog.Builder(requireActivity())
        val message = String.format(
            Locale.getDefault(),
            getString(R.string.msg_delete_dialog),
            placeEntity.placeName
        )
        builder.setMessage(message)
        // The photo file is removed first, and only when the entity has a file name. The Boolean
        // result of File.delete is ignored, so the place is deleted by id even if the file removal
        // fails.
        builder.setPositiveButton(R.string.delete) { _: DialogInterface?, _: Int ->
            // delete a place
            if (!TextUtils.isEmpty(placeEntity.photoFileName)) {
                val folder =
                    requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val fileName =
                    File(folder, placeEntity.photoFileName).absolutePath
                if (!TextUtils.isEmpty(fileName)) {
                    val deletableFile = File(fileName)
                    deletableFile.delete()
                }
            }
            detailViewModel.delete(placeEntity.id)
        }
        builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface?, _: Int ->
            dialog?.dismiss()
        }

        // Create and show the AlertDialog
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * In the "free" flavor with a limited account, adding is refused once the adapter holds
     * freeLimit + 1 items or more. In every other case PlaceDetailActivity starts with no place
     * id.
     */
    private fun addNewPlace() {
        // check the number of allowed points for adding
        val globalParam = GlobalParam(requireContext())
        val freeLimit = globalParam.getFreePlacesLimit()
        // For example, with a limit of 10, eleven adapter items give 11 >= 11 and show the dialog,
        // while ten items still open the editor. The !! throws if the adapter is null.
        if (BuildConfig.FLAVOR == "free" && !isUnlimited && mAdapter?.itemCount!! >= freeLimit + 1) {
            // dialogue: You have exceeded the limit, pay for this feature
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(getString(R.string.qust_app_limits))
            // The limit number is inserted into the warning text through String.format.
            val message = String.format(
                getString(R.string.warn_app_limits),
                freeLimit
            )
            builder.setMessage(message)
            // open the paid version
            builder.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
                buyUnlimitedPlaces()
            }
            // Cancel to-do nothing
            builder.setNegativeButton(getString(android.R.string.cancel)) { _: DialogInterface?, _: Int ->
            }
            val alertDialog = builder.create()
            alertDialog.show()
        } else {
            startActivity(
                Intent(activity, PlaceDetailActivity::class.java)
            )
        }
    }

    /**
     * Both the special list row and the limit dialog lead here, and this opens the paid version
     * link with an ACTION_VIEW intent.
     */
    private fun buyUnlimitedPlaces() {
        linkToFullVer()
    }

    private fun linkToFullVer() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.link_to_paid_version))
        )
        startActivity(intent)
    }

    /**
     * The view model is created once per fragment instance. The observer is bound to
     * viewLifecycleOwner, so each recreated view registers afresh and its observer is dropped when
     * that view is destroyed.
     */
    private fun setupViewModel() {
        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this).get(PlaceListViewModel::class.java)
        }
        mViewModel?.allPlaces?.observe(viewLifecycleOwner, Observer { places ->
            Timber.d("Updating list of points for PointsFragment")
            if (mAdapter != null) {
                setupPointList(places)
            }
        })
    }

    /**
     * Keeps the list for later re-sorting and hands it to the adapter with the location and order.
     * It hides the RecyclerView when the list is empty, then restores any pending scroll position.
     */
    private fun setupPointList(places: List<PlaceEntity>) {
        mPoints = places
        mAdapter?.setPlaceList(
            places,
            mCurrentLocation,
            mSortOrderId
        )
        if (places.isEmpty()) {
            mRecyclerView?.visibility = View.GONE
        } else {
            mRecyclerView?.visibility = View.VISIBLE
        }
        // Check if a previously saved state exists and set the view to that state, once
        mSavedRecyclerLayoutState?.let { mLayoutManager?.onRestoreInstanceState(it) }
        // Clearing the state means later updates, such as those after a deletion, do not jump back
        // to the old scroll position.
        mSavedRecyclerLayoutState = null
        checkEmptyTextVisibility()
    }

    /**
     * The saved layout state is only stored here because the list may not be loaded yet.
     * setupPointList applies it once data arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.let {
            if (it.containsKey(BUNDLE_RECYCLER_LAYOUT)) {
                mSavedRecyclerLayoutState = it.getParcelable(BUNDLE_RECYCLER_LAYOUT)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The helper of the previous resume leaves the list before a new one is attached.
        mItemTouchHelper?.attachToRecyclerView(null)
        // Slide to delete
        if (PreferencesTools.isSwipeEnabled(requireContext(), "RIGHT")) {
            val deleteIcon =
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_white)
            val backgroundColor = ColorDrawable(
                ContextCompat.getColor(requireContext(), R.color.colorDeepOrange600)
            )
            // Right swipes draw the delete icon over a deep orange background. The adapter must
            // implement ItemSwipeHelperCallback.RemoveItemOnSwipe, because the cast throws
            // otherwise.
            val itemTouchHelper: ItemTouchHelper = ItemTouchHelper(
                ItemSwipeHelperCallback(deleteIcon, backgroundColor,
                    mAdapter as ItemSwipeHelperCallback.RemoveItemOnSwipe,
                    ItemTouchHelper.RIGHT)
            )
            // Attach RecyclerView
            itemTouchHelper.attachToRecyclerView(mRecyclerView)
            mItemTouchHelper = itemTouchHelper
        }
    }

    override fun onDestroyView() {
        // Dropping the adapter recycles the rows, so they stop listening to the compass.
        mRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The last created page is let go with its screen.
        if (sPointsFragment === this) sPointsFragment = null
    }

    /**
     * The !! requires the RecyclerView to exist. The layout manager state is stored under the same
     * key that onViewCreated reads back.
     */
    override fun onSaveInstanceState(currentState: Bundle) {
        // Save the scroll position of the RecycleView
        currentState.putParcelable(BUNDLE_RECYCLER_LAYOUT, mRecyclerView!!.layoutManager?.onSaveInstanceState())
        super.onSaveInstanceState(currentState)
    }

    /**
     * Without a location, distance ordering returns false and changes nothing. For example,
     * ORDER_BY_DISTANCE with a null location is refused, while ORDER_BY_TIME with a null location
     * is stored. In every accepted case the location and order are kept even before a list
     * arrives. If a list exists, the adapter's setPlaceList result is returned and, when true, the
     * tap hint is re-checked.
     */
    override fun setSortOrder(
        sortOrder: Int,
        currentLocation: Location?
    ): Boolean {
        if (currentLocation == null) {
            if (sortOrder == PlacesActivity.ORDER_BY_DISTANCE) {
                return false
            }
        }
        mCurrentLocation = currentLocation
        mSortOrderId = sortOrder

        mAdapter?.let {
            if (mPoints != null) {
                val res = it.setPlaceList(
                    mPoints!!,
                    mCurrentLocation,
                    mSortOrderId
                )
                if (res) {
                    checkEmptyTextVisibility()
                }
                return res
            }
        }
        return false
    }

    /**
     * Shows the places on the map of the given type
     */
    override fun showPlacesOnMap(mapType: Constants.MapType) {
        showMapActivity(mapType)
    }

    /**
     * Opens the map, centered on the current location if it is known
     */
    private fun showMapActivity(mapType: Constants.MapType) {
        // Constants.MapType.GOOGLE_MAP selects MapGoogleActivity, and any other map type selects
        // MapOsmActivity.
        val intent = if (mapType == Constants.MapType.GOOGLE_MAP)
            Intent(activity, MapGoogleActivity::class.java)
        else Intent(activity, MapOsmActivity::class.java)

        // With no known location the map opens without extras. With a location, it receives place
        // id 0, a PlaceEntity with id 0 built from the location's coordinates and
        // PlaceTools.pointCoordinates text, and the location itself.
        mCurrentLocation?.let { userLocation ->
            intent.putExtra(
                "instance_place_id", 0L)
            val latLng = LatLng(userLocation.latitude, userLocation.longitude)
            intent.putExtra(
                "instance_place_entity",
                PlaceEntity(
                    0L,
                    PlaceTools.pointCoordinates(requireContext(), latLng),
                    latLng,
                    0
                )
            )
            intent.putExtra(
                "instance_current_location", mCurrentLocation)
        }
        startActivity(intent)
    }

    override fun deletePlaces() {
    }

    override fun sharePlaces(context: Context) {
    }

    companion object {
        // the fragment initialization parameters
        const val ARG_PAGE = "arg_page"
        const val ARG_LOCATION = "arg_location"
        const val ARG_SORT_ORDER_ID = "arg_sort_order_id"

        // Constant for handling recyclerview scroll position
        private val BUNDLE_RECYCLER_LAYOUT = "Places.mRecyclerView.layout"

        /**
         * Holds the last instance made by newInstance. onDestroy clears it only if it still refers
         * to the fragment being destroyed.
         */
        private var sPointsFragment: PointsFragment? = null
        /**
         * Lock held while newInstance builds the arguments and stores the new fragment.
         */
        private val LOCK = Any()

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.P)
        fun newInstance(page: Int, currentLocation: Location?, sortOrder: Int): PointsFragment? {
            // Each call creates a fragment with the given page, location and sort order, as
            // the pager expects of each page creation.
                synchronized(LOCK) {
                    // The bundle carries the page, location and sort order, and onCreate reads the
                    // location and sort order back.
                    val args = Bundle()
                    args.putInt(ARG_PAGE, page)
                    args.putParcelable(ARG_LOCATION, currentLocation)
                    args.putInt(ARG_SORT_ORDER_ID, sortOrder)
                    val fragment = PointsFragment()
                    fragment.arguments = args
                    sPointsFragment = fragment
                }
            return sPointsFragment
        }
    }
}
