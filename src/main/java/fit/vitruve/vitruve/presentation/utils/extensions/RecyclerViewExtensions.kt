/*
 * Runs a block that changes the adapter's backing data, then calls notifyDataSetChanged so every
 * row is rebound.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import androidx.recyclerview.widget.RecyclerView

inline fun <reified T : RecyclerView.ViewHolder> RecyclerView.Adapter<T>.reloadingData(blockThatNeedsDataReloading: () -> Unit) {
    blockThatNeedsDataReloading()
    notifyDataSetChanged()
}
