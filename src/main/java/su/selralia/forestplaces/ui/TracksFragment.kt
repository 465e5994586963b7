/*
 * Shows the stored track headers as a list and runs the per-track and group actions the host
 * activity asks for: open on a map, rename, lock, delete, share and re-sort. The list data comes
 * from a TrackListViewModel LiveData that is observed from onStart and pushed into TracksAdapter
 * through setupTrackList. The adapter holds the set of picked track IDs, and the group operations
 * (deletePlaces, showPlacesOnMap, sharePlaces) all act on that set. Picked IDs and the scroll
 * position go into the saved state bundle; the IDs are handed back to the adapter in onCreateView,
 * and the scroll position is applied once the next list arrives. Track points are read from the
 * database on the disk IO executor before a map activity is started.
 */
package su.selralia.forestplaces.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import su.selralia.forestplaces.Constants.MapType
import su.selralia.forestplaces.AppExecutors
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.utils.GpxTool
import su.selralia.forestplaces.utils.PreferencesTools
import su.selralia.forestplaces.vm.TrackListViewModel

import timber.log.Timber

/**
 * Receives row taps and popup menu choices from TracksAdapter, and also serves PlacesActivity
 * through its group operation and sorting interfaces.
 */
class TracksFragment : Fragment(),
        TracksAdapter.ItemClickListener,
        TracksAdapter.PopUpMenuItemClickListener,
        PlacesActivity.GroupOperationWithPlaces,
        PlacesActivity.SortablePlaces {

    private var mRecyclerView: RecyclerView? = null
    /**
     * Starts as time ordering; the arguments from newInstance and later calls to setSortOrder
     * replace it.
     */
    private var mSortOrderId: Int = PlacesActivity.ORDER_BY_TIME
    /**
     * May stay null; distance ordering is refused while no location is known.
     */
    private var mCurrentLocation: Location? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    private var mAdapter: TracksAdapter? = null
    private var mTrackListViewModel: TrackListViewModel? = null
    private var mEmptyTextView: View? = null
    /**
     * The last list delivered by the view model, kept so that setSortOrder can re-sort it without
     * a new query.
     */
    private var mTrackHeaders: List<TrackHeader>? = null
    /**
     * Pending scroll state: onViewCreated sets it and setupTrackList consumes it on the next list
     * update.
     */
    private var mSavedRecyclerLayoutState: Parcelable? = null
    /**
     * Kept so that onResume can detach the previous swipe helper before creating a new one.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /*
         * Keep this fragment instance across configuration changes.
         */
        retainInstance = true
        if (arguments != null) {
            // The keys match those written by newInstance; getInt gives 0 when the sort key is
            // absent.
            mCurrentLocation = arguments!!.getParcelable("arg_location")
            mSortOrderId = arguments!!.getInt("arg_sort_order_id")
        }
    }

    override fun onStart() {
        super.onStart()
        setupViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_tracks, container, false)

        mEmptyTextView = rootView.findViewById(R.id.empty_text)
        mRecyclerView = rootView.findViewById(R.id.rv_track_list)

        // Rebuilds the picked selection after recreation: the saved LongArray becomes a mutable
        // list, and it stays null when nothing was saved, for example on a first launch.
        var listOfPickedTracks: MutableList<Long>?
        val pickedTrackIds = if (savedInstanceState != null && savedInstanceState.containsKey(PICKED_TRACKS_KEY)) {
            savedInstanceState.getLongArray(PICKED_TRACKS_KEY)
        } else {
            null
        }
        listOfPickedTracks = if (pickedTrackIds != null) {
            val pickedTrackList = ArrayList<Long>(pickedTrackIds.size)
            for (id in pickedTrackIds) {
                pickedTrackList.add(id)
            }
            pickedTrackList
        } else {
            null
        }
        // The fragment is passed twice, once as the click listener and once as the popup menu
        // listener.
        mAdapter = TracksAdapter(requireContext(), this, this, listOfPickedTracks)
        mRecyclerView?.adapter = mAdapter


        // The isPortrait resource picks a single-column list in portrait and a two-column grid
        // otherwise.
        mLayoutManager = if (resources.getBoolean(R.bool.isPortrait)) {
            LinearLayoutManager(activity)
        } else {
            GridLayoutManager(activity, 2)
        }

        mRecyclerView?.layoutManager = mLayoutManager

        return rootView
    }

    override fun onResume() {
        super.onResume()
        /*
            Add swiping for the tracks list according to preferences
         */
        // The helper of the previous resume leaves the list before a new one is attached.
        mItemTouchHelper?.attachToRecyclerView(null)
        // Swipe to delete is attached only when the preference for the "LEFT" direction is on;
        // with it off, the list ends up with no swipe helper, because the old one was detached
        // above.
        if (PreferencesTools.isSwipeEnabled(requireContext(), "LEFT")) {
            val imageResId = R.drawable.ic_delete_white
            val backgroundColor = ColorDrawable(
                    ContextCompat.getColor(requireContext(), R.color.colorDeepOrange600))
            // The adapter is cast to RemoveItemOnSwipe so that the swipe callback can remove the
            // row; an adapter without that interface would throw a ClassCastException here.
            val itemTouchHelper = ItemTouchHelper(ItemSwipeHelperCallback(
                    ContextCompat.getDrawable(requireContext(), imageResId),
                    backgroundColor,
                    mAdapter as ItemSwipeHelperCallback.RemoveItemOnSwipe,
                    ItemTouchHelper.LEFT))
            itemTouchHelper.attachToRecyclerView(mRecyclerView)
            mItemTouchHelper = itemTouchHelper
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The last created page is let go with its screen.
        if (sTracksFragment === this) sTracksFragment = null
    }

    override fun onItemClickListener(itemView: View, track: TrackHeader) {
        // A plain tap opens whichever map type was chosen last, as stored in the preferences.
        showOneTrackOnMapActivity(track, PreferencesTools.getPreferredMapType(requireContext()))
    }

    private fun showGoogleMapActivity(track: TrackHeader?) {
        // Choosing a map from the popup also records it as the preferred type, so later plain taps
        // open the same map.
        showOneTrackOnMapActivity(track, MapType.GOOGLE_MAP)
        PreferencesTools.setPreferredMapType(requireContext(), MapType.GOOGLE_MAP)
    }

    private fun showOsmActivity(track: TrackHeader?) {
        showOneTrackOnMapActivity(track, MapType.OSM)
        PreferencesTools.setPreferredMapType(requireContext(), MapType.OSM)
    }

    override fun onLockItemClickListener(itemView: View, track: TrackHeader) {
        // A locked value above zero counts as locked. Unlocking needs a confirmation, while
        // locking happens at once; both persist through updateTrackHeader.
        if (track.locked > 0) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(R.string.unlock_track_for_deletion)

            // Set up the buttons
            builder.setPositiveButton(R.string.yes) { dialog, which ->
                track.locked = 0
                mTrackListViewModel!!.updateTrackHeader(track)
            }
            builder.setNegativeButton(R.string.no) { dialog, which -> dialog?.dismiss() }

            builder.create().show()

        } else {
            track.locked = 1
            mTrackListViewModel!!.updateTrackHeader(track)

        }

    }

    override fun onDelItemClickListener(itemView: View, track: TrackHeader) {

        deleteTrack(track)
    }

    private fun nameTrackDialog(track: TrackHeader?) {
        val inflater = layoutInflater
        // There is no parent at inflation time because the dialog supplies its own container.
        @SuppressLint("InflateParams") val dialogView = inflater.inflate(R.layout.dialog_name_track, null)

        val alertBuilder = AlertDialog.Builder(activity!!)
        alertBuilder.setView(dialogView)

        val nameEditText = dialogView.findViewById<EditText>(R.id.et_name)
        val lockCheckBox = dialogView.findViewById<CheckBox>(R.id.cb_lock)
        nameEditText.setText(track!!.name)
        // The checkbox starts from the current lock state, so saving without touching it keeps
        // that state.
        lockCheckBox.isChecked = track.locked > 0


        // These handlers are left empty: the positive one is replaced after show, and the negative
        // one relies on the dialog closing itself.
        alertBuilder.setPositiveButton(R.string.save) { dialog, whichButton ->
        }
        alertBuilder.setNegativeButton(android.R.string.cancel) { dialog, whichButton ->
        }
        val dialog = alertBuilder.create()
        // Replace the positive button handler so the dialog is closed only after saving
        dialog.setOnShowListener { dialogInterface ->
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // The name and the lock flag are written onto the same header object and stored
                // with a single update.
                if (nameEditText.text != null) track.name = nameEditText.text.toString()
                track.locked = if (lockCheckBox.isChecked) 1 else 0
                mTrackListViewModel!!.updateTrackHeader(track)
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    override fun onPopUpMenuItemClickListener(itemView: View, clickedMenuItem: Int, track: TrackHeader) {
        // Any menu id not listed here is ignored.
        when (clickedMenuItem) {
            R.id.menu_item_delete -> deleteTrack(track)
            R.id.menu_item_name -> nameTrackDialog(track)
            R.id.menu_item_google_map -> showGoogleMapActivity(track)
            R.id.menu_item_osm -> showOsmActivity(track)
            R.id.menu_item_share -> {
                // Sharing a single track reuses the group sharing path with a one-element ID list.
                val trackIds = ArrayList<Long>()
                trackIds.add(track.trackId)
                GpxTool(requireContext()).shareTracks(trackIds, AppDatabase.getInstance(requireContext()))
            }
        }
    }

    private fun deleteTrack(track: TrackHeader?) {
        // A locked track never reaches the confirmation dialog; the user gets a long toast
        // instead.
        if (!track!!.isLocked) {
            showDeleteConfirmationDialog(track)
        } else {
            Toast.makeText(activity, getString(R.string.track_protected_from_deletion), Toast.LENGTH_LONG).show()
        }
    }

    private fun showOneTrackOnMapActivity(track: TrackHeader?,
                                          mapType: MapType) {
        // A null header does nothing, so no background work is queued.
        if (track == null) {
            return
        }
        // The database read runs on the disk IO executor to keep it off the main thread. Only the
        // failure toast is posted back to the UI thread; the intent is started directly from the
        // executor thread.
        AppExecutors.getInstance().diskIO().execute {
            val singleTrack = AppDatabase.getInstance(requireContext()).trackDao().getTrackById(track.trackId)
            if (singleTrack != null) {
                val intent: Intent?
                if (mapType == MapType.GOOGLE_MAP) {
                    intent = Intent(activity, MapGoogleActivity::class.java)
                } else {
                    intent = Intent(activity, MapOsmActivity::class.java)
                }
                // The map activity receives the point list under the "instance_track_points"
                // extra.
                intent.putParcelableArrayListExtra("instance_track_points", ArrayList(
                        singleTrack))
                startActivity(intent)
            } else {
                // A header with no stored points gets a toast instead of an empty map.
                activity?.runOnUiThread { Toast.makeText(activity, "No data for this track.", Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun showTracksOnMapActivity(trackIDs: MutableList<Long>?, mapType: MapType?) {

        // Each picked ID is paired with its header and points into a Track, and tracks whose
        // bounds are null are dropped. For example, three picked IDs where one track has null
        // bounds send two tracks to the map.
        AppExecutors.getInstance().diskIO().execute({

            val db = AppDatabase.getInstance(requireContext())

            val trackSegments = ArrayList<Track>()
            // The ID list must be non-null, because the !! here throws inside the background task
            // otherwise.
            for (id in trackIDs!!) {
                val trackPoints = db.trackDao().getTrackById(id)
                val trackHeader = db
                        .trackHeaderDao()
                        .getTrackHeaderById(id)
                val track = Track(trackHeader, trackPoints)
                if (track.bounds != null) {
                    trackSegments.add(track)
                }
            }
            // When every picked track was dropped, the user is told to pick tracks instead of
            // seeing an empty map.
            if (trackSegments.size > 0) {
                val intent: Intent?
                if (mapType == MapType.GOOGLE_MAP) {
                    intent = Intent(activity, MapGoogleActivity::class.java)
                } else {
                    intent = Intent(activity, MapOsmActivity::class.java)
                }
                // Several tracks go under a different extra, "instance_stored_tracks", than the
                // single-track case.
                intent.putParcelableArrayListExtra("instance_stored_tracks", ArrayList(
                        trackSegments))
                startActivity(intent)
            } else {
                requireActivity().runOnUiThread {
                    Toast.makeText(context, getString(R.string.pick_tracks_for_map), Toast.LENGTH_SHORT).show()
                }
            }
        })

    }

    private fun showDeleteConfirmationDialog(trackToDelete: TrackHeader) {
        val builder = AlertDialog.Builder(activity!!)

        val msg: String
        // An empty name gives the generic question; otherwise the name is put into the formatted
        // message. The name itself must not be null, since the !! throws on null.
        msg = if (trackToDelete.name!!.isEmpty()) {
            getString(R.string.delete_track)+"?"
        } else {
            String.format(Locale.getDefault(), getString(R.string.msg_delete_dialog), trackToDelete.name)
        }

        builder.setMessage(msg)

        // After deletion the picked selection is cleared so that it holds no IDs of deleted rows.
        builder.setPositiveButton(R.string.delete) { _, _ ->
            mTrackListViewModel!!.deleteTrack(trackToDelete.trackId)
            mAdapter!!.clearPickedItems()
        }

        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }

        val alert = builder.create()
        alert.show()
    }


    /**
     * Create the track list view model and observe the track headers.
     */
    private fun setupViewModel() {

        // The view model is fetched only once and reused on later onStart calls.
        if (mTrackListViewModel == null) {
            mTrackListViewModel = ViewModelProvider(this).get(TrackListViewModel::class.java)
        }

        val trackHeadersLiveData = mTrackListViewModel!!.loadAllTrackHeaders()
        // The observer is tied to the view lifecycle, so it stops delivering once the view is
        // destroyed. Updates that arrive before an adapter exists are skipped.
        trackHeadersLiveData?.observe(
                viewLifecycleOwner,
                Observer<List<TrackHeader>> { trackHeaders ->
                    Timber.d("Updating list of tracks for TrackFragment")
                    if (mAdapter == null) {
                        return@Observer
                    } else {
                        setupTrackList(trackHeaders)
                    }
                })
    }

    private fun setupTrackList(trackHeaders: List<TrackHeader>?) {
        mTrackHeaders = trackHeaders
        // The adapter sorts using the location and order held at this moment, which may already
        // have been changed by setSortOrder.
        mAdapter!!.setTrackList(trackHeaders!!, mCurrentLocation, mSortOrderId)
        // An empty list hides the RecyclerView and shows the empty-text view in its place, and the
        // reverse when rows exist.
        if (trackHeaders.isEmpty()) {
            mRecyclerView?.visibility = View.GONE
            mEmptyTextView?.visibility = View.VISIBLE
        } else {
            mRecyclerView?.visibility = View.VISIBLE
            mEmptyTextView?.visibility = View.GONE
        }

        // The scroll position is restored after the adapter has its items, so there are rows to
        // restore it against. This runs on the first list update after the state was saved.
        if (mSavedRecyclerLayoutState != null && mLayoutManager != null) {
            // Clearing the field afterwards stops later updates, such as deletions, from jumping
            // the list back to the old position.
            mLayoutManager!!.onRestoreInstanceState(mSavedRecyclerLayoutState)
            mSavedRecyclerLayoutState = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Restore the previous layout manager position
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_RECYCLER_LAYOUT)) {
            // The state is only stored here, because the adapter is still empty at this point;
            // setupTrackList applies it.
            mSavedRecyclerLayoutState = savedInstanceState.getParcelable(
                    BUNDLE_RECYCLER_LAYOUT)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

        //Save items that are checked
        if (mAdapter != null) {
            if (mAdapter!!.pickedItems != null) {
                // A Bundle stores primitive arrays, so the boxed IDs are copied into a LongArray.
                // For example, picks 5 and 9 become longArrayOf(5, 9) under PICKED_TRACKS_KEY, and
                // onCreateView turns them back into a list.
                val boxedPickedTrackIds = mAdapter!!.pickedItems.toTypedArray()
                val pickedTrackIds = LongArray(boxedPickedTrackIds.size)
                for (i in boxedPickedTrackIds.indices) {
                    pickedTrackIds[i] = boxedPickedTrackIds[i]
                }
                outState.putLongArray(PICKED_TRACKS_KEY, pickedTrackIds)
            }
        }

        //Save the previous layout manager position
        val savedLayoutState = mRecyclerView!!.layoutManager
                ?.onSaveInstanceState()
        // Saved under BUNDLE_RECYCLER_LAYOUT, which is the key onViewCreated looks for.
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, savedLayoutState)
        super.onSaveInstanceState(outState)
    }


    override fun setSortOrder(sortOrderId: Int, currentLocation: Location?): Boolean {
        // Distance ordering without a location is rejected before any field changes, so the
        // previous order stays.
        if (currentLocation == null && sortOrderId == PlacesActivity.ORDER_BY_DISTANCE) {
            return false
        }

        // The new order is stored even when no list exists yet, so the first list delivered later
        // is sorted with it.
        mCurrentLocation = currentLocation
        mSortOrderId = sortOrderId

        if (mAdapter == null || mTrackHeaders == null) {
            return false
        }

        // The result reported to the caller is whatever the adapter returns for this sort.
        return mAdapter!!.setTrackList(mTrackHeaders!!, currentLocation, sortOrderId)
    }

    /*
        <editor-fold desc="OPERATIONS WITH TRACKS">
     */

    private fun deleteOldTracksDialog() {
        // Asks for an age in days, then hands over to a second confirmation that performs the
        // deletion.
        val inflater = layoutInflater
        @SuppressLint("InflateParams") val dialogView = inflater.inflate(R.layout.dialog_del_old_tracks, null)

        val alertBuilder = AlertDialog.Builder(activity!!)
        alertBuilder.setView(dialogView)

        //EditText to input number of days
        val etDays = dialogView.findViewById<EditText>(R.id.et_days)
        etDays.setText(PreferencesTools.getDaysForTrackDeletion(requireContext()).toString())

        //TextView to show number of days
        val tvDaysCount = dialogView.findViewById<TextView>(R.id.tv_days)
        val daysInterval = PreferencesTools.getDaysForTrackDeletion(requireContext())
        etDays.setText(daysInterval.toString())
        // The plural resource picks the wording that matches the day count.
        tvDaysCount.text = resources.getQuantityString(R.plurals.older_then_days, daysInterval, daysInterval)
        etDays.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                val interval: Int
                // An empty field or a value below one is reset to "1", and setText fires this
                // listener again with that value. For example, typing "0" stores 1. The preference
                // is written on every change, so the value is kept even if the dialog is
                // cancelled.
                interval = if (s.toString().isEmpty() || Integer.valueOf(s.toString()) < 1) {
                    etDays.setText("1")
                    1
                } else {
                    Integer.valueOf(s.toString())
                }
                PreferencesTools.setDaysForTrackDeletion(requireContext(), interval)
                tvDaysCount.text = resources.getQuantityString(R.plurals.older_then_days, interval, interval)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        alertBuilder.setPositiveButton(R.string.delete) { _, _ -> }
        alertBuilder.setNegativeButton(android.R.string.cancel) { _, _ -> }

        val dialog = alertBuilder.create()
        dialog.setOnShowListener { dialogInterface ->
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // The positive button closes this dialog only after opening the last-chance
            // confirmation.
            positiveButton.setOnClickListener {
                deleteOldTracksLastChanceDialog()
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    private fun deleteOldTracksLastChanceDialog() {

        val builder = AlertDialog.Builder(activity!!)

        val daysIntervalForDeletion = PreferencesTools.getDaysForTrackDeletion(requireContext())

        // The age in days becomes milliseconds before now. For example, 7 days subtracts 7 ×
        // 86,400,000 = 604,800,000 ms, and the tracks older than the result are deleted.
        val cutoffTime = System.currentTimeMillis() - daysIntervalForDeletion * 24 * 60 * 60 * 1000L

        @SuppressLint("SimpleDateFormat") val formatter = SimpleDateFormat(getString(R.string.format_date_and_time), Locale.getDefault())
        // The cutoff is shown as a date in the message, so the user sees the exact boundary.
        val dateStr = formatter.format(Date(cutoffTime))

        val lastChance = String.format(Locale.getDefault(), getString(R.string.msg_del_old_track_last_chance), dateStr)
        builder.setMessage(lastChance)

        // Set up the buttons
        builder.setPositiveButton(R.string.delete) { _, _ -> deleteTracksOlderThan(cutoffTime) }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }


        // Confirming deletes with the cutoff computed above, not with a value read again at click
        // time.
        val alert = builder.create()
        alert.show()
    }

    private fun deleteTracksOlderThan(cutoffTime: Long) {
        // The deletion runs through the repository, and the picked selection is cleared so that no
        // IDs of removed tracks stay picked.
        DataRepository.getInstance(requireContext()).deleteTracksWithHeadersOlderThen(cutoffTime)
        if (mAdapter != null) {
            mAdapter!!.clearPickedItems()
        }
    }

    override fun deletePlaces() {
        // With at least one pick, only the picked tracks are offered for deletion; with none, the
        // age-based dialog opens.
        if (mAdapter != null && mAdapter!!.pickedItems != null && mAdapter!!.pickedItems.isNotEmpty()) {
            deletePickedTracksDialog()
        } else {
            deleteOldTracksDialog()
        }
    }

    private fun deletePickedTracksDialog() {
        val builder = AlertDialog.Builder(activity!!)

        builder.setMessage(getString(R.string.msg_del_selected_records))

        // Set up the buttons
        builder.setPositiveButton(R.string.delete) { _, _ -> deletePickedTracks() }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }


        val alert = builder.create()
        alert.show()
    }

    private fun deletePickedTracks() {
        if (mAdapter != null && mAdapter!!.pickedItems != null) {
            // Each picked ID is deleted one at a time through the repository, together with its
            // header.
            for (id in mAdapter!!.pickedItems) {
                DataRepository.getInstance(requireContext()).deleteTrackWithHeader(id)
            }
            mAdapter!!.clearPickedItems()
        }
    }

    override fun showPlacesOnMap(mapType: MapType) {
        if (mAdapter != null && mAdapter!!.pickedItems != null) {
            // An empty selection shows a toast and returns before the preferred map type is saved.
            if (mAdapter!!.pickedItems.isEmpty()) {
                Toast.makeText(activity, getString(R.string.pick_tracks_for_map), Toast.LENGTH_SHORT).show()
                return
            } else {
                showTracksOnMapActivity(mAdapter!!.pickedItems, mapType)
            }
        }
        // The chosen map becomes the preferred type for later plain taps on a row.
        PreferencesTools.setPreferredMapType(requireContext(), if (mapType == null) MapType.GOOGLE_MAP else mapType)
    }

    override fun sharePlaces(context: Context) {
        if (mAdapter != null && mAdapter!!.pickedItems != null) {
            // An empty selection shows a toast and nothing is shared.
            if (mAdapter!!.pickedItems.isEmpty()) {
                Toast.makeText(activity, getString(R.string.pick_tracks_for_sharing), Toast.LENGTH_SHORT).show()
                return
            } else {
                GpxTool(requireContext()).shareTracks(mAdapter!!.pickedItems,
                        AppDatabase.getInstance(requireContext()))
            }
        }
    }

    /*
        </editor-fold>
     */

    companion object {

        /**
         * The key for the page number written into the arguments; nothing in this class reads it
         * back.
         */
        const val ARG_PAGE = "arg_page"
        private const val PICKED_TRACKS_KEY = "instance_list_of_picked_tracks"

        /**
         * Holds the most recently created instance; onDestroy clears it only when that same
         * instance is destroyed.
         */
        private var sTracksFragment: TracksFragment? = null
        private val LOCK = Any()
        private const val BUNDLE_RECYCLER_LAYOUT = "Tracks.mRecyclerView.layout"

        /**
         * Returns a new instance of this fragment, created with the given arguments.
         */
        @JvmStatic
        fun newInstance(page: Int, location: Location?, sortOrderId: Int): TracksFragment {
                // Building the arguments and replacing the static instance happen together under
                // LOCK.
                synchronized(LOCK) {
                    val args = Bundle()
                    args.putInt(ARG_PAGE, page)
                    args.putParcelable("arg_location", location)
                    args.putInt("arg_sort_order_id", sortOrderId)
                    sTracksFragment = TracksFragment()
                    sTracksFragment!!.arguments = args
                }
            return sTracksFragment as TracksFragment
        }
    }


}
