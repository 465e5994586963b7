package su.selralia.forestplaces.ui

/**
 * Starts tracking only for request code 236; other codes do nothing.
 */
class StartTrackingOnPermission(
    private val requestCode: Int,
    private val activity: MapGoogleActivity,
) : () -> Unit {
    override fun invoke() {
        // 236 is the location permission request code
        if (requestCode == 236) {
            activity.startTracking()
        }
    }
}
