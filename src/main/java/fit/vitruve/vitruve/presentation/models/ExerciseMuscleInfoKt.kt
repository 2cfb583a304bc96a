/*
 * Converts the parcelable muscle info into the data-layer ExerciseMuscle.
 */
@file:JvmName("ExerciseMuscleInfoKt")

package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.models.exercise.MuscleName
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup

/**
 * valueOf throws IllegalArgumentException unless name and workGroup exactly match enum constant
 * names, and nameResourceId is dropped.
 */
fun ExerciseMuscleInfo.transformToExerciseMuscle(): ExerciseMuscle =
    ExerciseMuscle(
        firebaseID,
        MuscleName.valueOf(name),
        MuscleWorkGroup.valueOf(workGroup)
    )
