/*
 * Runs on the IntentService worker thread and turns one Location into a multi-line address with
 * the platform Geocoder. The caller gets the answer through its own ResultReceiver, and the result
 * code depends only on whether an address string was built. A missing location, no geocoder match
 * and a caught geocoder error therefore all report FAILURE_RESULT.
 */
package su.selralia.forestplaces

import android.app.IntentService
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.ResultReceiver

import java.io.IOException
import java.util.Locale

import timber.log.Timber

/**
 * Reverse geocoding for PlaceDetailActivity: the Location under [LOCATION_DATA_EXTRA] becomes an
 * address, sent back through the ResultReceiver under [RECEIVER] as a String under
 * [RESULT_DATA_KEY] (null when no address is found).
 */
@Suppress("DEPRECATION")
class FetchAddressIntentService : IntentService("FetchAddressIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        // Without a receiver there is nowhere to report, so the intent is dropped without a reply.
        val receiver = intent?.getParcelableExtra<ResultReceiver>(RECEIVER) ?: return
        val location = intent.getParcelableExtra<Location>(LOCATION_DATA_EXTRA)
        var address: String? = null
        if (location != null) {
            try {
                val found = Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                if (found != null)
                    // maxAddressLineIndex is -1 when the address has no lines, so the range 0..-1
                    // is empty and the result is an empty string, still reported as
                    // SUCCESS_RESULT.
                    address = (0..found.maxAddressLineIndex).joinToString("\n") { found.getAddressLine(it) }
            } catch (e: IOException) {
                Timber.e(e)
            } catch (e: IllegalArgumentException) {
                Timber.e(e)
            }
        }
        receiver.send(if (address == null) FAILURE_RESULT else SUCCESS_RESULT,
            Bundle().apply { putString(RESULT_DATA_KEY, address) })
    }

    companion object {
        const val SUCCESS_RESULT = 0
        const val FAILURE_RESULT = 1
        const val RECEIVER = "com.selralia.forestroute.geolocation.RECEIVER"
        const val RESULT_DATA_KEY = "com.selralia.forestroute.geolocation.RESULT_DATA_KEY"
        const val LOCATION_DATA_EXTRA = "com.selralia.forestroute.geolocation.LOCATION_DATA_EXTRA"
    }
}
