/*
 * Holds one repetition of a training set as JSON data, binding each property to its SerializedName
 * key rather than its Kotlin name. NewTrainingSetDto nests a list of these, so each repetition is
 * read and written along with its set.
 */
package fit.vitruve.vitruve.data.models.training.newTraining

import com.google.gson.annotations.SerializedName
import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import java.io.Serializable
import java.math.BigDecimal

/**
 * BigDecimal keeps measured values exact. The nullable properties accept records where that key is
 * absent or null.
 */
data class NewTrainingRepetitionDto(
    @SerializedName("rm")
    val oneRepetitionMaximum1RMWeight: BigDecimal?,
    @SerializedName("rom")
    val rangeOfMotionROMLength: BigDecimal,
    @SerializedName("mpv_2")
    val meanPropulsiveVelocityMPV: BigDecimal,
    @SerializedName("avgSpeed_2")
    val averageVelocity: BigDecimal,
    @SerializedName("maxSpeed")
    val peakVelocity: BigDecimal?,
    @SerializedName("maxAcceleration")
    val peakAcceleration: BigDecimal?,
    @SerializedName("avgAcceleration")
    val averageAcceleration: BigDecimal?,
    @SerializedName("type")
    val phase: RepetitionPhase?,
    @SerializedName("teethIntervals")
    val teethDistance: List<Int>?,
    @SerializedName("timestamp")
    val timestamp: FirestoreTimestamp
) : Serializable
