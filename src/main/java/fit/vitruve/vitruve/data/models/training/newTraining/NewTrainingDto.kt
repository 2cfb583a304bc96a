/*
 * Holds one training session for a single exercise as a Gson-mapped, Java-serializable value:
 * start and end timestamps, velocity, power, force, weight and one-rep-max values, athlete body
 * weight, organization, a camera flag and the list of sets. Each property is read and written
 * under its @SerializedName key rather than its Kotlin name.
 */
package fit.vitruve.vitruve.data.models.training.newTraining

import com.google.gson.annotations.SerializedName
import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import java.io.Serializable
import java.math.BigDecimal

/**
 * Several keys cross over: exerciseId is stored under "exercise", exerciseUniqueName under
 * "exerciseId", and sets under "series", so renaming a property leaves the JSON unchanged but
 * editing a key string changes it.
 */
data class NewTrainingDto(
    @SerializedName("startDate")
    val startDate: FirestoreTimestamp,
    @SerializedName("endDate")
    val endDate: FirestoreTimestamp,
    @SerializedName("exercise")
    val exerciseId: String,
    @SerializedName("exerciseId")
    val exerciseUniqueName: String,

    @SerializedName("mainVelocityMetric")
    val mainVelocityMetric: MainVelocityMetric?,

    @SerializedName("maxSpeedRecord")
    val fastestPeakVelocity: BigDecimal?,

    @SerializedName("avgSpeedRecord")
    val fastestAverageVelocity: BigDecimal?,

    @SerializedName("powerRecord2")
    val powerRecord2: Boolean?,

    @SerializedName("powerRecord")
    val highestMeanPower: BigDecimal?,

    @SerializedName("maxWeightRecord")
    val highestLiftWeight: BigDecimal,

    @SerializedName("peakPowerRecord")
    val highestPeakPower: BigDecimal?,

    @SerializedName("peakForceRecord")
    val highestPeakForce: BigDecimal?,

    @SerializedName("maxRm")
    val highestOneRepetitionMaximum: BigDecimal?,

    @SerializedName("comments")
    val comments: String?,

    @SerializedName("athleteBW")
    val athleteBodyWeight: BigDecimal?,

    @SerializedName("organizationID")
    val organizationId: String?,

    @SerializedName("createdWithVBTCam")
    val createdWithVBTCam: Boolean,

    @SerializedName("series")
    val sets: List<NewTrainingSetDto>,
) : Serializable
