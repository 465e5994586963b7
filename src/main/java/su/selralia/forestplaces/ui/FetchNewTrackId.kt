/*
 * Asks the application's repository for a new track id.
 */
package su.selralia.forestplaces.ui

import su.selralia.forestplaces.ForestPlacesApp

fun ForestPlacesApp.fetchNewTrackId(): Long = repository.getNewTrackId()
