/*
 * Checks the readable texts PlaceTools builds from the app's resources under Robolectric:
 * distances in several ranges and coordinates in the format chosen in preferences. It also checks
 * that HelpSpeaker speaks again after stopSpeaking, each time on a TextToSpeech that is not shut
 * down.
 */
package su.selralia.forestplaces.utils

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale
import su.selralia.forestplaces.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceTextsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun distanceTextPerRange() {
        assertEquals("99 m", PlaceTools.getDistanceString(context, 99))
        // 357 gives 350, so below a kilometre the last digit is cut off rather than rounded. 3570
        // gives 3.6 km, one rounded decimal, and 12345 gives 12 km with no decimal.
        assertEquals("350 m", PlaceTools.getDistanceString(context, 357))
        assertEquals("3.6 km", PlaceTools.getDistanceString(context, 3570))
        assertEquals("12 km", PlaceTools.getDistanceString(context, 12345))
        // The brief form cuts 999 to 990 in the same way but leaves out the space before the unit.
        assertEquals("990m", PlaceTools.getDistanceBriefString(context, 999))
    }

    @Test
    fun coordinatesFollowTheChosenFormat() {
        // commit() writes the preference synchronously, so the formatting call below already sees
        // "1". Under this setting 57.5 becomes 57:30 and 65.25 becomes 65:15, with the fraction
        // written as minutes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.pref_key_coordinate_format), "1").commit()
        assertEquals("57:30, 65:15", PlaceTools.pointCoordinatesForSharing(context, LatLng(57.5, 65.25)))
        // A null point gives an empty string rather than an exception.
        assertEquals("", PlaceTools.pointCoordinates(context, null))
    }

    @Test
    fun speakerSpeaksAgainAfterItWasStopped() {
        // Marking the app's speech locale as available lets the speaker's language check pass on
        // the shadow.
        ShadowTextToSpeech.addLanguageAvailability(Locale(context.getString(R.string.text2speech_locale)))
        val speaker = HelpSpeaker(context)
        for (text in listOf("Turn left", "Turn right")) {
            speaker.showAndSay(text, false)
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
            // If nothing was spoken yet, the test fires the init listener with SUCCESS itself and
            // then expects the pending text to have been spoken.
            if (shadowOf(tts).lastSpokenText == null) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            assertEquals(text, shadowOf(tts).lastSpokenText)
            assertFalse(shadowOf(tts).isShutdown)
            // Stopping at the end of each round means the second text checks that speech works
            // again after a stop.
            speaker.stopSpeaking()
        }
    }
}
