/*
 * Holds one training session as Gson reads it from JSON: its id, the exercise, start and end
 * timestamps, record values for power, velocity, force and weight, and its list of sets as
 * TrainingSetDto. Being Serializable, it takes the nested sets along when written with Java
 * serialization.
 */
package fit.vitruve.vitruve.data.models.training

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric

import java.io.Serializable
import java.math.BigDecimal

/**
 * JSON keys and property names do not match one to one: the key exercise fills exerciseId, the key
 * exerciseId fills exerciseUniqueName, and powerRecord fills highestMeanPower, so the
 * SerializedName values, not the property names, decide which key is read.
 */
data class TrainingWithSetsDto(
    @SerializedName("_id")
    val id: String,
    @SerializedName("peakPowerRecord")
    val peakPowerRecord: BigDecimal?,
    @SerializedName("series")
    val trainingSets: List<TrainingSetDto>,
    @SerializedName("powerRecord2")
    val powerRecord2: Boolean?,
    @SerializedName("powerRecord")
    val highestMeanPower: BigDecimal?,
    @SerializedName("maxWeightRecord")
    val highestLiftWeight: BigDecimal,
    @SerializedName("maxRm")
    val highestOneRepetitionMaximum: BigDecimal?,
    @SerializedName("organizationID")
    val organizationId: String?,
    @SerializedName("athleteBW")
    val athleteBodyWeight: BigDecimal?,
    @SerializedName("startDate")
    val startDate: FirestoreTimestamp,
    @SerializedName("endDate")
    val endDate: FirestoreTimestamp?,
    @SerializedName("deleted")
    val deleted: Boolean?,
    @SerializedName("comments")
    val comments: String?,
    @SerializedName("exercise")
    val exerciseId: String?,
    @SerializedName("exerciseId")
    val exerciseUniqueName: String,
    @SerializedName("maxSpeedRecord")
    val fastestPeakVelocity: BigDecimal?,
    @SerializedName("avgSpeedRecord")
    val fastestAverageVelocity: BigDecimal?,
    @SerializedName("peakForceRecord")
    val highestPeakForce: BigDecimal?,
    @SerializedName("createdWithVBTCam")
    val createdWithVBTCam: Boolean?,
    @SerializedName("mainVelocityMetric")
    val mainVelocityMetric: MainVelocityMetric?
) : Serializable
