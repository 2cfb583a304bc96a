/*
 * Holds the three exercise-list flags, built either directly or from an Intent whose Boolean
 * extras are keyed by ExerciseIntentKey names. Any extra the Intent lacks reads as false.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

import android.content.Intent
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentKey.ONLY_EXERCISE_WITH_TRAININGS
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentKey.SHOULD_RETURN_EXERCISE
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentKey.SHOULD_SHOW_INVALID_EXERCISES

class ExerciseIntentData(
	val shouldReturnExercise: Boolean,
	val shouldShowDeletedOrInvalidExercises: Boolean,
	val onlyExercisesWithTrainings: Boolean = false
) {

	constructor(intent: Intent) :
		this(
			intent.getBooleanExtra(SHOULD_RETURN_EXERCISE.name, false),
			intent.getBooleanExtra(SHOULD_SHOW_INVALID_EXERCISES.name, false),
			intent.getBooleanExtra(ONLY_EXERCISE_WITH_TRAININGS.name, false)
		)
}
