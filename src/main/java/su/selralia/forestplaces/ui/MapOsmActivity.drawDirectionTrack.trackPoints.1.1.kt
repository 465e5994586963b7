package su.selralia.forestplaces.ui

import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.db.TrackPoint

suspend fun ForestPlacesApp.loadTrackPoints(id: Long): List<TrackPoint> {
    // Suspending so a coroutine can load the points stored for the track with this id.
    return repository.getTrackById(id)
}
