package su.selralia.forestplaces.ui

import su.selralia.forestplaces.db.TrackPoint

suspend fun MapOsmActivity.showTrackIfCurrent(trackPoints: List<TrackPoint>) {
    // check if it's current
    if (trackPoints.last().trackId == mCurrentTrackId) {
        showCurrentTrackAndFlags(trackPoints)
    }
}
