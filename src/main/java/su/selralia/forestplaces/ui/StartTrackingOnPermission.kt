package su.selralia.forestplaces.ui

import su.selralia.forestplaces.utils.AccessLocationUtils

/**
 * Starts tracking only for the background-location request code; other codes do nothing.
 */
class StartTrackingOnPermission(
    private val requestCode: Int,
    private val activity: MapGoogleActivity,
) : () -> Unit {
    override fun invoke() {
        // 236 is the background-location permission request code
        if (requestCode == AccessLocationUtils.PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION) {
            activity.startTracking()
        }
    }
}
