package su.selralia.forestplaces.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import su.selralia.forestplaces.databinding.ActivitySettingsBinding

/**
 * Hosts [SettingsFragment]; MainActivity opens it from the home screen.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySettingsBinding.inflate(layoutInflater).root)
    }
}
