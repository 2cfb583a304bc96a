/*
 * Holds a training's best velocity, power, force and one-repetition-maximum figures; every value
 * may be null except highestLiftWeight.
 */
package fit.vitruve.vitruve.presentation.models

import java.math.BigDecimal

data class NullableTrainingDetails(
    val fastestPeakVelocity: BigDecimal?,
    val fastestMeanPropulsiveVelocityMPV: BigDecimal?,
    val fastestAverageVelocity: BigDecimal?,
    val highestOneRepetitionMaximum: BigDecimal?,
    val highestPeakPower: BigDecimal?,
    val highestPeakForce: BigDecimal?,
    val highestMeanPower: BigDecimal?,
    val highestLiftWeight: BigDecimal
)
