/*
 * Describes one recorded repetition: its velocity, acceleration, range-of-motion and one-rep-max
 * figures, its phase, teethDistance and timestamp.
 */
package fit.vitruve.vitruve.domain.models.training

import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * Every measured figure and the timestamp may be null, while phase and teethDistance must always
 * be given.
 */
data class Repetition(
    val oneRepetitionMaximum1RMWeight: BigDecimal?,
    val rangeOfMotionROMLength: BigDecimal?,
    val meanPropulsiveVelocityMPV: BigDecimal?,
    val peakVelocity: BigDecimal?,
    val averageVelocity: BigDecimal?,
    val peakAcceleration: BigDecimal?,
    val averageAcceleration: BigDecimal?,
    val phase: RepetitionPhase,
    val teethDistance: List<Int>,
    val timestamp: Date?
) : Serializable
