/*
 * Compares two lists of file names to plan a sync: names only in the before list are to be
 * deleted, and names only in the after list are to be uploaded.
 */
package su.selralia.forestplaces.utils

object BackupDatabase {

    /**
     * Example: before [a, b] and after [b, c] give [a]; the order follows beforeList and
     * duplicates are kept.
     */
    fun getToDelete(beforeList: List<String>, afterList: List<String>):List<String> {
        val toDelete = mutableListOf<String>()
        for(beforeFileName in beforeList) {
            var needToDelete = true
            for(afterFileName in afterList) {
                if(afterFileName == beforeFileName) {
                    needToDelete = false
                    break
                }
            }
            if(needToDelete) {
                toDelete += beforeFileName
            }
        }
        return toDelete
    }

    /**
     * With the same example this gives [c].
     */
    fun getToUpload(beforeList: List<String>, afterList: List<String>):List<String> {
        val toUpload = mutableListOf<String>()
        for(afterFileName in afterList) {
            var needToUpload = true
            for(beforeFileName in beforeList) {
                if(afterFileName == beforeFileName) {
                    needToUpload = false
                    break
                }
            }
            if(needToUpload) {
                toUpload += afterFileName
            }
        }
        return toUpload
    }
}
