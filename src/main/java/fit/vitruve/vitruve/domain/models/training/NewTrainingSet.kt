/*
 * Groups one set's lift weight, timestamp, optional fatigue and its repetitions into one
 * Java-serializable value.
 */
package fit.vitruve.vitruve.domain.models.training

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

data class NewTrainingSet(
    val liftWeight: BigDecimal,
    val timestamp: Date,
    val fatigue: BigDecimal?,
    val repetitions: List<NewTrainingRepetition>
) : Serializable
