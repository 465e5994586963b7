/*
 * Checks the backup photo diff: names only in the old list are deleted, names only in the new list
 * are uploaded, and shared names are left alone.
 */
package su.selralia.forestplaces.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class BackupDatabaseTest {
    @Test
    fun backupDiffDeletesGoneAndUploadsNewPhotos() {
        val before = listOf("a.jpg", "b.jpg")
        val after = listOf("b.jpg", "c.jpg")
        assertEquals(listOf("a.jpg"), BackupDatabase.getToDelete(before, after))
        assertEquals(listOf("c.jpg"), BackupDatabase.getToUpload(before, after))
    }
}
