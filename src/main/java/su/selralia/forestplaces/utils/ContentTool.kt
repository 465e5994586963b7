package su.selralia.forestplaces.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns

import androidx.exifinterface.media.ExifInterface

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentTool(val context: Context) {

    /**
     * Returns an empty string when the query yields no cursor, no row, no name column or a null
     * name.
     */
    fun getFileDisplayName(uri: Uri):String {
        context.contentResolver.query(uri, null, null, null, null)
            ?.use { cursor ->
                // retrieve the DISPLAY_NAME field. Others available:
                // SIZE, MIME_TYPE DATA etc. There is no guarantee that these columns exist.
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (!cursor.moveToFirst() || index < 0) return ""
                return cursor.getString(index) ?: ""
            }

        return ""
    }

    @Throws(IOException::class)
    fun getExifDateTime(uri: Uri): Long {
        // Returns 0 when the stream cannot be opened or neither date tag exists.
        context.contentResolver.openInputStream(uri).use { inputStream ->
            if(null == inputStream) return 0L
            val  exifInterface = ExifInterface(inputStream)
            // EXIF dates carry no zone, so the time is read in the device's default zone. Text
            // that does not match throws ParseException, not IOException.
            val dtFormat =  SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())

            val strDateTime =
                // If DateTimeOriginal exif tag doesn't exist, fall back to the DateTime tag
                exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                    ?: exifInterface.getAttribute(ExifInterface.TAG_DATETIME)

            var dateExif: Date? = null
            var dateTime: Long = 0L

            if (null != strDateTime) {
                dateExif = dtFormat.parse(strDateTime)
                if (null != dateExif) {
                    dateTime = dateExif.time
                }
            }
            return dateTime
        }
    }


}
