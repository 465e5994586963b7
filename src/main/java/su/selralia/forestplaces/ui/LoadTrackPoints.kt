/*
 * Reads the stored points of one track from the application's repository.
 */
package su.selralia.forestplaces.ui

import su.selralia.forestplaces.ForestPlacesApp
import su.selralia.forestplaces.db.TrackPoint

fun ForestPlacesApp.loadTrackPoints(id: Long): List<TrackPoint> = repository.getTrackById(id)
