/*
 * Checks that starting the application registers a FirebaseApp named tmn_database, with the
 * database URL and application id taken from the app's string resources. Robolectric builds the
 * application class declared in the manifest, which is why the cast to ForestPlacesApp holds.
 */
package su.selralia.forestplaces

import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForestPlacesAppTest {

    @Test
    fun startSetsUpTheNamedRealtimeDatabaseApp() {
        val app = RuntimeEnvironment.getApplication() as ForestPlacesApp
        val options = FirebaseApp.getInstance("tmn_database").options
        assertEquals(app.getString(R.string.DatabaseUrl), options.databaseUrl)
        assertEquals(app.getString(R.string.ApplicationId), options.applicationId)
    }
}
