/*
 * Callback interface; the drag listener calls updateMetricData after every drop that changes the
 * metric lists.
 */
package fit.vitruve.vitruve.presentation.utils

interface VitruveDragAndDropListener {
    fun setEmptyList(visibility: Int, emptyTextView: Int)

    fun updateMetricData()
}
