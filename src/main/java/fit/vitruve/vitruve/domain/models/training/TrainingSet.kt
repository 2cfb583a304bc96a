package fit.vitruve.vitruve.domain.models.training

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * This class represents a set of a training with its repetitions.
 *
 * @property liftWeight Weight lifted.
 * @property timestamp Timestamp of the set.
 * @property fatigue Fatigue level.
 * @property comments Additional comments.
 * @property repetitions List of repetitions
 * @property repetitionsInReserveRIR Reps in reserve (RIR).
 * @property ratingOfPerceivedExertionRPE Rating of perceived exertion (RPE).
 */

data class TrainingSet(
    val liftWeight: BigDecimal,
    val timestamp: Date?,
    val fatigue: BigDecimal?,
    val comments: String?,
    var repetitions: List<Repetition>,
    val repetitionsInReserveRIR: Int?,
    val ratingOfPerceivedExertionRPE: Int?
) : Serializable
