/*
 * Wraps the activity as a (TrackedPoint) -> Unit callback that hands each point to
 * changeLeaderPosition.
 */
package su.selralia.forestplaces.ui

import su.selralia.forestplaces.fb.TrackedPoint

class ChangeLeaderPositionFunction(
    private val activity: MapGoogleActivity,
) : (TrackedPoint) -> Unit {
    override fun invoke(trackedPoint: TrackedPoint) {
        activity.changeLeaderPosition(trackedPoint)
    }
}
