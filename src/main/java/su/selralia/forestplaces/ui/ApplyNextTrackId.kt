/*
 * Gets a fresh track id through the application's repository, saves it to preferences only if it
 * changed, then makes it the activity's current track.
 */
package su.selralia.forestplaces.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.utils.PreferencesTools

suspend fun MapGoogleActivity.applyNextTrackId(application: ForestPlacesApp) {
    val newTrackId =
        withContext(application.applicationScope.coroutineContext) {
            application.fetchNewTrackId()
        }
    if (newTrackId != PreferencesTools.getNextTrackId(application.applicationContext)) {
        PreferencesTools.setNextTrackId(application.applicationContext, newTrackId)
    }
    // Activity fields are set on the main thread, and the location service is rebound only while
    // it is currently bound.
    withContext(Dispatchers.Main.immediate) {
        mCurrentTrackId = newTrackId
        if (mBound) {
            rebindLocationService()
        }
    }
}
