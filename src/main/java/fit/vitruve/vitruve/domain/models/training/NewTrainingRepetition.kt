/*
 * Records one measured repetition: its velocities, accelerations, range of motion, phase, teeth
 * distances and time.
 */
package fit.vitruve.vitruve.domain.models.training

import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * itemIndex is the only mutable field and starts null, yet it counts in equals and hashCode, so
 * setting it changes the hash of an instance already stored in a hashed collection.
 */
data class NewTrainingRepetition(
    val oneRepetitionMaximum1RMWeight: BigDecimal?,
    val rangeOfMotionROMLength: BigDecimal,
    val meanPropulsiveVelocityMPV: BigDecimal,
    val peakVelocity: BigDecimal,
    val averageVelocity: BigDecimal,
    val peakAcceleration: BigDecimal,
    val averageAcceleration: BigDecimal,
    val phase: RepetitionPhase,
    val teethDistance: List<Int>,
    val timestamp: Date,

    var itemIndex: Int? = null
) : Serializable
