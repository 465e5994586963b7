package su.selralia.forestplaces.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.sqrt

import su.selralia.forestplaces.BuildConfig
import su.selralia.forestplaces.DataRepository
import su.selralia.forestplaces.R
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.utils.DeviceUtils
import su.selralia.forestplaces.utils.MyMapUtils
import su.selralia.forestplaces.utils.PlaceTools

class PointsAdapter(
    private val mContext: Context,
    itemClickListener: ItemClickListener,
    popUpMenuItemClickListener: PopUpMenuItemClickListener
) : ListAdapter<PlaceEntity, PointsAdapter.PointViewHolder>(POINTS_COMPARATOR),
    ItemSwipeHelperCallback.RemoveItemOnSwipe {

    private val mInflater: LayoutInflater

    private val mItemClickListener: ItemClickListener = itemClickListener
    private val mPopUpMenuItemClickListener: PopUpMenuItemClickListener = popUpMenuItemClickListener

    private var mCurrentLocation: Location? = null

    private val mRotationMatrix = FloatArray(16)
    private var mDeclination = 0f
    private var mSensorManager: SensorManager? = null

    init {
        mInflater = LayoutInflater.from(mContext)

        // sensor manager
        if (mContext.resources.getBoolean(R.bool.isPortrait)) {
            // This runs once, before any list is set, so mCurrentLocation is still null here;
            // setPlaceList sets mDeclination again for each new location.
            mDeclination = MyMapUtils.getDeclination(mCurrentLocation)
            mSensorManager = mContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointViewHolder {

        // dual free-payed version
        val view: View = if (viewType == TYPE_PLACE)
            mInflater.inflate(R.layout.item_point, parent, false)
        else
            mInflater.inflate(R.layout.item_no_limits, parent, false)

        return PointViewHolder(view)
    }

    override fun onBindViewHolder(holder: PointViewHolder, position: Int) {

        val current = getItem(position)
        // onSensorChanged reads the target only from mPlace, so it must be set on every bind or a
        // recycled holder would point at its previous place.
        holder.mPlace.setPlaceLocation(current.placeLocation)

        // Set info parameters to views
        val milliseconds = current.timeOfVisit

        val formatter = SimpleDateFormat(
                mContext.resources.getString(R.string.format_date_and_time),
                Locale.getDefault())

        holder.mTimeTextView.text = formatter.format(Date(milliseconds))
        holder.mNameTextView.text = current.placeName

        if (mCurrentLocation != null) holder.mDistanceTextView.text =
            PlaceTools.getDistanceString(mContext, current.getDistanceTo(mCurrentLocation))
        else holder.mDistanceTextView.text = ""

        // note, shortened to 40 characters
        val note = current.description
        // Null and empty notes both leave the field blank; longer notes keep their first 40
        // characters.
        if (note != null) {
            if (note.isNotEmpty()) {
                if (note.length > 40)
                    holder.mNoteTextView.text = note.substring(0, 40)
                else
                    holder.mNoteTextView.text = note
            } else
                holder.mNoteTextView.text = ""
        } else
            holder.mNoteTextView.text = ""


        // Cancels a pending load for a recycled view so it cannot later replace the icon set
        // below.
        Glide.with(mContext).clear(holder.mPhotoImageView)
        val fileName: String? = current.photoFileName
        if (fileName != null && fileName.isNotEmpty()) {
            val pictureDir: File? = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val fullFileName = File(pictureDir, fileName).absolutePath
            Glide.with(mContext)
                .load(fullFileName)
                .centerCrop()
                .into(holder.mPhotoImageView)
        } else {
            // if place has not a photo
            if (current.isPersonPlace) {
                holder.mPhotoImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                holder.mPhotoImageView.setImageResource(R.drawable.ic_person_gray)

            } else {
                // A sigma of 0 selects the touch icon, any other value the landscape icon.
                if (current.placeLocation.sigma == 0) {
                    holder.mPhotoImageView.scaleType = ImageView.ScaleType.CENTER
                    holder.mPhotoImageView.setImageResource(R.drawable.ic_touch)
                } else {
                    holder.mPhotoImageView.scaleType = ImageView.ScaleType.CENTER
                    holder.mPhotoImageView.setImageResource(R.drawable.ic_landscape_gray)
                }
            }
        }

        // Layouts without frame_direction give a null pointer, hence the safe calls.
        if (!DeviceUtils.hasCompass(mContext)) holder.mPlacePointer?.visibility = View.INVISIBLE else {

            // drop previous registration of the holder for sensor's events
            mSensorManager?.unregisterListener(holder)

            // if current location is known
            if (mCurrentLocation != null) {
                // Registration happens only with a known location, since onSensorChanged needs it
                // for both distance and bearing.
                mSensorManager?.registerListener(holder, mSensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI)
                holder.mPlacePointer?.visibility = View.VISIBLE
            } else holder.mPlacePointer?.visibility = View.INVISIBLE
        }
    }

    override fun onViewRecycled(holder: PointViewHolder) {
        // A recycled row shows no place, so it stops listening to the compass.
        mSensorManager?.unregisterListener(holder)
    }

    /**
     * Sort id 2 orders by visit time and keeps the stored location; any other id sorts by distance
     * and needs a location. Returns false, with the list and location left as they were, when that
     * location is null.
     */
    fun setPlaceList(places: List<PlaceEntity>, location: Location?, sortOrderId: Int): Boolean {

        var result = true

        when (sortOrderId) {
            // sort by visit time
            PlacesActivity.ORDER_BY_TIME -> {
                submitList(PlaceTools.getSortedByVisitTime(places))

            }
            else -> if (location != null) {
                mCurrentLocation = location
                mDeclination = MyMapUtils.getDeclination(location)
                submitList(PlaceTools.getSortedByDistanceToThePoint(places, location))
            } else result = false
        }

        if (result) {
            // Distances depend on the new location, which DiffUtil does not see, so every row is
            // rebound.
            notifyDataSetChanged()
        }

        return result
    }

    override fun getItemCount(): Int {
        return currentList.size
    }

    /**
     * @return MyPlacePointer object, or null if the item has no frame_direction widget
     */
    private fun livePlacePointerViewFactory(itemView: View): MyPlacePointer? {
        // The pointer is created even when the layout lacks frame_direction; it is then left
        // unattached and null is returned.
        val placePointer = MyPlacePointer(mContext, true)
        placePointer.visibility = View.VISIBLE

        // NB: build frame_direction widget
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        val frameLayout = itemView.findViewById(R.id.frame_direction) as FrameLayout?

        return if (frameLayout != null) {
            frameLayout.addView(placePointer, layoutParams)
            placePointer
        } else null
    }

    interface ItemClickListener {
        fun onItemClickListener(view: View, itemId: Long)

        fun onSpecialItemClickListener()
    }

    // context menu popup
    interface PopUpMenuItemClickListener {
        fun onPopUpMenuItemClickListener(view: View, menuItemId: Int, currentPlace: PlaceEntity?)
    }

    /**
     * Each holder listens to the rotation sensor itself so its own pointer can turn toward its own
     * place.
     */
    inner class PointViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnLongClickListener, SensorEventListener
    {
        val mPlace: PlaceEntity = PlaceEntity()
        val mTimeTextView: TextView
        val mNameTextView: TextView
        val mPhotoImageView: ImageView
        val mDistanceTextView: TextView

        val mNoteTextView: TextView

        val mPlacePointer: MyPlacePointer?

        override fun onClick(view: View) {
            val position = adapterPosition


            // Positions past the list are the free-version link row; clicks there act only in the
            // "free" flavor.
            if (position < currentList.size) {
                val place = getItem(adapterPosition)
                val id = place.id
                mItemClickListener.onItemClickListener(view, id)
            } else { // free version - user click on "not all places are shown in free" link
                if ("free" == BuildConfig.FLAVOR)
                    mItemClickListener.onSpecialItemClickListener()
            }
        }

        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            val currentPlace = getItem(adapterPosition)
            mPopUpMenuItemClickListener.onPopUpMenuItemClickListener(itemView, menuItem.itemId, currentPlace)
            return true
        }

        override fun onLongClick(view: View): Boolean {

            // Same split as onClick: a popup for real places, the special action for the link row.
            if (adapterPosition < currentList.size) {
                // Create a popup menu
                val popup = PopupMenu(view.context, view)
                popup.inflate(R.menu.menu_place_item)

                // Make this holder itself the onMenuItemClickListener so that onMenuItemClick(MenuItem menuItem) of the holder is called
                popup.setOnMenuItemClickListener(this)

                // Show the popup menu
                popup.show()
            } else { // free version - user click on "not all places are shown in free" link
                if ("free" == BuildConfig.FLAVOR) mItemClickListener.onSpecialItemClickListener()
            }
            // NB: need set to "true" no to cause onClick event after
            return true
        }

        // compass event
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                if (mCurrentLocation != null && mPlace.getLocation() != null) {
                    val result = FloatArray(3)
                    // result[0] receives the distance in meters; it is truncated to whole meters
                    // below.
                    Location.distanceBetween(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude, // the current location
                        mPlace.getLocation().latitude, mPlace.getLocation().longitude, // the target location
                        result)
                    val distance = result[0].toInt() // m
                    // A row counts as reached when the distance is under twice the combined
                    // accuracy: with accuracies 3 m and 4 m the combined value is 5 m, so any
                    // distance below 10 m shows the in-place mark instead of the arrow.
                    if (distance < 2 * getTotalAccuracy(mCurrentLocation!!.accuracy.toInt(), mPlace.getLocation().accuracy.toInt())) mPlacePointer!!.setInPlace(mContext) else {
                        mPlacePointer!!.setPointer(mContext)

                        // 1. form the rotation matrix from the sensor event
                        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values)

                        // 2. get the OTRs to provide the azimuth angles
                        val orientation = FloatArray(3)
                        // now we're in the original sensor rotation matrix, horizontal to the ground
                        SensorManager.getOrientation(mRotationMatrix, orientation)
                        // basically azimuth is orientation[0], pitch is [1], and roll is [2]

                        // azimuth angle is the angle the device points to relative to the north direction.
                        // Pitch is the vertical inclination of the device, and roll is the horizontal inclination of the device
                        // 3. the orientation vector holds three angles (in radians) that describe the device position in the 3D space:
                        // - orientation[0]: azimuth, rotation around the Z axis (0..+180, 0..-180)
                        // - orientation[1]: pitch, rotation around X axis (0..+90, 0..-90)
                        // - orientation[2]: roll, rotation around Y axis (0..+180, 0..-180)
                        // (note both Z and Y are inverted, as they increase in the direction of the Up and East, respectively
                        // (like all points below the horizon have negative Z values, decreasing to -90 at the Nadir point).
                        // 4. we are interested in the azimuth: to convert this one from radians to degrees:
                        var azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()

                        azimuth += mDeclination // converts magnetic north into true north
                        // Only results above 360 are brought back by one turn.
                        if (azimuth > 360) azimuth -= 360

                        // map value to the value for the ImageView
                        // getBearing - Returns the approximate initial bearing in degrees East of true North when traveling along the shortest path between this location and the given location.
                        val bearing = mCurrentLocation!!.bearingTo(mPlace.getLocation())
                        // Bearing comes from bearingTo in -180..180 and the azimuth from
                        // getOrientation in -180..180, so the difference can fall below zero; only
                        // values above 360 are wrapped, negatives reach setAzimuth as they are
                        // (azimuth 10, bearing 90 gives -80).
                        var relativeAzimuth = azimuth - bearing
                        if (relativeAzimuth > 360) relativeAzimuth -= 360
                        mPlacePointer!!.setAzimuth(relativeAzimuth)
                    }
                    // Shown both when the place is reached and when the arrow is drawn.
                    mPlacePointer!!.visibility = View.VISIBLE
                    mPlacePointer!!.invalidate()
                } else mPlacePointer!!.visibility = View.INVISIBLE
            }
        }

        // combined accuracy of two locations
        private fun getTotalAccuracy(sig1: Int, sig2: Int): Int {
            // Root of the sum of squares in Int arithmetic, truncated toward zero: 3 and 4 give 5,
            // while 5 and 6 give 7 (from 7.81).
            return sqrt((sig1 * sig1 + sig2 * sig2).toDouble()).toInt()
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

        init {

            // use the views as needed, store them for fast access
            // use itemView.findViewById to get the card's inner views
            mTimeTextView = itemView.findViewById(R.id.tv_start)
            mNameTextView = itemView.findViewById(R.id.tv_name)
            mPhotoImageView = itemView.findViewById(R.id.iv_thumbnail_photo)
            mDistanceTextView = itemView.findViewById(R.id.tv_len)

            // The note is shown in the tv_no_limits_version view.
            mNoteTextView = itemView.findViewById(R.id.tv_no_limits_version)

            mPlacePointer = livePlacePointerViewFactory(itemView)

            itemView.setOnLongClickListener(this)
            itemView.setOnClickListener(this)
        }
    }

    override fun removeCurrentItem(viewHolder: RecyclerView.ViewHolder) {

        val dataRep = DataRepository.getInstance(mContext)

        val swipedPosition = viewHolder.adapterPosition
        val place = getItem(swipedPosition)

        // move the photo aside so the deletion can be undone
        var file: File? = null
        var deletedPhotoFile: File? = null
        // Each deleted photo gets its own name plus ".deleted" in its own folder; Undo renames it
        // back.
        if (!TextUtils.isEmpty(place.photoFileName)) {

            file = File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), place.photoFileName)
            deletedPhotoFile = File(file.parent, place.photoFileName + ".deleted")

            deletedPhotoFile.deleteOnExit()
            file.renameTo(deletedPhotoFile)
        }

            // The list update that follows the delete (setPlaceList) redraws the rows.
            dataRep.deletePlace(place.id)

            Snackbar.make(viewHolder.itemView, // content
                    mContext.getString(R.string.msg_delete_point_successful) + " "
                            + "\"" + place.placeName + "\"", Snackbar.LENGTH_LONG)
                    .setAction(
                         mContext.getString(R.string.undo)) { // View.OnClickListener()
                        dataRep.insertPlace(place)

                        // NB: restore old file name
                        if (file != null && deletedPhotoFile != null) deletedPhotoFile.renameTo(file)
                        if (deletedPhotoFile != null) deletedPhotoFile.deleteOnExit()

                        // The same PlaceEntity is inserted again, so the restored row keeps its
                        // id; the list update that follows shows it.
                    }.show()

    }

    /**
     * Always TYPE_PLACE, so item_no_limits is never inflated here.
     */
    override fun getItemViewType(position: Int): Int {
        // dual free-payed version
        return TYPE_PLACE // default
    }

    companion object {
        private const val TYPE_PLACE = 0

        private val POINTS_COMPARATOR: DiffUtil.ItemCallback<PlaceEntity> = object :
            DiffUtil.ItemCallback<PlaceEntity>() {

            override fun areItemsTheSame(oldItem: PlaceEntity, newItem: PlaceEntity): Boolean {
                return oldItem.id == newItem.id
            }

            // PlaceEntity has no equals of its own, so only the same instance counts as unchanged;
            // a row read again from the database is rebound.
            override fun areContentsTheSame(oldItem: PlaceEntity, newItem: PlaceEntity): Boolean {
                return oldItem === newItem
            }
        }
    }

}
