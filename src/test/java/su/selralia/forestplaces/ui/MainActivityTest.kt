package su.selralia.forestplaces.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.selralia.forestplaces.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun myPlacesCardOpensPlacesList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clearNextStartedActivities()

        activity.findViewById<View>(R.id.btn_my_places).performClick()

        assertEquals(PlacesActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
