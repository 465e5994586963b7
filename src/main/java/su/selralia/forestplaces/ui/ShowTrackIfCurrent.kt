/*
 * Shows the points and flags only when the list's last point belongs to the current track; an
 * empty list makes last() throw.
 */
package su.selralia.forestplaces.ui

import su.selralia.forestplaces.db.TrackPoint

fun MapGoogleActivity.showTrackIfCurrent(trackPoints: List<TrackPoint>) {
    if (trackPoints.last().trackId == mCurrentTrackId) {
        showCurrentTrackAndFlags(trackPoints)
    }
}
