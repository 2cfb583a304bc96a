/*
 * Converts MuscleWorkGroupInfo to the data-layer MuscleWorkGroup and maps it to and from the ids
 * of the three selection buttons. The two id mappings are inverses for the three known buttons.
 */
@file:JvmName("MuscleWorkGroupInfoKt")

package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup

public fun MuscleWorkGroupInfo.transformToWorkGroup(): MuscleWorkGroup {
    // Relies on MuscleWorkGroup having a constant with the same name, and valueOf throws
    // IllegalArgumentException otherwise.
    return MuscleWorkGroup.valueOf(name)
}

public fun getMuscleGroupFromButtonResourceId(buttonId: Int): MuscleWorkGroupInfo {
    return when (buttonId) {
        R.id.button_view_both_muscle_exercise -> MuscleWorkGroupInfo.BOTH
        R.id.button_view_lower_muscle_exercise -> MuscleWorkGroupInfo.LOWER_BODY
        R.id.button_view_upper_muscle_exercise -> MuscleWorkGroupInfo.UPPER_BODY
        else -> MuscleWorkGroupInfo.UPPER_BODY
    }
}

public fun getResourceIdFromMuscleGroup(muscleId: MuscleWorkGroupInfo): Int {
    return when (muscleId) {
        MuscleWorkGroupInfo.LOWER_BODY -> R.id.button_view_lower_muscle_exercise
        MuscleWorkGroupInfo.UPPER_BODY -> R.id.button_view_upper_muscle_exercise
        MuscleWorkGroupInfo.BOTH -> R.id.button_view_both_muscle_exercise
    }
}
