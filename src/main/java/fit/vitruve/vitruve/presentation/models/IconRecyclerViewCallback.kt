/*
 * Contract for receiving the ExerciseIconInfo of a clicked list item.
 */
package fit.vitruve.vitruve.presentation.models

public interface IconRecyclerViewCallback {
    fun onItemClick(exerciseIconInfo: ExerciseIconInfo)
}
