/*
 * Wraps a new training set as a no-argument callback that adds it to the activity's repetitions
 * adapter when run.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import fit.vitruve.vitruve.domain.models.training.NewTrainingSet

class AddTrainingSetAction(
    private val activity: TrainingSummaryActivity,
    private val newTrainingSet: NewTrainingSet
) : () -> Unit {
    override fun invoke() {
        activity.repetitionsAdapter.addTrainingSet(newTrainingSet)
    }
}
