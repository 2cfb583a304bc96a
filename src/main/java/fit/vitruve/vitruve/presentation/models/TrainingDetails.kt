/*
 * Holds a training's best results, as velocities, power, force, lift weight and one-repetition
 * maximum in BigDecimal; only the one-repetition maximum may be null.
 */
package fit.vitruve.vitruve.presentation.models

import java.math.BigDecimal

data class TrainingDetails(
    val fastestPeakVelocity: BigDecimal,
    val fastestMeanPropulsiveVelocityMPV: BigDecimal,
    val fastestAverageVelocity: BigDecimal,
    val highestOneRepetitionMaximum: BigDecimal?,
    val highestPeakPower: BigDecimal,
    val highestPeakForce: BigDecimal,
    val highestLiftWeight: BigDecimal,
    val highestMeanPower: BigDecimal
)
