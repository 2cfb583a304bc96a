/*
 * Carries an exercise's updated personal records together with its changed training sets,
 * serialized by Gson under JSON keys that differ from the property names.
 */
package fit.vitruve.vitruve.data.models.training

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Among the records only highestLiftWeight is declared non-null, so the other records may be null
 * and Gson omits them unless it serializes nulls.
 */
data class UpdateTrainingSetsDto(
    @SerializedName(value = "maxSpeedRecord")
    val fastestPeakVelocity: BigDecimal?,
    @SerializedName(value = "avgSpeedRecord")
    val fastestMeanPropulsiveVelocity: BigDecimal?,
    @SerializedName(value = "powerRecord")
    val highestMeanPower: BigDecimal?,
    @SerializedName(value = "maxWeightRecord")
    val highestLiftWeight: BigDecimal,
    @SerializedName(value = "peakPowerRecord")
    val highestPeakPower: BigDecimal?,
    @SerializedName(value = "peakForceRecord")
    val highestPeakForce: BigDecimal?,
    @SerializedName(value = "maxRm")
    val highestOneRepetitionMaximum: BigDecimal?,

    @SerializedName(value = "trainingSets")
    val updatedTrainingSets: List<TrainingSetDto>
)
