/*
 * Sets up process-wide services when the app starts: it clears the stored location-updates flag,
 * registers a named Firebase instance from string resources, starts the chosen ad SDK, cancels a
 * unique WorkManager job and asks the Maps SDK for its latest renderer. Two coroutines on the
 * application scope then copy the next track identifier from the track table into preferences and
 * delete pictures that no stored place names. The same class answers the Maps renderer callback
 * and supplies WorkManager's configuration.
 */
package su.selralia.forestplaces

import android.app.Application
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import su.selralia.forestplaces.ads.BannerAds
import su.selralia.forestplaces.db.AppDatabase
import su.selralia.forestplaces.utils.HCGCWorker
import su.selralia.forestplaces.utils.PreferencesTools
import timber.log.Timber

class ForestPlacesApp : Application(), OnMapsSdkInitializedCallback, Configuration.Provider {

    /** Coroutine scope of the application */
    val applicationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Application repository */
    val repository: DataRepository by lazy { DataRepository.getInstance(this) }

    /**
     * Called by the Maps SDK after initialize(), which may report a renderer other than the
     * requested LATEST one, so both cases are logged.
     */
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> Timber.d("The latest version of the renderer is used.")
            MapsInitializer.Renderer.LEGACY -> Timber.d("The legacy version of the renderer is used.")
        }
    }

    /**
     * WorkManager uses this configuration, so it logs only messages at INFO level or above.
     */
    override val workManagerConfiguration =
        Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    override fun onCreate() {
        super.onCreate()
        // Resets the flag at every process start so that a true value stored by an earlier process
        // is not carried over.
        PreferencesTools.setRequestingLocationUpdates(this, false)
        initRealtimeDb()
        BannerAds(this).initMobileAds()
        startHCGC()
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST, this)

        // The scope runs on Dispatchers.IO with a SupervisorJob, so the database reads below stay
        // off the main thread and a failure in one launch does not cancel the other.
        applicationScope.launch { setNextTrackId() }

        // Delete picture files that no stored place refers to
        applicationScope.launch { deleteOrphanedFiles() }
    }

    override fun onTerminate() {
        PreferencesTools.setRequestingLocationUpdates(this, false)
        super.onTerminate()
    }

    fun getDatabase(): AppDatabase {
        return AppDatabase.getInstance(this)
    }

    /**
     * Determining track identifier and storing it in shared preferences
     */
    private fun setNextTrackId() {
        // A result of 0 means the track table holds no track yet, so numbering starts at 1, and
        // preferences are written only when the value differs.
        var nextTrackId = AppDatabase.getInstance(applicationContext).trackDao().newTrackId
        if (nextTrackId == 0L) {
            nextTrackId++ // if no track yet
        }
        if (nextTrackId != PreferencesTools.getNextTrackId(applicationContext)) {
            PreferencesTools.setNextTrackId(applicationContext, nextTrackId)
        }
    }

    private fun initRealtimeDb() {

        val options = FirebaseOptions.Builder()
            .setApplicationId(getString(R.string.ApplicationId))
            .setApiKey(getString(R.string.ApiKey))
            .setDatabaseUrl(getString(R.string.DatabaseUrl))
            .build()

        // The instance is registered under its own name, not as the default app, so code that uses
        // it must fetch it by that name.
        FirebaseApp.initializeApp(this, options, "tmn_database")
    }

    /**
     * Deletes .jpg files in the pictures directory that no stored place refers to
     */
    private fun deleteOrphanedFiles() {
        val imageDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The cleanup is skipped when this value is null, and also when the pictures directory is
        // unavailable or does not exist.
        val listData =
            DataRepository.getInstance(applicationContext).loadAllPlaces().value

        // Get all file names from database
        if (listData != null && imageDir != null && imageDir.exists()) {
            val fileNames = ArrayList<String?>()
            for (p in listData) {
                // Places with a null or empty photo name add nothing to the list.
                if (!TextUtils.isEmpty(p.photoFileName)) {
                    fileNames.add(p.photoFileName)
                }
            }

            // Removing files from the storage
            imageDir
                .listFiles { dir: File?, name: String -> name.endsWith(".jpg") }
                ?.forEach { imageFile ->
                    if (!fileNames.contains(imageFile.name)) {
                        // Matching is by exact file name, so any .jpg whose name is not in the
                        // list is removed, and the result of delete is ignored.
                        imageFile.delete()
                    }
                }
        }
    }

    private fun startHCGC() {

        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresCharging(true)
            .apply { setRequiresDeviceIdle(true) }
            .build()

        val clearAppCacheWorkRequest =
            PeriodicWorkRequestBuilder<HCGCWorker>(1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build()

        val workManager = WorkManager.getInstance(this)
        // Cancels any unique work registered under the worker's fully qualified class name.
        workManager.cancelUniqueWork(HCGCWorker::class.java.name)
    }
}
