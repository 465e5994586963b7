package su.selralia.forestplaces

import com.google.firebase.FirebaseApp
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider

/**
 * Robolectric makes a new ForestPlacesApp for every test in one process, where a phone makes one per
 * process; the named FirebaseApp that each onCreate creates is dropped after each test.
 * Registered in META-INF/services/org.robolectric.internal.ShadowProvider.
 */
class FirebaseAppReset : ShadowProvider {
    override fun reset(classTracker: ClassTracker?) = FirebaseApp.clearInstancesForTest()
    override fun getProvidedPackageNames(): Array<String> = emptyArray()
    override fun getShadows(): Collection<Map.Entry<String, String>> = emptyList()
}
