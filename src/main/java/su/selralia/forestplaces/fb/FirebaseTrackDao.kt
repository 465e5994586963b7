/*
 * Stores tracked points under the "tracks" child of the given reference, keyed by each point's id.
 * Reads return LiveData that maps snapshots to TrackedPoint objects, while writes and deletes go
 * straight to the database.
 */
package su.selralia.forestplaces.fb

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

class FirebaseTrackDao(val database: DatabaseReference) {

    companion object {
        private const val TRACKS = "tracks"
    }

    private var dbRef: DatabaseReference = database.child(TRACKS)

    fun getLatestPoint(trackId: String, onNewPoint: (TrackedPoint) -> Unit): LiveData<TrackedPoint?> {
        val reference = dbRef.child(trackId)
        // The mapping runs for each snapshot while the LiveData is observed. The callback fires
        // only when the snapshot converts to a point, but null is still emitted.
        return Transformations.map(FirebaseQueryLiveData(reference)) {ds ->
            val tp =  ds?.getValue(TrackedPoint::class.java)
            if (tp != null) onNewPoint(tp)
            tp
        }
    }

    fun writeCurrentPoint(point: TrackedPoint): String {
        // An empty id marks a new point. Push makes a fresh key that becomes the id before
        // writing, so the record stores its own key.
        if (point.id == "") {
            val pushKey = dbRef.push()
            point.id = pushKey.key ?: ""
            pushKey.setValue(point)
        } else
            dbRef.child(point.id).setValue(point)

        return  point.id
    }

    fun removeTrack(trackId: String){
        dbRef.child(trackId).removeValue()
    }

    fun removeAllPointsOlderThen(startTime: Long) {
        val query = dbRef
            .orderByChild("locTime")
            .endAt(startTime.toDouble())

        // onChildAdded fires for each child matching the query, so every point with locTime up to
        // startTime is deleted by its stored id.
        query.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                dataSnapshot.getValue(TrackedPoint::class.java)?.let { removeTrack(it.id) }
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }


}
