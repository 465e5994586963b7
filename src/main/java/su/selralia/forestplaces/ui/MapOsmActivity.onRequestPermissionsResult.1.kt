package su.selralia.forestplaces.ui

fun MapOsmActivity.startTrackingForRequest(requestCode: Int) {
    // Only request code 236 starts tracking. Any other code is ignored.
    if (requestCode == 236) {
        startTracking()
    }
}
