/*
 * Receives item and section clicks in a sectioned list, with adapter position and indices; both
 * long-click handlers do nothing by default.
 */
package fit.vitruve.vitruve.presentation.models

interface SectionedRecyclerViewCallback {
    fun onItemClick(adapterPosition: Int,sectionIndex: Int,itemIndex: Int)
    fun onItemLongClick(adapterPosition: Int,sectionIndex: Int,itemIndex: Int){/*NO-OP*/}
    fun onSectionClick(adapterPosition: Int,sectionIndex: Int)
    fun onSectionLongClick(adapterPosition: Int,sectionIndex: Int){/*NO-OP*/}
}
