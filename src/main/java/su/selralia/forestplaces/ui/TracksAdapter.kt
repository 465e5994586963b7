/*
 * Shows a list of recorded track headers in a RecyclerView, with one row per track giving its
 * start and finish, duration, distance, optional name, lock state and a pick checkbox. The owner
 * hands in sorted data through setTrackList and gets taps, lock and delete icon taps and popup
 * menu choices back through the two listener interfaces. Picked track ids are kept in pickedItems,
 * which the checkbox listener updates and onBindViewHolder reads. A swipe reaches
 * removeCurrentItem, which deletes the track through DataRepository on an IO coroutine and offers
 * an undo that writes the track back.
 */
package su.selralia.forestplaces.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.Track
import su.selralia.forestplaces.db.TrackHeader
import su.selralia.forestplaces.utils.PlaceTools

class TracksAdapter(private val mContext: Context,
                    private val mItemClickListener: ItemClickListener,
                    private val mPopUpMenuItemClickListener: PopUpMenuItemClickListener,
                    pickedTracks: MutableList<Long>?
    ) : ListAdapter<TrackHeader, TracksAdapter.TrackViewHolder>(TRACKS_COMPARATOR),
    ItemSwipeHelperCallback.RemoveItemOnSwipe {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * When a list is passed in, the adapter changes that same list object, so the caller sees
     * every pick and unpick; otherwise it starts with an empty list.
     */
    var pickedItems: MutableList<Long> = pickedTracks ?: ArrayList()
        private set

    /**
     * Only empties the list; visible checkboxes keep their state until their rows are bound again.
     */
    fun clearPickedItems() {
        pickedItems.clear()
    }

    inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, View.OnLongClickListener {

        /**
         * The listener also fires when onBindViewHolder sets isChecked, but then it has no effect:
         * the contains check stops a duplicate add, and removing an id that is not in the list
         * changes nothing.
         */
        val mPickCheckBox = itemView.findViewById<CheckBox>(R.id.cb_pick).apply {
            setOnCheckedChangeListener { _, isChecked ->
                val trackId = getItem(adapterPosition).trackId
                if (isChecked) {
                    if (!pickedItems.contains(trackId))
                    pickedItems.add(trackId)
                }
                else {
                    pickedItems.remove(trackId)
                }
            }
        }
        val mStartTextView = itemView.findViewById<TextView>(R.id.tv_start)
        val mFinishTextView = itemView.findViewById<TextView>(R.id.tv_finish)
        val mDurationTextView = itemView.findViewById<TextView>(R.id.tv_duration)
        val mDistanceTextView = itemView.findViewById<TextView>(R.id.tv_len)
        val mNameTextView = itemView.findViewById<TextView>(R.id.tv_name)
        val mLockImageView = itemView.findViewById<ImageView>(R.id.iv_lock).apply {
            setOnClickListener {
                mItemClickListener.onLockItemClickListener(it, getItem(adapterPosition))
            }
        }
        val mDelImageView = itemView.findViewById<ImageView>(R.id.iv_delete).apply {
            setOnClickListener { mItemClickListener.onDelItemClickListener(it, getItem(adapterPosition)) }
        }

        override fun onMenuItemClick(menuItem: MenuItem) : Boolean {
            mPopUpMenuItemClickListener.onPopUpMenuItemClickListener(itemView, menuItem.itemId, getItem(adapterPosition))
            return true
        }
        /**
         * Returning true consumes the long press, so onClick does not also fire; the chosen menu
         * item comes back through onMenuItemClick on this holder.
         */
        override fun onLongClick(view: View) : Boolean {
            val popupMenu = PopupMenu(view.context, view)
            popupMenu.inflate(R.menu.menu_track_item)
            popupMenu.setOnMenuItemClickListener(this)
            popupMenu.show()
            return true
        }
        init {
            itemView.setOnLongClickListener(this)
            itemView.setOnClickListener(this)
        }
        override fun onClick(view: View) {
            mItemClickListener.onItemClickListener(view, getItem(adapterPosition))
        }
        /**
         * Colours all five text fields together, so that a row's text shows whether its track is
         * locked.
         */
        fun setTextColor(@ColorInt color: Int) {
            mStartTextView.setTextColor(color)
            mFinishTextView.setTextColor(color)
            mDurationTextView.setTextColor(color)
            mDistanceTextView.setTextColor(color)
            mNameTextView.setTextColor(color)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = mInflater.inflate(R.layout.item_track, parent, false)
        return TrackViewHolder(view)
    }

    /**
     * Every branch sets each view it touches, because a recycled holder still shows the values of
     * the track it was last bound to.
     */
    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val track = getItem(position)

        holder.mPickCheckBox.isChecked =  pickedItems.contains(track.trackId)

        // A locked track gets primary-colour text, a closed lock and a gray delete icon; an
        // unlocked one gets secondary-colour text, an open lock and a black delete icon.
        if (track.locked > 0) {
            holder.setTextColor(mContext.resources.getColor(R.color.colorPrimaryText))
            holder.mLockImageView.setImageResource(R.drawable.ic_lock_black)
            holder.mDelImageView.setImageResource(R.drawable.ic_delete_gray)
        } else {
            holder.setTextColor(mContext.resources.getColor(R.color.colorSecondaryText))
            holder.mLockImageView.setImageResource(R.drawable.ic_lock_open_gray)
            holder.mDelImageView.setImageResource(R.drawable.ic_delete_black)
        }

        val dateFormat = SimpleDateFormat(mContext.resources.getString(R.string.format_date_and_time),
            Locale.getDefault())

        // The finish time drops its date when it falls on the same date as the start, so a track
        // within one day shows its date only once.
        val timeFormat = if (PlaceTools.areDatesTheSame(track.startTime, track.finishTime))
            SimpleDateFormat(mContext.resources.getString(R.string.format_time_only),
                Locale.getDefault()) else SimpleDateFormat(mContext.resources.getString(R.string.format_date_and_time),
        Locale.getDefault())


        holder.mStartTextView.text = dateFormat.format(Date(track.startTime))
        holder.mFinishTextView.text = timeFormat.format(Date(track.finishTime))

        // Milliseconds are turned into whole minutes: 5,430,000 ms / 60,000 = 90.5, which
        // roundToLong makes 91, passed to the format as 91.0.
        val duration = ((track.finishTime - track.startTime) / (1000.0 * 60.0)).roundToLong().toDouble()

        holder.mDurationTextView.text = String.format(
            Locale.getDefault(),
            mContext.getString(R.string.format_time_min), duration)
        holder.mDistanceTextView.text = PlaceTools.getDistanceBriefString(mContext, track.length)
        track.name.let {
            // Covers both null and empty names, and sets VISIBLE again because the holder may have
            // hidden the view for an earlier track.
            if (it.isNullOrEmpty()) {
                holder.mNameTextView.visibility = View.GONE
            } else {
                holder.mNameTextView.visibility = View.VISIBLE
                holder.mNameTextView.text = it
            }
        }
    }

    /**
     * Returns false and leaves the shown list unchanged when distance order is asked for but no
     * location is known. notifyDataSetChanged after submitList makes every visible row bind again.
     */
    fun setTrackList(trackHeaders: List<TrackHeader>, location: Location?, sortOrderId: Int) : Boolean {
        var sorted = true
        // sort order 2 means sorting by finish time
        if (sortOrderId == PlacesActivity.ORDER_BY_TIME) {
            submitList(PlaceTools.getSortedByFinishTime(trackHeaders))
        }
        else if (location != null) {
            submitList(PlaceTools.getSortedByMinDistanceToThePoint(trackHeaders, location))
        }
        else {
            sorted = false
        }
        if (sorted) {
            notifyDataSetChanged()
        }
        return sorted
    }
    /**
     * Counts the list that ListAdapter is showing now, so the count follows each submitList.
     */
    override fun getItemCount(): Int {
        return currentList.size
    }

    /**
     * The receiver gets the tapped view and the header of the row, looked up by the holder's
     * adapter position when the tap happens.
     */
    interface ItemClickListener {
        fun onItemClickListener(view: View, trackHeader: TrackHeader)
        fun onLockItemClickListener(view: View, trackHeader: TrackHeader)
        fun onDelItemClickListener(view: View, trackHeader: TrackHeader)
    }
    interface PopUpMenuItemClickListener {
        fun onPopUpMenuItemClickListener(view: View, menuItemId: Int, trackHeader: TrackHeader)
    }
    /**
     * Called for a swiped row. A locked track is not deleted; notifyDataSetChanged redraws the row
     * that was swiped away and a short Snackbar explains why.
     */
    override fun removeCurrentItem(viewHolder: RecyclerView.ViewHolder) {
        val repository = DataRepository.getInstance(mContext)
        // The rows follow the list update that the delete and the undo cause (setTrackList).
        val trackPos = viewHolder.adapterPosition
        val track = getItem(trackPos)
        if (track.isLocked) {
            Snackbar.make(viewHolder.itemView, mContext.getString(R.string.track_protected_from_deletion), Snackbar.LENGTH_SHORT).show();
            notifyDataSetChanged()
            return
        }

        // The points are read before the delete because the delete removes them, and the undo
        // needs them to rebuild the full Track. The header itself is held in memory by the
        // closure.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            val trackPoints = repository.getTrackById(track.trackId)
            repository.deleteTrackWithHeader(track.trackId)
            // The Snackbar is built on the main thread, and it names the deleted track by its
            // start date and time and its name.
            withContext(Dispatchers.Main) {
                val dateFormat = SimpleDateFormat(mContext.resources.getString(R.string.format_date_and_time),
                    Locale.getDefault())
                Snackbar.make(viewHolder.itemView,
                    mContext.getString(R.string.msg_delete_point_successful) + ": " + dateFormat.format(Date(track.startTime)) + " " + track.name, Snackbar.LENGTH_LONG)
                    .setAction(mContext.getString(R.string.undo)) {
                        // Undo writes the track back.
                        repository.insertTrack(Track(track, trackPoints))
                    }
                    .show()
            }
        }
    }

    companion object {
        private val TRACKS_COMPARATOR = object : DiffUtil.ItemCallback<TrackHeader>() {
            override fun areItemsTheSame(oldItem: TrackHeader, newItem: TrackHeader): Boolean {
                return oldItem === newItem
            }
            override fun areContentsTheSame(oldItem: TrackHeader, newItem: TrackHeader): Boolean {
                return oldItem.trackId ==  newItem.trackId
            }
        }
    }
}
