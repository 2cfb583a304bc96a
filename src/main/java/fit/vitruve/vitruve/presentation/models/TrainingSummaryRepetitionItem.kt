/*
 * Pairs one repetition with its set's summary values, the set timestamp, repetition and set
 * indexes, and a shouldAddHeader flag.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition

import java.math.BigDecimal
import java.util.Date

data class TrainingSummaryRepetitionItem(
    val trainingSetSectionInfo: TrainingSetSectionInfo,
    val repetition: NewTrainingRepetition,
    val shouldAddHeader: Boolean,
    val setTimestamp: Date,
    val repetitionIndex: Int,
    val setIndex: Int
) {
    /**
     * Set-level values shared by the set's repetitions; fatigue may be null, while lift weight and
     * mean velocity are non-null.
     */
    data class TrainingSetSectionInfo(val liftWeight: BigDecimal, val fatigue: BigDecimal?, val meanVelocity: BigDecimal)
}
