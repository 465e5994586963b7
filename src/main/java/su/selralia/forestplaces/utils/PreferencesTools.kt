/*
 * Wraps the app's default SharedPreferences in typed getters and setters for map display, location
 * tracking, rating prompts, battery level, tracks, backups and swipe settings. Every method looks
 * up the default preferences for the given Context again and writes through apply(). Some keys are
 * constants declared here, and others are read from string resources at call time. Several values
 * are kept as strings and parsed on read, so a stored value that is not a number throws when read.
 * A Location is split over five keys that share a prefix chosen by the caller.
 */
package su.selralia.forestplaces.utils

import android.content.Context
import android.content.Intent
import android.location.Location
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.JvmStatic
import su.selralia.forestplaces.Constants
import su.selralia.forestplaces.R

object PreferencesTools {
    private const val KEY_MAP_TYPE = "pref_key_map_type"
    private const val KEY_ASK_RATING = "key_do_not_ask_rating"
    private const val KEY_TIME_OF_RATING_REQUEST = "key_date_of_rating_request"
    private const val KEY_NUMBER_OF_STARTS = "key_number_of_starts"
    private const val KEY_PREV_BATTERY_LEVEL = "key_prev_battery_level"
    private const val KEY_DISCLAIMER_WAS_SHOWN = "key_disclaimer_was_shown"
    /**
     * Public, unlike most keys here, so code outside this object can name this preference
     * directly.
     */
    const val KEY_REQUESTING_LOCATION_UPDATES = "pref_key_requesting_location_updates"
    private const val KEY_NEXT_TRACK_ID = "key_next_track_id"
    private const val KEY_DAYS_FOR_TRACKS_DELETION = "key_days_for_tracks_deletion"
    private const val KEY_SORT_ORDER_ID = "key_sort_order_id"
    private const val KEY_APP_VERSION = "key_app_version"
    private const val KEY_SOURCE_TYPE = "key_source_type"
    private const val KEY_PREFERRED_MAP_TYPE = "key_preferred_map_type"
    private const val KEY_LATEST_BACKUP_NAME = "key_latest_backup_name"
    private const val KEY_LATEST_BACKUP_TIME = "key_latest_backup_time"
    const val KEY_DRIVE_ROOT_URL = "key_drive_root_url"

    const val BEARING_PROMPTS_DEGREE = 0
    const val BEARING_PROMPTS_O_CLOCK = 1

    /**
     * The interval is stored as a string with a default of "30". Integer.parseInt turns it into an
     * Int and throws NumberFormatException if the stored text is not an integer.
     */
    fun getNotificationPeriod(context: Context): Int {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        return Integer.parseInt(
            sp.getString(context.getString(R.string.pref_key_notification_interval), "30")!!
        )
    }

    fun isRequestingLocationUpdates(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false)
    }

    fun setRequestingLocationUpdates(context: Context, requestingLocationUpdates: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
            .apply()
    }

    /**
     * Each field is written as a string under the caller's key plus a suffix, so key "last" yields
     * "last_LAT", "last_LNG", "last_ACCURACY", "last_PROVIDER" and "last_TIME". Each field goes
     * through its own edit and apply rather than one batch. A null location removes all five
     * entries.
     */
    fun putLocationInSharedPreferences(context: Context, key: String, location: Location?) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        if (location != null) {
            sp.edit().putString(key + "_LAT", location.latitude.toString()).apply()
            sp.edit().putString(key + "_LNG", location.longitude.toString()).apply()
            sp.edit().putString(key + "_ACCURACY", location.accuracy.toString()).apply()
            sp.edit().putString(key + "_PROVIDER", location.provider).apply()
            sp.edit().putString(key + "_TIME", location.time.toString()).apply()
        } else {
            sp.edit().remove(key + "_LAT").apply()
            sp.edit().remove(key + "_LNG").apply()
            sp.edit().remove(key + "_ACCURACY").apply()
            sp.edit().remove(key + "_PROVIDER").apply()
            sp.edit().remove(key + "_TIME").apply()
        }
    }

    /**
     * Delegates to the null branch of putLocationInSharedPreferences, which clears the five
     * entries.
     */
    fun removeLocationFromSharedPreferences(context: Context, key: String) {
        putLocationInSharedPreferences(context, key, null)
    }

    fun getLocationFromSharedPreferences(context: Context, key: String): Location? {
        var result: Location? = null
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val latStr = sp.getString(key + "_LAT", null)
        val lngStr = sp.getString(key + "_LNG", null)
        val accuracy = sp.getString(key + "_ACCURACY", null)
        val timeStr = sp.getString(key + "_TIME", null)
        if (latStr != null && lngStr != null && accuracy != null && timeStr != null) {
            val provider = sp.getString(key + "_PROVIDER", null)
            result = Location(provider)
            result.latitude = latStr.toDouble()
            result.longitude = lngStr.toDouble()
            result.accuracy = accuracy.toFloat()
            result.time = timeStr.toLong()
        }
        return result
    }

    /**
     * Falls back to the hybrid map type when no type has been saved.
     */
    fun getMapType(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
            KEY_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID
        )
    }

    fun setMapType(context: Context, mapType: Int) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putInt(KEY_MAP_TYPE, mapType).apply()
    }

    /**
     * The context parameter is nullable, but !! means a null context throws.
     */
    fun getNumberOfStarts(context: Context?): Int {
        return PreferenceManager.getDefaultSharedPreferences(context!!)
            .getInt(KEY_NUMBER_OF_STARTS, 0)
    }

    /**
     * The counter stops at 1000. Once it reads 1000, nothing more is written, so the stored value
     * never goes past 1000.
     */
    fun incNumberOfStarts(context: Context?) {
        val numberOfStarts = getNumberOfStarts(context)
        if (numberOfStarts < 1000) {
            PreferenceManager.getDefaultSharedPreferences(context!!)
                .edit().putInt(KEY_NUMBER_OF_STARTS, numberOfStarts + 1).apply()
        }
    }

    /**
     * Returns 100 when no level has been recorded yet.
     */
    fun getPrevBatteryLevel(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(KEY_PREV_BATTERY_LEVEL, 100)
    }

    fun setBatteryLevel(context: Context, level: Int) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putInt(KEY_PREV_BATTERY_LEVEL, level).apply()
    }

    /**
     * Voice prompts count as enabled until they are explicitly turned off.
     */
    fun isVoiceEnabled(context: Context): Boolean {
        val key = context.resources.getString(R.string.pref_key_enable_notifications)
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true)
    }

    fun setVoiceEnabled(context: Context, status: Boolean) {
        val key = context.resources.getString(R.string.pref_key_enable_notifications)
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(key, status).apply()
    }

    /**
     * Maps the stored rotation string to an Int: the manual string gives 0 and the compass string
     * gives 1. Any other string also gives 0, including one from an older or mistyped value.
     */
    fun getMapRotationType(context: Context): Int {
        val rotationStr = getMapRotationTypeStr(context)
        if (rotationStr != null) {
            if (rotationStr == context.getString(R.string.pref_rotation_manual)) {
                return 0
            } else if (rotationStr == context.getString(R.string.pref_rotation_by_compass)) {
                return 1
            }
        }
        return 0
    }

    /**
     * This is the reverse of getMapRotationType. Any Int other than 0 or 1 is stored as manual, so
     * setting 5 and reading it back gives 0.
     */
    fun setMapRotationType(context: Context, mapRotationType: Int) {
        val rotationStr: String = when (mapRotationType) {
            0 -> {
                context.getString(R.string.pref_rotation_manual)
            }
            1 -> {
                context.getString(R.string.pref_rotation_by_compass)
            }
            else -> {
                context.getString(R.string.pref_rotation_manual)
            }
        }
        val key = context.resources.getString(R.string.pref_key_rotation_type)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, rotationStr).apply()
    }

    fun getMapRotationTypeStr(context: Context): String? {
        val key = context.resources.getString(R.string.pref_key_rotation_type)
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(key, context.getString(R.string.pref_rotation_manual))
    }

    /**
     * False until setDisclaimerWasShown runs. No method here sets it back to false.
     */
    fun checkIfDisclaimerWasShown(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DISCLAIMER_WAS_SHOWN, false)
    }

    fun setDisclaimerWasShown(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_DISCLAIMER_WAS_SHOWN, true).apply()
    }

    /**
     * True, meaning the user may be asked, until setDoNotAskRating stores false.
     * resetDoNotAskRating restores true.
     */
    fun checkAskRating(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ASK_RATING, true)
    }

    fun setDoNotAskRating(context: Context) {
        PreferenceManager
            .getDefaultSharedPreferences(context).edit().putBoolean(KEY_ASK_RATING, false).apply()
    }

    fun resetDoNotAskRating(context: Context) {
        PreferenceManager
            .getDefaultSharedPreferences(context).edit().putBoolean(KEY_ASK_RATING, true).apply()
    }

    /**
     * Returns 0 when no request time was ever stored. Otherwise it is the wall-clock milliseconds
     * saved by setAskRatingTime.
     */
    fun getAskRatingTime(context: Context): Long {
        return PreferenceManager
            .getDefaultSharedPreferences(context).getLong(KEY_TIME_OF_RATING_REQUEST, 0)
    }

    fun setAskRatingTime(context: Context?) {
        PreferenceManager.getDefaultSharedPreferences(context!!)
            .edit().putLong(KEY_TIME_OF_RATING_REQUEST, System.currentTimeMillis()).apply()
    }

    /**
     * Opens the system screen for location source settings through an implicit Intent action.
     */
    fun openLocationSettings(context: Context) {
        val callGPSSettingIntent = Intent()
        callGPSSettingIntent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        context.startActivity(callGPSSettingIntent)
    }

    /**
     * Defaults to 1. Reading does not advance the id; only setNextTrackId changes the stored
     * value.
     */
    fun getNextTrackId(context: Context): Long {
        return PreferenceManager
            .getDefaultSharedPreferences(context).getLong(KEY_NEXT_TRACK_ID, 1)
    }

    fun setNextTrackId(context: Context, trackId: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putLong(KEY_NEXT_TRACK_ID, trackId).apply()
    }

    fun setDaysForTrackDeletion(context: Context, storeDays: Int) {
        PreferenceManager
            .getDefaultSharedPreferences(context).edit()
            .putInt(KEY_DAYS_FOR_TRACKS_DELETION, storeDays).apply()
    }

    /**
     * Defaults to 30 days when nothing has been stored.
     */
    fun getDaysForTrackDeletion(context: Context): Int {
        return PreferenceManager
            .getDefaultSharedPreferences(context).getInt(KEY_DAYS_FOR_TRACKS_DELETION, 30)
    }

    fun isAccuracyOnTracks(context: Context): Boolean {
        return PreferenceManager
            .getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.pref_key_show_accuracy_on_tracks), false)
    }

    /**
     * The Boolean parameter is nullable, but !! means a null state throws.
     */
    fun setAccuracyOnTracks(context: Context, state: Boolean?) {
        PreferenceManager
            .getDefaultSharedPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_key_show_accuracy_on_tracks), state!!
            ).apply()
    }

    /**
     * Defaults to sort order id 2.
     */
    fun getSortOrder(context: Context): Int {
        return PreferenceManager
            .getDefaultSharedPreferences(context).getInt(KEY_SORT_ORDER_ID, 2)
    }

    fun setSortOrder(context: Context, sortId: Int) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putInt(KEY_SORT_ORDER_ID, sortId).apply()
    }

    fun getAppVersionCode(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_VERSION, 0)
    }

    /**
     * Always writes the fixed code 184, not a value read from the package. getAppVersionCode
     * returns 0 until this has run once.
     */
    fun setAppVersionCode(context: Context?) {
        PreferenceManager.getDefaultSharedPreferences(context!!).edit().putInt(KEY_APP_VERSION, 184).apply()
    }

    @JvmStatic
    fun getLocationStringFormat(context: Context): Int {
        val key = context.getString(R.string.pref_key_coordinate_format)
        val stringVal = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0")
        return stringVal!!.toInt()
    }

    /**
     * Stored as a string. The default "0" equals BEARING_PROMPTS_DEGREE, and 1 equals
     * BEARING_PROMPTS_O_CLOCK.
     */
    fun getBearingUnit(context: Context): Int {
        val key = context.getString(R.string.pref_key_angle_prompt_unit)
        val stringVal = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0")
        // toInt throws NumberFormatException when the stored value is not an integer string.
        return stringVal!!.toInt()
    }

    fun setMapSource(context: Context, typeId: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_SOURCE_TYPE, typeId).apply()
    }

    /**
     * Defaults to source type 1 when none has been saved.
     */
    fun getMapSource(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SOURCE_TYPE, 1)
    }

    /**
     * Stores the enum's ordinal, so reordering or inserting MapType constants changes which type
     * an existing stored number refers to.
     */
    fun setPreferredMapType(context: Context, mapType: Constants.MapType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(KEY_PREFERRED_MAP_TYPE, mapType.ordinal).apply()
    }

    /**
     * The stored ordinal indexes values(). The default 0 selects the first constant, and an
     * ordinal outside the array's range throws ArrayIndexOutOfBoundsException.
     */
    fun getPreferredMapType(context: Context): Constants.MapType {
        return Constants.MapType.values()[
                PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PREFERRED_MAP_TYPE, 0)
        ]
    }

    /**
     * Also stamps the current time, so the name and time of the latest backup are updated
     * together, though through two separate apply calls. With SharedPreferences, putString with
     * null removes the key, and after that getLatestBackupName returns "".
     */
    fun setLatestBackupName(context: Context, backupName: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(KEY_LATEST_BACKUP_NAME, backupName).apply()
        setLatestBackupTime(context)
    }

    /**
     * Returns "" when no backup name is stored.
     */
    fun getLatestBackupName(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LATEST_BACKUP_NAME, "")
    }

    /**
     * Private, so the backup time only changes as a side effect of setLatestBackupName.
     */
    private fun setLatestBackupTime(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(KEY_LATEST_BACKUP_TIME, System.currentTimeMillis()).apply()
    }

    /**
     * Returns 0 when no backup time has been recorded.
     */
    fun getLatestBackupTime(context: Context): Long {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LATEST_BACKUP_TIME, 0)
    }

    /** Root URL of the Drive server; empty (the default) means Google's own. */
    fun getDriveRootUrl(context: Context): String {
        // The default is non-null, so the !! only sees a null if the key is present with a null
        // value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DRIVE_ROOT_URL, "")!!
    }

    /**
     * The direction is matched without regard to case, so "left" and "Left" both select the LEFT
     * branch. Any other direction string returns true without reading preferences. Either stored
     * switch also defaults to true.
     */
    fun isSwipeEnabled(context: Context, direction: String): Boolean {
        var result = true
        when (direction.uppercase()) {
            "LEFT" -> {
                val key = context.resources.getString(R.string.pref_key_enable_swipe_left)
                result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true)
            }
            "RIGHT" -> {
                val key = context.resources.getString(R.string.pref_key_enable_swipe_right)
                result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true)
            }
        }
        return result
    }

}
