package fit.vitruve.vitruve.presentation.views.trainingSummary

import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory

/**
 * Action run once the training has been saved.
 *
 * Stores the exercise as the user's last one and executes
 * [TrainingSummaryActivity.finishTrainingSummaryActivity].
 */
internal class TrainingSaveCompleteAction(
    private val activity: TrainingSummaryActivity
) : () -> Unit {
    override fun invoke() {
        // Only the exercise id, unique name and name are stored, keyed by the current user id.
        AppPreferencesFactory.create(activity).setLastExerciseForUser(
            activity.currentUserId, ExerciseInfo(
                activity.intentData.exercise.id,
                activity.intentData.exercise.uniqueName,
                activity.intentData.exercise.name
            )
        )
        // Runs after the preference write, so the exercise is recorded before finishing.
        activity.finishTrainingSummaryActivity(true)
    }
}
