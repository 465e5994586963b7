/*
 * Robolectric tests that drive MainActivity, the home screen, through its buttons, dialogs, menu
 * and permission callback, and check the intents it queues, the dialogs it shows and the
 * preferences it writes. Each test seeds preferences through PreferencesTools on the shared app
 * context before calling start(), because the activity acts on them while it is being set up.
 * Tests clear the queued intents after start-up, so next() then returns only intents caused by
 * later clicks. Dialogs are read through ShadowDialog's latest dialog, and the snackbar is read by
 * polling until its view exists.
 */
package su.selralia.forestplaces.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.provider.Settings
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import su.selralia.forestplaces.R
import su.selralia.forestplaces.ShadowGoogleApiAvailability
import su.selralia.forestplaces.ui.HomeHarness.app
import su.selralia.forestplaces.utils.PreferencesTools

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class])
class MainActivityTest {

    /**
     * Runs before every test, so each test begins from the state HomeHarness gives and adds only
     * what it seeds itself.
     */
    @Before
    fun setUp() {
        HomeHarness.fresh()
        HomeHarness.hostApps()
    }


    /**
     * setup() takes the activity through create, start and resume, so its views and any start-up
     * dialog exist when this returns.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A GPS fix that is ageMillis old; the tests use its coordinates and accuracy to check the SOS
     * message text.
     */
    private fun fix(ageMillis: Long) = Location("gps").apply {
        latitude = 56.8; longitude = 60.6; accuracy = 12.7f; time = System.currentTimeMillis() - ageMillis
    }

    /**
     * Throws instead of returning null when no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Pops the oldest queued intent; with none queued, the non-null return type makes this throw.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    private fun snackbarText(activity: Activity): String? {
        // Waits before reading because the snackbar view may not be in the layout yet; the read
        // gives null if it is still missing.
        HomeHarness.idleUntil { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    @Test
    fun sixButtonsOpenTheirScreens() {
        // Setting the disclaimer flag keeps the start-up dialog away, and a one-minute-old fix
        // counts as recent enough for SOS.
        PreferencesTools.setDisclaimerWasShown(app)
        PreferencesTools.putLocationInSharedPreferences(app, "pref_my_latest_location", fix(60_000))
        val activity = start()
        shadowOf(activity).clearNextStartedActivities()

        // Five button and screen pairs; SOS is checked separately because it opens the SMS app
        // rather than a screen of this app.
        for ((button, screen) in listOf(R.id.btn_my_places to PlacesActivity::class.java,
                R.id.btn_show_osm_map to MapOsmActivity::class.java, R.id.btn_show_google_map to MapGoogleActivity::class.java,
                R.id.btn_add_place to PlaceDetailActivity::class.java, R.id.btn_settings to SettingsActivity::class.java)) {
            activity.findViewById<View>(button).performClick()
            val intent = activity.next()
            assertEquals(screen.name, intent.component!!.className)
            // Starts the target screen with the received intent, so a screen that fails to start
            // from it fails this test.
            Robolectric.buildActivity(screen, intent).setup()
        }

        activity.findViewById<View>(R.id.btn_sos_sms).performClick()
        val sms = activity.next()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // "smsto:" with no number leaves the recipient for the user to choose.
        assertEquals("smsto:", sms.dataString)
        val body = sms.getStringExtra("sms_body")!!
        assertTrue(body, body.startsWith("My location:\n"))
        assertTrue(body, body.contains("https://maps.google.com/?q=56.8,60.6\n"))
        // An accuracy of 12.7 is shown as 12 m, so the fraction is dropped, not rounded.
        assertTrue(body, body.endsWith("\n12 m\n"))
    }

    @Test
    fun deniedLocationSendsToThisAppsSystemSettings() {
        PreferencesTools.setDisclaimerWasShown(app)
        val activity = start() as MainActivity
        shadowOf(activity).clearNextStartedActivities()

        // Reports the location permission as denied, which should bring up a dialog whose positive
        // button leads to settings.
        activity.onRequestPermissionsResult(0, arrayOf(null), intArrayOf(PackageManager.PERMISSION_DENIED))
        HomeHarness.tap(DialogInterface.BUTTON_POSITIVE)

        val settings = activity.next()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
    }

    @Test
    fun sosWithoutARecentFixSaysItIsNotReady() {
        PreferencesTools.setDisclaimerWasShown(app)
        // 16 * 60_000 ms makes the fix 16 minutes old, too old for SOS, while the one-minute fix
        // in the first test was accepted.
        PreferencesTools.putLocationInSharedPreferences(app, "pref_my_latest_location", fix(16 * 60_000L))
        val activity = start()
        shadowOf(activity).clearNextStartedActivities()

        activity.findViewById<View>(R.id.btn_sos_sms).performClick()

        assertEquals(activity.getString(R.string.sms_is_not_ready_yet), snackbarText(activity))
        // No SMS intent may be queued when the fix is stale.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun disclaimerShowsUntilOkAndFromTheMenuWithPrivacyLinkAndSupportMail() {
        // Nothing is seeded here, so the disclaimer appears on first start.
        var activity = start()
        var about = dialog()
        assertEquals("1.8.4", about.findViewById<TextView>(R.id.tv_version)!!.text.toString())
        about.findViewById<View>(R.id.tv_privacy_policy)!!.performClick()
        assertEquals("https://forestplaces.example/privacy", activity.next().dataString)
        about.findViewById<View>(R.id.tv_mail_address)!!.performClick()
        // The mail intent arrives wrapped in a chooser as its EXTRA_INTENT.
        val mail = activity.next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:support@forestplaces.example", "${mail.scheme}:${mail.data!!.schemeSpecificPart}")
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App Version: 1.8.4"))
        // Cancelling must not set the shown flag, which is why the next start shows the dialog
        // again.
        about.cancel()

        start()
        assertTrue(dialog().isShowing)
        HomeHarness.tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(PreferencesTools.checkIfDisclaimerWasShown(app))

        // After the reset, a null latest dialog proves that the third start showed none.
        ShadowDialog.reset()
        activity = start()
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(activity).clickMenuItem(R.id.action_about_app)
        assertTrue(dialog().isShowing)
    }

    @Test
    fun ratingIsAskedAfterEnoughStartsAndDaysWithItsThreeAnswers() {
        PreferencesTools.setDisclaimerWasShown(app)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        fun rate(stars: Float, button: Int): Activity {
            // Reseeded before every answer: 80 starts and a last request time of 0 make the rating
            // dialog appear on start.
            prefs.edit().putInt("key_number_of_starts", 80).putLong("key_date_of_rating_request", 0)
                .putBoolean("key_do_not_ask_rating", true).commit()
            val activity = start()
            dialog().findViewById<RatingBar>(R.id.ratingBar)!!.rating = stars
            HomeHarness.tap(button)
            return activity
        }

        assertEquals(app.getString(R.string.link_to_google_play), rate(5f, DialogInterface.BUTTON_POSITIVE).next().dataString)
        assertFalse(PreferencesTools.checkAskRating(app))

        // A low rating with OK opens a second dialog that offers to report the problem.
        val low = rate(2f, DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.report_the_problem), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        HomeHarness.tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_CHOOSER, low.next().action)
        assertFalse(PreferencesTools.checkAskRating(app))

        // The neutral answer keeps asking but resets the request time to now, so an immediate
        // restart shows no dialog.
        rate(0f, DialogInterface.BUTTON_NEUTRAL)
        assertTrue(PreferencesTools.checkAskRating(app))
        assertTrue(System.currentTimeMillis() - PreferencesTools.getAskRatingTime(app) < 60_000)
        ShadowDialog.reset()
        start()
        assertNull(ShadowDialog.getLatestDialog())

        rate(0f, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(PreferencesTools.checkAskRating(app))
    }
}
