package su.selralia.forestplaces.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceGroup
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import su.selralia.forestplaces.R
import su.selralia.forestplaces.databinding.ActivityMainBinding

/** Every layout of the given view bindings binds, and the preference screen inflates. */
@RunWith(RobolectricTestRunner::class)
class LayoutBindingsTest {

    @Test
    fun everyBindingBindsItsLayout() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        activity.setTheme(R.style.AppTheme)
        val pkg = ActivityMainBinding::class.java.`package`!!.name
        val dir = File(ActivityMainBinding::class.java.getResource("ActivityMainBinding.class")!!.toURI()).parentFile!!
        val names = dir.list()!!.filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }.sorted()
        assertEquals(21, names.size)
        for (name in names) {
            // inflate() inflates the binding's layout and hands its root to bind(), which throws on a
            // missing view.
            Class.forName("$pkg.$name").getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
                .invoke(null, activity.layoutInflater, null, false)
        }
        println("bound: $names")
    }

    @Test
    fun preferenceScreenInflates() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = (activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsFragment).preferenceScreen
        fun count(g: PreferenceGroup): Int = (0 until g.preferenceCount).sumOf { g.getPreference(it).let { p -> 1 + if (p is PreferenceGroup) count(p) else 0 } }
        println("preferences: ${count(screen)}")
        assertTrue(count(screen) > 10)
    }
}
