package fit.vitruve.vitruve.domain.models.training

import java.io.Serializable
import java.math.BigDecimal

/**
 * VBT Camera repetition data with athlete context
 */
data class NewVBTCamRepetition(
    val averageVelocity: BigDecimal,
    val liftWeight: BigDecimal,
    val rangeOfMotion: BigDecimal,
    val oneRepMax: BigDecimal,
    val exerciseUniqueName: String,
    val exerciseId: String,
    val athleteBodyWeight: BigDecimal
) : Serializable
