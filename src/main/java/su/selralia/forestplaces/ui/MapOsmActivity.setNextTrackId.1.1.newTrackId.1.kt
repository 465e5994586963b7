package su.selralia.forestplaces.ui

import su.selralia.forestplaces.ForestPlacesApp

suspend fun ForestPlacesApp.loadNewTrackId(): Long {
    // Suspending access to the repository's next track id.
    return repository.newTrackId
}
