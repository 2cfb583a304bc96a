/*
 * Immutable Serializable record of one training, holding its start and end dates, exercise, best
 * values and sets as a list of NewTrainingSet.
 */
package fit.vitruve.vitruve.domain.models.training

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * Every best-value metric here is nullable except highestLiftWeight, which must always be
 * supplied.
 */
data class CreatedTraining(
    val id: String,
    val deleted: Boolean,
    val startDate: Date,
    val endDate: Date,
    val exerciseId: String,
    val exerciseUniqueName: String,
    val fastestPeakVelocity: BigDecimal?,
    val fastestAverageVelocity: BigDecimal?,
    val highestMeanPower: BigDecimal?,
    val highestLiftWeight: BigDecimal,
    val highestPeakPower: BigDecimal?,
    val highestPeakForce: BigDecimal?,
    val highestOneRepetitionMaximum: BigDecimal?,
    val athleteBodyWeight: BigDecimal?,
    val sets: List<NewTrainingSet>
) : Serializable
