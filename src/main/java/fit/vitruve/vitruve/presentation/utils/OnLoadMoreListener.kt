/*
 * A single callback for requesting more items.
 */
package fit.vitruve.vitruve.presentation.utils

interface OnLoadMoreListener {
    fun onLoadMore()
}
