/*
 * Intent that opens NewTrainingExercisesListActivity and copies two ExerciseIntentData flags into
 * its extras.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

import android.content.Context
import android.content.Intent

class NewTrainingExercisesListActivityIntent(
    context: Context,
    val data: ExerciseIntentData
) : Intent(
    context,
    NewTrainingExercisesListActivity::class.java
) {

    /**
     * Extras are keyed by the ExerciseIntentKey enum names, so the receiving activity must read
     * them back with the same name strings.
     */
    init {
        putExtra(
            ExerciseIntentKey.SHOULD_RETURN_EXERCISE.name,
            data.shouldReturnExercise
        )
        putExtra(
            ExerciseIntentKey.SHOULD_SHOW_INVALID_EXERCISES.name,
            data.shouldShowDeletedOrInvalidExercises
        )
    }
}
