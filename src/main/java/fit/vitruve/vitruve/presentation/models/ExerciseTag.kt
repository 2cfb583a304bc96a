/*
 * Lists the exercise tags, each with a unique name for lookup and a string resource id.
 */
package fit.vitruve.vitruve.presentation.models

import androidx.annotation.StringRes
import fit.vitruve.vitruve.R

enum class ExerciseTag(val uniqueName: String) {
    LEFT_RIGHT("L/R"),
    POWER("POWER"),
    JUMP("JUMP");

    @get:StringRes
    val stringResourceId: Int
        get() =
            when (this) {
                LEFT_RIGHT -> R.string.vitruve_exercise_tag_left_right
                POWER -> R.string.vitruve_exercise_tag_power
                JUMP -> R.string.vitruve_exercise_tag_jump
            }

    companion object {
        /**
         * Linear search over all constants that returns null for an unknown name, so "L/R" gives
         * LEFT_RIGHT but "LR" gives null.
         */
        fun createFromTagUniqueName(uniqueName: String): ExerciseTag? {
            return values().find { it.uniqueName == uniqueName }
        }
    }
}
