/*
 * Holds one repetition's values: its index, its phase, and six measurements kept as BigDecimal for
 * exact decimal arithmetic.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

import java.math.BigDecimal

data class EncoderRepetition(
    val repetitionIndex: Int,
    val phase: EncoderRepetitionPhase,
    val meanPropulsiveVelocityMPV: BigDecimal,
    val length: BigDecimal,
    val peakVelocity: BigDecimal,
    val averageVelocity: BigDecimal,
    val maxAcceleration: BigDecimal,
    val averageAcceleration: BigDecimal
)
