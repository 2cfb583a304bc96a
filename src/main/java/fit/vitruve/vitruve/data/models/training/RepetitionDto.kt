/*
 * Holds one repetition's measurements as Gson reads them: each @SerializedName key maps a short
 * JSON name to a longer property, so renaming a property is harmless but changing a key breaks
 * parsing.
 */
package fit.vitruve.vitruve.data.models.training

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.FirestoreTimestamp

import java.io.Serializable
import java.math.BigDecimal

/**
 * Every field is nullable, so a JSON key that is absent leaves null rather than failing.
 * Serializable only works if FirestoreTimestamp and RepetitionPhase values are serializable too.
 */
data class RepetitionDto(
    @SerializedName("rm") val oneRepetitionMaximum1RM: BigDecimal?,
    @SerializedName("rom") val rangeOfMotionROM: BigDecimal?,
    @SerializedName("mpv") val meanPropulsiveVelocityMPV: BigDecimal?,
    @SerializedName("mpv_2") val meanPropulsiveVelocityMPV2: BigDecimal?,
    @SerializedName("maxSpeed") val peakVelocity: BigDecimal?,
    @SerializedName("avgSpeed") val averageVelocity: BigDecimal?,
    @SerializedName("avgSpeed_2") val averageVelocity2: BigDecimal?,
    @SerializedName("maxAcceleration") val peakAcceleration: BigDecimal?,
    @SerializedName("avgAcceleration") val averageAcceleration: BigDecimal?,
    @SerializedName("type") val phase: RepetitionPhase?,
    @SerializedName("teethIntervals") val teethDistance: List<Int>?,
    @SerializedName("timestamp") val timestamp: FirestoreTimestamp?
) :
    Serializable
