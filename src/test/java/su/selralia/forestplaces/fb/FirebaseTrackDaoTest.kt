/*
 * Checks a leader-to-follower round trip through the Firebase Realtime Database under Robolectric.
 * The leader writes a point whose position travels only inside an encrypted name. A second
 * FirebaseTrackDao reads it back, and that dao's callback decrypts it. A later write under the
 * same id must reach the same observer as a second value.
 */
package su.selralia.forestplaces.fb

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.selralia.forestplaces.utils.MyCipher

@RunWith(RobolectricTestRunner::class)
class FirebaseTrackDaoTest {

    @Test
    fun leaderPointWrittenEncryptedReachesFollowerDecrypted() {
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1")
            .setApiKey("key").setDatabaseUrl("https://db.example").build()
        // Registers a FirebaseApp under its own name, so it stays apart from the application's own
        // instances.
        val app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), options, "leader_test")
        val key = MyCipher.newKeyHex()
        // The leader publishes its position only inside the encrypted name; its location stays 0,0.
        val leader = TrackedPoint(latitude = 0.0, longitude = 0.0, accuracy = 0,
            name = MyCipher.encryptToBase64("56.5:60.25:12:80", key)!!)
        val leaderDao = FirebaseTrackDao(FirebaseDatabase.getInstance(app).reference)
        // The returned id is the key the follower reads from and the key the leader writes to
        // again.
        val trackId = leaderDao.writeCurrentPoint(leader)

        val seen = mutableListOf<TrackedPoint?>()
        FirebaseTrackDao(FirebaseDatabase.getInstance(app).reference)
            .getLatestPoint(trackId) { if (it.is0Location()) it.setFromEncrypted(it.name, key) }
            .observeForever { seen.add(it) }
        // Idling the main looper lets the written value reach the observer.
        shadowOf(Looper.getMainLooper()).idle()

        val point = seen.single()!!
        assertEquals(trackId, point.id)
        assertEquals(56.5, point.latitude!!, 0.0)
        assertEquals(60.25, point.longitude!!, 0.0)
        assertEquals(12, point.accuracy)
        assertEquals(80, point.battery)

        // The leader moves: the point is written again under its own id and the follower hears of it.
        leader.name = MyCipher.encryptToBase64("56.75:60.5:8:79", key)!!
        assertEquals(trackId, leaderDao.writeCurrentPoint(leader))
        shadowOf(Looper.getMainLooper()).idle()
        // The observer is still registered, so the second write adds exactly one more value.
        assertEquals(2, seen.size)
        assertEquals(56.75, seen.last()!!.latitude!!, 0.0)
        assertEquals(8, seen.last()!!.accuracy)
    }
}
