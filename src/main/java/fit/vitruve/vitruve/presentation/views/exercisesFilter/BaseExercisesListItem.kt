/*
 * Pairs a display name with an exercise, as the base for filter list rows.
 */
package fit.vitruve.vitruve.presentation.views.exercisesFilter

import fit.vitruve.vitruve.domain.models.exercise.Exercise

open class BaseExercisesListItem(open val localizedName: String, open val exercise: Exercise)
