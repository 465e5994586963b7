/*
 * Parcelable location record for one tracked device. All properties have defaults, which gives the
 * no-argument constructor that Firebase deserialization needs. It renders as URL query parameters
 * and updates in place from an encrypted message.
 */
package su.selralia.forestplaces.fb

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import su.selralia.forestplaces.utils.MyCipher

@Parcelize
data class TrackedPoint (
    var id: String = "",
    var locTime: Long = System.currentTimeMillis(),
    var latitude: Double? = null,
    var longitude: Double? = null,
    var accuracy: Int? = null,
    var name: String = "",
    var battery: Int? = -1
) : Parcelable
{
    companion object {
        /**
         * Query parameter names shared by both toUri versions.
         */
        const val PARAM_LOCATION = "q"
        const val PARAM_TIME = "t"
        const val PARAM_ACCURACY = "s"
        const val PARAM_ID = "id"
        const val PARAM_NAME = "n"
        const val PARAM_BATTERY = "b"
        const val PARAM_KEY = "k"
    }

    // A null latitude, longitude or accuracy is written as the text "null", because the values are
    // interpolated or converted with toString.
    private fun toUri(baseUrl: String): Uri {
        return Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter(PARAM_LOCATION, "$latitude,$longitude")
            .appendQueryParameter(PARAM_TIME, locTime.toString())
            .appendQueryParameter(PARAM_ACCURACY, accuracy.toString())
            .appendQueryParameter(PARAM_ID, id)
            .appendQueryParameter(PARAM_NAME, name)
            .build()
    }

    fun toUri(baseUrl: String, dataKey: String?): Uri {
        // A key must be at least two characters long. A null key, or a one-character key such as
        // "k", falls back to the keyless URL.
        return if (dataKey != null && dataKey.length > 1) {
            Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter(PARAM_LOCATION, "$latitude, $longitude")
                .appendQueryParameter(PARAM_TIME, locTime.toString())
                .appendQueryParameter(PARAM_ACCURACY, accuracy.toString())
                .appendQueryParameter(PARAM_ID, id)
                .appendQueryParameter(PARAM_NAME, name)
                .appendQueryParameter(PARAM_KEY, dataKey)
                .build()
        } else
            toUri(baseUrl)
    }

    // Decrypted payload is "lat:lon:accuracy[:battery]"
    fun setFromEncrypted(msg: String, keyHex: String) {
        // A null decrypt result, or fewer than three parts, leaves every field unchanged.
        val latlon = MyCipher.decryptFromBase64(msg, keyHex)?.split(":")
        if (latlon != null && latlon.size >= 3) {
            latitude = latlon[0].toDouble()
            longitude = latlon[1].toDouble()
            accuracy = latlon[2].toInt()
            if (latlon.size > 3)
                try {
                    val bat = latlon[3].toInt()
                    // Battery is updated only for a positive integer, so "0" or a non-numeric
                    // fourth part keeps the previous value.
                    if (bat > 0) battery = bat
                } catch (e: Exception) { }
        }
    }

    fun is0Location(): Boolean {
        return latitude == 0.0 && longitude == 0.0
    }

}
