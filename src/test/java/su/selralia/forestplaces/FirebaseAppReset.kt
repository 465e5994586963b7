package su.selralia.forestplaces

import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider
import org.robolectric.util.ReflectionHelpers
import su.selralia.forestplaces.db.AppDatabase

/**
 * Robolectric makes a new ForestPlacesApp, with new data folders, for every test in one process, where a
 * phone makes one per process. After each test this drops what the app keeps for the process: the named
 * FirebaseApp that each onCreate creates, the database and repository singletons (once the app's
 * background jobs and the disk executor's queue have ended, so none of them makes a new one for the old
 * app), FileProvider's roots (the old test's folders) and Material's SnackbarManager (a bar of an ended test
 * left as the current one would hold back every later bar).
 * Registered in META-INF/services/org.robolectric.internal.ShadowProvider.
 */
class FirebaseAppReset : ShadowProvider {
    @Suppress("DEPRECATION")
    override fun reset(classTracker: ClassTracker?) {
        FirebaseApp.clearInstancesForTest()
        (RuntimeEnvironment.application as? ForestPlacesApp)?.applicationScope?.coroutineContext?.get(Job)?.let { scope ->
            runBlocking { withTimeoutOrNull(10_000) { scope.children.toList().joinAll() } }
            scope.cancelChildren()
        }
        FutureTask { }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)
        val repo = ReflectionHelpers.getStaticField<DataRepository?>(DataRepository::class.java, "INSTANCE")
        repo?.let { ReflectionHelpers.getField<AppDatabase>(it, "mDatabase").close() }
        ReflectionHelpers.getStaticField<AppDatabase?>(AppDatabase::class.java, "sInstance")?.close()
        AppDatabase.destroyInstance()
        ReflectionHelpers.setStaticField(DataRepository::class.java, "INSTANCE", null)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
    }

    override fun getProvidedPackageNames(): Array<String> = emptyArray()
    override fun getShadows(): Collection<Map.Entry<String, String>> = emptyList()
}
