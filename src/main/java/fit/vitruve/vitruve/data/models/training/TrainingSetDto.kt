/*
 * Holds one training set as Gson reads it from JSON: the weight, a timestamp, effort ratings,
 * fatigue, comments and its repetitions.
 */
package fit.vitruve.vitruve.data.models.training

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.FirestoreTimestamp

import java.io.Serializable
import java.math.BigDecimal

/**
 * Every property is nullable, so a key missing from the JSON leaves that property null; Java
 * serialization of an instance works only if RepetitionDto and FirestoreTimestamp are Serializable
 * too.
 */
data class TrainingSetDto(
    @SerializedName("weight")
    val liftWeightInKilograms: BigDecimal?,
    @SerializedName("timestamp")
    val timestamp: FirestoreTimestamp?,
    @SerializedName("rir")
    val repetitionsInReserveRIR: Int?,
    @SerializedName("rpe")
    val ratingOfPerceivedExertionRPE: Int?,
    @SerializedName("fatigue")
    val fatigue: BigDecimal?,
    @SerializedName("comments")
    val comments: String?,
    @SerializedName("repetitions")
    val repetitions: List<RepetitionDto>?
) : Serializable
