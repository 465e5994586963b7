/*
 * Redraws the track for the activity's current id through drawDirectionTrack.
 */
package su.selralia.forestplaces.ui

suspend fun MapGoogleActivity.redrawCurrentTrack() {
    drawDirectionTrack(mCurrentTrackId)
}
