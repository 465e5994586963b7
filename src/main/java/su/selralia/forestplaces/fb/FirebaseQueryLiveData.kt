/*
 * Exposes a Realtime Database query as lifecycle-aware LiveData. A value listener is attached
 * while observers are active and removed when none remain, and each delivered snapshot becomes the
 * value. Cancellation is only logged.
 */
package su.selralia.forestplaces.fb

import androidx.lifecycle.LiveData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import timber.log.Timber

class FirebaseQueryLiveData(private val query: Query) : LiveData<DataSnapshot>() {

    constructor(ref: DatabaseReference): this(ref as Query)

    /**
     * One listener instance is kept so that the same object added in onActive can be removed in
     * onInactive.
     */
    private val listener = MyValueEventListener()

    override fun onActive() {
        Timber.d("onActive")
        query.addValueEventListener(listener)
    }

    override fun onInactive() {
        Timber.d("onInactive")
        query.removeEventListener(listener)
    }

    private inner class MyValueEventListener : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            value = dataSnapshot
        }


        override fun onCancelled(databaseError: DatabaseError) {
            Timber.e("Can't listen to query $query.\n ${databaseError.toException()}")
        }

    }

}
