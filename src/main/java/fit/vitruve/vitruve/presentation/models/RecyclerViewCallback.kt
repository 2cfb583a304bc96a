/*
 * Receives list clicks by position; long clicks do nothing by default.
 */
package fit.vitruve.vitruve.presentation.models

interface RecyclerViewCallback {
    fun onItemClick(position: Int)
    fun onItemCreateClick(position: Int)
    fun onItemLongClick(position: Int){/*NO-OP*/}
}
