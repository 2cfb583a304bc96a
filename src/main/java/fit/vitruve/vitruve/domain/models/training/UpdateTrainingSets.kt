/*
 * Bundles the best metric values across a group of training sets with the updated sets themselves;
 * every metric may be null except highestLiftWeight, which is always required.
 */
package fit.vitruve.vitruve.domain.models.training

import java.math.BigDecimal

data class UpdateTrainingSets(
    val fastestPeakVelocity: BigDecimal?,
    val fastestMeanPropulsiveVelocity: BigDecimal?,
    val highestMeanPower: BigDecimal?,
    val highestPeakPower: BigDecimal?,
    val highestPeakForce: BigDecimal?,
    val highestOneRepetitionMaximum: BigDecimal?,
    val highestLiftWeight: BigDecimal,
    val updatedTrainingSets: List<TrainingSet>,
)
