/*
 * Lays out RecyclerView items the same way LinearLayoutManager does. If layout throws an
 * index-out-of-bounds error, the error is reported and logged instead of being rethrown.
 */
package fit.vitruve.vitruve.presentation.utils.units

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

/**
 * A [LinearLayoutManager] that adds Crashlytics tracking of [IndexOutOfBoundsException] instead of crashing.
 */
class VitruveLinearLayoutManager(context: Context): LinearLayoutManager(context) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Only IndexOutOfBoundsException is caught. Any other exception still propagates, and a
        // caught one ends the layout pass wherever it stopped.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Firebase.crashlytics.recordException(e)
            Log.e(TAG, e.toString())
        }
    }

    companion object {
        private const val TAG = "VitruveLinearLayoutManager"
    }
}
