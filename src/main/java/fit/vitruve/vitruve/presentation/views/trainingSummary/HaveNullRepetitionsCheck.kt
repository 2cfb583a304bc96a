/*
 * A no-argument check that returns true if any repetition's oneRepetitionMaximum1RMWeight is null;
 * an empty list gives false.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition

internal class HaveNullRepetitionsCheck(
    private val repetitions: List<NewTrainingRepetition>
) : () -> Boolean {
    override fun invoke() = repetitions.any { it.oneRepetitionMaximum1RMWeight == null }
}
