package su.selralia.forestplaces

import com.google.firebase.FirebaseApp
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps static state between tests, and FirebaseApp refuses a second app of the same
 * name, so each test's ForestPlacesApp.onCreate would fail after the first. Forgets the apps of the
 * previous test before the application is set up (registered in META-INF/services).
 */
class FirebaseAppReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = FirebaseApp.clearInstancesForTest()
}
