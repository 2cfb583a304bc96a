/*
 * Builds an Intent that opens ExercisesListActivity and carries the flags of an ExerciseIntentData
 * as Boolean extras. Each flag is stored under the name of an ExerciseIntentKey constant, the same
 * keys the ExerciseIntentData(Intent) constructor reads back.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

import android.content.Context
import android.content.Intent
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentKey.ONLY_EXERCISE_WITH_TRAININGS
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentKey.SHOULD_RETURN_EXERCISE
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentKey.SHOULD_SHOW_INVALID_EXERCISES

class ExercisesListActivityIntent(context: Context, val exerciseData: ExerciseIntentData) :
	Intent(context, ExercisesListActivity::class.java) {

	/**
	 * All three flags are written, so the receiving side finds the values that were passed rather
	 * than its false defaults.
	 */
	init {
		putExtra(SHOULD_RETURN_EXERCISE.name, exerciseData.shouldReturnExercise)
		putExtra(
			SHOULD_SHOW_INVALID_EXERCISES.name,
			exerciseData.shouldShowDeletedOrInvalidExercises
		)
		putExtra(
			ONLY_EXERCISE_WITH_TRAININGS.name,
			exerciseData.onlyExercisesWithTrainings
		)
	}
}
