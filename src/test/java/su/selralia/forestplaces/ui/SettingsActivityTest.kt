/*
 * Checks SettingsActivity's preferences the way a user would use them. Every top-level checkbox is
 * toggled and every list is set to its last entry through the real dialogs. The screen is then
 * rebuilt, and the keys, checked states and summaries must match. Finally four entries must each
 * start their target screen.
 */
package su.selralia.forestplaces.ui

import android.content.Intent
import android.provider.Settings
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class SettingsActivityTest {


    /**
     * Builds SettingsActivity from the intent HomeHarness.fromLauncher gives for the settings
     * button and returns the SettingsFragment in settings_fragment. Each call makes a fresh
     * activity, so values can only come from storage.
     */
    private fun open(): SettingsFragment {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, HomeHarness.fromLauncher(R.id.btn_settings)).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsFragment
    }

    /**
     * Lists only the screen's direct children; preferences nested inside categories are not
     * visited.
     */
    private fun SettingsFragment.all() = (0 until preferenceScreen.preferenceCount).map { preferenceScreen.getPreference(it) }

    @Test
    fun everyPreferenceKeepsItsValueListsShowTheirEntryAndEntriesOpenTheirScreens() {
        HomeHarness.fresh()
        HomeHarness.hostApps()
        var settings = open()
        // A user ticks each box off or on and picks the last entry of each list.
        for (p in settings.all()) {
            if (p is CheckBoxPreference) p.performClick()
            if (p is ListPreference) {
                p.performClick()
                // The main looper is idled so the list dialog is showing before it is read, and
                // again after the pick so the change is applied.
                shadowOf(android.os.Looper.getMainLooper()).idle()
                val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
                list.performItemClick(null, list.count - 1, 0)
                shadowOf(android.os.Looper.getMainLooper()).idle()
            }
        }
        // For a non-checkbox the safe call gives null, so its entry reads "null" followed by the
        // summary.
        val shown = settings.all().map { it.key to (it as? CheckBoxPreference)?.isChecked.toString() + " " + it.summary }

        settings = open()
        assertEquals(shown, settings.all().map { it.key to (it as? CheckBoxPreference)?.isChecked.toString() + " " + it.summary })
        val prefs = PreferenceManager.getDefaultSharedPreferences(settings.requireContext())
        // The last interval entry is shown as "Every 300 s" and stored as the string "300".
        assertEquals("Every 300 s", settings.findPreference<Preference>(settings.getString(R.string.pref_key_notification_interval))!!.summary)
        assertEquals("300", prefs.getString(settings.getString(R.string.pref_key_notification_interval), null))
        // The default passed is true, so reading false means false was actually stored.
        assertEquals(false, prefs.getBoolean(settings.getString(R.string.pref_key_enable_notifications), true))

        val opened = listOf(R.string.pref_key_tts_settings, R.string.pref_key_location_settings,
            R.string.pref_key_battery_opt_settings, R.string.pref_key_backup_restore).map { key ->
            settings.findPreference<Preference>(settings.getString(key))!!.performClick()
            val intent: Intent = shadowOf(settings.requireActivity()).nextStartedActivity
            // BackupActivity is started by component with no action, so its class name is compared
            // instead.
            intent.action ?: intent.component!!.className
        }
        assertEquals(listOf("com.android.settings.TTS_SETTINGS", Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, BackupActivity::class.java.name), opened)
    }
}
