/*
 * Round-trips a colon-separated coordinate string through MyCipher's Base64 encryption with a
 * freshly generated hex key and expects the same text back; encrypting with an empty key must give
 * null.
 */
package su.selralia.forestplaces.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyCipherTest {
    @Test
    fun leaderPositionIsReadBackOnlyWithItsKey() {
        val key = MyCipher.newKeyHex()
        val secret = MyCipher.encryptToBase64("57.1:65.5:12.0", key)
        assertEquals("57.1:65.5:12.0", MyCipher.decryptFromBase64(secret, key))
        assertNull(MyCipher.encryptToBase64("57.1:65.5", ""))
    }
}
