/*
 * Wraps one repetition for a training detail list, with its set and repetition indices, a header
 * flag and its set's summary.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.training.Repetition

import java.math.BigDecimal

class TrainingDetailRepetitionItem(
    val trainingSetSectionInfo: TrainingSetSectionInfo,
    val repetition: Repetition,
    val shouldAddHeader: Boolean,
    val repetitionIndex: Int,
    val setIndex: Int
) {
    /**
     * Set-level values; fatigue and meanVelocity may be null.
     */
    data class TrainingSetSectionInfo(
        val liftWeight: BigDecimal,
        val fatigue: BigDecimal?,
        val meanVelocity: BigDecimal?
    )
}
