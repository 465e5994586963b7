/*
 * Builds the settings screen from an XML preference resource, makes some entries open system pages
 * or the backup screen, and keeps the summaries of four list preferences showing the chosen entry
 * label. Summaries are filled once in onCreatePreferences and then refreshed by the
 * shared-preferences listener, which is registered in onCreate and removed in onDestroy. Both
 * summary paths format by key in the same way.
 */
package su.selralia.forestplaces.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.PowerManager

import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import su.selralia.forestplaces.R
import su.selralia.forestplaces.utils.DeviceUtils
import su.selralia.forestplaces.utils.PreferencesTools

class SettingsFragment :
    PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    // Called during onCreate(). Contains main logic for Page behavior.
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The resource must be loaded before any findPreference call, or those calls return null
        // and the backup lookup below throws.
        addPreferencesFromResource(R.xml.preferences)

        // TTS settings page can be opened by user by clicking on this preference
        findPreference<Preference>(getString(R.string.pref_key_tts_settings))
            ?.setOnPreferenceClickListener {
                openTtsSettings()
                // Returning false reports the click as unhandled, so default preference handling
                // still runs after the page opens; the other listeners do the same.
                false
            }
        // Phone's location settings page can be opened by user by clicking on this preference
        findPreference<Preference>(getString(R.string.pref_key_location_settings))
            ?.setOnPreferenceClickListener {
                openLocationSettings()
                false
            }

        val batteryOptimization: Preference? =
            findPreference(getString(R.string.pref_key_battery_opt_settings))

        val packageName = requireContext().packageName
        val powerManager: PowerManager =
            requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager

        // The battery entry stays clickable only while the app is not exempt from battery
        // optimization. It is hidden once the app is exempt, and the safe call covers an entry
        // absent from the XML.
        if (batteryOptimization != null && (!powerManager.isIgnoringBatteryOptimizations(packageName))) {
            // Battery optimization page can be opened by user by clicking on this preference
            batteryOptimization.setOnPreferenceClickListener {
                DeviceUtils.checkBatteryOptimisation(requireContext())
                false
            }
        } else {
            batteryOptimization?.isVisible = false
        }

        // The !! requires the backup/restore preference to exist in the XML; otherwise opening
        // this screen throws a NullPointerException.
        findPreference<Preference?>(getString(R.string.pref_key_backup_restore))!!
            .setOnPreferenceClickListener {
                startBackupActivity()
                false
            }


        // Put right summary for each created preferences
        val prefs = preferenceScreen.sharedPreferences
        // Only direct children of the screen are visited, so preferences nested inside a category
        // are not reached. Checkboxes are skipped because they store booleans, which getString
        // cannot read.
        for (i in 0 until preferenceScreen.preferenceCount) {
            val preference = preferenceScreen.getPreference(i)
            if (preference !is CheckBoxPreference) {
                setPreferenceSummary(preference, prefs!!.getString(preference.key, ""))
            }
        }
    }

    // Set OnSharedPreferenceChangeListener
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate runs onCreatePreferences, so preferenceScreen already exists when the
        // listener is attached.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    // Unset OnSharedPreferenceChangeListener
    override fun onDestroy() {
        super.onDestroy()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    // Updates the summary for the preference
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Changed keys with no preference on this screen are ignored.
        val preference: Preference = findPreference(key) ?: return
        if (preference is ListPreference) {
            // findIndexOfValue returns -1 when the stored value matches no entry value. In that
            // case the summary keeps its previous text.
            val prefIndex: Int = preference.findIndexOfValue(sharedPreferences.getString(key, ""))
            if (prefIndex >= 0) {
                if (preference.key == getString(R.string.pref_key_notification_interval)) {
                    // The displayed entry label, not the stored value, is parsed. A label of 30
                    // becomes the integer argument of format_interval_s, and a non-numeric label
                    // makes toInt throw NumberFormatException.
                    preference.summary = String.format(
                        getString(R.string.format_interval_s),
                        preference.entries[prefIndex].toString().toInt()
                    )
                } else if (preference.key == getString(R.string.pref_key_coordinate_format)) {
                    // These three keys show the entry label unchanged. List preferences with other
                    // keys keep the summary set in XML.
                    preference.summary = preference.entries[prefIndex].toString()
                } else if (preference.key == getString(R.string.pref_key_rotation_type)) {
                    preference.summary = preference.entries[prefIndex].toString()
                } else if (preference.key == getString(R.string.pref_key_angle_prompt_unit)) {
                    preference.summary = preference.entries[prefIndex].toString()
                }
            }
        }
    }

    // Sets the summary of a list preference to the entry of the given value
    private fun setPreferenceSummary(preference: Preference, value: String? ) {
        // This uses the same key-by-key formatting as onSharedPreferenceChanged, but the value
        // comes from the caller instead of being read from storage. Non-list preferences are left
        // alone.
        if (preference is ListPreference) {
            val prefIndex = preference.findIndexOfValue(value)
            if (prefIndex >= 0) {
                if(preference.key == getString(R.string.pref_key_notification_interval)) {
                    preference.summary = String.format(
                            getString(R.string.format_interval_s),
                            preference.entries[prefIndex].toString().toInt()
                    )
                } else if(preference.key == getString(R.string.pref_key_coordinate_format)) {
                    preference.summary = preference.entries[prefIndex].toString()
                } else if(preference.key == getString(R.string.pref_key_rotation_type)) {
                    preference.summary = preference.entries[prefIndex].toString()
                } else if(preference.key == getString(R.string.pref_key_angle_prompt_unit)) {
                    preference.summary = preference.entries[prefIndex].toString()
                }
            }
        }
    }

    // Opens OS page to set up feature
    private fun openTtsSettings () {
        Intent().apply {
            // This is an implicit settings action string with no target class. Starting it depends
            // on the device providing a matching activity.
            action = "com.android.settings.TTS_SETTINGS"
            // starts the settings activity in a new task
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }.also { intent ->
            startActivity(intent)
        }
    }

    // Opens OS page to set up feature
    private fun openLocationSettings () {
        // The location page is opened by PreferencesTools, which is given the hosting activity.
        PreferencesTools.openLocationSettings(requireActivity())
    }

    // Opens new Activity object with backup and restore UI
    private fun startBackupActivity() {
        // This explicit intent starts BackupActivity from the hosting activity.
        startActivity(Intent(activity, BackupActivity::class.java))
    }

}
