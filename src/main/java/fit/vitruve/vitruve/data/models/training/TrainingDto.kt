/*
 * Holds one training session as Gson maps it from JSON, with each Kotlin property bound to the
 * JSON key in its @SerializedName rather than to its own name. The key "exercise" fills exerciseId
 * and the key "exerciseId" fills exerciseUniqueName, so the two are easy to swap by mistake. Java
 * serialization of an instance also needs every non-null field value to be serializable.
 */
package fit.vitruve.vitruve.data.models.training

import com.google.gson.annotations.SerializedName
import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import java.io.Serializable
import java.math.BigDecimal

/**
 * Gson does not call this constructor when the class has no no-arg constructor, so a missing JSON
 * key can leave a non-null property such as highestLiftWeight or startDate null at runtime. Code
 * that reads these values should not count on Kotlin's null checks.
 */
data class TrainingDto(
    @SerializedName("_id")
    val id: String,
    @SerializedName("peakPowerRecord")
    val highestPeakPower: BigDecimal?,
    @SerializedName("series")
    val trainingSetCollectionId: String,
    @SerializedName("powerRecord2")
    val powerRecord2: Boolean?,
    @SerializedName("powerRecord")
    val highestMeanPower: BigDecimal?,
    @SerializedName("mainVelocityMetric")
    val mainVelocityMetric: MainVelocityMetric?,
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
    val createdWithVBTCam: Boolean?
) : Serializable
