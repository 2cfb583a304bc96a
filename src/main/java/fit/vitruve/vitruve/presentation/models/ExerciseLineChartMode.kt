/*
 * Two chart modes, and opposite() swaps them, so calling it twice returns the starting mode.
 */
package fit.vitruve.vitruve.presentation.models

enum class ExerciseLineChartMode {
    DATA,
    PERCENTAGE,
    ;

    fun opposite(): ExerciseLineChartMode =
        when (this) {
            DATA -> PERCENTAGE
            PERCENTAGE -> DATA
        }
}
