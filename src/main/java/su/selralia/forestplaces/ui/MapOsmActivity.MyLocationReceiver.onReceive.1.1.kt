package su.selralia.forestplaces.ui

/**
 * Reads mCurrentTrackId when called, so it redraws whichever track is current at that moment.
 */
suspend fun MapOsmActivity.redrawCurrentTrack() {
    drawDirectionTrack(mCurrentTrackId)
}
