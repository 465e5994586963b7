/*
 * Shows errors to the user as long toasts, logging the stack trace through Timber whenever a
 * Throwable is given.
 */
package su.selralia.forestplaces

import android.content.Context
import android.util.Log
import android.widget.Toast

import timber.log.Timber

object ErrorTrap {

    fun showErrorMsg(context: Context?, e: Throwable) {
        Timber.e(Log.getStackTraceString(e))
        Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showErrorMsg(context: Context?, msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Two-argument calls with a Throwable resolve to the first overload, so this one is reached
     * only with msg; a null or empty msg falls back to the exception message.
     */
    fun showErrorMsg(context: Context?, e: Throwable, msg: String? = null) {
        Timber.e(Log.getStackTraceString(e))
        if(msg.isNullOrEmpty()) {
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

}
