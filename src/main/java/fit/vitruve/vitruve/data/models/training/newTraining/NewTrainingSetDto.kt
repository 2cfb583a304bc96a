/*
 * Describes one set through its lift weight, time, effort ratings and the ordered repetitions
 * inside it, each mapped to a JSON key through SerializedName.
 */
package fit.vitruve.vitruve.data.models.training.newTraining

import com.google.gson.annotations.SerializedName
import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import java.io.Serializable
import java.math.BigDecimal

/**
 * Serializable lets the set and its nested repetitions list be written out together by Java
 * serialization.
 */
data class NewTrainingSetDto(
    @SerializedName("weight")
    val liftWeightInKilograms: BigDecimal,
    @SerializedName("timestamp")
    val timestamp: FirestoreTimestamp,
    @SerializedName("rir")
    val repetitionsInReserveRIR: Int?,
    @SerializedName("rpe")
    val ratingOfPerceivedExertionRPE: Int?,
    @SerializedName("fatigue")
    val fatigue: BigDecimal?,
    @SerializedName("comments")
    val comments: String?,
    @SerializedName("repetitions")
    val repetitions: List<NewTrainingRepetitionDto>
) : Serializable
