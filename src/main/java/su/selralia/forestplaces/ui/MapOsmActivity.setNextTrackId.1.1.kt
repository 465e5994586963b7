package su.selralia.forestplaces.ui

import kotlinx.coroutines.withContext

import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.utils.PreferencesTools

suspend fun MapOsmActivity.applyNextTrackId(app: ForestPlacesApp) {
    // Runs on the application scope's context, so this suspends until the repository returns the
    // id.
    val newTrackId = withContext(app.applicationScope.coroutineContext) { app.repository.newTrackId }
    // The preference is written only when it differs, so an unchanged id causes no write.
    if (newTrackId != PreferencesTools.getNextTrackId(app.applicationContext)) {
        PreferencesTools.setNextTrackId(app.applicationContext, newTrackId)
    }
    mCurrentTrackId = newTrackId
    // Rebinding happens only when already bound. An unbound activity is left unbound.
    if (mBound) {
        // Привязываемся к службе.
        rebindLocationService()
    }
}
