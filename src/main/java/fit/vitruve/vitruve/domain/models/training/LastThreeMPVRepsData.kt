/*
 * Pairs one date with one non-null mean propulsive velocity value.
 */
package fit.vitruve.vitruve.domain.models.training

import java.math.BigDecimal
import java.util.Date

data class LastThreeMPVRepsData(
    val date: Date,
    val meanPropulsiveVelocity: BigDecimal
)
