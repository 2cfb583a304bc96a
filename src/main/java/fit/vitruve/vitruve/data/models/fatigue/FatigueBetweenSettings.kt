/*
 * Pairs a BigDecimal velocity with an integer fatigue percentage in a serializable data holder.
 */
package fit.vitruve.vitruve.data.models.fatigue

import java.io.Serializable
import java.math.BigDecimal

data class FatigueBetweenSettings(
    val velocity: BigDecimal,
    val fatigueBetweenPercentage: Int
): Serializable
