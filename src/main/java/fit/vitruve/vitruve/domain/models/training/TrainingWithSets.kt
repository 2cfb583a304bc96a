/*
 * Holds one training session as an immutable, Java-serializable value: its list of sets, best-of
 * figures such as peak power, mean power and fastest velocities, and its start and end dates.
 */
package fit.vitruve.vitruve.domain.models.training

import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * Most best-of metrics and endDate may be null, but highestLiftWeight, startDate and
 * exerciseUniqueName must always be given.
 */
data class TrainingWithSets(
    val id : String,
    val peakPowerRecord : BigDecimal?,
    val trainingSets: List<TrainingSet>,
    val highestMeanPower : BigDecimal?,
    val highestLiftWeight : BigDecimal,
    val highestOneRepetitionMaximum: BigDecimal?,
    val athleteBodyWeight: BigDecimal?,
    val startDate: Date,
    val endDate: Date?,
    val comments : String?,
    val exerciseId : String?,
    val exerciseUniqueName : String,
    val fastestPeakVelocity : BigDecimal?,
    val fastestAverageVelocity : BigDecimal?,
    val highestPeakForce : BigDecimal?,
    val createdWithVBTCam : Boolean,
    val mainVelocityMetric: MainVelocityMetric,
) : Serializable
