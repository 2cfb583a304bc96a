/*
 * Holds one training session as an immutable value: its time span, exercise, per-session best
 * figures, athlete weight and its sets.
 */
package fit.vitruve.vitruve.domain.models.training

import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * Serializing it also needs MainVelocityMetric, each NewTrainingSet and the list itself to be
 * serializable; only the one-rep maximum may be null.
 */
data class NewTraining(
    val startDate: Date,
    val endDate: Date,
    val exerciseId: String,
    val exerciseUniqueName: String,
    val fastestPeakVelocity: BigDecimal,
    val fastestAverageVelocity: BigDecimal,
    val highestMeanPower: BigDecimal,
    val highestLiftWeight: BigDecimal,
    val highestPeakPower: BigDecimal,
    val highestPeakForce: BigDecimal,
    val highestOneRepetitionMaximum: BigDecimal?,
    val athleteBodyWeight: BigDecimal,
    val mainVelocityMetric: MainVelocityMetric,
    val sets: List<NewTrainingSet>
) : Serializable
