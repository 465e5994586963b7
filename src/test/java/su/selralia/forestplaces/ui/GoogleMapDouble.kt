/*
 * Records map drawing as plain lists instead of rendering it. Each Mockito double answers by
 * method name. addMarker, addPolyline and addCircle append a Drawn record and return a handle
 * whose remove sets that record's removed flag, while clear sets it on every record. The live
 * lists filter out removed records. Static mocks of CameraUpdateFactory and
 * BitmapDescriptorFactory are opened at construction. A second instance on the same thread cannot
 * open them again until close has run.
 */
package su.selralia.forestplaces.ui

import android.graphics.Point
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.mockito.Mockito
import org.mockito.invocation.InvocationOnMock
import org.mockito.stubbing.Answer

/**
 * The host's part: Play services' map renderer is absent here, so getMapAsync never calls back. Tests hand
 * [map] to the activity's OnMapReadyCallback and read what the activity asked it to draw. Close it after use
 * (it holds static mocks of the camera-update and bitmap-descriptor factories, which need the renderer too).
 */
class GoogleMapDouble : AutoCloseable {
    /**
     * One record per add call. The options are kept as passed. item is set only for markers, where
     * it holds the Marker double, so reading it on a line or circle throws.
     */
    class Drawn<O>(val options: O) {
        var removed = false
        var tag: Any? = null
        var infoShown = false
        lateinit var item: Any
    }

    /**
     * These lists keep removed entries too; use the live views to see what is still drawn.
     */
    val markers = mutableListOf<Drawn<MarkerOptions>>()
    val lines = mutableListOf<Drawn<PolylineOptions>>()
    val circles = mutableListOf<Drawn<CircleOptions>>()
    /**
     * Holds, in call order, the first LatLng, LatLngBounds or CameraPosition argument of each
     * CameraUpdateFactory call; calls without one add nothing.
     */
    val cameraTargets = mutableListOf<Any>()
    /**
     * mapType, myLocationEnabled and camera are what the map's setters write and getters read, so
     * tests can both inspect and preset them.
     */
    var mapType = GoogleMap.MAP_TYPE_NONE
    var myLocationEnabled = false
    var camera = CameraPosition(LatLng(56.8, 60.6), 17f, 0f, 30f)

    /** One degree of longitude per this many screen pixels (for the scale bar's projection). */
    var pixelsPerDegree = 100000.0

    val uiSettings: UiSettings = Mockito.mock(UiSettings::class.java)
    /**
     * fromScreenLocation keeps the camera's latitude and divides the screen x by pixelsPerDegree;
     * x = 50000 with the default 100000 gives longitude 0.5.
     */
    private val projection = double<Projection> {
        val p = it.arguments[0] as Point
        if (it.method.name == "fromScreenLocation") LatLng(camera.target.latitude, p.x / pixelsPerDegree) else null
    }
    val map: GoogleMap = double { inv ->
        when (inv.method.name) {
            "addMarker" -> Drawn(inv.arguments[0] as MarkerOptions).also { markers += it; it.item = marker(it) }.item
            "addPolyline" -> Drawn(inv.arguments[0] as PolylineOptions).also { lines += it }.let { d -> double<Polyline> { if (it.method.name == "remove") d.removed = true; null } }
            "addCircle" -> Drawn(inv.arguments[0] as CircleOptions).also { circles += it }.let { d -> double<Circle> { if (it.method.name == "remove") d.removed = true; null } }
            "clear" -> (markers + lines + circles).forEach { it.removed = true }.let { null }
            "getUiSettings" -> uiSettings
            "getProjection" -> projection
            "getCameraPosition" -> camera
            "getMapType" -> mapType
            "setMapType" -> { mapType = inv.arguments[0] as Int; null }
            "setMyLocationEnabled" -> { myLocationEnabled = inv.arguments[0] as Boolean; null }
            else -> Mockito.RETURNS_DEFAULTS.answer(inv)
        }
    }
    /**
     * Every factory call returns a fresh CameraUpdate mock after recording its position argument.
     */
    private val cameraFactory = Mockito.mockStatic(CameraUpdateFactory::class.java, Answer { inv ->
        inv.arguments.firstOrNull { it is LatLng || it is LatLngBounds || it is CameraPosition }?.let { cameraTargets += it }
        Mockito.mock(CameraUpdate::class.java)
    })
    /**
     * Icons resolve to blank descriptor mocks, so marker icons can be built without the renderer.
     */
    private val bitmapFactory = Mockito.mockStatic(BitmapDescriptorFactory::class.java, Answer {
        Mockito.mock(BitmapDescriptor::class.java)
    })

    /**
     * Filtered afresh at each read, so a remove or clear shows up at once.
     */
    val liveMarkers get() = markers.filter { !it.removed }
    val liveLines get() = lines.filter { !it.removed }
    val liveCircles get() = circles.filter { !it.removed }

    /**
     * Tag, position, title, snippet and the info-window flag all live in the Drawn record; equals
     * and hashCode go by the mock's identity.
     */
    private fun marker(d: Drawn<MarkerOptions>): Marker = double { inv ->
        when (inv.method.name) {
            "setTag" -> { d.tag = inv.arguments[0]; null }
            "getTag" -> d.tag
            "getPosition" -> d.options.position
            "getTitle" -> d.options.title
            "getSnippet" -> d.options.snippet
            "remove" -> { d.removed = true; null }
            "showInfoWindow" -> { d.infoShown = true; null }
            "hideInfoWindow" -> { d.infoShown = false; null }
            "equals" -> inv.mock === inv.arguments[0]
            "hashCode" -> System.identityHashCode(inv.mock)
            else -> Mockito.RETURNS_DEFAULTS.answer(inv)
        }
    }

    /**
     * Until this runs, both factories stay mocked on this thread.
     */
    override fun close() {
        cameraFactory.close()
        bitmapFactory.close()
    }

    /**
     * Reified, so the mocked type comes from the call site; every call on the mock goes to answer.
     */
    private inline fun <reified T> double(crossinline answer: (InvocationOnMock) -> Any?): T =
        Mockito.mock(T::class.java, Answer { answer(it) })
}
