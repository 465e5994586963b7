package su.selralia.forestplaces

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.speech.tts.TextToSpeech
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import su.selralia.forestplaces.db.AppDatabase
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** The host's part: hands the service the rig's fused client (Robolectric has no Play services). */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        var client: FusedLocationProviderClient? = null

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client!!
    }
}

/**
 * Plays the phone's part in a guidance run: the fused location client (fixes go to the callbacks
 * the service registered), the system side of binding and starting LocationUpdatesService (bind
 * intents to onBind/onRebind, unbinding of the last client to onUnbind, start intents to
 * onStartCommand), and the TTS engine's start. Use with @Config(shadows = [ShadowLocationServices::class]).
 */
class GuidanceRig {
    val app = RuntimeEnvironment.getApplication() as ForestPlacesApp
    val callbacks = mutableListOf<LocationCallback>()
    val service: LocationUpdatesService
    private var bound = false
    private var everBound = false
    private var startId = 0

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ShadowTextToSpeech.addLanguageAvailability(Locale(app.getString(R.string.text2speech_locale)))
        ShadowLocationServices.client = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(FusedLocationProviderClient::class.java)) { proxy, m, args ->
            when (m.name) {
                "requestLocationUpdates" -> callbacks += args.filterIsInstance<LocationCallback>()
                "removeLocationUpdates" -> callbacks.removeAll(args.toList())
                "equals" -> return@newProxyInstance proxy === args[0]
                "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
            }
            if (Task::class.java.isAssignableFrom(m.returnType)) Tasks.forResult(null) else null
        } as FusedLocationProviderClient
        battery(95)
        service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationUpdatesService::class.java), ReflectionHelpers.getField<IBinder>(service, "mBinder"))
    }

    /** Runs the main looper and the disk queue until quiet, doing the system's part in between. */
    fun sync() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val sent = shadowOf(app).nextStartedService ?: break
                if (sent.component?.className != LocationUpdatesService::class.java.name) continue
                val i = delivered(sent)
                if (i.hasExtra(LocationUpdatesService.EXTRA_TRACK_ID)) {
                    if (bound) service.onUnbind(i)
                    if (everBound) service.onRebind(i) else service.onBind(i)
                    bound = true
                    everBound = true
                } else service.onStartCommand(i, 0, ++startId)
            }
            if (bound && shadowOf(app).boundServiceConnections.isEmpty()) {
                service.onUnbind(Intent(app, LocationUpdatesService::class.java))
                bound = false
            }
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
                if (!initialised.contains(tts)) {
                    initialised += tts
                    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
                }
            }
            FutureTask { }.also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val initialised = mutableListOf<TextToSpeech>()

    /** The system hands a service a copy of the intent (its extras went through a parcel). */
    private fun delivered(sent: Intent): Intent {
        val parcel = Parcel.obtain()
        try {
            sent.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(app.classLoader) }
        } finally {
            parcel.recycle()
        }
    }

    fun battery(percent: Int) = shadowOf(app.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)

    /** A fix from the fused provider, handed to every callback the service registered. */
    fun fix(lat: Double, lon: Double, accuracy: Float = 8f, bearing: Float? = null, speed: Float = 1.2f) {
        val location = Location("fused").apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy; time = System.currentTimeMillis()
            if (bearing != null) { this.bearing = bearing; this.speed = speed }
        }
        callbacks.toList().forEach { it.onLocationResult(LocationResult.create(listOf(location))) }
        sync()
    }

    /** Runs a database read on the disk queue (Room refuses the main thread). */
    fun <T> db(block: () -> T): T =
        FutureTask(block).also { AppExecutors.getInstance().diskIO().execute(it) }.get(10, TimeUnit.SECONDS)

    fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ?.let { shadowOf(it).spokenTextList } ?: emptyList()
}
