/*
 * Shares a place without its archive and picks the short link out of the text handed to the system
 * chooser. It then resolves that link with FirebaseDynamicLinks. The result must be a long link on
 * links.example whose q, n and s query parameters carry the coordinates, the place name and the
 * third PlaceLocation value.
 */
package su.selralia.forestplaces.utils

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import su.selralia.forestplaces.db.PlaceEntity
import su.selralia.forestplaces.db.PlaceLocation

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceShortLinkTest {

    @Test
    fun sharedShortLinkOpensThePlacesLongLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Registering an activity that accepts plain-text ACTION_SEND gives the share intent a
        // receiver in the shadow package manager.
        val sender = ComponentName("org.example.messenger", "org.example.messenger.Send")
        shadowOf(activity.packageManager).addActivityIfNotPresent(sender)
        shadowOf(activity.packageManager).addIntentFilterForActivity(sender,
            IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val place = PlaceEntity("no_user_id", "Spring", "under the birch", 1000L, 1, "",
            PlaceLocation(57.15, 65.54, 7), "me", 2000L)

        PlaceTools.sharePlaceWithDynaLink(activity, place, false)
        shadowOf(Looper.getMainLooper()).idle()

        // The started activity is expected to be a chooser, with the real ACTION_SEND intent
        // wrapped in its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val shortLink = Regex("https://links\\.example/map/\\S+").find(text)!!.value

        // The link is opened as MapGoogleActivity opens it: through getDynamicLink on the VIEW intent.
        var deepLink: Uri? = null
        // Resolution completes asynchronously. The listener only stores the deep link, and the
        // idle that follows lets it run before the asserts.
        FirebaseDynamicLinks.getInstance().getDynamicLink(Intent(Intent.ACTION_VIEW, Uri.parse(shortLink)))
            .addOnSuccessListener { deepLink = it?.link }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("links.example", deepLink!!.host)
        // Latitude and longitude are joined by a comma with no space.
        assertEquals("57.15,65.54", deepLink!!.getQueryParameter("q"))
        assertEquals("Spring", deepLink!!.getQueryParameter("n"))
        // The whole number 7 given to PlaceLocation comes back as the text 7.0.
        assertEquals("7.0", deepLink!!.getQueryParameter("s"))
    }
}
